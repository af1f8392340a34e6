/*
 * Edits an NPC's camera settings, or in a second mode picks one Talk shot for a single dialogue
 * page. init lays out clickable shot tiles row by row and, in full mode, a deck of toggles,
 * sliders, cycle buttons and path controls; render draws each tile with a bird's-eye miniature of
 * its shot; mouseClicked maps a click to a tile and passes it to set. Each edit updates the local
 * tag cfg and hands apply a patch tag holding only the changed keys. Tile and widget positions
 * include the scroll offset, so scrolling rebuilds the widgets, and tiles and tileKeys are
 * parallel lists refilled together on each init.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.entity.NpcBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class CineScreen extends Screen {
    /**
     * Row order sets the vertical order of tile groups; "Shop" is not matched in values, so it
     * uses the same shot list as Talk.
     */
    private static final String[] ROWS = {"In", "Talk", "Shop", "Out"};
    private final Screen parent;
    /**
     * Working tag that backs the displayed state; it stays empty in page mode.
     */
    private final CompoundTag cfg;
    private final Consumer<CompoundTag> apply;
    /**
     * Selects the single-shot mode, which changes the behaviour of current, set, init and render.
     */
    private final boolean page;
    /**
     * The page's current shot; the empty string marks the default tile.
     */
    private String pageShot;
    private final Consumer<String> pageApply;
    /** Tile rects in window coordinates (x, y, tile index in selection arrays). */
    private final List<int[]> tiles = new ArrayList<>();
    /**
     * Same index as tiles: element 0 is the group, element 1 is the shot stored when that tile is
     * clicked.
     */
    private final List<String[]> tileKeys = new ArrayList<>(); // per tile: group, shot
    /**
     * x0 is the left edge of the centred panel, y0 the top of the content already shifted by
     * scroll, and w the panel width.
     */
    private int x0, y0, w;
    /**
     * Recomputed on each init from the window width; these starting values only hold until the
     * first layout.
     */
    private int TW = 84, TH = 70;
    /**
     * scroll is the number of pixels scrolled down; contentH is the full content height in
     * unscrolled coordinates and bounds how far scrolling can go.
     */
    private int scroll, contentH;

    /** NPC camera editor. Every change is passed to apply as a patch tag. */
    public CineScreen(Screen parent, CompoundTag current, Consumer<CompoundTag> apply) {
        super(Component.translatable("gui.forbiddennpc.sec.cine"));
        this.parent = parent;
        // Edits go to this copy, so the caller's tag only ever changes through the patches passed
        // to apply.
        this.cfg = current.copy();
        this.apply = apply;
        this.page = false;
        this.pageShot = "";
        // No-op placeholders; set checks page first, so pageApply is never reached in this mode.
        this.pageApply = s -> {};
    }

    /**
     * Single-shot picker for one dialogue page: only the Talk row, with an
     * empty first tile standing for the default.
     */
    public CineScreen(Screen parent, String current, Consumer<String> pageApply) {
        super(Component.translatable("gui.forbiddennpc.cine.page_shot"));
        this.parent = parent;
        this.cfg = new CompoundTag();
        // No-op, because page mode reports only through pageApply.
        this.apply = p -> {};
        this.page = true;
        this.pageShot = current;
        this.pageApply = pageApply;
    }

    /**
     * In and Out have their own lists; every other group, including Talk and Shop, shares
     * CINE_SHOTS, whose first entry is the fallback used by current.
     */
    private static String[] values(String group) {
        return switch (group) {
            case "In" -> NpcBehavior.CINE_INS;
            case "Out" -> NpcBehavior.CINE_OUTS;
            default -> NpcBehavior.CINE_SHOTS;
        };
    }

    /**
     * In page mode the group is ignored and pageShot is returned. Otherwise the stored value
     * counts only if it appears in the group's list; any other stored value makes the first entry
     * show as selected.
     */
    private String current(String group) {
        if (page) return pageShot;
        String v = cfg.getString(group);
        for (String c : values(group)) if (c.equals(v)) return v;
        return values(group)[0];
    }

    /**
     * Choosing any shot while the camera is off also switches On on in the same patch. Example:
     * with On false, clicking the Talk tile "close" sends {Talk:"close", On:true}.
     */
    private void set(String group, String value) {
        if (page) {
            pageShot = value;
            pageApply.accept(value);
            return;
        }
        cfg.putString(group, value);
        var patch = new net.minecraft.nbt.CompoundTag();
        patch.putString(group, value);
        boolean turnedOn = !cfg.getBoolean("On");
        if (turnedOn) {
            cfg.putBoolean("On", true);
            patch.putBoolean("On", true);
        }
        apply.accept(patch);
        // The On button was built with the old state, so the widgets are rebuilt only when this
        // call changed it.
        if (turnedOn) rebuildWidgets();
    }

    @Override
    protected void init() {
        // init runs again on every rebuild and resize, so without clearing, tiles and keys would
        // pile up as duplicates.
        tiles.clear();
        tileKeys.clear();
        int leftW = 116;
        int gap = 6;
        // Tile width follows the panel width, bounded to a sensible range.
        w = Math.min(this.width - 20, 750);
        // About 120 px go to the label column on the left and 36 px are spare; dividing by 7 aims
        // at seven tiles per row. Example: window 700 gives w 680, usable 524, TW 74, TH 61 and
        // cols 560 / 80 = 7.
        int usable = w - 120 - 36;
        TW = Mth.clamp(usable / 7, 56, 90);
        TH = Math.round(TW * 0.82f);
        // A narrow window still gets one column: window 300 gives TW clamped up to 56, TH 46 and
        // cols 160 / 62 = 2.
        int cols = Math.max(1, (w - 120) / (TW + gap));
        x0 = (this.width - w) / 2;
        // Positions are absolute screen coordinates with the scroll offset baked in, which is why
        // mouseScrolled has to rebuild.
        y0 = 22 - scroll;
        int y = y0 + 18;
        for (String group : page ? new String[]{"Talk"} : ROWS) {
            var shots = new ArrayList<String>(List.of(values(group)));
            // In page mode the first shot's tile is replaced by the empty default, which the empty
            // pageShot selects.
            if (page) shots.set(0, ""); // the default tile
            int col = 0;
            for (String shot : shots) {
                // Wrap to a new row once the current row is full.
                if (col == cols) { col = 0; y += TH + gap; }
                tiles.add(new int[]{x0 + leftW + col * (TW + gap), y, tiles.size()});
                tileKeys.add(new String[]{group, shot});
                col++;
            }
            // Groups are spaced 12 px apart, wider than the gap between wrapped rows.
            y += TH + 12;
        }
        if (!page) {
            // Control deck: a three-column grid below the tiles.
            int cw2 = 150;
            int gxA = x0 + leftW;
            int gxB = gxA + cw2 + 4;
            int gxC = gxB + cw2 + 4;
            // Width cw2 * 3 + 8 spans all three columns, 150 px each plus two 4 px gaps.
            addRenderableWidget(FlatCycle.onOffBuilder(cfg.getBoolean("On"))
                    .create(gxA, y, cw2 * 3 + 8, 20,
                    Component.translatable("gui.forbiddennpc.cine.on"), (b, v) -> {
                        cfg.putBoolean("On", v);
                        var p = new net.minecraft.nbt.CompoundTag();
                        p.putBoolean("On", v);
                        apply.accept(p);
                    }))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.on_hint")));
            y += 24;
            // Gest is on by default (absent key is truthy); Bars and Hud are off.
            toggle(gxA, y, cw2, "Gest",
                    !cfg.contains("Gest") || cfg.getBoolean("Gest"));
            toggle(gxB, y, cw2, "Bars", cfg.getBoolean("Bars"));
            toggle(gxC, y, cw2, "Hud", cfg.getBoolean("Hud"));
            y += 24;
            toggle(gxA, y, cw2 * 3 + 8, "NpcGest",
                    !cfg.contains("NpcGest") || cfg.getBoolean("NpcGest"));
            y += 24;
            // Speed and Dist default to 1.0 when the key is absent.
            slider(gxA, y, cw2, "Speed", 0.3, 3.0, 0.1,
                    cfg.contains("Speed") ? cfg.getFloat("Speed") : 1.0,
                    v -> Component.translatable("gui.forbiddennpc.cine.speed",
                            String.format(java.util.Locale.ROOT, "%.1f", v)));
            // An absent InTime or OutTime reads as 0, which time renders as the automatic label.
            slider(gxB, y, cw2, "InTime", 0.0, 8.0, 0.1, cfg.getFloat("InTime"),
                    v -> time("in_time", v));
            slider(gxC, y, cw2, "OutTime", 0.0, 8.0, 0.1,
                    cfg.getFloat("OutTime"), v -> time("out_time", v));
            y += 24;
            slider(gxA, y, cw2, "Dist", 0.5, 2.5, 0.05,
                    cfg.contains("Dist") ? cfg.getFloat("Dist") : 1.0,
                    v -> Component.translatable("gui.forbiddennpc.cine.dist",
                            String.format(java.util.Locale.ROOT, "%.2f", v)));
            slider(gxB, y, cw2, "Height", -1.5, 2.0, 0.05, cfg.getFloat("Height"),
                    v -> Component.translatable("gui.forbiddennpc.cine.height",
                            String.format(java.util.Locale.ROOT, "%+.2f", v)));
            // A stored Ease that is not in CINE_EASES falls back to "smooth".
            addRenderableWidget(FlatCycle.<String>builder(e ->
                            Component.translatable("gui.forbiddennpc.cine.ease." + e))
                    .withValues(List.of(NpcBehavior.CINE_EASES))
                    .withInitialValue(List.of(NpcBehavior.CINE_EASES)
                            .contains(cfg.getString("Ease"))
                            ? cfg.getString("Ease") : "smooth")
                    .create(gxC, y, cw2, 20,
                    Component.translatable("gui.forbiddennpc.cine.ease"),
                    (s, v) -> put("Ease", v)))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.ease_hint")));
            y += 24;
            // The false value shows the right-side label and true the left.
            addRenderableWidget(FlatCycle.builder((Boolean v) -> Component.translatable(v
                            ? "gui.forbiddennpc.cine.left" : "gui.forbiddennpc.cine.right"))
                    .withValues(List.of(false, true))
                    .withInitialValue(cfg.getBoolean("Left"))
                    .create(gxA, y, cw2, 20,
                    Component.translatable("gui.forbiddennpc.cine.side"),
                    (s, v) -> putBool("Left", v)))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.side_hint")));
            addRenderableWidget(FlatCycle.builder((Boolean v) -> Component.translatable(v
                            ? "gui.forbiddennpc.cine.turn_player"
                            : "gui.forbiddennpc.cine.turn_world"))
                    .withValues(List.of(false, true))
                    .withInitialValue(cfg.getBoolean("Turn"))
                    .create(gxB, y, cw2 * 2 + 4, 20,
                    Component.translatable("gui.forbiddennpc.cine.turn"),
                    (s, v) -> putBool("Turn", v)))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.turn_hint")));
            y += 28;
            // Recorded camera path: record, clear and preview.
            int pts = cfg.getList("Path", 10).size();
            // The selected id is read once per layout; the record and preview lambdas keep this
            // value until the next rebuild.
            int recEntity = com.veltalio.forbiddennpc.client.ClientNpcState.selectedId;
            // The point count is passed as a format argument to both record labels.
            addRenderableWidget(FlatButton.of(
                    Component.translatable(pts > 0
                            ? "gui.forbiddennpc.cine.rec_again"
                            : "gui.forbiddennpc.cine.rec", pts),
                    b -> com.veltalio.forbiddennpc.client.CineRec.start(
                            recEntity, cfg, this, this::recorded))
                    .bounds(gxA, y, cw2, 20).style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.rec_hint"))).build());
            // Clearing empties the path in cfg and in the patch, then rebuilds so the record label
            // and this button's enabled state follow.
            addRenderableWidget(FlatButton.of(
                    Component.translatable("gui.forbiddennpc.cine.rec_clear"),
                    b -> {
                        cfg.put("Path", new net.minecraft.nbt.ListTag());
                        var patch = new net.minecraft.nbt.CompoundTag();
                        patch.put("Path", new net.minecraft.nbt.ListTag());
                        apply.accept(patch);
                        rebuildWidgets();
                    }).bounds(gxB, y, cw2, 20).style(FlatButton.Style.DANGER).build())
                    .active = pts > 0;
            addRenderableWidget(FlatButton.of(
                    Component.translatable("gui.forbiddennpc.cine.preview"),
                    b -> com.veltalio.forbiddennpc.client.CineCam.preview(
                            recEntity, this))
                    .bounds(gxC, y, cw2, 20)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.cine.preview_hint"))).build());
            y += 26;
        }
        // The Done button sits at the right edge under the last content in both modes.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.done"), b -> onClose())
                .bounds(x0 + w - 90, y + 4, 90, 20).style(FlatButton.Style.PRIMARY).build());
        // Adding scroll back keeps contentH in unscrolled coordinates, so it does not change as
        // the view moves.
        contentH = y + 30 + scroll;
    }

    /**
     * Stores a string setting and sends it as a one-key patch.
     */
    private void put(String key, String value) {
        cfg.putString(key, value);
        var patch = new net.minecraft.nbt.CompoundTag();
        patch.putString(key, value);
        apply.accept(patch);
    }

    /**
     * Boolean counterpart of put.
     */
    private void putBool(String key, boolean v) {
        cfg.putBoolean(key, v);
        var patch = new net.minecraft.nbt.CompoundTag();
        patch.putBoolean(key, v);
        apply.accept(patch);
    }

    /**
     * Label and tooltip keys come from the key in lower case, e.g. "NpcGest" gives
     * gui.forbiddennpc.cine.npcgest and gui.forbiddennpc.cine.npcgest_hint.
     */
    private void toggle(int x, int y, int w, String key, boolean value) {
        addRenderableWidget(FlatCycle.onOffBuilder(value)
                .create(x, y, w, 20,
                Component.translatable("gui.forbiddennpc.cine." + key.toLowerCase(java.util.Locale.ROOT)),
                (b, v) -> putBool(key, v)))
                .setTooltip(Tooltip.create(Component.translatable(
                        "gui.forbiddennpc.cine." + key.toLowerCase(java.util.Locale.ROOT)
                                + "_hint")));
    }

    /** A labelled ValueSlider that stores its value as a float under key. */
    private void slider(int x, int y, int w, String key, double min, double max,
                        double step, double value, java.util.function.DoubleFunction<Component> label) {
        addRenderableWidget(new ValueSlider(x, y, w, min, max, step, value,
                label::apply, v -> {
                    // The slider's double is narrowed to float both locally and in the patch.
                    cfg.putFloat(key, (float) v);
                    var patch = new net.minecraft.nbt.CompoundTag();
                    patch.putFloat(key, (float) v);
                    apply.accept(patch);
                })).setTooltip(Tooltip.create(Component.translatable(
                        "gui.forbiddennpc.cine." + key.toLowerCase(java.util.Locale.ROOT)
                                + "_hint")));
    }

    /**
     * Values below 0.05, which with a 0.1 step means the slider sits at 0, show the "_auto" label;
     * otherwise one decimal, e.g. 2.0 gives "2.0".
     */
    private static Component time(String key, double value) {
        return value < 0.05
                ? Component.translatable("gui.forbiddennpc.cine." + key + "_auto")
                : Component.translatable("gui.forbiddennpc.cine." + key,
                        String.format(java.util.Locale.ROOT, "%.1f", value));
    }

    /** The recorder finished: keep the path and make the shot stick. */
    private void recorded(net.minecraft.nbt.ListTag path) {
        // Called back through this::recorded after CineRec.start. Only a first non-empty path,
        // replacing an empty one, also switches In and Talk to "custom" and turns On on; recording
        // again over a path only replaces the path.
        boolean first = cfg.getList("Path", 10).isEmpty();
        cfg.put("Path", path);
        var patch = new net.minecraft.nbt.CompoundTag();
        patch.put("Path", path);
        if (first && !path.isEmpty()) {
            // The first recorded path switches In and Talk to "custom" and
            // turns the camera on.
            cfg.putString("In", "custom");
            cfg.putString("Talk", "custom");
            cfg.putBoolean("On", true);
            patch.putString("In", "custom");
            patch.putString("Talk", "custom");
            patch.putBoolean("On", true);
        }
        apply.accept(patch);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling is limited to the amount of content below the window plus 4 px, and to 0 when
        // everything fits.
        int max = Math.max(0, contentH - this.height + 4);
        // Each wheel notch moves 24 px; a negative sy, scrolling down, raises scroll. Example:
        // scroll 0 and sy -1 give 24, capped at max.
        int next = Mth.clamp(scroll - (int) (sy * 24), 0, max);
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        // The event is always consumed, even at either end of the range.
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Only the translucent overlay is drawn.
        renderTransparentBackground(graphics);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first; the title, help text and tiles are then painted over them.
        super.render(g, mouseX, mouseY, delta);
        // The title moves with the content as it scrolls.
        g.drawString(font, Panel.heading(title), x0, 8 - scroll, Panel.TITLE, false);
        g.drawString(font, Component.translatable(
                        page ? "gui.forbiddennpc.cine.page_help"
                                : "gui.forbiddennpc.cine.help"),
                x0, y0 + 2, Panel.MUTED, false);
        String lastGroup = "";
        Component hoverName = null;
        for (int i = 0; i < tiles.size(); i++) {
            int[] t = tiles.get(i);
            String group = tileKeys.get(i)[0];
            String shot = tileKeys.get(i)[1];
            // Tiles are stored in group order, so a heading is drawn once, at the first tile of
            // each group, level with that tile.
            if (!group.equals(lastGroup)) {
                lastGroup = group;
                g.drawString(font, Panel.heading(Component.translatable(
                        "gui.forbiddennpc.cine." + group.toLowerCase(java.util.Locale.ROOT))),
                        x0, t[1] + 4, Panel.ACCENT, false);
                if (!page) g.drawWordWrap(font, Component.translatable(
                                "gui.forbiddennpc.cine.row_" + group.toLowerCase(java.util.Locale.ROOT)),
                        x0, t[1] + 16, 108, Panel.MUTED);
            }
            // In page mode every tile compares against pageShot.
            boolean sel = shot.equals(current(group));
            boolean hov = mouseX >= t[0] && mouseX < t[0] + TW
                    && mouseY >= t[1] && mouseY < t[1] + TH;
            // Fill and border colours distinguish selected, hovered and idle tiles, with selection
            // taking precedence.
            Panel.round(g, t[0], t[1], TW, TH, sel ? 0xFF2B3446
                            : hov ? 0xFF252B38 : 0xFF1B1F27,
                    sel ? Panel.ACCENT : (hov ? 0xFF5A6476 : 0xFF2E3440));
            // The plan's centre sits 6 px above the tile centre ((TH - 12) / 2), leaving the
            // bottom strip for the label.
            drawPlan(g, t[0] + TW / 2, t[1] + (TH - 12) / 2, group, shot);
            // Shop shots reuse the talk translation keys; the empty page tile uses the default
            // label.
            Component name = shot.isEmpty()
                    ? Component.translatable("gui.forbiddennpc.cine.default")
                    : Component.translatable("gui.forbiddennpc.cine."
                    + (group.equals("Shop") ? "talk" : group.toLowerCase(java.util.Locale.ROOT))
                    + "." + shot);
            // The name is cut to fit the tile; the full name appears as the hover tooltip.
            String label = font.plainSubstrByWidth(name.getString(), TW - 4);
            g.drawCenteredString(font, label, t[0] + TW / 2, t[1] + TH - 11,
                    sel ? 0xFFFFFFFF : Panel.MUTED);
            if (hov) hoverName = name;
        }
        // The tooltip is drawn after every tile so none of them paints over it.
        if (hoverName != null)
            g.renderTooltip(font, Component.literal(hoverName.getString()), mouseX, mouseY);
    }

    /**
     * A bird's-eye miniature of each shot: the stop and start points as
     * dots, the camera as a small square with a view cone pointing at the
     * spot it looks at.
     */
    private void drawPlan(GuiGraphics g, int cx, int cy, String group, String shot) {
        // With TH 61 the unit s is 6 px; small tiles never go below 5.
        int s = Math.max(5, TH / 9);      // one unit of distance
        int stopX = cx, stopY = cy - s;   // the stop point, in front
        int startX = cx, startY = cy + s; // the start point, behind
        // Only Out "hip" moves the start point, 14 px further down.
        if (group.equals("Out") && shot.equals("hip")) {
            // hip: the start point is pushed further back.
            dashed(g, startX, startY, startX, startY + 14, 0xFF5B9BFF);
            startY += 14;
        }
        dot(g, stopX, stopY, 0xFFE0A24A);
        dot(g, startX, startY, 0xFF5B9BFF);
        // In and Out shots are keyed with their group, so the same shot name can look different
        // per group; Talk and Shop use the bare name, and the page default "" shares a case with
        // "none".
        String key = group.equals("In") || group.equals("Out")
                ? group + ":" + shot : shot;
        // Both arrays are offsets from the centre in units of s: cam is the camera position and
        // yaw the point it looks at, so {0, -1} means looking at the stop point.
        float[] cam;
        float[] yaw;
        switch (key) {
            case "In:custom" -> { // the recorded path
                curve(g, startX, startY, cx, cy, s);
                cam = new float[]{-1.6f, -0.2f}; yaw = new float[]{0f, -1f};
            }
            case "custom", "Out:custom" -> { // the recorded path
                curve(g, startX, startY, cx, cy, s);
                cam = new float[]{-1.6f, -0.2f}; yaw = new float[]{0f, -1f};
            }
            case "", "none"  -> { cam = new float[]{0f, 1f};     yaw = new float[]{0f, -1f}; } // straight ahead
            case "rev"       -> { cam = new float[]{-0.6f, -2.25f}; yaw = new float[]{0f, 1f}; } // reverse angle
            case "side"      -> { cam = new float[]{2.3f, 0f};   yaw = new float[]{0f, 0f};  } // side on
            case "close"     -> { cam = new float[]{0.28f, 0.25f}; yaw = new float[]{0f, -1f}; } // close up
            case "low"       -> { cam = new float[]{1.9f, 0.4f}; yaw = new float[]{0f, -1f};  } // low angle
            case "orbit"     -> { ring(g, cx, cy, 2.4f * s); cam = new float[]{2.4f, 0f}; yaw = new float[]{0f, 0f}; } // circling
            case "alternate" -> { // shot reverse shot: both camera positions
                camera(g, cx, cy, s, new float[]{-0.6f, -2.25f}, new float[]{0f, 1f}, 0xFFB8C0CC);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
            case "In:sweep"  -> { arc(g, cx, cy, s); cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f}; } // sweeping in
            case "In:npc"    -> {
                dashed(g, stopX, stopY, cx + Math.round(0.62f * s), cy + Math.round(2.3f * s), 0xFFFFE08A);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
            case "Out:pull" -> {
                dashed(g, cx + 5, cy + 22, cx + 12, cy + 30, 0xFFFFE08A);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, 1f};
            }
            case "In:glide"  -> { // from the start point to the camera
                dashed(g, startX, startY, cx + Math.round(0.62f * s), cy + Math.round(2.3f * s), 0xFFFFE08A);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
            case "Out:smooth" -> {
                dashed(g, cx + 5, cy + 18, startX, startY, 0xFFFFE08A);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
            case "Out:hip"    -> {
                cam = new float[]{0.9f, 1f}; yaw = new float[]{0f, 2.7f};
            }
            case "In:cut"      -> {      // cut straight in, no travel
                g.drawString(font, "\u2702", cx - 30, cy - 18, 0xFFB8C0CC, false);
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
            case "Out:cut"     -> {
                g.drawString(font, "\u2702", cx - 30, cy - 18, 0xFFB8C0CC, false);
                cam = new float[]{0f, 1f}; yaw = new float[]{0f, -1f};
            }
            case "In:crane"    -> {
                g.drawString(font, "\u2193", cx + 2, cy + 10, 0xFFFFE08A, false);
                cam = new float[]{0f, 2.2f}; yaw = new float[]{0f, 0f};
            }
            // Any key not listed above lands here, drawing the camera behind and right of centre
            // looking at the stop point.
            default          -> { // dolly (In and Out)
                cam = new float[]{0.62f, 2.3f}; yaw = new float[]{0f, -1f};
            }
        }
        // The main camera is drawn last so it sits on top of the paths and markers.
        camera(g, cx, cy, s, cam, yaw, 0xFFFFFFFF);
    }

    /** The recorded path as a dashed polyline through start -> handles -> end. */
    private static void curve(GuiGraphics g, int sx, int sy, int cx, int cy, int s) {
        // Start point, two handles, then an end at (-1.6, -0.2) units, the same spot where the
        // custom cases place the camera.
        int[][] pts = {
                {sx, sy},
                {cx + 2 * s, cy + s},
                {cx + s, cy - 2 * s},
                {cx - Math.round(1.6f * s), cy - Math.round(0.2f * s)},
        };
        for (int i = 0; i + 1 < pts.length; i++) {
            dashed(g, pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], 0xFFC07FFF);
        }
        // Ticks mark only the two inner points, not the ends.
        for (int i = 1; i < pts.length - 1; i++) { // keyframe ticks
            g.fill(pts[i][0] - 1, pts[i][1] - 1, pts[i][0] + 2, pts[i][1] + 2, 0xFFC07FFF);
        }
    }

    /**
     * A 7x5 and a 5x7 rectangle overlap to form the dot.
     */
    private static void dot(GuiGraphics g, int x, int y, int color) {
        // Two overlapping rectangles form a small rounded dot.
        g.fill(x - 3, y - 2, x + 4, y + 3, color);
        g.fill(x - 2, y - 3, x + 3, y + 4, color);
    }

    private static void camera(GuiGraphics g, int cx, int cy, int s,
                               float[] cam, float[] yaw, int color) {
        // Example with s 6 and cam {0.62, 2.3}: the camera lands 4 px right of and 14 px below the
        // centre.
        int x = cx + Math.round(cam[0] * s), y = cy + Math.round(cam[1] * s);
        float dx = yaw[0] - cam[0], dy = yaw[1] - cam[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // When the look-at point coincides with the camera there is no direction, so only the
        // square is drawn.
        if (len > 0.01f) {
            // A view cone: two short rays either side of the look direction.
            float nx = dx / len, ny = dy / len;
            float spread = 0.35f, reach = 14f;
            for (float a : new float[]{-spread, spread}) {
                // Rotating the unit direction by -0.35 and +0.35 radians gives two 14 px rays
                // drawn at alpha 0x90 in the same colour.
                float rx = nx * Mth.cos(a) - ny * Mth.sin(a);
                float ry = nx * Mth.sin(a) + ny * Mth.cos(a);
                line(g, x, y, x + Math.round(rx * reach), y + Math.round(ry * reach),
                        (color & 0x00FFFFFF) | 0x90000000);
            }
        }
        // A 6x6 square with a 4x4 centre in the idle tile colour leaves a 1 px hollow outline.
        g.fill(x - 3, y - 3, x + 3, y + 3, color);
        g.fill(x - 2, y - 2, x + 2, y + 2, 0xFF1B1F27); // hollow centre
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // One pixel per step along the longer axis; integer division truncates each step, and
        // equal endpoints draw a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (steps == 0 ? 0 : (x1 - x0) * i / steps);
            int y = y0 + (steps == 0 ? 0 : (y1 - y0) * i / steps);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** Dashed line: two pixels drawn, two skipped. */
    private static void dashed(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            // Steps 0 and 1 are drawn, 2 and 3 skipped, and so on.
            if ((i / 2) % 2 == 1) continue;
            int x = x0 + (steps == 0 ? 0 : (x1 - x0) * i / steps);
            int y = y0 + (steps == 0 ? 0 : (y1 - y0) * i / steps);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, float r) {
        // One pixel every 8 degrees, 45 pixels around the full circle.
        for (int d = 0; d < 360; d += 8) {
            float rx = Mth.cos(d * Mth.DEG_TO_RAD) * r, ry = Mth.sin(d * Mth.DEG_TO_RAD) * r;
            g.fill(cx + Math.round(rx), cy + Math.round(ry),
                    cx + Math.round(rx) + 1, cy + Math.round(ry) + 1, 0x90FFE08A);
        }
    }

    /** Partial ring from -90 to 70 degrees. */
    private static void arc(GuiGraphics g, int cx, int cy, int s) {
        float r = 2.4f * s;
        // Steps of 7 degrees give 23 pixels; since screen y grows downward, -90 degrees is
        // straight above the centre.
        for (int d = -90; d <= 70; d += 7) {
            float rx = Mth.cos(d * Mth.DEG_TO_RAD) * r, ry = Mth.sin(d * Mth.DEG_TO_RAD) * r;
            g.fill(cx + Math.round(rx), cy + Math.round(ry),
                    cx + Math.round(rx) + 1, cy + Math.round(ry) + 1, 0xC0FFE08A);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tiles are checked before the widgets, so a click on a tile never reaches them.
        for (int i = 0; i < tiles.size(); i++) {
            int[] t = tiles.get(i);
            if (mx >= t[0] && mx < t[0] + TW && my >= t[1] && my < t[1] + TH) {
                set(tileKeys.get(i)[0], tileKeys.get(i)[1]);
                UiFx.click();
                return true;
            }
        }
        // Clicks outside every tile go to the regular widgets.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
