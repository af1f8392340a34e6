// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = ResourceLocation.withDefaultNamespace("missingno");
    private static final AbstractTexture TEXTURE = new AbstractTexture() { };

    public static AbstractTexture getTexture() {
        return TEXTURE;
    }

    public static ResourceLocation getLocation() {
        return LOCATION;
    }
}
