// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model {
    public abstract void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color);

    public final void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        renderToBuffer(pose, buffer, light, overlay, -1);
    }
}
