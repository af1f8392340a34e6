// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A named shader; nothing is compiled (no GL). */
public class ShaderInstance {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
    }

    public AbstractUniform safeGetUniform(String uniform) {
        return DUMMY;
    }
}
