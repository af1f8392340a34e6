// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader read from shaders/core/<name>.json and its two programs; nothing is compiled (no GL). */
public class ShaderInstance {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        JsonObject json;
        try (Reader in = open(provider, name, ".json").openAsReader()) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        open(provider, ResourceLocation.parse(json.get("vertex").getAsString()), ".vsh");
        open(provider, ResourceLocation.parse(json.get("fragment").getAsString()), ".fsh");
        if (json.has("uniforms"))
            for (JsonElement u : json.getAsJsonArray("uniforms"))
                uniforms.put(u.getAsJsonObject().get("name").getAsString(), new AbstractUniform());
    }

    private static Resource open(ResourceProvider provider, ResourceLocation name, String ext) throws FileNotFoundException {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ext);
        return provider.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString()));
    }

    /** The uniform the json declares, or one that takes values and does nothing. */
    public AbstractUniform safeGetUniform(String uniform) {
        return uniforms.getOrDefault(uniform, DUMMY);
    }
}
