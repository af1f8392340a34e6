/*
 * Client-side quest overlay. set() stores the "Active" list sent to it and starts a timed "new
 * quest" band when a quest key absent from the previous update arrives with "Ann" equal to 3.
 * render() runs per frame: it draws the band, then groups the active quests by target position and
 * draws one card per group through draw(), which relies on size(), rowH() and pos() for layout.
 * Style and placement are read from and written to UiPrefs under "qhud." keys, and the style is
 * cached in a static field until reset() clears it. snap() inverts pos(), turning a rectangle back
 * into an anchor plus offset.
 */
package com.veltalio.forbiddennpc.client;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * HUD de misiones: fondo semitransparente + acento de color
 * (uno por misión), barras de progreso finas, banda de anuncio de misión nueva.
 */
public final class QuestHud {

    private QuestHud() {}

    /**
     * Starts as an empty list so render() returns early before any data arrives.
     */
    private static ListTag active = new ListTag();
    // Claves ya vistas (para detectar misiones NUEVAS y lanzar la banda).
    private static Set<String> known = null;
    /**
     * When true, render() skips the cards but still draws the announcement band.
     */
    public static boolean hidden = false;
    // Modo edición: el HUD real no se dibuja mientras se coloca.
    public static boolean editing = false;

    // Banda de anuncio "NUEVA MISIÓN".
    private static String bannerTitle = null, bannerNpc = null;
    private static int bannerColor = 0;
    /**
     * Millisecond timestamp of the last announcement; banner() clears bannerTitle 4200 ms after
     * it.
     */
    private static long bannerAt = 0;

    /** Preferencias del HUD (persistentes). */
    public static final class Style {
        public int scale = 100;       // %
        public int width = 150;       // px
        public int max = 4;           // misiones visibles
        public int bg = 55;           // % de opacidad del fondo
        public int accent = 0xFFE8C66A; // color general si la misión no trae el suyo
        public boolean on = true;
        public boolean header = true;
        public boolean bars = true;
        public boolean desc = false;  // muestra la línea de descripción
        public boolean compact = false;

        /**
         * Each preference falls back to the field's default, and numbers are clamped, so a stored
         * scale of 300 loads as 200. Booleans are stored as 1/0, and any other stored number reads
         * as false. The accent is not clamped.
         */
        public static Style load() {
            Style s = new Style();
            s.on = UiPrefs.num("qhud.on", 1) == 1;
            s.scale = clamp(UiPrefs.num("qhud.scale", 100), 50, 200);
            s.width = clamp(UiPrefs.num("qhud.width", 150), 100, 280);
            s.max = clamp(UiPrefs.num("qhud.max", 4), 1, 10);
            s.bg = clamp(UiPrefs.num("qhud.bg", 55), 0, 100);
            s.header = UiPrefs.num("qhud.header", 1) == 1;
            s.bars = UiPrefs.num("qhud.bars", 1) == 1;
            s.desc = UiPrefs.num("qhud.desc", 0) == 1;
            s.compact = UiPrefs.num("qhud.compact", 0) == 1;
            s.accent = UiPrefs.num("qhud.accent", 0xFFE8C66A);
            return s;
        }

        /**
         * Writes every field without clamping; out-of-range values set in code are stored as they
         * are and only clamped on the next load().
         */
        public void save() {
            UiPrefs.put("qhud.on", on ? 1 : 0);
            UiPrefs.put("qhud.scale", scale);
            UiPrefs.put("qhud.width", width);
            UiPrefs.put("qhud.max", max);
            UiPrefs.put("qhud.bg", bg);
            UiPrefs.put("qhud.header", header ? 1 : 0);
            UiPrefs.put("qhud.bars", bars ? 1 : 0);
            UiPrefs.put("qhud.desc", desc ? 1 : 0);
            UiPrefs.put("qhud.compact", compact ? 1 : 0);
            UiPrefs.put("qhud.accent", accent);
        }
    }

    private static Style style = null;
    /**
     * Loads once and then returns the cached object, so later UiPrefs changes are not seen until
     * reset() or setStyle() replaces the cache.
     */
    public static Style style() {
        if (style == null) style = Style.load();
        return style;
    }
    /**
     * Replaces the cached style and persists it immediately; s must not be null.
     */
    public static void setStyle(Style s) { style = s; s.save(); }

    /** Posición global del HUD por defecto (offset en px guardado). */
    public record Place(String anchor, int x, int y) {}

    /**
     * With nothing stored, the HUD sits in the top-right corner with no offset.
     */
    public static Place place() {
        return new Place(UiPrefs.str("qhud.anchor", "tr"), UiPrefs.num("qhud.x", 0),
                UiPrefs.num("qhud.y", 0));
    }

    public static void setPlace(Place p) {
        UiPrefs.put("qhud.anchor", p.anchor());
        UiPrefs.put("qhud.x", p.x());
        UiPrefs.put("qhud.y", p.y());
    }

    /** Los 9 anclajes posibles, en orden de la rejilla (fila a fila). */
    public static final String[] ANCHORS = {"tl", "tc", "tr", "ml", "c", "mr", "bl", "bc", "br"};

    /** Borra las preferencias: posición y estilo vuelven a los valores por defecto. */
    public static void reset() {
        UiPrefs.drop("qhud.");
        // Dropping the cache makes the next style() call reload from UiPrefs after the drop.
        style = null;
    }

    /**
     * While known is null (first call or after clear()), keys are only recorded, so quests already
     * present raise no band. If several new quests qualify in one update, the last one in the list
     * wins.
     */
    public static void set(CompoundTag data) {
        // Type 10 asks for a list of compound tags.
        active = data.getList("Active", 10);
        Set<String> now = new HashSet<>();
        for (int i = 0; i < active.size(); i++) {
            CompoundTag q = active.getCompound(i);
            now.add(q.getString("Key"));
            if (known != null && !known.contains(q.getString("Key")) && q.getInt("Ann") == 3) {
                bannerTitle = q.getString("Title");
                bannerNpc = q.getString("Npc");
                // A quest's own accent wins; 0 means it has none, so the style's general accent is
                // used.
                bannerColor = q.getInt("Accent") != 0 ? q.getInt("Accent") : style().accent;
                bannerAt = System.currentTimeMillis();
            }
        }
        // The set is replaced rather than merged, so a key that disappears and later returns
        // counts as new again.
        known = now;
    }

    public static void clear() {
        active = new ListTag();
        known = null;
    }

    public static ListTag active() {
        return active;
    }

    // ===== Layout =====

    /** Grupo de misiones que comparten HUD y por tanto cartilla junta. */
    public static final class Group {
        public Place place;
        public final java.util.List<CompoundTag> list = new java.util.ArrayList<>();
    }

    /** Agrupa las misiones por HUD destino. */
    public static Map<String, Group> groups(ListTag active, Place def) {
        // A LinkedHashMap keeps groups in order of first appearance, so cards are drawn in that
        // order.
        var byHud = new LinkedHashMap<String, Group>();
        for (int i = 0; i < active.size(); i++) {
            CompoundTag q = active.getCompound(i);
            int hud = q.getInt("Hud"); // 0 default · 1 off · 2 local
            if (hud == 1) continue;    // HUD OFF: no se dibuja
            // Only Hud 2 uses the quest's own Anchor/Hx/Hy; every other value that reaches here
            // uses def.
            Place pl = hud == 2 ? new Place(q.getString("Anchor"), q.getInt("Hx"), q.getInt("Hy")) : def;
            // Las locales se agrupan por ancla y offset: las que coinciden
            // comparten cartilla.
            String k = hud == 2 ? pl.anchor() + "|" + pl.x() + "|" + pl.y() : "def";
            Group g = byHud.computeIfAbsent(k, x -> new Group());
            // Overwriting on each add is harmless because every quest sharing a key has the same
            // place.
            g.place = pl;
            g.list.add(q);
        }
        return byHud;
    }

    /** Alto de una fila (px). */
    public static int rowH(Style s) {
        // The default style (not compact, bars, no description) gives 13 + 5 = 18 px; compact with
        // a description and no bars gives 10 + 2 + 9 = 21.
        return (s.compact ? 10 : 13) + (s.bars ? 5 : 2) + (s.desc ? 9 : 0);
    }

    /** Tamaño de la cartilla en unidades de layout (sin escalar): {w, h}. */
    public static int[] size(java.util.List<CompoundTag> ms, Style s) {
        int shown = Math.min(ms.size(), s.max);
        // Example: 6 quests, max 4, header and default rows give 4 + 13 + 4·18 = 89, plus 10 for
        // the "+2" line = 99, so the result is {158, 103}.
        int h = 4 + (s.header ? 13 : 0) + shown * rowH(s);
        if (ms.size() > shown) h += 10;
        return new int[]{s.width + 8, h + 4};
    }

    /** Posición absoluta dentro del área, alineada al ancla. */
    public static int[] pos(Place pl, int sw, int sh, int areaW, int areaH) {
        int col = col(pl.anchor()), row = row(pl.anchor());
        // Column 0 keeps a 6 px left margin, 1 centers and 2 keeps 6 px from the right; with areaW
        // 480 and sw 158, "tr" gives x = 316 before the stored offset is added.
        int x = col == 0 ? 6 : col == 1 ? (areaW - sw) / 2 : areaW - sw - 6;
        int y = row == 0 ? 6 : row == 1 ? (areaH - sh) / 2 : areaH - sh - 6;
        return new int[]{x + pl.x(), y + pl.y()};
    }

    /**
     * Only the last and first letters are checked, so "c" (and the middle letters of "tc", "ml")
     * fall through to the center value 1.
     */
    public static int col(String a) { return a.endsWith("l") ? 0 : a.endsWith("r") ? 2 : 1; }
    public static int row(String a) { return a.startsWith("t") ? 0 : a.startsWith("b") ? 2 : 1; }

    /** Ancla + offset según dónde queda el centro del cuadro dentro del área. */
    public static Place snap(int x, int y, int w, int h, int areaW, int areaH) {
        int cx = x + w / 2, cy = y + h / 2;
        // The area is split into thirds; with areaW 480 a center x of 400 is above 320, so column
        // 2.
        int col = cx < areaW / 3 ? 0 : cx > areaW * 2 / 3 ? 2 : 1;
        int row = cy < areaH / 3 ? 0 : cy > areaH * 2 / 3 ? 2 : 1;
        String anchor = ANCHORS[row * 3 + col];
        int[] base = pos(new Place(anchor, 0, 0), w, h, areaW, areaH);
        // The offset is the difference from the zero-offset anchor position, so pos() with this
        // Place returns x and y again.
        return new Place(anchor, x - base[0], y - base[1]);
    }

    /** Dibuja una cartilla (fondo + acento + filas); devuelve su rectángulo
     *  escalado {x,y,w,h}. */
    public static int[] draw(GuiGraphics g, net.minecraft.client.gui.Font font,
            java.util.List<CompoundTag> ms, Place pl, Style st, Integer highlight) {
        Minecraft mc = Minecraft.getInstance();
        int[] u = size(ms, st);
        float sc = st.scale / 100f;
        // Example: scale 150 gives sc 1.5, so a 158-unit width becomes 237 screen px.
        int sw = Math.round(u[0] * sc), sh = Math.round(u[1] * sc);
        int sx0 = pos(pl, sw, sh, g.guiWidth(), g.guiHeight())[0];
        int sy = pos(pl, sw, sh, g.guiWidth(), g.guiHeight())[1];
        // The clamp keeps the card on screen even if the offset pushes it out; a card larger than
        // the screen is pinned at 0.
        sx0 = Math.max(0, Math.min(g.guiWidth() - sw, sx0));
        sy = Math.max(0, Math.min(g.guiHeight() - sh, sy));
        // Push/pop confine the translate and scale to this card; everything drawn below uses
        // unscaled layout units.
        g.pose().pushPose();
        g.pose().translate(sx0, sy, 0);
        g.pose().scale(sc, sc, 1f);
        int w = st.width;
        // Maps bg 0–100 to alpha 0–220; bg 55 gives 121, and at 0 neither the background nor the
        // stripe is drawn.
        int ta = (int) (st.bg * 2.2f);
        // The card's header and stripe use the first quest's accent.
        int accent = ms.isEmpty() || ms.get(0).getInt("Accent") == 0 ? st.accent : ms.get(0).getInt("Accent");
        if (ta > 0) {
            g.fill(0, 0, u[0], u[1], ta << 24);
            // A 2-unit accent stripe 60 alpha steps more opaque, capped at 255: 121 becomes 181.
            g.fill(0, 0, 2, u[1], Math.min(255, ta + 60) << 24 | (accent & 0xFFFFFF));
        }
        // Draws a 1-unit frame just outside the card in the given ARGB color.
        if (highlight != null) {
            g.fill(-1, -1, u[0] + 1, 0, highlight);
            g.fill(-1, u[1], u[0] + 1, u[1] + 1, highlight);
            g.fill(-1, 0, 0, u[1], highlight);
            g.fill(u[0], 0, u[0] + 1, u[1], highlight);
        }
        int px = 5, py = 4;
        if (st.header) {
            g.drawString(font, Component.translatable("hud.forbiddennpc.quests"),
                    px, py, accent, true);
            py += 13;
        }
        int shown = Math.min(ms.size(), st.max);
        for (int i = 0; i < shown; i++) {
            CompoundTag q = ms.get(i);
            int ac = q.getInt("Accent") != 0 ? q.getInt("Accent") : accent;
            boolean trade = "BRING".equals(q.getString("Type"));
            boolean talk = "TALK".equals(q.getString("Type"));
            // Forcing need to at least 1 keeps the bar division away from zero.
            int need = Math.max(1, q.getInt("Need"));
            // BRING quests count the live inventory each frame; other types use the server-sent
            // Have.
            int have = trade && mc.player != null
                    ? count(mc, q.getString("Target")) : q.getInt("Have");
            boolean done = have >= need;
            String tail = talk ? "➜ " + q.getString("TargetName")
                    : done ? "✔ " + q.getString("Npc") : Math.min(have, need) + "/" + need;
            // The right-hand text is cut to half the width, and the title gets what remains minus
            // a 6-unit gap.
            String mid = font.plainSubstrByWidth(tail, w / 2);
            String lead = q.getString("Line");
            String title = (lead.isEmpty() ? "" : lead + ": ") + q.getString("Title");
            title = font.plainSubstrByWidth(title, w - font.width(mid) - 6);
            g.drawString(font, title, px, py, done ? 0xFF8BE08B : 0xFFFFFFFF, true);
            g.drawString(font, mid, px + w - font.width(mid), py,
                    done ? 0xFF8BE08B : 0xFFB8BECB, true);
            // Row advances add up to rowH(): text 11 or 10, description 9, bar 5 or gap 2, plus 2
            // when not compact. size() relies on this to match what is drawn.
            py += st.compact ? 10 : 11;
            if (st.desc) {
                String desc = q.getString("Desc");
                if (!desc.isEmpty())
                    g.drawString(font, font.plainSubstrByWidth(desc, w), px, py, 0xFF8A92A3, false);
                py += 9;
            }
            if (st.bars) {
                g.fill(px, py, px + w, py + 2, 0xFF3A3F4B);
                // Example: have 3, need 4 and width 150 give a 112-unit fill; progress past need
                // is capped at full width.
                int bw = (int) (w * Math.min(1f, have / (float) need));
                g.fill(px, py, px + bw, py + 2, done ? 0xFF6BCB6B : ac);
                py += 5;
            } else py += 2;
            if (!st.compact) py += 2;
        }
        // Quests beyond max are only counted, as "+2" for six quests with max 4.
        if (ms.size() > shown)
            g.drawString(font, "+" + (ms.size() - shown), px, py, 0xFF8A92A3, false);
        g.pose().popPose();
        // Returns the clamped on-screen rectangle in screen coordinates, not layout units.
        return new int[]{sx0, sy, sw, sh};
    }

    // ===== RENDER =====

    public static void render(GuiGraphics g, net.minecraft.client.DeltaTracker tick) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, the GUI hidden or the debug screen open, even the band is skipped,
        // though its timer keeps running.
        if (mc.player == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        banner(g, mc.font);
        if (hidden || editing || active.isEmpty()) return;
        Style st = style();
        if (!st.on) return;
        // Una cartilla por grupo: las predeterminadas comparten la posición
        // global; las locales usan la suya.
        for (var e : groups(active, place()).entrySet()) {
            draw(g, mc.font, e.getValue().list, e.getValue().place, st, null);
        }
    }


    /**
     * The band fades in over 250 ms, holds, then fades out over the last 500 ms while sliding down
     * from above the screen.
     */
    private static void banner(GuiGraphics g, net.minecraft.client.gui.Font font) {
        if (bannerTitle == null) return;
        long t = System.currentTimeMillis() - bannerAt;
        if (t > 4200) { bannerTitle = null; return; }
        // Example: t = 3950 gives (4200 − 3950) / 500 = 0.5.
        float a = Math.min(Math.min(1f, t / 250f), t > 3700 ? (4200 - t) / 500f : 1f);
        Component head = Component.translatable("msg.forbiddennpc.quest.new_title");
        int w = Math.max(font.width(head), Math.max(font.width(bannerTitle), font.width(bannerNpc))) + 24;
        int x = (g.guiWidth() - w) / 2;
        // Ease-out slide from y −34 to 20; a = 0.5 gives −34 + 54·0.75 = 6.
        int y = (int) (-34 + 54 * (1 - (1 - a) * (1 - a)));
        int alpha = (int) (a * 255);
        // Nearly transparent frames are skipped entirely.
        if (alpha < 8) return;
        // The background reaches at most alpha 200, so it stays slightly see-through.
        g.fill(x, y, x + w, y + 32, (alpha * 200 / 255) << 24 | 0x101318);
        g.fill(x, y + 30, x + w, y + 32, alpha << 24 | (bannerColor & 0xFFFFFF));
        g.drawCenteredString(font, head, x + w / 2, y + 3, alpha << 24 | (bannerColor & 0xFFFFFF));
        g.drawCenteredString(font, bannerTitle, x + w / 2, y + 12, alpha << 24 | 0xFFFFFF);
        g.drawCenteredString(font, bannerNpc, x + w / 2, y + 21, alpha << 24 | 0x9DA5B5);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * An unparsable or unregistered id counts as 0; main inventory stacks and the offhand are
     * summed, and armor slots are not counted.
     */
    private static int count(Minecraft mc, String id) {
        var rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return 0;
        Item item = BuiltInRegistries.ITEM.get(rl);
        int n = 0;
        for (ItemStack s : mc.player.getInventory().items) if (s.is(item)) n += s.getCount();
        ItemStack off = mc.player.getInventory().offhand.get(0);
        return n + (off.is(item) ? off.getCount() : 0);
    }

    /** Color de cada misión (acento). 0 = predeterminado (color general). */
    public static final int[] ACCENTS = {
            0,          // 0 predeterminado (color general)
            0xFFE8C66A, // 1 dorado
            0xFF5B9BFF, // 2 azul
            0xFF6BCB6B, // 3 verde
            0xFFE5534B, // 4 rojo
            0xFFB57BFF, // 5 púrpura
            0xFF4FD6D6, // 6 turquesa
            0xFFFF9F43, // 7 ambar
            0xFFF2F2F2, // 8 blanco
    };
}
