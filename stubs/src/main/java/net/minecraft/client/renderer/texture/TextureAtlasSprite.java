// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite: its atlas and its corner coordinates in it. */
public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final float u0, v0, u1, v1;

    public TextureAtlasSprite(ResourceLocation atlas, float u0, float v0, float u1, float v1) {
        this.atlas = atlas;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlas;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }
}
