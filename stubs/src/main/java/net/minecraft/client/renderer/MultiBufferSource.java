// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Sets up each type's state (its texture is looked up), takes every vertex and draws nothing. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            type.setupRenderState();
            return VertexConsumer.NONE;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
