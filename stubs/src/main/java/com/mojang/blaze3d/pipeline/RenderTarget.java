// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer of a given size; drawing into it does nothing. */
public abstract class RenderTarget {
    public int width;
    public int height;
    private final float[] clearColor = new float[4];

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return 0;
    }
}
