/*
 * Draws a ring of ten action buttons around the NPC's name and turns clicks into mode changes,
 * screen openings or tags sent through ClientNpcState for that NPC. init grows the ring until
 * neighbouring buttons stop overlapping and picks a scale that fits the window. at() inverts the
 * same angular layout to find the slot under the cursor. render animates everything from the
 * first-open time: a background fade, a ring sweep-in, a staggered pop for each button, and a glow
 * that eases toward the hovered button. Removal takes two clicks: the first arms confirm and
 * relabels the button, and the second sends the request.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.TestMode;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Radial action menu for an NPC with a marquee-scrolling name header and flat buttons. */
public class RadialScreen extends Screen {

    /**
     * id picks both the label key and the branch taken in run; color is ARGB.
     */
    private record Item(String id, String icon, int color) {}

    /**
     * Array order sets placement: index 0 sits at the top and later items follow clockwise at
     * equal angles.
     */
    private static final Item[] ITEMS = {
        new Item("panel", "⌂", 0xFF5B9BFF),
        new Item("move", "✥", 0xFFE0A030),
        new Item("face", "↻", 0xFF7FB2FF),
        new Item("skin", "☺", 0xFFFFD27F),
        new Item("dialog", "✉", 0xFF55D27F),
        new Item("path", "➜", 0xFF3FB97F),
        new Item("script", "⚡", 0xFFFFB84D),
        new Item("copy", "⎘", 0xFFC07FFF),
        new Item("test", "▶", 0xFF4FB3D9),
        new Item("remove", "✖", 0xFFE5534B),
    };

    private static final int INNER = 22; // dead center = close
    private static final int BW = 62;
    private static final int BH = 34;
    /**
     * Minimum clearance between neighbouring buttons, used only by fits().
     */
    private static final int GAP = 6;

    private int radius = 80; // adaptive: grows until buttons don't overlap
    private float scale = 1f; // screen fit
    private final NpcEntity npc;
    private boolean confirm;
    private int hover = -1;
    /**
     * Set on the first init only, so a later init does not restart the opening animation.
     */
    private long opened = -1;
    /**
     * 0 means no frame has been drawn yet, so the first frame uses a dt of 0.
     */
    private long last;
    private final float[] glow = new float[ITEMS.length];

    public RadialScreen(NpcEntity npc) {
        super(Component.translatable("gui.forbiddennpc.radial.title"));
        this.npc = npc;
    }

    @Override
    protected void init() {
        int n = ITEMS.length;
        // The search starts at 40 and steps by 2 up to 400. With ten items it stops at 116, the
        // first radius where the top pair's horizontal spacing, 0.588·r, reaches 68.
        radius = INNER + 18;
        while (radius < 400 && !fits(radius, n)) radius += 2;
        float halfW = radius + BW / 2f; // farthest point of any button
        float halfH = radius + BH / 2f + 14; // hint clearance
        float fit = Math.min(width / 2f, height / 2f) - 6;
        // For example, with radius 116 both extents are 147. A 320x240 window gives fit = 120 − 6
        // = 114 and a scale of about 0.78. The scale is never below 0.55, even if the ring then
        // overflows.
        scale = Mth.clamp(fit / Math.max(halfW, halfH), 0.55f, 1f); // shrink so we fit
        if (opened < 0) opened = System.currentTimeMillis();
    }

    private static boolean fits(int r, int n) {
        for (int i = 0; i < n; i++) {
            // Only neighbouring pairs are compared; for the last item, i+1 = n wraps to the first
            // item's angle plus a full turn.
            double a0 = (double) i / n * Math.PI * 2 - Math.PI / 2;
            double a1 = (double) (i + 1) / n * Math.PI * 2 - Math.PI / 2;
            double dx = Math.abs(Math.cos(a0) - Math.cos(a1)) * r;
            double dy = Math.abs(Math.sin(a0) - Math.sin(a1)) * r;
            // Two buttons overlap only when their centres are closer than size plus gap on both
            // axes at once.
            if (dx < BW + GAP && dy < BH + GAP) return false;
        }
        return true;
    }

    /** Maps the cursor to item index (accounting for scale), -1 if over the center/void. */
    private int at(double mx, double my) {
        // Undoes the centring and scaling from render, so distances compare against the unscaled
        // layout.
        double dx = (mx - width / 2.0) / scale, dy = (my - height / 2.0) / scale;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < INNER || dist > radius + BW / 2.0 + 10) return -1;
        // The π/2 shift makes 0 point up, matching the layout, and +0.5 rounds to the nearest slot
        // centre. For example, a cursor straight below the centre gives a = π, so 5 + 0.5 floors
        // to index 5. The % n folds the last half-slot back to 0.
        double a = Math.atan2(dy, dx) + Math.PI / 2;
        if (a < 0) a += Math.PI * 2;
        int n = ITEMS.length;
        return (int) Math.floor(a / (Math.PI * 2) * n + 0.5) % n;
    }

    private static float ease(float t) {
        // Clamping makes times before a button's stagger start ease to 0.
        t = Mth.clamp(t, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t); // cubic out
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Fades to 35% black over 180 ms from opening.
        float t = ease((System.currentTimeMillis() - opened) / 180f);
        g.fill(0, 0, width, height, Smooth.alpha(0x000000, 0.35f * t));
    }

    /** Ping-pong marquee so a long label reads fully instead of being hard-clipped. */
    private void marquee(GuiGraphics g, String text, int cx, int y, int maxW, int color, float sx, float sy, int swW, int swH) {
        int tw = font.width(text);
        if (tw <= maxW) {
            g.drawCenteredString(font, text, cx, y, color);
            return;
        }
        // The cycle holds at the start for 900 ms, scrolls at 22 px/s, holds at the end, then
        // scrolls back. A 44 px overflow gives a 2000 ms scroll and a 5800 ms full period.
        float over = tw - maxW;
        float dur = over / 22f * 1000f; // ~22px/s
        float pause = 900f;
        float cycle = dur + pause;
        float t = System.currentTimeMillis() % (long) (2 * cycle);
        float off;
        if (t < pause) off = 0; // hold at start
        else if (t < pause + dur) {
            off = smooth((t - pause) / dur) * over; // scroll in
        } else if (t < pause * 2 + dur) {
            off = over; // hold at end
        } else {
            off = (1 - smooth((t - pause * 2 - dur) / dur)) * over; // scroll back
        }
        // The clip rectangle comes in as screen-space values computed by the caller from the
        // centre and scale, while the text itself is drawn under the current pose.
        g.enableScissor(Math.round(sx), Math.round(sy), Math.round(sx + swW), Math.round(sy + swH));
        g.pose().pushPose();
        g.pose().translate(cx - maxW / 2f - off, y, 0);
        g.drawString(font, text, 0, 0, color, true);
        g.pose().popPose();
        g.disableScissor();
    }

    private static float smooth(float t) {
        return t * t * (3 - 2 * t);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        long now = System.currentTimeMillis();
        // dt is in seconds, capped at 0.1 so a stalled frame cannot jump the glow.
        float dt = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1000f);
        last = now;
        hover = at(mx, my);
        float open = ease((now - opened) / 220f); // radial sweep-in
        int cx = width / 2, cy = height / 2;
        int n = ITEMS.length;

        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1);

        String name = npc.getName().getString();
        // The upper bound keeps the header inside the ring's inner gap; a radius of 116 allows up
        // to 160 px.
        int headW = Mth.clamp(font.width(name) + 14, 40, 2 * radius - BW - 10);
        Panel.round(g, -headW / 2, -10, headW, 20, 0xE0181B22, Panel.LINE);
        marquee(g, name, 0, -4, headW - 10, Panel.TITLE, cx + (-headW / 2f + 5) * scale, cy + (-10) * scale, Math.round((headW - 10) * scale), Math.round(20 * scale));

        for (int i = 0; i < n; i++) {
            Item it = ITEMS[i];
            boolean hov = i == hover;
            // Moves glow toward 1 while hovered and toward 0 otherwise, at 14 per second. A 0.05 s
            // frame closes 70% of the remaining distance.
            glow[i] += ((hov ? 1f : 0f) - glow[i]) * Math.min(1f, dt * 14f);
            float gl = glow[i];
            // Each button starts 14 ms after the previous one and pops over 200 ms, damped by the
            // overall sweep. Buttons with almost no pop are skipped entirely.
            float pop = ease((now - opened - i * 14) / 200f) * open; // staggered pop
            if (pop <= 0.01f) continue;

            double ang = (double) i / n * Math.PI * 2 - Math.PI / 2;
            // The button slides out from 55% to the full radius as it pops, and moves up to 3 px
            // further out at full glow.
            float r = radius * (0.55f + 0.45f * pop) + gl * 3;
            int x = Math.round((float) Math.cos(ang) * r);
            int y = Math.round((float) Math.sin(ang) * r);

            boolean danger = it.id.equals("remove") && confirm;
            int border = danger ? 0xFFFF4040 : Smooth.mix(0xFF343B48, it.color, gl);
            int fill = Smooth.mix(0xE81A1E26, 0xF0242A36, gl);

            int bx = x - BW / 2, by = y - BH / 2;
            if (gl > 0.02f) g.fill(bx - 1, by - 1, bx + BW + 1, by + BH + 1, Smooth.alpha(it.color, 0.18f * gl));
            Panel.round(g, bx, by, BW, BH, fill, border);

            int uw = Math.round((BW - 6) * gl);
            if (uw > 0) g.fill(x - uw / 2, by + BH - 2, x + uw / 2, by + BH - 1, it.color); // slide-in underline

            g.pose().pushPose();
            g.pose().translate(x, by + 5 - gl, 0);
            g.pose().scale(1.25f, 1.25f, 1);
            g.drawCenteredString(font, it.icon, 0, 0, danger ? 0xFFFF4040 : it.color);
            g.pose().popPose();
            String label = Component.translatable(
                            danger ? "gui.forbiddennpc.radial.sure" : "gui.forbiddennpc.radial." + it.id)
                    .getString();
            int lw = BW - 8;
            marquee(g, label, x, by + BH - 12, lw, Smooth.mix(0xFFB8BEC9, 0xFFFFFFFF, gl), cx + (x - lw / 2f) * scale, cy + (by + BH - 14) * scale, Math.round(lw * scale), Math.round(12 * scale));
        }
        g.pose().popPose();

        // Places the hint just below the ring, kept at least 11 px above the screen bottom.
        int hintY = Math.min(height - 11, cy + Math.round((radius + BH / 2f + 6) * scale));
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.radial.hint"), cx, hintY, Smooth.alpha(0x8A909A, Math.max(0.05f, open)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks on the centre or outside the ring close the menu, and every click is consumed.
        int h = at(mx, my);
        if (h < 0) {
            onClose();
            return true;
        }
        run(ITEMS[h].id);
        return true;
    }

    private void select() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Select", true);
        ClientNpcState.send(npc.getId(), t);
    }

    private void open(int tab, int sub) {
        NpcScreen.openAt(tab, sub);
        CompoundTag t = new CompoundTag();
        t.putBoolean("Select", true);
        t.putInt("Open", 1);
        ClientNpcState.send(npc.getId(), t);
    }

    /**
     * move, copy and path send a Select tag, switch the client mode and close. test toggles
     * TestMode and leaves the menu open.
     */
    private void run(String id) {
        switch (id) {
            case "panel" -> open(-1, -1);
            case "skin" -> open(1, 0);
            case "dialog" -> open(8, -1);
            case "script" -> open(14, -1);
            case "move" -> {
                select();
                ClientNpcState.setMode(ClientNpcState.Mode.MOVE);
                onClose();
            }
            case "copy" -> {
                select();
                ClientNpcState.setMode(ClientNpcState.Mode.COPY);
                onClose();
            }
            case "path" -> {
                select();
                ClientNpcState.setMode(ClientNpcState.Mode.PATH);
                onClose();
            }
            case "test" -> TestMode.toggle();
            case "face" -> {
                CompoundTag t = new CompoundTag();
                // Sends the player's yaw turned by 180 degrees and wrapped into −180..180; for
                // example, a yaw of 90 becomes −90.
                t.putFloat("Face", Mth.wrapDegrees(minecraft.player.getYRot() + 180f));
                ClientNpcState.send(npc.getId(), t);
                onClose();
            }
            case "remove" -> {
                // confirm is never cleared on this screen, so once armed, the next click on this
                // button removes the NPC.
                if (!confirm) {
                    confirm = true; // first click arms it
                    return;
                }
                CompoundTag t = new CompoundTag();
                t.putBoolean("Remove", true);
                ClientNpcState.send(npc.getId(), t);
                onClose();
            }
            default -> onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
