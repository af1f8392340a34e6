// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Textures by id. An id not registered is looked up once in the resources, as the game loads it; one that is
 * not there is logged, recorded in missing() and gets the missing texture.
 */
public class TextureManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();
    private final Set<ResourceLocation> missing = new LinkedHashSet<>();

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return byId.computeIfAbsent(id, k -> {
            if (resources.getResource(k).isPresent()) return new AbstractTexture() { };
            LOGGER.warn("Failed to load texture: {}", k);
            missing.add(k);
            return MissingTextureAtlasSprite.getTexture();
        });
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }

    /** The ids looked up and not found in the resources (for the host and tests). */
    public Set<ResourceLocation> missing() {
        return Collections.unmodifiableSet(missing);
    }
}
