package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Shared flat-panel widgets and the theme palette. */
public final class Panel {
    /**
     * These are mutable statics. Their initial values match the modern palette, so widgets draw
     * sensibly before apply is first called.
     */
    public static int BG = 0xF21B1F27;
    public static int SIDEBAR = 0xFF20242C;
    public static int HEADER = 0xFF242833;
    public static int SURFACE = 0xFF2C313C;
    public static int SURFACE_HOVER = 0xFF384050;
    public static int SURFACE_OFF = 0xFF242830;
    public static int LINE = 0xFF3A4150;
    public static int ACCENT = 0xFF5B9BFF;
    public static int ACCENT_DIM = 0xFF3A6FD0;
    public static int ACCENT_SOFT = 0x553D7BE6; // translucent accent
    public static int GOOD = 0xFF3FB97F;
    public static int DANGER = 0xFFE5534B;
    public static int TEXT = 0xFFEEF1F6;
    public static int MUTED = 0xFF9DA5B5;       // secondary text
    public static int DISABLED = 0xFF5C6270;    // dimmed control label
    public static int TITLE = 0xFFAECBFF;       // section labels
    public static int ON_ACCENT = 0xFFFFFFFF;   // text drawn on an accent-colored fill
    public static int INPUT = 0xFF14171D;       // input fill
    public static int INPUT_HOVER = 0xFF4C5670; // input hover
    /**
     * An int copy does not track LINE, which is why apply reassigns both aliases after the palette
     * changes.
     */
    public static int BORDER = LINE;            // divider line
    public static int BORDER_DARK = LINE;
    public static boolean classic;

    // Theme = palette + detail; layout never changes.
    public static final String[] THEMES = {"modern", "classic"};
    public static int theme;
    public static int custom; // 0xRRGGBB accent override; 0 = none

    /** Sets a custom accent color (-1 clears it) and re-applies the current theme. */
    public static void setAccent(int rgb) {
        // 0 is the stored "no override" value, and -1 maps to it.
        custom = rgb == -1 ? 0 : rgb; // -1 is the "none" sentinel
        apply(theme);
    }

    /**
     * Blends each channel linearly and forces alpha opaque. t=0 gives a, t=1 gives b. Example:
     * mix(0xFF5B9BFF, black, 0.22f) turns red 91 into round(91*0.78)=71.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int g = Math.round((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return 0xFF << 24 | r << 16 | g << 8 | bl;
    }

    public static void apply(int newTheme) {
        // floorMod wraps any index into range, so apply(-1) selects classic and apply(2) selects
        // modern.
        theme = Math.floorMod(newTheme, THEMES.length);
        classic = theme == 1;
        if (classic) {
            BG = 0xF8383838; SIDEBAR = 0xFF2C2C2C; HEADER = 0xFF424242;
            SURFACE = 0xFF4A4A4A; SURFACE_HOVER = 0xFF5C5C5C; SURFACE_OFF = 0xFF353535;
            LINE = 0xFF1C1C1C; ACCENT = 0xFFF0B020; ACCENT_DIM = 0xFFC98C12; ACCENT_SOFT = 0x70F0B020;
            GOOD = 0xFF62C04F; DANGER = 0xFFD9443C; TEXT = 0xFFFFFFFF; MUTED = 0xFFC6C6C6; DISABLED = 0xFF7C7C7C;
            TITLE = 0xFFFFFFFF; ON_ACCENT = 0xFF241500; INPUT = 0xFF1F1F1F; INPUT_HOVER = 0xFF9A9A9A;
        } else { // modern = the default palette
            BG = 0xF21B1F27; SIDEBAR = 0xFF20242C; HEADER = 0xFF242833;
            SURFACE = 0xFF2C313C; SURFACE_HOVER = 0xFF384050; SURFACE_OFF = 0xFF242830;
            LINE = 0xFF3A4150; ACCENT = 0xFF5B9BFF; ACCENT_DIM = 0xFF3A6FD0; ACCENT_SOFT = 0x553D7BE6;
            GOOD = 0xFF3FB97F; DANGER = 0xFFE5534B; TEXT = 0xFFEEF1F6; MUTED = 0xFF9DA5B5; DISABLED = 0xFF5C6270;
            TITLE = 0xFFAECBFF; ON_ACCENT = 0xFFFFFFFF; INPUT = 0xFF14171D; INPUT_HOVER = 0xFF4C5670;
        }
        // A custom accent overrides the theme's ACCENT in either theme.
        if (custom != 0) {
            // Only the low 24 bits of custom are used; alpha is always forced to opaque.
            int a = 0xFF << 24 | (custom & 0xFFFFFF);
            ACCENT = a;
            ACCENT_DIM = mix(a, 0xFF000000, 0.22f);
            ACCENT_SOFT = (0x60 << 24) | (a & 0xFFFFFF); // translucent accent
            if (!classic) TITLE = mix(a, 0xFFFFFFFF, 0.55f); // classic headings stay white
        }
        // Derived last, so it follows whichever ACCENT won, custom or theme. Until apply runs, the
        // field keeps its declared value.
        ACCENT_HOT = mix(ACCENT, 0xFFFFFFFF, 0.25f);
        // This replaces the theme's ON_ACCENT. Classic 0xF0B020 scores 178720 and gets dark text;
        // modern 0x5B9BFF scores 147264 and gets white.
        ON_ACCENT = bright(ACCENT) ? 0xFF1E1404 : 0xFFFFFFFF;
        // Panel strokes follow LINE.
        BORDER = LINE;
        BORDER_DARK = LINE;
    }

    private static boolean bright(int argb) {
        // The weights sum to 1000, so 165000 means luma above 165 of 255. Alpha is ignored.
        return ((argb >> 16 & 255) * 299 + (argb >> 8 & 255) * 587 + (argb & 255) * 114) > 165000;
    }

    /** Classic section labels: uppercase + bold. Modern passes through. */
    public static Component heading(Component c) {
        return classic ? Component.literal(c.getString().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD) : c;
    }

    public static int ACCENT_HOT = 0xFF7AB0FF; // hover brighten

    private Panel() {
    }

    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        if (classic) {
            g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF0E0E0E); // outer ring
            g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF5E5E5E);
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF161616);
            g.fill(x, y, x + w, y + h, BG);
            g.fill(x, y, x + w, y + 2, 0xFFD0D0D0);       // light top edge
            return;
        }
        // soft layered shadow, offset downward for depth
        g.fill(x - 6, y - 2, x + w + 6, y + h + 9, 0x10000000);
        g.fill(x - 4, y, x + w + 4, y + h + 7, 0x18000000);
        g.fill(x - 2, y + 2, x + w + 2, y + h + 5, 0x28000000);
        g.fill(x - 1, y + 1, x + w + 1, y + h + 3, 0x30000000);
        g.fill(x - 1, y - 1, x + w + 1, y, ACCENT & 0xFFFFFF | 0x22000000); // cool rim
        // body + soft glow inside the top
        round(g, x, y, w, h, BG, LINE);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + 40, 0x18FFFFFF, 0x00FFFFFF);
        // 2px accent rail, then a glint sweeping along it every 7s
        g.fill(x + 2, y, x + w - 2, y + 2, ACCENT);
        // Runs on a 7000 ms cycle. The glint is visible only for the first 1600 ms, and w > 60
        // keeps its travel (w - 40) positive.
        long t = Util.getMillis() % 7000;
        if (t < 1600 && w > 60) {
            // The start slides from x+2 to x+2+(w-40). At t=800 it sits halfway.
            int sx = x + 2 + (int) ((w - 40) * (t / 1600f));
            for (int i = 0; i < 40; i++) {
                // Forty 1px columns with alpha 0x90*sin: zero at both ends and peaking at 0x90 in
                // the middle.
                g.fill(sx + i, y, sx + i + 1, y + 2, (int) (0x90 * Math.sin(Math.PI * i / 40)) << 24 | 0xFFFFFF);
            }
        }
        // accent corner brackets
        int bk = ACCENT & 0xFFFFFF | 0x90000000;
        g.fill(x + 3, y + h - 3, x + 9, y + h - 2, bk);
        g.fill(x + 2, y + h - 9, x + 3, y + h - 3, bk);
        g.fill(x + w - 9, y + h - 3, x + w - 3, y + h - 2, bk);
        g.fill(x + w - 3, y + h - 9, x + w - 2, y + h - 3, bk);
    }

    /** One-pixel horizontal line that fades transparent to the right. */
    public static void fadeLine(GuiGraphics g, int x1, int x2, int y, int color) {
        int width = x2 - x1;
        // An empty or reversed range draws nothing.
        if (width <= 0) return;
        // Capped at 24 steps, and at width so every segment is at least 1px wide.
        int steps = Math.min(24, width);
        int base = color >>> 24;
        for (int i = 0; i < steps; i++) {
            // Integer division spreads the remainder, so the segments tile x1..x2 with no gaps.
            int x = x1 + width * i / steps;
            int endX = x1 + width * (i + 1) / steps;
            // Alpha falls from base toward base/steps. With base 255 and 24 steps, the last
            // segment gets 10.
            int alpha = (int) (base * (1f - i / (float) steps));
            g.fill(x, y, endX, y + 1, alpha << 24 | (color & 0xFFFFFF));
        }
    }

    /**
     * Rounded rect: filled core, border edges inset 2px at the ends and a single
     * pixel at each corner. Classic draws a square bevelled frame instead.
     */
    public static void round(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        if (classic) { g.fill(x, y, x + w, y + h, border); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            // The bevel highlights need a few pixels of interior, so tiny boxes get only the flat
            // frame.
            if (w > 4 && h > 4) { g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x30FFFFFF); g.fill(x + 1, y + 2, x + 2, y + h - 1, 0x1CFFFFFF);
                g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x40000000); } return; } // beveled frame
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        g.fill(x + 2, y, x + w - 2, y + 1, border);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, border);
        g.fill(x, y + 2, x + 1, y + h - 2, border);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, border);
        g.fill(x + 1, y + 1, x + 2, y + 2, border);         // top-left corner
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, border); // top-right corner
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, border); // bottom-left
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, border); // bottom-right
    }

    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Sunken dark well with a LINE outline. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, classic ? 0xFF202020 : 0xFF0D0F13);
        outline(g, x, y, w, h, LINE);
    }

    /** Rounded input frame. */
    public static void field(GuiGraphics g, int x, int y, int w, int h, int fill, int stroke) {
        round(g, x, y, w, h, fill, stroke);
    }

    /** A 16px inventory slot. */
    public static void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, LINE);
        // classic: light gray slot; modern: dark well
        g.fill(x, y, x + 16, y + 16, classic ? 0xFF8B8B8B : 0xFF0D0F13);
    }

    /**
     * A selectable surface (feature row, list item): the quiet {@link #SURFACE} when idle,
     * the hover surface with an accent border when hot.
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h, boolean hot) {
        round(g, x, y, w, h, hot ? SURFACE_HOVER : SURFACE, hot ? ACCENT : LINE);
    }

    /**
     * Section label: accent bar, title, and a fading divider line.
     * Classic: uppercase bold title with a grooved rule.
     */
    public static void section(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        if (classic) {
            Component c = heading(title);
            g.drawString(font, c, x, y, TITLE, true);
            // Includes a 6px gap after the title; the groove is drawn only if the title leaves
            // room for it.
            int tw = font.width(c) + 6;
            if (tw < w) {
                g.fill(x + tw, y + 4, x + w, y + 5, 0xFF1C1C1C); // recessed under-groove
                g.fill(x + tw, y + 5, x + w, y + 6, 0xFF585858); // highlight under it
            }
            return;
        }
        g.fillGradient(x, y - 1, x + 2, y + 9, ACCENT, ACCENT_DIM);
        g.fill(x + 2, y - 1, x + 3, y + 9, 0x30000000); // accent bar shadow
        g.drawString(font, title, x + 7, y, TITLE, false);
        // The title starts at x+7, so end leaves a 6px gap after it.
        int end = x + 13 + font.width(title);
        if (end + 6 < x + w) {
            g.fill(end, y + 3, end + 2, y + 5, ACCENT & 0xFFFFFF | 0xC0000000); // accent fleck
            fadeLine(g, end + 5, x + w, y + 4, LINE & 0xFFFFFF | 0xFF << 24);
        }
    }

    /**
     * Single-line text box: static when it fits, otherwise scrolls back and forth
     * with eased ends.
     */
    public static void text(GuiGraphics g, Font font, Component text, int lx, int ty, int rx, int by, int color, boolean center) {
        int w = font.width(text);
        int clip = rx - lx;
        // Centers the 9px font line vertically, nudged down 1px. For ty=0, by=20 it gives 6.
        int baseY = (ty + by - 9) / 2 + 1;
        boolean shadow = light(color); // shadow only for light colors
        if (w <= clip) {
            g.drawString(font, text, center ? (lx + rx - w) / 2 : lx, baseY, color, shadow);
            return;
        }
        int over = w - clip;
        double phase = Util.getMillis() / 1000.0;
        // e eases between 0 and 1 and lingers at both ends. The period is max(over/2, 3) seconds,
        // so 20px of overflow takes 10 s per cycle.
        double e = (Math.sin(Math.cos(Math.PI * 2 * phase / Math.max(over * 0.5, 3.0)) * (Math.PI / 2)) + 1) / 2;
        // Clipped so the scrolled text never spills outside its box.
        g.enableScissor(lx, ty, rx, by);
        g.drawString(font, text, lx - (int) Math.round(e * over), baseY, color, shadow);
        g.disableScissor();
    }

    /** Luminance test: should this one color carry a text shadow? */
    public static boolean light(int argb) {
        // Same weighting as bright but with a lower threshold (luma 110).
        return ((argb >> 16 & 255) * 299 + (argb >> 8 & 255) * 587 + (argb & 255) * 114) > 110000;
    }

    /**
     * Renders the NPC inside a card at the given yaw and pitch (degrees), scaled to its
     * upper body and trimmed by scalePct. The render is clipped to the card and the
     * entity's pose is restored afterwards.
     */
    public static void previewRotated(GuiGraphics g, int x, int y, int w, int h, NpcEntity npc,
                                      float yaw, float rotX, float scalePct) {
        inset(g, x, y, w, h);
        if (!classic) stage(g, x, y, w, h); // lit backdrop (modern only)
        if (npc == null) return;
        // Inset by 1px so the render cannot cover the inset outline.
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1); // nothing renders outside its card
        // Pose save/restore — the preview never mutates the live entity.
        float yBody = npc.yBodyRot, yRot = npc.getYRot(), xRot = npc.getXRot(), yHead = npc.yHeadRot, yHeadO = npc.yHeadRotO;
        // Scale to the upper body rather than the full bounding box.
        NpcLook look = npc.getLook();
        // Uses a height 26% of the way toward headSize, or 80% of the width when the look is wide.
        float upperBody = Math.max(look.height + (look.headSize() - look.height) * 0.26f,
                look.width * 0.8f);
        // The floors stop tiny looks from producing an enormous scale; size is never below 0.2.
        float size = Math.max(0.2f, npc.getScale() * Math.max(0.5f, upperBody));
        // Example: h=100, w=80, scalePct=1, size=1 gives a scale of min(36, 60)=36.
        float scale = Math.min(h * 0.36f, w * 0.75f) * scalePct / size;
        // A Z rotation by pi turns the model upright for the GUI render. The pitch is composed in
        // so the model tilts by rotX degrees.
        Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf pitch = new Quaternionf().rotateX(rotX * (float) Math.PI / 180f);
        flip.mul(pitch);
        // 180 + yaw turns the model toward the viewer when yaw is 0.
        npc.yBodyRot = 180f + yaw; npc.setYRot(180f + yaw); npc.setXRot(0f); // fixed head; body = orbit
        // Both current and previous head yaw are set, so nothing interpolates between the old and
        // new pose.
        npc.yHeadRot = npc.getYRot(); npc.yHeadRotO = npc.getYRot(); // head follows body
        // The entity renders center-anchored, so lift the center by half its height plus a small pad.
        Vector3f lift = new Vector3f(0f, npc.getBbHeight() / 2f + 0.0625f * npc.getScale(), 0f);
        float floorY = h / 2f + h * 0.06f;
        // Shown only for near-level views; at steep pitches the feet are no longer at floorY.
        if (!classic && Math.abs(rotX) < 35f) { // soft contact shadow under the feet (near straight-on poses only)
            feetShadow(g, x + w / 2, Math.round(y + floorY + lift.y * scale), Math.round(w * Math.min(1.4f, scalePct)));
        }
        NpcRenderer.gui = true;
        InventoryScreen.renderEntityInInventory(g, x + w / 2f, y + floorY, scale, lift, flip, pitch, npc);
        NpcRenderer.gui = false;
        npc.yBodyRot = yBody; npc.setYRot(yRot); npc.setXRot(xRot); npc.yHeadRot = yHead; npc.yHeadRotO = yHeadO;
        g.disableScissor();
    }

    /** Decorative preview backdrop drawn under the entity: a gradient sky, a floor with
     *  faint perspective tiles, and a horizon seam. */
    private static void stage(GuiGraphics g, int x, int y, int w, int h) {
        // The horizon sits two-thirds of the way down the card.
        int horizon = y + h * 2 / 3;
        // sky: dark tint of ACCENT
        int sky0 = mix(0xFF0D0F13, ACCENT, 0.14f), sky1 = 0xFF101318;
        g.fillGradient(x + 1, y + 1, x + w - 1, horizon, sky0, sky1);
        // floor: dark gradient toward the viewer
        g.fillGradient(x + 1, horizon, x + w - 1, y + h - 1, 0xFF14171E, 0xFF0B0D11);
        // perspective tiles: dotted lines radiating from the horizon midpoint
        int vcx = x + w / 2;
        for (int i = -4; i <= 4; i++) {
            // Nine lines fan from w/14 spacing at the horizon to w/5 at the bottom edge.
            int wx = vcx + i * w / 5, nx = vcx + i * w / 14;
            for (int s = 0; s < 10; s++) { // 10 dots per receding line
                float t = s / 10f;
                int px = Math.round(nx + (wx - nx) * t), py = Math.round(horizon + (y + h - 1 - horizon) * t);
                g.fill(px, py, px + 1, py + 1, 0x18FFFFFF);
            }
        }
        for (int k = 1; k <= 3; k++) { // horizontal rungs, compressing with distance
            // k*k/10 places the rungs at 10%, 40% and 90% of the floor depth.
            int py = horizon + (y + h - 1 - horizon) * k * k / 10;
            g.fill(x + 6, py, x + w - 6, py + 1, 0x0CFFFFFF);
        }
        // horizon seam
        g.fill(x + 1, horizon, x + w - 1, horizon + 1, ACCENT & 0xFFFFFF | 0x30 << 24);
    }

    /** Stacked translucent bars forming a shadow ellipse under the feet. */
    private static void feetShadow(GuiGraphics g, int cx, int fy, int half) {
        for (int i = 0; i < 5; i++) {
            // Bars narrow while growing taller (2..6px). With half=100 the half-widths are 20, 18,
            // 15, 13 and 10, and the overlaps darken the center.
            int hw = half / 5 - i * half / 40, hh = 2 + i;
            g.fill(cx - hw, fy - hh / 2, cx + hw, fy + hh / 2 + 1, 0x18000000);
        }
    }

    /** Dark well with a floor band and a mouse-following vanilla entity render. */
    public static void preview(GuiGraphics g, int x, int y, int w, int h, NpcEntity npc, int mx, int my) {
        inset(g, x, y, w, h);
        g.fill(x + 1, y + h - 22, x + w - 1, y + h - 1, 0xFF15181E); // floor band
        if (npc != null) {
            NpcRenderer.gui = true;
            // The size is truncated to an int here, unlike the float scale in previewRotated.
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x + 2, y + 4, x + w - 2, y + h - 6,
                (int) Math.min(h * 0.36f, w * 0.75f), 0.0625f, mx, my, npc);
            NpcRenderer.gui = false;
        }
    }
}
