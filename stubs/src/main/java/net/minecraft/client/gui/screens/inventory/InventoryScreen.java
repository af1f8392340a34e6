// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Entity previews in a gui: the entity's box is painted as a placeholder, and the entity goes through the render dispatcher. */
public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                          float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        float x = (x1 + x2) / 2f, y = (y1 + y2) / 2f + entity.getBbHeight() * scale / 2f + yOffset * scale;
        renderEntityInInventory(g, x, y, scale, new Vector3f(), new Quaternionf(), null, entity);
    }

    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        int w = Math.round(entity.getBbWidth() * scale), h = Math.round(entity.getBbHeight() * scale);
        int left = Math.round(x - w / 2f + translate.x * scale), bottom = Math.round(y + translate.y * scale);
        g.fill(left, bottom - h, left + w, bottom, 0x80C0A080);
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, 0f, 1f, g.pose(), g.bufferSource(), LightTexture.FULL_BRIGHT);
    }
}
