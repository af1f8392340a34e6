// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** No light engine: every position is fully lit. */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    /** The box's twelve edges as line vertices (which go nowhere). */
    public static void renderLineBox(PoseStack pose, VertexConsumer lines, AABB box, float r, float g, float b, float a) {
        double[][] c = {{box.minX, box.minY, box.minZ}, {box.maxX, box.maxY, box.maxZ}};
        for (int i = 0; i < 8; i++)
            for (int axis = 0; axis < 3; axis++) {
                if ((i >> axis & 1) != 0) continue;
                int j = i | 1 << axis;
                lines.addVertex(pose.last(), (float) c[i & 1][0], (float) c[i >> 1 & 1][1], (float) c[i >> 2 & 1][2]).setColor(r, g, b, a);
                lines.addVertex(pose.last(), (float) c[j & 1][0], (float) c[j >> 1 & 1][1], (float) c[j >> 2 & 1][2]).setColor(r, g, b, a);
            }
    }
}
