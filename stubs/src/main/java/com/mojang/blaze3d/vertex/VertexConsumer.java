// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Accepts vertices and draws nothing. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        return addVertex(x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) {
        return addVertex(x, y, z);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose p, float x, float y, float z) {
        return this;
    }

    /** A consumer that drops everything. */
    VertexConsumer NONE = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }
    };
}
