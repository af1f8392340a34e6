// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by id; an unknown id gives the missing texture. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return byId.getOrDefault(id, MissingTextureAtlasSprite.getTexture());
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }
}
