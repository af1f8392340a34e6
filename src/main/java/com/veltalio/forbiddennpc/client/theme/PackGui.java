package com.veltalio.forbiddennpc.client.theme;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Detects whether the active resource packs replace the chest GUI texture and whether that art is light or dark,
 * and draws vanilla widget art (window, button, text field, slot) so a theme can follow the active pack.
 */
public final class PackGui {
    private PackGui() {}

    // Chest GUI texture (256x256) with a 176x222 window and 18x18 slots.
    private static final ResourceLocation CHEST = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    private static final ResourceLocation BTN = ResourceLocation.withDefaultNamespace("widget/button");
    private static final ResourceLocation BTN_HOT = ResourceLocation.withDefaultNamespace("widget/button_highlighted");
    private static final ResourceLocation BTN_OFF = ResourceLocation.withDefaultNamespace("widget/button_disabled");
    private static final ResourceLocation FIELD = ResourceLocation.withDefaultNamespace("widget/text_field");

    private static String key; // active pack set that produced the cached detection
    private static boolean changed; // a non-vanilla pack provides the generic-54 chest texture
    private static boolean light = true; // chest art is light at the sampled point

    /**
     * Recomputes only when the list of selected pack ids changes, so the getters stay cheap when
     * called every frame. If the ids can't be read, the previous result is kept.
     */
    private static void check() {
        Minecraft mc = Minecraft.getInstance();
        String k;
        try {
            k = String.valueOf(mc.getResourcePackRepository().getSelectedIds());
        } catch (Throwable t) {
            return;
        }
        if (k.equals(key)) return;
        // The key is stored before the texture is read, so a failure below is not retried until
        // the pack set changes.
        key = k;
        changed = false;
        light = true;
        try {
            List<Resource> stack = mc.getResourceManager().getResourceStack(CHEST);
            // No chest texture in any pack: clear the key so the next call tries again.
            if (stack.isEmpty()) { key = null; return; }
            // The last entry in the stack is the pack that wins.
            Resource top = stack.get(stack.size() - 1);
            changed = !"vanilla".equals(top.sourcePackId());
            // changed is already set here, so a failed image read still reports the pack change
            // but leaves light at true.
            try (InputStream in = top.open(); NativeImage img = NativeImage.read(in)) {
                // The sample point scales with the texture; a 512-wide texture gives scale 2 and
                // samples (40, 20).
                int scale = Math.max(1, img.getWidth() / 256);
                int rgba = img.getPixelRGBA(20 * scale, 10 * scale);
                int r = rgba & 0xFF;
                int g = rgba >> 8 & 0xFF;
                int b = rgba >> 16 & 0xFF;
                // The threshold is about half of 765; for example, gray (198, 198, 198) sums to
                // 594 and counts as light.
                light = r + g + b > 380;
            }
        } catch (Throwable t) {
            // Keep what was detected so far.
        }
    }

    public static boolean changed() {
        check();
        return changed;
    }

    public static boolean light() {
        check();
        return light;
    }

    /** Text colors that read on the detected panel. */
    public static int text() {
        return light() ? 0xFF404040 : 0xFFE6E6E6;
    }

    public static int muted() {
        return light() ? 0xFF6E6E6E : 0xFFA8A8A8;
    }

    public static int price() {
        return light() ? 0xFF5A3D00 : 0xFFFFD27F;
    }

    /**
     * Disabled takes precedence over hover.
     */
    public static int buttonText(boolean hover, boolean enabled) {
        return !enabled ? 0xFFA0A0A0 : hover ? 0xFFFFFFA0 : 0xFFFFFFFF;
    }

    // ===== widget art =====

    /** Nine-slices the chest window (border 4) into the given rect. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Two 4-pixel borders need at least 8 pixels in each direction.
        if (w < 8 || h < 8) return;
        RenderSystem.enableBlend();
        final int b = 4;
        final int tw = 256;
        // corners
        g.blit(CHEST, x, y, 0, 0, b, b, tw, tw);
        g.blit(CHEST, x + w - b, y, 176 - b, 0, b, b, tw, tw);
        g.blit(CHEST, x, y + h - b, 0, 222 - b, b, b, tw, tw);
        g.blit(CHEST, x + w - b, y + h - b, 176 - b, 222 - b, b, b, tw, tw);
        // The top and bottom edges and the interior are tiled from the source band starting at u =
        // 8, in rows of 12 from v = 4, and the last tile is clipped. For example, w = 200 leaves
        // 192 inner pixels: one 160 tile, then one 32 tile.
        int sw = 160; // source band width to repeat
        for (int cx = x + b; cx < x + w - b; cx += sw) {
            int step = Math.min(sw, x + w - b - cx);
            g.blit(CHEST, cx, y, 8, 0, step, b, tw, tw);
            g.blit(CHEST, cx, y + h - b, 8, 222 - b, step, b, tw, tw);
            for (int cy = y + b; cy < y + h - b; cy += 12) {
                int sh = Math.min(12, y + h - b - cy);
                g.blit(CHEST, cx, cy, 8, 4, step, sh, tw, tw);
            }
        }
        for (int cy = y + b; cy < y + h - b; cy += 12) {
            int sh = Math.min(12, y + h - b - cy);
            g.blit(CHEST, x, cy, 0, 4, b, sh, tw, tw);
            g.blit(CHEST, x + w - b, cy, 176 - b, 4, b, sh, tw, tw);
        }
        RenderSystem.disableBlend();
    }

    public static void button(GuiGraphics g, int x, int y, int w, int h, boolean hover, boolean enabled) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blitSprite(!enabled ? BTN_OFF : hover ? BTN_HOT : BTN, x, y, w, h);
        RenderSystem.disableBlend();
    }

    public static void field(GuiGraphics g, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        g.blitSprite(FIELD, x, y, w, h);
        RenderSystem.disableBlend();
    }

    /** Draws one slot (18x18 source art) scaled to s x s with its top-left corner at x,y. */
    public static void slot(GuiGraphics g, int x, int y, int s) {
        RenderSystem.enableBlend();
        // Takes the 18x18 region at (7, 17) of the chest texture and scales it to s x s.
        g.blit(CHEST, x, y, s, s, 7f, 17f, 18, 18, 256, 256);
        RenderSystem.disableBlend();
    }
}
