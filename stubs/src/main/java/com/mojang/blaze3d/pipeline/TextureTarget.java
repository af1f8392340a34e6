// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
