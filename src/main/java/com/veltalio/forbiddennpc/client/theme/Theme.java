package com.veltalio.forbiddennpc.client.theme;

import com.veltalio.forbiddennpc.client.screen.Panel;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A dialog/shop skin: a window frame image and a button image (nine-sliced so any size stretches well), plus the
 * text colors and whether to draw a shadow. The built-in flat theme has no images — it falls back to the classic
 * {@link Panel} look. The "pack" theme draws with {@link PackGui}, so it follows the active resource pack.
 * User themes load images from their folder in the themes directory (frame.png, button.png, button_hover.png,
 * theme.json).
 */
public final class Theme {
    public final String id;
    public final String name;
    @Nullable final ResourceLocation frame;
    @Nullable final ResourceLocation button;
    @Nullable final ResourceLocation buttonHover;
    final int frameW, frameH, frameBorder;
    final int buttonW, buttonH, buttonBorder;

    public final int text, muted, title, accent;
    public final boolean shadow;
    /** True for the built-in "pack" theme, which draws with PackGui from the active resource pack. */
    boolean pack;

    Theme(String id, String name, @Nullable ResourceLocation frame, @Nullable ResourceLocation button,
          @Nullable ResourceLocation buttonHover, int frameW, int frameH, int frameBorder,
          int buttonW, int buttonH, int buttonBorder,
          int text, int muted, int title, int accent, boolean shadow) {
        this.id = id;
        this.name = name;
        this.frame = frame;
        this.button = button;
        this.buttonHover = buttonHover;
        this.frameW = frameW;
        this.frameH = frameH;
        this.frameBorder = frameBorder;
        this.buttonW = buttonW;
        this.buttonH = buttonH;
        this.buttonBorder = buttonBorder;
        this.text = text;
        this.muted = muted;
        this.title = title;
        this.accent = accent;
        this.shadow = shadow;
    }

    /** True for the classic look with no images and no resource pack art. */
    public boolean flat() { return frame == null && !pack; }

    public void frame(GuiGraphics g, int x, int y, int w, int h) {
        if (pack) { PackGui.panel(g, x, y, w, h); return; }
        if (frame == null) { Panel.frame(g, x, y, w, h); return; }
        // The shadow reaches 2 pixels past each side of the rect.
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0x30000000); // soft drop shadow over the world
        nine(g, frame, x, y, w, h, frameW, frameH, frameBorder);
    }

    public void button(GuiGraphics g, int x, int y, int w, int h, boolean hover) {
        if (pack) { PackGui.button(g, x, y, w, h, hover, true); return; }
        ResourceLocation tex = hover ? buttonHover : button;
        // No image for this state: draw a flat fill plus an outline, using the accent color when
        // hovered.
        if (tex == null) {
            g.fill(x, y, x + w, y + h, hover ? 0xC02E5FB8 : 0x90101216);
            Panel.outline(g, x, y, w, h, hover ? Panel.ACCENT : 0x60FFFFFF);
            return;
        }
        nine(g, tex, x, y, w, h, buttonW, buttonH, buttonBorder);
    }

    /** Draws a nine-sliced texture: corners at natural size, edges stretched, center stretched. */
    private static void nine(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
                             int iw, int ih, int b) {
        // Borders are clamped to half the target so opposite corners never overlap. For example, b
        // = 8 on a 10-wide button gives b2 = 5 and midW = 0, so no horizontal edge or center is
        // drawn.
        int b2 = Math.min(b, w / 2);
        int b3 = Math.min(b, h / 2);
        int midW = w - b2 * 2;
        int midH = h - b3 * 2;
        // The source middle always excludes the full border b, even when the drawn corners were
        // clamped. For example, a 32-wide image with b = 8 stretches its 16-pixel middle across
        // midW.
        int srcMidW = iw - b * 2;
        int srcMidH = ih - b * 2;
        RenderSystem.enableBlend();
        // corners
        g.blit(tex, x, y, b2, b3, 0, 0, b2, b3, iw, ih);
        g.blit(tex, x + w - b2, y, b2, b3, iw - b2, 0, b2, b3, iw, ih);
        g.blit(tex, x, y + h - b3, b2, b3, 0, ih - b3, b2, b3, iw, ih);
        g.blit(tex, x + w - b2, y + h - b3, b2, b3, iw - b2, ih - b3, b2, b3, iw, ih);
        // edges (stretched)
        if (midW > 0) {
            g.blit(tex, x + b2, y, midW, b3, b, 0, srcMidW, b3, iw, ih);
            g.blit(tex, x + b2, y + h - b3, midW, b3, b, ih - b3, srcMidW, b3, iw, ih);
        }
        if (midH > 0) {
            g.blit(tex, x, y + b3, b2, midH, 0, b, b2, srcMidH, iw, ih);
            g.blit(tex, x + w - b2, y + b3, b2, midH, iw - b2, b, b2, srcMidH, iw, ih);
        }
        // center (stretched)
        if (midW > 0 && midH > 0) {
            g.blit(tex, x + b2, y + b3, midW, midH, b, b, srcMidW, srcMidH, iw, ih);
        }
        RenderSystem.disableBlend();
    }
}
