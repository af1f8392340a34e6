// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Accepts vertices and keeps none. */
public class BufferBuilder implements VertexConsumer {
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    public MeshData buildOrThrow() {
        return new MeshData();
    }
}
