package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.QuestHud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Whole-screen HUD editor for the QuestHud. {@code quest = false}: global settings
 * (on/scale/width/max/bg/header/bars/desc/compact) while you drag a sample into any of nine
 * spots; Done persists place and style. {@code quest = true}: the same surface for ONE
 * quest — only the anchor picker is shown, the sample wears that quest's accent, and the
 * active quests on the global HUD draw faintly in the background as context; Done hands the
 * position to the caller.
 */
public class QuestHudScreen extends Screen {
    private final Screen parent;
    private final boolean quest;
    private final Consumer<QuestHud.Place> done;
    /** Quest mode: the sample card's accent color, 0 = none. */
    private final int accent;
    /** Quest mode: the title shown on the sample card (the quest being edited). */
    private final String sampleTitle;
    private QuestHud.Place place;
    private final QuestHud.Style st;
    private int[] box = {0, 0, 0, 0};
    private boolean drag;
    private int grabX, grabY;
    private int px, py, pw = 196, ph;

    public QuestHudScreen(Screen parent) {
        // The global editor starts from the saved place; accent 0 and an empty title are unused
        // outside quest mode, and done stays null.
        this(parent, false, QuestHud.place(), 0, "", null);
    }

    /** Quest mode: position against {@code currentPlace}, hand the result to {@code done} on Done. */
    public QuestHudScreen(Screen parent, QuestHud.Place currentPlace, int accent, String sampleTitle,
            Consumer<QuestHud.Place> done) {
        this(parent, true, currentPlace, accent, sampleTitle, done);
    }

    private QuestHudScreen(Screen parent, boolean quest, QuestHud.Place currentPlace, int accent,
            String sampleTitle, Consumer<QuestHud.Place> done) {
        super(Component.translatable("gui.forbiddennpc.qhud.title"));
        this.parent = parent;
        this.quest = quest;
        this.place = currentPlace;
        this.accent = accent;
        this.sampleTitle = sampleTitle;
        this.done = done;
        QuestHud.Style s = QuestHud.style();
        this.st = new QuestHud.Style();
        st.on = s.on;
        st.scale = s.scale;
        st.width = s.width;
        st.max = s.max;
        st.bg = s.bg;
        st.header = s.header;
        st.bars = s.bars;
        st.desc = s.desc;
        st.compact = s.compact;
        st.accent = s.accent;
        // Sliders and switches edit this copy of the live style, so leaving without Done discards
        // the changes; only finish() writes them back with setStyle. editing is cleared again in
        // removed() and onClose().
        QuestHud.editing = true;
    }

    private List<CompoundTag> sample() {
        List<CompoundTag> out = new ArrayList<>();
        if (quest) {
            // Quest mode samples only the quest being edited.
            out.add(fake(
                    sampleTitle.isEmpty() ? Component.translatable("gui.forbiddennpc.qhud.sample1").getString() : sampleTitle,
                    3, 10, accent));
            return out;
        }
        // Global mode drags the whole stack, so the sample shows the real active quests,
        // falling back to fakes when there are none.
        ListTag active = QuestHud.active();
        for (int i = 0; i < active.size(); i++) {
            CompoundTag q = active.getCompound(i);
            if (q.getInt("Hud") == 0) out.add(q);
        }
        if (out.isEmpty()) {
            out.add(fake(Component.translatable("gui.forbiddennpc.qhud.sample1").getString(), 4, 10, 0));
            out.add(fake(Component.translatable("gui.forbiddennpc.qhud.sample2").getString(), 1, 1, 0));
        }
        return out;
    }

    private static CompoundTag fake(String t, int h, int n, int accent) {
        CompoundTag c = new CompoundTag();
        c.putString("Title", t);
        c.putString("Type", "KILL");
        c.putString("Npc", "NPC");
        c.putInt("Have", h);
        c.putInt("Need", n);
        c.putString("Desc", Component.translatable("gui.forbiddennpc.qhud.sample_desc").getString());
        if (accent != 0) c.putInt("Accent", accent);
        return c;
    }

    @Override
    protected void init() {
        // Global mode needs the full height for all switches plus reset; quest mode stays short.
        ph = quest ? 128 : 252;
        int[] size = QuestHud.size(sample(), st);
        // The measured size is unscaled, and scale is a percentage. For example, 180 wide at scale
        // 150 becomes 270.
        size[0] = Math.round(size[0] * st.scale / 100f);
        size[1] = Math.round(size[1] * st.scale / 100f);
        // Put the panel on the side away from the sample box.
        int[] at = QuestHud.pos(place, size[0], size[1], width, height);
        // The panel goes right when the sample's centre is in the left half. For example, at width
        // 480 a 200-wide sample at x 20 has centre 120, which is under 240, so px = 480 - 196 - 14
        // = 270.
        boolean panelRight = at[0] + size[0] / 2 < width / 2;
        px = panelRight ? width - pw - 14 : 14;
        py = Math.max(8, (height - ph) / 2);
        // If the sample still overlaps the left panel, move the panel to the right.
        if (!panelRight && at[0] < px + pw + 8 && at[1] + size[1] > py && at[1] < py + ph) px = width - pw - 14;
        // With pw 196, the inner width w is 180 and each half column w2 is 88, with a 4px gap.
        int x = px + 8, w = pw - 16, w2 = (w - 4) / 2;
        int y = py + 22;
        // 3x3 anchor palette; the selected anchor is solid.
        for (int i = 0; i < 9; i++) {
            // Index i maps to column i % 3 and row i / 3 of the 3x3 grid.
            String a = QuestHud.ANCHORS[i];
            boolean cur = a.equals(place.anchor());
            addRenderableWidget(FlatButton.of(Component.literal(cur ? "■" : "□"), b -> {
                // Picking an anchor drops any offset kept from the previous anchor.
                place = new QuestHud.Place(a, 0, 0);
                rebuildWidgets();
            }).bounds(x + (i % 3) * 22, y + (i / 3) * 16, 20, 14)
                    .style(cur ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.qhud.anchor." + a))).build());
        }
        // Zero resets the offset from the current anchor.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.qhud.zero"), b -> {
            place = new QuestHud.Place(place.anchor(), 0, 0);
            rebuildWidgets();
        }).bounds(x + 72, y, w - 72, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.qhud.zero_hint"))).build());
        // This skips the three 16px anchor rows plus a gap, so the switches start below the grid.
        y += 52;
        if (!quest) {
            FlatCycle on = addRenderableWidget(FlatCycle.onOffBuilder(st.on)
                    .create(x, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.on"), (c, v) -> st.on = v));
            on.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.qhud.on_hint")));
            // Accent color: cycles the fixed palette; the swatch IS the current choice.
            addRenderableWidget(FlatCycle.builder((Integer c) -> Component.literal("■").withColor(c & 0x00FFFFFF))
                    .withValues(accents()).withInitialValue(st.accent)
                    .create(x + w2 + 4, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.color"), (c, v) -> st.accent = v));
            y += 22;
            addRenderableWidget(new ValueSlider(x, y, w, 50, 200, 5, st.scale,
                    v -> Component.translatable("gui.forbiddennpc.qhud.scale", (int) v), v -> st.scale = (int) v));
            y += 22;
            addRenderableWidget(new ValueSlider(x, y, w2, 100, 280, 5, st.width,
                    v -> Component.translatable("gui.forbiddennpc.qhud.width", (int) v), v -> st.width = (int) v));
            addRenderableWidget(new ValueSlider(x + w2 + 4, y, w2, 1, 10, 1, st.max,
                    v -> Component.translatable("gui.forbiddennpc.qhud.max", (int) v), v -> st.max = (int) v));
            y += 22;
            addRenderableWidget(new ValueSlider(x, y, w, 0, 100, 5, st.bg,
                    v -> Component.translatable("gui.forbiddennpc.qhud.bg", (int) v), v -> st.bg = (int) v));
            y += 22;
            addRenderableWidget(FlatCycle.onOffBuilder(st.header)
                    .create(x, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.header"), (c, v) -> st.header = v));
            addRenderableWidget(FlatCycle.onOffBuilder(st.bars)
                    .create(x + w2 + 4, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.bars"), (c, v) -> st.bars = v));
            y += 22;
            addRenderableWidget(FlatCycle.onOffBuilder(st.desc)
                    .create(x, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.desc"), (c, v) -> st.desc = v));
            addRenderableWidget(FlatCycle.onOffBuilder(st.compact)
                    .create(x + w2 + 4, y, w2, 20, Component.translatable("gui.forbiddennpc.qhud.compact"), (c, v) -> st.compact = v));
            y += 26;
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.qhud.reset"), b -> {
                QuestHud.reset();
                // After reset the editor reopens fresh so its style copy and place reload from the
                // reset values. The same parent is kept.
                minecraft.setScreen(new QuestHudScreen(parent));
                // setScreen ran the old screen's removed(), which cleared editing after the new
                // editor set it, so set it again for the reopened editor.
                QuestHud.editing = true;
            }).bounds(x, y, w2, 20).style(FlatButton.Style.DANGER).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.qhud.done"), b -> finish())
                .bounds(quest ? x : x + w2 + 4, py + ph - 28, quest ? w : w2, 20).style(FlatButton.Style.PRIMARY).build());
    }

    /** The non-zero entries of the ACCENTS palette as FlatCycle values. */
    private static List<Integer> accents() {
        List<Integer> values = new ArrayList<>();
        // Zero is left out because 0 means no accent, and the swatch would have no colour to show.
        for (int c : QuestHud.ACCENTS) if (c != 0) values.add(c);
        return values;
    }

    private void finish() {
        if (quest) {
            // In quest mode nothing is persisted here; the caller decides what to do with the
            // place. A null callback just closes.
            if (done != null) done.accept(place);
        } else {
            QuestHud.setPlace(place);
            QuestHud.setStyle(st);
        }
        onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Dim the world slightly and draw a faint thirds grid for placement.
        g.fill(0, 0, width, height, 0x40000000);
        for (int gi = 1; gi < 3; gi++) {
            g.fill(width * gi / 3, 0, width * gi / 3 + 1, height, 0x22FFFFFF);
            g.fill(0, height * gi / 3, width, height * gi / 3 + 1, 0x22FFFFFF);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        // Quest mode: the active quests on the global HUD draw first, faintly, as context;
        // the edited quest is rendered last on top.
        if (quest) {
            List<CompoundTag> others = new ArrayList<>();
            ListTag active = QuestHud.active();
            for (int i = 0; i < active.size(); i++) {
                CompoundTag q = active.getCompound(i);
                if (q.getInt("Hud") == 0) others.add(q);
            }
            if (!others.isEmpty()) {
                QuestHud.Style live = QuestHud.style();
                int bg = live.bg;
                // The live style object is borrowed, so bg must be restored right after drawing,
                // or the real HUD would keep the faint background.
                live.bg = 15; // lighter context frames
                QuestHud.draw(g, font, others, QuestHud.place(), live, 0x44FFFFFF);
                live.bg = bg;
            }
        }
        // box comes from the previous frame's draw. It starts all zeros, so nothing can be hovered
        // or grabbed before the first render.
        boolean over = mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + box[3];
        // Sample tint: opaque while dragging, brighter on hover, translucent otherwise.
        int tint = drag ? 0xFFFFFFFF : over ? 0xCCFFE08A : 0x88FFE08A;
        // The returned rectangle (x, y, w, h) drives hover, grabbing and drag clamping.
        box = QuestHud.draw(g, font, sample(), place, st, tint);
        Panel.frame(g, px, py, pw, ph);
        g.drawString(font,
                Component.literal(quest ? "✦ " : "⚙ ")
                        .append(Component.translatable(quest ? "gui.forbiddennpc.qhud.title_quest" : "gui.forbiddennpc.qhud.title")),
                px + 8, py + 8, Panel.TITLE, false);
        if (quest) {
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.qhud.quest_hint"),
                    px + 8, py + 76, pw - 16, Panel.MUTED);
        }
        String readout = Component.translatable("gui.forbiddennpc.qhud.anchor." + place.anchor()).getString()
                + "  " + sign(place.x()) + ", " + sign(place.y());
        g.drawString(font, readout, px + 80, py + 46, Panel.MUTED, false);
        // Widgets are drawn after the sample and panel frame so they stay on top. They are drawn here
        // rather than by super.render, which would draw the background again over the panel.
        for (Renderable r : renderables) r.render(g, mx, my, pt);
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.qhud.drag"), width / 2, height - 14, 0xFFD0D4DC);
    }

    private static String sign(int v) {
        return v > 0 ? "+" + v : String.valueOf(v);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        // Widgets take the press first; otherwise a left press on the sample starts a drag.
        if (button == 0 && mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + box[3]) {
            drag = true;
            // The grab offset keeps the sample from jumping so its corner meets the cursor.
            grabX = (int) mx - box[0];
            grabY = (int) my - box[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drag) {
            // This clamps so the whole box stays on screen. If the box is wider than the screen,
            // min goes negative and max pins it to 0.
            int x = Math.max(0, Math.min(width - box[2], (int) mx - grabX));
            int y = Math.max(0, Math.min(height - box[3], (int) my - grabY));
            if (!hasShiftDown()) {
                // Without Shift, positions snap to even pixels. For example, 37 becomes
                // round(18.5) * 2 = 38.
                x = Math.round(x / 2f) * 2;
                y = Math.round(y / 2f) * 2;
            }
            // The absolute top-left is turned back into an anchor plus offset, so the anchor can
            // change mid-drag.
            place = QuestHud.snap(x, y, box[2], box[3], width, height);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag) {
            drag = false;
            // Rebuild so the panel reflects the snapped anchor.
            rebuildWidgets();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Shift makes each arrow press move 10px instead of 1.
        int step = hasShiftDown() ? 10 : 1;
        int dx = key == 263 ? -step : key == 262 ? step : 0; // left / right
        int dy = key == 265 ? -step : key == 264 ? step : 0; // up / down
        if (dx == 0 && dy == 0) {
            if (key == 257 || key == 335) finish(); // enter / numpad-enter = Done
            else return super.keyPressed(key, scan, mods);
        } else {
            // Arrows move only the offset and keep the anchor. No rebuild is needed because the
            // readout and sample read place each frame.
            place = new QuestHud.Place(place.anchor(), place.x() + dx, place.y() + dy);
        }
        return true;
    }

    @Override
    public void removed() {
        // Cleared on every exit path, not only through onClose, so the HUD never stays in editing
        // state.
        QuestHud.editing = false;
    }

    @Override
    public void onClose() {
        QuestHud.editing = false;
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running so the real HUD and world stay visible behind the editor.
        return false;
    }
}
