/*
 * Builds a scrollable side panel for editing one stall slot of an NPC. Each control's change
 * becomes an NBT patch sent through StallRec.set or, for prices, notes and removal, through
 * ClientNpcState.send. init lays out every control from the current StallRender.Good, recording
 * scrollable widgets with their unscrolled Y in baseY and section headers in heads; fold then
 * drops collapsed sections before applyScroll positions everything. Slider drags fill the live
 * map, which the static shown and pose methods read so the world renderer previews values before
 * they are committed. Text fields are sent only on Enter or when the screen is removed, and each
 * rebuildWidgets reruns init while carrying typed text over.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.StallRec;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the panel geometry, the scroll state and per-instance widget bookkeeping; collapse state
 * lives in the static CLOSED set, so it survives closing and reopening the editor.
 */
public class StallEditScreen extends Screen {

    /**
     * Panel width in pixels; init anchors the panel 6 pixels from the right edge of the screen and
     * uses W - 20 = 212 as the inner row width.
     */
    private static final int W = 232;

    /** Rychle ceny: polozka + pocet, nastavi cenu A. */
    private static final Object[][] PRICES = {
            {Items.EMERALD, 1}, {Items.EMERALD, 5}, {Items.EMERALD, 16}, {Items.EMERALD, 32},
            {Items.EMERALD, 64}, {Items.IRON_INGOT, 4}, {Items.GOLD_INGOT, 4}, {Items.DIAMOND, 1},
            {Items.DIAMOND, 3}, {Items.GOLD_NUGGET, 9}};
    /** Vzorniky barev pickeru. */
    private static final int[] COLORS = {
            0xFFFFD27F, 0xFFFFFFFF, 0xFF7FE0FF, 0xFF7FFF8F, 0xFFFF6B6B, 0xFFC07FFF, 0xFFFF9F40, 0xFFFF7FD0};

    /**
     * Entity whose stall is edited; shown compares it by reference with the entity being rendered.
     */
    private final NpcEntity npc;
    /**
     * Stall slot index being edited; good() looks it up again on each call, so handlers see the
     * latest data rather than what init captured.
     */
    private final int slot;
    /** Puvodni obrazovka, kam se vraci pri zavreni; null = zpet do hry. */
    @Nullable
    private final Screen back;

    /**
     * Panel origin and height, recomputed by every init from the current screen size.
     */
    private int left;
    private int top;
    private int h;
    /** Hranice posuvne oblasti panelu. */
    private int vTop;
    /**
     * vTop leaves 66 pixels at the top for the header and the view buttons; vBot leaves 30 at the
     * bottom for the Done button.
     */
    private int vBot;
    /** Posun panelu: posuvne widgety sedi v {@link #baseY}, fixni (hlavicka, Hotovo) ne. */
    private double scroll;
    /**
     * Largest allowed scroll, the folded content height below vBot; zero when everything fits,
     * which also hides the scrollbar and disables wheel scrolling.
     */
    private double maxScroll;
    /**
     * Unscrolled Y of every scrollable widget; render draws only these under the scissor, and fold
     * removes or shifts entries here.
     */
    private final java.util.Map<net.minecraft.client.gui.components.AbstractWidget, Integer> baseY = new java.util.HashMap<>();
    /**
     * Widgets outside the scroll area (view toggle, move, Done); they are drawn without clipping
     * and get clicks before anything else.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> fixed = new ArrayList<>();

    /** Nadpisy podsekci na zakladni Y (bez posunu) + klice pro sbalovani. */
    private final List<int[]> heads = new ArrayList<>();
    /**
     * Parallel to heads: entry i names section i and is used both as the collapse key and in the
     * translation key sec_<key>.
     */
    private final List<String> headKeys = new ArrayList<>();
    /** Sbalene sekce. */
    private static final Set<String> CLOSED = new HashSet<>(List.of("camera", "case", "man", "bubble"));
    /**
     * True while the view button is in camera mode; pose() returns a camera only in this state.
     */
    private boolean camView;
    /** Hodnoty slideru pri tahu — nahled se kresli hned, jeste pred odeslanim. */
    private final java.util.Map<String, Float> live = new java.util.HashMap<>();

    /**
     * The four text fields are kept as fields so a rebuild can copy their current text into the
     * new widgets; they are null until the first init.
     */
    @Nullable private FlatEdit note;
    @Nullable private FlatEdit badgeText;
    @Nullable private FlatEdit shelf;
    @Nullable private FlatEdit line;

    /**
     * back may be null, in which case closing returns to the game.
     */
    public StallEditScreen(NpcEntity npc, int slot, @Nullable Screen back) {
        super(Component.translatable("gui.forbiddennpc.stall.edit_title"));
        this.npc = npc;
        this.slot = slot;
        this.back = back;
    }

    /** Prave otevrena editace, jinak null. */
    @Nullable
    private static StallEditScreen now() {
        // Checks the screen Minecraft currently displays, so the static helpers only act while
        // this editor is on top; an open picker sub-screen makes them fall back.
        return Minecraft.getInstance().screen instanceof StallEditScreen s ? s : null;
    }

    public NpcEntity npcNow() {
        return npc;
    }

    public boolean camView() {
        return camView;
    }

    /** Zbozi s prave tazenymi hodnotami editace; bez otevrene editace vraci zbozi beze zmeny. */
    public static StallRender.Good shown(NpcEntity entity, StallRender.Good good) {
        StallEditScreen s = now();
        // Returns the input unchanged unless the editor is open for this same entity instance and
        // slot and at least one slider value has been dragged or set.
        if (s == null || s.npc != entity || good.slot() != s.slot || s.live.isEmpty()) return good;
        java.util.Map<String, Float> v = s.live;
        // Placement keys fall back to the good's own values one by one, so dragging only Yaw keeps
        // the stored scale, lift and tilt.
        StallRender.Good out = good.withPlace(good.pos(),
                v.getOrDefault("Yaw", good.yaw()),
                v.getOrDefault("Scale", good.scale()),
                v.getOrDefault("Lift", good.lift()),
                v.getOrDefault("Tilt", good.tilt()));
        // The effect pair is rebuilt only when one of its keys is live; the other keeps its stored
        // value.
        if (v.containsKey("LineW") || v.containsKey("GlowK"))
            out = out.withFx(v.getOrDefault("LineW", good.lineW()), v.getOrDefault("GlowK", good.glowK()));
        // Surove NBT se kopiruje, jen kdyz se nektery z techto klicu skutecne meni.
        net.minecraft.nbt.CompoundTag raw = null;
        // These keys are read from the raw stall NBT, so the preview writes them into a copy of
        // that tag instead of a dedicated field.
        for (String k : new String[] {"BDx", "BDy", "FxSpd", "StarSz", "BeamH",
                "CaseH", "StarN", "OA", "OSpread", "ORings"}) {
            if (!v.containsKey(k)) continue;
            // The tag is copied once, on the first live key, so the preview never writes into the
            // good's own tag.
            if (raw == null) raw = good.raw().copy();
            // StarN and ORings are stored as integers; a dragged 4.6 becomes 5 through Math.round.
            if ("StarN".equals(k) || "ORings".equals(k)) raw.putInt(k, Math.round(v.get(k)));
            else raw.putFloat(k, v.get(k));
        }
        if (raw != null) out = out.withRaw(raw);
        // Camera values are replaced as a group when any of the three is live; the others fall
        // back to the stored camera values.
        if (v.containsKey("CDist") || v.containsKey("CUp") || v.containsKey("CAng"))
            out = out.withCam(v.getOrDefault("CDist", good.camDist()), v.getOrDefault("CUp", good.camUp()),
                    v.getOrDefault("CAng", good.camAngle()));
        return out;
    }

    /** Pohled kamery zbozi, je-li zapnuty pohled "z kamery"; jinak null. */
    @Nullable
    public static Vec3[] pose(Vec3 stand) {
        // Returns null when no editor is on top, the camera view is off or the slot no longer
        // exists; otherwise the shot from the given stand position with live-adjusted camera
        // values.
        StallEditScreen s = now();
        if (s == null || !s.camView) return null;
        StallRender.Good good = s.good();
        return good == null ? null : shown(s.npc, good).shot(stand);
    }

    /**
     * Returns "ots" when no editor is on screen, otherwise "stall:" followed by the slot index,
     * e.g. "stall:3" for slot 3.
     */
    public static String shotKey() {
        StallEditScreen s = now();
        return s == null ? "ots" : "stall:" + s.slot;
    }

    /**
     * Linear search of the NPC's current goods for this slot; null when the slot is gone, which
     * init treats as a reason to close.
     */
    @Nullable
    private StallRender.Good good() {
        for (StallRender.Good g : StallRender.goods(npc))
            if (g.slot() == slot) return g;
        return null;
    }

    /**
     * Sends a partial stall patch for this slot; every control that edits stall keys goes through
     * here.
     */
    private void set(net.minecraft.nbt.CompoundTag field) {
        StallRec.set(slot, field);
    }

    /**
     * Wraps a single string key in a tag, e.g. {SMode:"count"}, and sends it.
     */
    private void setStr(String key, String value) {
        net.minecraft.nbt.CompoundTag field = new net.minecraft.nbt.CompoundTag();
        field.putString(key, value);
        set(field);
    }

    /**
     * Besides sending the float, records it in live so the preview keeps using the committed value
     * afterwards.
     */
    private void setNum(String key, float value) {
        live.put(key, value);
        net.minecraft.nbt.CompoundTag field = new net.minecraft.nbt.CompoundTag();
        field.putFloat(key, value);
        set(field);
    }

    /** Cena A ("SetA") / B ("SetB") tradu tohoto zbozi. */
    private void cost(String which, @Nullable net.minecraft.world.item.Item item, int count) {
        // Builds a TradeEntry patch {Index, SetA or SetB:{Id, Count}} for the trade this good
        // belongs to; without a good nothing is sent.
        StallRender.Good good = good();
        if (good == null) return;
        net.minecraft.nbt.CompoundTag edit = new net.minecraft.nbt.CompoundTag();
        edit.putInt("Index", good.entry());
        net.minecraft.nbt.CompoundTag cost = new net.minecraft.nbt.CompoundTag();
        // A null item clears the price by sending minecraft:air; otherwise the item's registry id
        // is sent.
        cost.putString("Id", item == null ? "minecraft:air"
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString());
        // Count is clamped to 1..64, so 0 is sent as 1 and 100 as 64.
        cost.putInt("Count", net.minecraft.util.Mth.clamp(count, 1, 64));
        edit.put("Set" + which, cost);
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("TradeEntry", edit);
        // Trade edits are addressed by the entity's network id rather than by stall slot.
        com.veltalio.forbiddennpc.client.ClientNpcState.send(npc.getId(), root);
    }

    /**
     * Sends the note as its own TradeEntry patch, using the same Index lookup as cost.
     */
    private void sendNote(String note) {
        StallRender.Good good = good();
        if (good == null) return;
        net.minecraft.nbt.CompoundTag edit = new net.minecraft.nbt.CompoundTag();
        edit.putInt("Index", good.entry());
        edit.putString("Note", note);
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("TradeEntry", edit);
        com.veltalio.forbiddennpc.client.ClientNpcState.send(npc.getId(), root);
    }

    /** Y radku stavu zasoby, -1 = neni. */
    private int statusY = -1;
    /**
     * Style chosen here, shown instead of the stored one until the stall NBT reports the same
     * value; init then clears it.
     */
    @Nullable
    private String styleLocal;
    /**
     * Stock mode chosen here, with the same wait-for-match rule as styleLocal.
     */
    @Nullable
    private String modeLocal;

    /** Sbali zavrene sekce: jejich widgety odebere a nizsi posune nahoru; vraci odebranou vysku. */
    private int fold(int end) {
        // Walks sections from last to first, so shifting later sections never moves a range still
        // to be processed. Example: a closed header at 300 with the next header at 400 gives from
        // 314, to 400, gap 82; widgets at 314..399 are removed and the next header lands at 318, 4
        // pixels below the collapsed row.
        int removed = 0;
        for (int i = heads.size() - 1; i >= 0; i--) {
            if (!CLOSED.contains(headKeys.get(i))) continue;
            // from starts right below the 14-pixel header row written by head.
            int from = heads.get(i)[0] + 14;
            // The last section runs to end, which init passes as the Y where the camera section
            // stops, so the remove button below it is shifted, not removed.
            int to = i + 1 < heads.size() ? heads.get(i + 1)[0] : end;
            int gap = to - from - 4;
            // A header directly followed by the next one has nothing to fold.
            if (gap <= 0) continue;
            // Iterates a copy because entries are removed and rewritten during the loop.
            for (Map.Entry<AbstractWidget, Integer> e : new ArrayList<>(baseY.entrySet())) {
                int by = e.getValue();
                if (by >= from && by < to) {
                    // removeWidget also takes the widget out of the screen's children, so folded
                    // controls cannot receive clicks.
                    removeWidget(e.getKey());
                    baseY.remove(e.getKey());
                } else if (by >= to) {
                    baseY.put(e.getKey(), by - gap);
                }
            }
            // Later headers move up with their widgets so each header stays above its content.
            for (int j = i + 1; j < heads.size(); j++) heads.get(j)[0] -= gap;
            // The stock status line follows the same rule: hidden when inside the folded range,
            // shifted when below it.
            if (statusY >= from && statusY < to) statusY = -1;
            else if (statusY >= to) statusY -= gap;
            removed += gap;
        }
        return removed;
    }

    /**
     * Runs on open, on resize and on every rebuildWidgets, which is triggered by toggles, resets
     * and section clicks, so all bookkeeping is cleared first.
     */
    @Override
    protected void init() {
        StallRender.Good good = good();
        if (good == null) {
            // The slot no longer exists, so return to the previous screen instead of building
            // controls.
            onClose();
            return;
        }
        baseY.clear();
        fixed.clear();
        heads.clear();
        headKeys.clear();
        statusY = -1;
        left = width - W - 6;
        top = 6;
        h = height - 12;
        vTop = top + 66;
        vBot = top + h - 30;
        // x is the control column, iw the full row width and half a half row with a 4-pixel gap:
        // (212 - 4) / 2 = 104.
        final int x = left + 10;
        final int iw = 212;
        final int half = (iw - 4) / 2;
        int y = vTop + 2;

        // Volne stojici zbozi (bez bloku) jde presouvat a umistit.
        final int noBlock = good.block() == null ? 1 : 0;

        // The view toggle sits fixed in the header at top + 44 and shares the row with the move
        // button only for free-standing goods.
        FlatButton vz = addRenderableWidget(FlatButton.of(
                Component.translatable(camView ? "gui.forbiddennpc.stall.view_world"
                        : "gui.forbiddennpc.stall.view_cam"),
                b -> { camView = !camView; rebuildWidgets(); })
                .bounds(x, top + 44, noBlock != 0 ? half : iw, 18)
                .style(camView ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.view_hint"))).build());
        fixed.add(vz);
        // Move hands off to StallRec.startMove(slot); like the view toggle it stays outside the
        // scroll area.
        if (noBlock != 0) fixed.add(addRenderableWidget(FlatButton.of(
                Component.translatable("gui.forbiddennpc.stall.move"), b -> StallRec.startMove(slot))
                .bounds(x + half + 4, top + 44, half, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.move_hint"))).build()));

        y = head(y, "price");
        // Opens the item picker seeded with the current count; ids the registry does not know are
        // ignored through byId.
        put(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.currency"),
                b -> minecraft.setScreen(new ItemPickerScreen(this, good.a().getCount(),
                        (id, n) -> {
                            net.minecraft.world.item.Item it = byId(id);
                            if (it != null) cost("A", it, n);
                        }, null)))
                .bounds(x, y, half, 20).style(FlatButton.Style.PRIMARY).item(good.a())
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.currency_hint"))).build());
        // Looks the good up again on release so the current price item is sent with the new count,
        // not the one captured when the slider was built.
        put(new ValueSlider(x + half + 4, y, half, 1, 64, 1, good.a().getCount(),
                v -> Component.translatable("gui.forbiddennpc.stall.amount", (int) v),
                v -> { StallRender.Good g = good(); if (g != null) cost("A", g.a().getItem(), (int) v); }));
        y += 23;
        // Druha cena (volitelna).
        put(FlatButton.of(Component.translatable(good.b().isEmpty() ? "gui.forbiddennpc.stall.second_add"
                : "gui.forbiddennpc.stall.second_change"),
                b -> minecraft.setScreen(new ItemPickerScreen(this, good.b().isEmpty() ? 1 : good.b().getCount(),
                        (id, n) -> {
                            net.minecraft.world.item.Item it = byId(id);
                            if (it != null) cost("B", it, n);
                        },
                        () -> cost("B", null, 1))))
                .bounds(x, y, half, 20).item(good.b())
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.second_hint"))).build());
        // The count slider and clear button exist only with a second price; the slider is 22
        // pixels narrower to leave room for the 18-pixel clear button.
        if (!good.b().isEmpty()) {
            put(new ValueSlider(x + half + 4, y, half - 22, 1, 64, 1, good.b().getCount(),
                    v -> Component.translatable("gui.forbiddennpc.stall.amount", (int) v),
                    v -> { StallRender.Good g = good(); if (g != null && !g.b().isEmpty()) cost("B", g.b().getItem(), (int) v); }));
            // Clearing sends air for price B and rebuilds the panel.
            put(FlatButton.of(Component.literal("✖"), b -> { cost("B", null, 1); rebuildWidgets(); })
                    .bounds(x + iw - 18, y, 18, 20).style(FlatButton.Style.DANGER).build());
        }
        y += 23;
        // Rychle ceny: 2 rady po peti.
        final int pcw = (iw - 16) / 5;
        // Quick prices laid out five per row: pcw = (212 - 16) / 5 = 39 with 4-pixel gaps, entry k
        // at column k % 5 and row k / 5, so the ten entries fill two rows 21 pixels apart.
        for (int k = 0; k < PRICES.length; k++) {
            net.minecraft.world.item.Item it = (net.minecraft.world.item.Item) PRICES[k][0];
            int n = (int) PRICES[k][1];
            // Each quick price sets only price A, with the fixed item and count from PRICES.
            put(FlatButton.of(Component.literal("×" + n), b -> cost("A", it, n))
                    .bounds(x + (k % 5) * (pcw + 4), y + (k / 5) * 21, pcw, 18)
                    .item(new ItemStack(it))
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.quick_price"))).build());
        }
        // The two rows of 18-pixel buttons and their gap take the 46 pixels skipped here.
        y += 46;
        int saleY = head(y, "sale");
        // Sold amount ranges from 1 to the item's max stack size, with the upper bound held at
        // least 1.
        put(new ValueSlider(x, saleY, iw, 1, Math.max(1, good.item().getMaxStackSize()), 1, good.item().getCount(),
                v -> Component.translatable("gui.forbiddennpc.stall.gets", (int) v),
                v -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                    f.putInt("RCount", (int) v); set(f); }));
        saleY += 23;
        // Text typed but not yet sent is carried over a rebuild; the stored note is loaded only
        // while the field does not exist yet.
        final String keepNote = note != null ? note.getValue() : null;
        note = put(new FlatEdit(font, x, saleY, iw, 18, Component.translatable("gui.forbiddennpc.stall.note")));
        note.setMaxLength(64);
        note.setHint(Component.translatable("gui.forbiddennpc.stall.note_hint"));
        // Section signs are shown as & so they can be typed; saveNote compares against the same
        // conversion.
        note.setValue(keepNote != null ? keepNote : good.note().replace('§', '&'));
        saleY += 22;
        // Odznak + jeho barva a text.
        put(cycle(x, saleY, half, "badge", NpcTrades.STAND_BADGES, good.badge(), "Badge"));
        // A badge color of 0 means unset: the row shows 0 and the picker starts from 0xFFE5484D; a
        // picker reset (-1) stores 0 again and other colors keep only their RGB bits.
        put(new ColorRow(x + half + 4, saleY, half, 20,
                Component.translatable("gui.forbiddennpc.stall.bcol"),
                good.badgeColor() == 0 ? 0 : 0xFF000000 | good.badgeColor(), true,
                () -> minecraft.setScreen(new ColorPickerScreen(this,
                        good.badgeColor() == 0 ? 0xFFE5484D : 0xFF000000 | good.badgeColor(), false,
                        c -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putInt("BCol", c == -1 ? 0 : c & 0xFFFFFF); set(f); })),
                () -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                    // Clearing from the row writes 0 and rebuilds the panel.
                    f.putInt("BCol", 0); set(f); rebuildWidgets(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bcol_hint")));
        saleY += 23;
        final String keepBadge = badgeText != null ? badgeText.getValue() : null;
        badgeText = put(new FlatEdit(font, x, saleY, iw, 18,
                Component.translatable("gui.forbiddennpc.stall.btext")));
        badgeText.setMaxLength(20);
        badgeText.setHint(Component.translatable("gui.forbiddennpc.stall.btext_hint"));
        // Badge text is limited to 20 characters and edited with & in place of section signs.
        badgeText.setValue(keepBadge != null ? keepBadge : good.badgeText().replace('§', '&'));
        saleY += 26;

        // Prodejnik: text nad hlavou, gesto a police.
        y = head(saleY, "npc");
        final String keepLine = line != null ? line.getValue() : null;
        line = put(new FlatEdit(font, x, y, iw, 18, Component.translatable("gui.forbiddennpc.stall.line")));
        line.setMaxLength(100);
        line.setHint(Component.translatable("gui.forbiddennpc.stall.line_hint"));
        // Line has no typed accessor on the good, so it is read from the raw Stands entry; a
        // missing key gives an empty string.
        line.setValue(keepLine != null ? keepLine : raw(good, "Line"));
        y += 22;
        // An empty stored gesture is shown as "auto"; cycle also falls back to the first gesture
        // for unknown values.
        put(cycle(x, y, half, "gest", NpcTrades.STAND_GESTURES,
                raw(good, "Gest").isEmpty() ? "auto" : raw(good, "Gest"), "Gest"));
        final String keepShelf = shelf != null ? shelf.getValue() : null;
        shelf = put(new FlatEdit(font, x + half + 4, y + 1, half, 18,
                Component.translatable("gui.forbiddennpc.stall.shelf")));
        shelf.setMaxLength(24);
        shelf.setHint(Component.translatable("gui.forbiddennpc.stall.shelf_hint"));
        // Shelf is trimmed only when saved, so spaces typed around it stay in the field while
        // editing.
        shelf.setValue(keepShelf != null ? keepShelf : good.shelf());
        shelf.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.shelf_tip")));
        y += 26;

        // Placement controls exist only for goods without a block; block-backed goods show an
        // inert label button instead.
        if (noBlock != 0) {
            y = head(y, "place");
            put(cycle(x, y, half, "look", NpcTrades.STAND_LOOKS, good.look(), "Look"));
            // Scale, lift, yaw and tilt go through num: dragging previews through live, releasing
            // sends the float.
            num(x + half + 4, y, half, "Scale", 0.3, 3.0, 0.05, good.scale(),
                    v -> Component.translatable("gui.forbiddennpc.stall.size", String.format(Locale.ROOT, "%.2f", v)));
            y += 23;
            num(x, y, half, "Lift", -0.6, 1.5, 0.01, good.lift(),
                    v -> Component.translatable("gui.forbiddennpc.stall.lift", String.format(Locale.ROOT, "%+.2f", v)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.lift_hint")));
            // Stored yaw is wrapped into -180..180 first so it fits the slider range, e.g. 270
            // becomes -90.
            num(x + half + 4, y, half, "Yaw", -180, 180, 5, Mth.wrapDegrees(good.yaw()),
                    v -> Component.translatable("gui.forbiddennpc.stall.yaw", (int) v));
            y += 23;
            num(x, y, iw, "Tilt", -90, 90, 5, good.tilt(),
                    v -> Component.translatable("gui.forbiddennpc.stall.tilt", (int) v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.tilt_hint")));
            y += 26;
        } else {
            // The no-op button only shows whether the good sits in a frame or a block, with a hint
            // tooltip.
            put(FlatButton.of(Component.translatable(good.frame() ? "gui.forbiddennpc.stall.is_frame"
                            : "gui.forbiddennpc.stall.is_block"), b -> {})
                    .bounds(x, y, iw, 18).style(FlatButton.Style.GHOST)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.is_block_hint"))).build());
            y += 24;
        }

        {
            // Zasoba: rezim a jeho nastaveni z NBT stanku.
            y = head(y, "stock");
            // Stock settings come from the raw entry; an empty tag means every stock key takes its
            // default.
            net.minecraft.nbt.CompoundTag field = rawTag(good);
            String mode = field.contains("SMode") ? field.getString("SMode") : "endless";
            // Example: switching from endless to count sets modeLocal to count; the panel keeps
            // count controls until the NBT also says count, and then modeLocal is cleared.
            if (modeLocal != null && !modeLocal.equals(mode)) mode = modeLocal; // cekej na echo po kliku
            else modeLocal = null;
            put(FlatCycle.<String>builder(m -> Component.translatable("gui.forbiddennpc.stall.smode." + m))
                    .withValues(List.of(NpcTrades.STOCK_MODES))
                    .withInitialValue(mode)
                    .create(x, y, iw, 20, Component.translatable("gui.forbiddennpc.stall.smode"),
                            (c, m) -> { setStr("SMode", m); modeLocal = m; rebuildWidgets(); }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.smode_hint")));
            y += 23;
            // Reserves a 14-pixel row for the status text that render draws from stockLine.
            statusY = y; y += 14;
            if ("count".equals(mode)) {
                // The cap defaults to 10 and is held to the slider maximum of 256.
                int cap = field.contains("SMax") ? field.getInt("SMax") : 10;
                put(new ValueSlider(x, y, half, 1, 256, 1, Math.min(256, cap),
                        v -> Component.translatable("gui.forbiddennpc.stall.smax", (int) v),
                        v -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putInt("SMax", (int) v); set(f); }))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.smax_hint")));
                put(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.sfill"),
                                b -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                    f.putBoolean("SFill", true); set(f); })
                        .bounds(x + half + 4, y, half, 20)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.sfill_hint"))).build());
                y += 23;
                // SEvery steps by 5 from 0 to 240, with 0 shown as off; the SAmt slider beside it
                // shows the full label below 1.
                put(new ValueSlider(x, y, half, 0, 240, 5, field.getInt("SEvery"),
                        v -> v < 1 ? Component.translatable("gui.forbiddennpc.stall.severy_off")
                                : Component.translatable("gui.forbiddennpc.stall.severy", (int) v),
                        v -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putInt("SEvery", (int) v); set(f); }))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.severy_hint")));
                put(new ValueSlider(x + half + 4, y, half, 0, 64, 1, field.getInt("SAmt"),
                        v -> v < 1 ? Component.translatable("gui.forbiddennpc.stall.samt_full")
                                : Component.translatable("gui.forbiddennpc.stall.samt", (int) v),
                        v -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putInt("SAmt", (int) v); set(f); }))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.samt_hint")));
                y += 23;
            }
            // The sold-out behaviour is offered for every mode except endless; the stored value
            // defaults to label.
            if (!"endless".equals(mode)) {
                put(cycle(x, y, iw, "sout", NpcTrades.SOLD_OUTS,
                        field.contains("SOut") ? field.getString("SOut") : "label", "SOut"));
                y += 23;
            }
            y += 3;
        }
        // Looks and effects section: marks, idle animation and shine, then colors and effect
        // sliders.
        y = head(y, "look_fx");
        put(cycle(x, y, iw, "mark", NpcTrades.STAND_MARKS, good.mark(), "Mark"));
        y += 23;
        put(cycle(x, y, iw, "idle", NpcTrades.STAND_IDLES, good.idle(), "Idle"));
        y += 23;
        put(cycle(x, y, iw, "shine", NpcTrades.STAND_SHINES, good.shine(), "Shine"));
        y += 23;
        // The showcase toggle is limited to free-standing goods, matching the case section further
        // down.
        if (noBlock != 0) {
            put(FlatCycle.onOffBuilder(good.showcase())
                    .create(x, y, iw, 20, Component.translatable("gui.forbiddennpc.stall.case"),
                            (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                f.putBoolean("Case", on); set(f); }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.case_hint")));
            y += 23;
        }
        put(new ColorRow(x, y, half, 20,
                Component.translatable("gui.forbiddennpc.stall.color"),
                0xFF000000 | good.color(), false,
                () -> minecraft.setScreen(new ColorPickerScreen(this, 0xFF000000 | good.color(), false,
                        c -> { if (c == -1) c = 0xFFD27F; net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            // Color has no reset: a -1 from the picker falls back to 0xFFD27F and
                            // only the RGB part is stored.
                            f.putInt("Color", c & 0xFFFFFF); set(f); }).noReset().theme(COLORS)),
                null))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.color_hint")));
        put(FlatCycle.onOffBuilder(good.label())
                .create(x + half + 4, y, half, 20, Component.translatable("gui.forbiddennpc.stall.label"),
                        (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putBoolean("Label", on); set(f); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.label_hint")));
        y += 23;
        // The GlowK label shows the value as a percentage, e.g. 1.3 as 130.
        num(x, y, iw, "GlowK", 0, 2.5, 0.1, good.glowK(),
                v -> Component.translatable("gui.forbiddennpc.stall.glowk", Math.round(v * 100)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.glowk_hint")));
        y += 23;
        // fx is the raw entry read once here and reused by the effect, bubble, case and mannequin
        // controls below.
        net.minecraft.nbt.CompoundTag fx = rawTag(good);
        // GCol and SCol open the picker at the good's own color while they are unset.
        put(rawColor(x, y, half, "GCol", "gcol", fx, good.color()));
        put(rawColor(x + half + 4, y, half, "SCol", "scol", fx, good.color()));
        y += 23;
        // Defaults of 1.0 for FxSpd, BeamH and StarSz and 5 for StarN apply when the key is
        // absent.
        num(x, y, half, "FxSpd", 0.25, 3.0, 0.05, rf(fx, "FxSpd", 1.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.fxspd", Math.round(v * 100)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.fxspd_hint")));
        num(x + half + 4, y, half, "BeamH", 0.3, 3.0, 0.1, rf(fx, "BeamH", 1.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.beamh", Math.round(v * 100)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.beamh_hint")));
        y += 23;
        num(x, y, half, "StarSz", 0.4, 2.5, 0.1, rf(fx, "StarSz", 1.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.starsz", Math.round(v * 100)));
        num(x + half + 4, y, half, "StarN", 1, 12, 1, fx.contains("StarN") ? fx.getInt("StarN") : 5,
                v -> Component.translatable("gui.forbiddennpc.stall.starn", (int) v));
        y += 26;
        // Styl obrysu: "shop" = vychozi styl obchodu (OSty).
        final net.minecraft.nbt.CompoundTag of = rawTag(good);
        // os is the good's outline style, where "shop" means inherit the stall-wide OSty.
        String os = of.contains("OStyle") ? of.getString("OStyle") : "shop";
        // Same wait-for-match handling as the stock mode above.
        if (styleLocal != null && !styleLocal.equals(os)) os = styleLocal; // cekej na echo po kliku
        else styleLocal = null;
        // The stall-wide style defaults to vanilla when OSty is missing.
        final String defSt = npc.getStall().contains("OSty") ? npc.getStall().getString("OSty") : "vanilla";
        // effSt resolves inheritance, e.g. os "shop" with OSty "glow" gives "glow"; the controls
        // below depend on it.
        final String effSt = "shop".equals(os) ? defSt : os;
        // The shop entry's label embeds the name of the inherited style.
        put(FlatCycle.<String>builder(st -> "shop".equals(st)
                        ? Component.translatable("gui.forbiddennpc.stall.ostyle.shop",
                                Component.translatable("gui.forbiddennpc.stall.ostyle." + defSt))
                        : Component.translatable("gui.forbiddennpc.stall.ostyle." + st))
                .withValues(List.of(NpcTrades.Stand.GOOD_OUT))
                .withInitialValue(os)
                .create(x, y, iw, 20, Component.translatable("gui.forbiddennpc.stall.ostyle"),
                        (c, st) -> { setStr("OStyle", st); styleLocal = st; rebuildWidgets(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.ostyle_hint")));
        y += 23;
        // Volitelna barva obrysu (jinak barva zbozi).
        put(new ColorRow(x, y, iw, 20,
                Component.translatable("gui.forbiddennpc.stall.ocol"),
                good.outColor() == -1 ? 0 : 0xFF000000 | good.outColor(), true,
                () -> minecraft.setScreen(new ColorPickerScreen(this,
                        good.outColor() == -1 ? 0xFF000000 | good.color() : 0xFF000000 | good.outColor(),
                        false, c -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            // OCol uses -1 as unset; the picker then opens at the good's color,
                            // and a reset stores -1.
                            f.putInt("OCol", c == -1 ? -1 : c & 0xFFFFFF); set(f); })
                        .theme(COLORS)),
                () -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                    f.putInt("OCol", -1); set(f); rebuildWidgets(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.ocol_hint")));
        y += 23;
        num(x, y, half, "LineW", 1.0, 8.0, 0.5, good.lineW(),
                v -> Component.translatable("gui.forbiddennpc.stall.linew", String.format(java.util.Locale.ROOT, "%.1f", v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.linew_hint")));
        // Outline alpha defaults to 0.4 when the effective style is vanilla and 1.0 otherwise.
        num(x + half + 4, y, half, "OA", 0.1, 1.0, 0.05, rf(of, "OA", "vanilla".equals(effSt) ? 0.4f : 1.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.oa", Math.round(v * 100)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.oa_hint")));
        y += 23;
        // Vanilla has no extra outline controls. Glow gets a ring-count slider plus a full-width
        // pulse toggle on the next row; other styles put the pulse toggle where the ring slider
        // would be. Pulse counts as on while the key is absent.
        if (!"vanilla".equals(effSt)) {
            if ("glow".equals(effSt))
                num(x, y, half, "ORings", 0, 4, 1, of.contains("ORings") ? of.getInt("ORings") : 2,
                        v -> Component.translatable("gui.forbiddennpc.stall.orings", (int) v))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.orings_hint")));
            else put(FlatCycle.onOffBuilder(!of.contains("OPulse") || of.getBoolean("OPulse"))
                    .create(x, y, half, 20, Component.translatable("gui.forbiddennpc.stall.opulse"),
                            (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                f.putBoolean("OPulse", on); set(f); }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.opulse_hint")));
            num(x + half + 4, y, half, "OSpread", 0.3, 3.0, 0.1, rf(of, "OSpread", 1.0f),
                    v -> Component.translatable("gui.forbiddennpc.stall.ospread", Math.round(v * 100)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.ospread_hint")));
            y += 23;
            if ("glow".equals(effSt)) {
                put(FlatCycle.onOffBuilder(!of.contains("OPulse") || of.getBoolean("OPulse"))
                        .create(x, y, iw, 20, Component.translatable("gui.forbiddennpc.stall.opulse"),
                                (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                    f.putBoolean("OPulse", on); set(f); }))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.opulse_hint")));
                y += 23;
            }
        }

        y += 3;
        // Bubble section: a visibility mode and an X/Y offset, each -1.5..1.5 in 0.05 steps.
        y = head(y, "bubble");
        put(cycle(x, y, iw, "bshow", NpcTrades.Stand.BUBBLE_SHOWS,
                fx.contains("BShow") ? fx.getString("BShow") : "auto", "BShow"));
        y += 23;
        num(x, y, half, "BDx", -1.5, 1.5, 0.05, rf(fx, "BDx", 0.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.bdx", String.format(java.util.Locale.ROOT, "%+.2f", v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bdxy_hint")));
        num(x + half + 4, y, half, "BDy", -1.5, 1.5, 0.05, rf(fx, "BDy", 0.0f),
                v -> Component.translatable("gui.forbiddennpc.stall.bdy", String.format(java.util.Locale.ROOT, "%+.2f", v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bdxy_hint")));
        y += 26;
        // Case colors, spin and height exist only when the showcase is on and the good is
        // free-standing.
        if (good.showcase() && noBlock != 0) {
            y = head(y, "case");
            put(rawColor(x, y, half, "CaseG", "caseg", fx, 0xD8ECFF));
            put(rawColor(x + half + 4, y, half, "CaseB", "caseb", fx, 0x141218));
            y += 23;
            put(FlatCycle.onOffBuilder(!fx.contains("CaseSpin") || fx.getBoolean("CaseSpin"))
                    .create(x, y, half, 20, Component.translatable("gui.forbiddennpc.stall.casespin"),
                            (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                f.putBoolean("CaseSpin", on); set(f); }));
            num(x + half + 4, y, half, "CaseH", 0.5, 2.0, 0.05, rf(fx, "CaseH", 1.0f),
                    v -> Component.translatable("gui.forbiddennpc.stall.caseh", Math.round(v * 100)));
            y += 26;
        }
        // Mannequin options appear only for the mannequin look on free-standing goods; arms
        // default to off, base to on, pose to stand.
        if ("mannequin".equals(good.look()) && noBlock != 0) {
            y = head(y, "man");
            put(FlatCycle.onOffBuilder(fx.getBoolean("ManArms"))
                    .create(x, y, half, 20, Component.translatable("gui.forbiddennpc.stall.manarms"),
                            (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                f.putBoolean("ManArms", on); set(f); }));
            put(FlatCycle.onOffBuilder(!fx.contains("ManBase") || fx.getBoolean("ManBase"))
                    .create(x + half + 4, y, half, 20, Component.translatable("gui.forbiddennpc.stall.manbase"),
                            (c, on) -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                                f.putBoolean("ManBase", on); set(f); }));
            y += 23;
            put(cycle(x, y, iw, "manpose", NpcTrades.Stand.MAN_POSES,
                    fx.contains("ManPose") ? fx.getString("ManPose") : "stand", "ManPose"));
            y += 26;
        }
        // Camera section; a distance under 0.03 and an up offset under 0.025 in magnitude are
        // labelled automatic.
        y = head(y, "camera");
        num(x, y, iw, "CDist", 0.0, 6.0, 0.05, good.camDist(),
                v -> v < 0.03 ? Component.translatable("gui.forbiddennpc.stall.cam_dist_auto")
                        : Component.translatable("gui.forbiddennpc.stall.cam_dist", String.format(java.util.Locale.ROOT, "%.2f", v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.cam_tune_hint")));
        y += 23;
        num(x, y, iw, "CUp", -2.0, 3.0, 0.05, good.camUp(),
                v -> Math.abs(v) < 0.025 ? Component.translatable("gui.forbiddennpc.stall.cam_up_auto")
                        : Component.translatable("gui.forbiddennpc.stall.cam_up", String.format(java.util.Locale.ROOT, "%+.2f", v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.cam_tune_hint")));
        y += 23;
        num(x, y, iw, "CAng", -180, 180, 5, good.camAngle(),
                v -> Component.translatable("gui.forbiddennpc.stall.cam_angle", (int) v))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.cam_tune_hint")));
        y += 23;
        put(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.cam_auto"), b -> {
                    // Navrat na automatickou kameru: zahodit tazene hodnoty i ulozenou kameru.
                    live.remove("CDist");
                    live.remove("CUp");
                    live.remove("CAng");
                    net.minecraft.nbt.CompoundTag rem = new net.minecraft.nbt.CompoundTag();
                    rem.putBoolean("NoCam", true);
                    // NoCam together with zeroed values is the patch this screen sends to return
                    // to the automatic camera.
                    rem.putFloat("CDist", 0); rem.putFloat("CUp", 0); rem.putFloat("CAng", 0);
                    set(rem);
                    rebuildWidgets();
                })
                .bounds(x, y, iw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.cam_hint"))).build());
        y += 26;
        // camEnd marks where the last collapsible section ends; fold uses it as the end of the
        // camera range.
        final int camEnd = y;

        // Removal is a stall-level op {Stall:{Op:"remove", S:slot}} sent by entity id, after which
        // the editor closes.
        put(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.remove"), b -> {
                    net.minecraft.nbt.CompoundTag rem = new net.minecraft.nbt.CompoundTag();
                    rem.putString("Op", "remove");
                    rem.putInt("S", slot);
                    net.minecraft.nbt.CompoundTag ed = new net.minecraft.nbt.CompoundTag();
                    ed.put("Stall", rem);
                    com.veltalio.forbiddennpc.client.ClientNpcState.send(npc.getId(), ed);
                    onClose();
                }).bounds(x, y, iw, 20).style(FlatButton.Style.DANGER).build());
        y += 26;
        // Content height after folding minus the visible bottom; e.g. content ending at 900 with
        // 150 folded and vBot at 500 gives 250.
        maxScroll = Math.max(0, y - fold(camEnd) - vBot);
        // Keeps the previous scroll position across rebuilds, clamped to the new range.
        scroll = net.minecraft.util.Mth.clamp(scroll, 0, maxScroll);
        // Done is added after fold and outside put, so it is neither folded nor scrolled.
        fixed.add(addRenderableWidget(FlatButton.of(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W / 2 - 50, top + h - 24, 100, 18).style(FlatButton.Style.PRIMARY).build()));
        // Positions are applied only after the scroll is clamped, so widgets never keep their
        // unscrolled Y after a rebuild.
        applyScroll();
    }

    /** Posune posuvne widgety o scroll a skryje ty mimo viditelnou oblast. */
    private void applyScroll() {
        for (java.util.Map.Entry<net.minecraft.client.gui.components.AbstractWidget, Integer> e : baseY.entrySet()) {
            net.minecraft.client.gui.components.AbstractWidget w = e.getKey();
            // The rounded scroll is subtracted from the base Y, e.g. base 300 with scroll 120.4
            // gives 180.
            int y = e.getValue() - (int) Math.round(scroll);
            w.setY(y);
            // Partly visible widgets stay visible and are trimmed by the scissor in render; wholly
            // outside ones are hidden.
            w.visible = y + w.getHeight() > vTop && y < vBot;
        }
    }

    /**
     * Builds a string cycle whose labels and tooltip come from gui.forbiddennpc.stall.<field>; an
     * unknown current value starts at values[0], and each change sends {key: value} at once.
     */
    private FlatCycle<String> cycle(int x, int y, int w, String field, String[] values, String current, String key) {
        FlatCycle<String> s = FlatCycle.<String>builder(
                        v -> Component.translatable("gui.forbiddennpc.stall." + field + "." + v))
                .withValues(List.of(values))
                .withInitialValue(List.of(values).contains(current) ? current : values[0])
                .create(x, y, w, 20, Component.translatable("gui.forbiddennpc.stall." + field),
                        (c, v) -> setStr(key, v));
        s.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + field + "_hint")));
        return s;
    }

    /**
     * Float from a raw tag, or def when the key is absent.
     */
    private static float rf(net.minecraft.nbt.CompoundTag of, String key, float def) {
        return of.contains(key) ? of.getFloat(key) : def;
    }

    /** Barva ulozena pod surovym klicem; -1 = nenastaveno (pouzije se vychozi). */
    private ColorRow rawColor(int x, int y, int w, String key, String loc, net.minecraft.nbt.CompoundTag of, int def) {
        // -1 marks an unset color: the row shows 0, the picker opens at def, a picker reset and
        // the row reset both store -1, and picked colors keep only RGB.
        int cur = of.contains(key) ? of.getInt(key) : -1;
        ColorRow cr = new ColorRow(x, y, w, 20,
                Component.translatable("gui.forbiddennpc.stall." + loc),
                cur == -1 ? 0 : 0xFF000000 | cur, true,
                () -> minecraft.setScreen(new ColorPickerScreen(this, 0xFF000000 | (cur == -1 ? def : cur),
                        false, c -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                            f.putInt(key, c == -1 ? -1 : c & 0xFFFFFF); set(f); }).theme(COLORS)),
                () -> { net.minecraft.nbt.CompoundTag f = new net.minecraft.nbt.CompoundTag();
                    f.putInt(key, -1); set(f); rebuildWidgets(); });
        cr.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + loc + "_hint")));
        return cr;
    }

    /** Surove NBT zaznamu tohoto zbozi, jinak prazdny tag. */
    private net.minecraft.nbt.CompoundTag rawTag(StallRender.Good good) {
        for (net.minecraft.nbt.Tag element : npc.getStall().getList("Stands", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            net.minecraft.nbt.CompoundTag field = (net.minecraft.nbt.CompoundTag) element;
            if (field.getInt("I") == good.entry()) return field;
        }
        // An empty tag lets callers apply their defaults without null checks.
        return new net.minecraft.nbt.CompoundTag();
    }

    /** Radek stavu zasoby podle rezimu. */
    private Component stockLine(StallRender.Good good) {
        net.minecraft.nbt.CompoundTag field = rawTag(good);
        String mode = field.contains("SMode") ? field.getString("SMode") : "endless";
        return switch (mode) {
            // count shows left and max and, when SEvery is positive, the refill interval as well.
            case "count" -> field.getInt("SEvery") > 0
                    ? Component.translatable("gui.forbiddennpc.stall.sline_count_re",
                            field.getInt("SLeft"), field.getInt("SMax"), field.getInt("SEvery"))
                    : Component.translatable("gui.forbiddennpc.stall.sline_count",
                            field.getInt("SLeft"), field.getInt("SMax"));
            // chest needs a Chest key on the stall; negative stock is shown as 0.
            case "chest" -> npc.getStall().contains("Chest")
                    ? Component.translatable("gui.forbiddennpc.stall.sline_chest", Math.max(0, good.stock()))
                    : Component.translatable("gui.forbiddennpc.stall.sline_nochest");
            // shop shows negative stock as the free variant.
            case "shop" -> good.stock() < 0 ? Component.translatable("gui.forbiddennpc.stall.sline_shop_free")
                    : Component.translatable("gui.forbiddennpc.stall.sline_shop", good.stock());
            default -> Component.translatable("gui.forbiddennpc.stall.sline_endless");
        };
    }

    /**
     * Same lookup as rawTag but returns one string; a missing entry or key yields an empty string.
     */
    private String raw(StallRender.Good good, String key) {
        for (net.minecraft.nbt.Tag t : npc.getStall().getList("Stands", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            net.minecraft.nbt.CompoundTag e = (net.minecraft.nbt.CompoundTag) t;
            if (e.getInt("I") == good.entry()) return e.getString(key);
        }
        return "";
    }

    @Nullable
    private static net.minecraft.world.item.Item byId(String id) {
        net.minecraft.resources.ResourceLocation loc =
                net.minecraft.resources.ResourceLocation.tryParse(id);
        // Null for unparsable ids and ids not in the item registry, so callers can skip them.
        return loc != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(loc)
                ? net.minecraft.core.registries.BuiltInRegistries.ITEM.get(loc) : null;
    }

    /** Zapise nadpis sekce na zakladni Y a vrati Y pod nim. */
    private int head(int y, String key) {
        // The header Y is kept in a one-element array so fold can shift it in place.
        heads.add(new int[] {y});
        headKeys.add(key);
        // Headers take 14 pixels; fold and the click test in mouseClicked rely on that height.
        y += 14;
        return y;
    }

    /** Posuvny widget: prida ho a zapamatuje si jeho zakladni Y. */
    private <W extends net.minecraft.client.gui.components.AbstractWidget> W put(W w) {
        // The widget must already be at its unscrolled Y, since applyScroll offsets from the value
        // recorded here.
        addRenderableWidget(w);
        baseY.put(w, w.getY());
        return w;
    }

    /** Ciselny slider: pri tahu jen zivy nahled, odeslani az po pusteni. */
    private ValueSlider num(final int x, final int y, final int w, final String key,
            double lo, double hi, double step, double base, java.util.function.DoubleFunction<Component> fmt) {
        // Drag updates only touch live for the preview; the release callback records and sends the
        // value through setNum.
        return put(new ValueSlider(x, y, w, lo, hi, step, base, fmt, v -> setNum(key, (float) v))
                .live(v -> live.put(key, (float) v)));
    }

    /**
     * Not a pausing screen, so opening the editor does not pause the game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Replaces the default background with just the panel frame.
        Panel.frame(g, left, top, W, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // render draws everything itself instead of calling super, handling scrollable and fixed
        // widgets separately.
        renderBackground(g, mx, my, partial);
        StallRender.Good good = good();
        // Posuvne widgety se orezavaji na viditelnou oblast; mimo ni nedostanou pozici mysi.
        boolean in = mx >= left && mx < left + W && my >= vTop && my < vBot;
        g.enableScissor(left + 2, vTop, left + W - 2, vBot);
        // Outside the scroll area the mouse is passed as -1000,-1000 so clipped widgets show no
        // hover state.
        for (net.minecraft.client.gui.components.AbstractWidget w : baseY.keySet()) if (w.visible)
            w.render(g, in ? mx : -1000, in ? my : -1000, partial);
        for (int i = 0; i < heads.size(); i++) { // nadpisy sekci (\u25be/\u25b8 = rozbaleno/sbaleno)
            int sy = heads.get(i)[0] - (int) Math.round(scroll);
            // Headers more than 12 pixels above vTop, or at or below vBot, are skipped.
            if (sy <= vTop - 12 || sy >= vBot) continue;
            Component name = Component.translatable("gui.forbiddennpc.stall.sec_" + headKeys.get(i));
            // The arrow prefix reflects whether the section's key is in CLOSED.
            Panel.section(g, font, Component.literal(CLOSED.contains(headKeys.get(i)) ? "\u25b8 " : "\u25be ").append(name),
                    left + 10, sy, W - 20);
        }
        // statusY is -1 when there is no status row or it was folded away.
        if (statusY >= 0 && good != null) {
            int ssy = statusY - (int) Math.round(scroll);
            // Status text is cut to the panel width; red when stock is exactly 0, green otherwise.
            if (ssy > vTop - 10 && ssy < vBot)
                g.drawString(font, font.plainSubstrByWidth(stockLine(good).getString(), W - 20), left + 10, ssy + 2,
                        good.stock() == 0 ? 0xFFE5534B : 0xFF8FD18F, false);
        }
        // Clipping ends before the fades and fixed widgets, which draw over the scroll edges.
        g.disableScissor();
        // An 8-pixel fade at the top appears only when scrolled down, and one at the bottom only
        // while more content lies below.
        if (scroll > 0) g.fillGradient(left + 2, vTop, left + W - 2, vTop + 8, Panel.BG, Panel.BG & 0xFFFFFF);
        if (scroll < maxScroll) g.fillGradient(left + 2, vBot - 8, left + W - 2, vBot, Panel.BG & 0xFFFFFF, Panel.BG);
        for (net.minecraft.client.gui.components.AbstractWidget w : fixed) w.render(g, mx, my, partial);

        // The header needs the good; without it only the frame and widgets are drawn.
        if (good == null) return;
        // Hlavicka: predmet prodeje, nazev, cena a stav kamery.
        final int ix = left + 10;
        // Item box tinted with the good's color at 18% alpha and outlined at 60%.
        g.fill(ix - 2, top + 6, ix + 34, top + 40, Smooth.alpha(good.color(), 0.18f));
        Panel.outline(g, ix - 2, top + 6, 36, 34, Smooth.alpha(good.color(), 0.6f));
        // Bob of ±1.2 pixels from a sine of milliseconds / 400, a period of about 2.5 seconds.
        float bob = (float) Math.sin(System.currentTimeMillis() / 400.0) * 1.2f;
        g.pose().pushPose();
        g.pose().translate(ix + 1, top + 8 + bob, 0);
        g.pose().scale(1.8f, 1.8f, 1f);
        g.renderItem(good.item(), 0, 0);
        g.pose().popPose();
        final int tx = ix + 40;
        final int tw = W - 54;
        final int line1 = top + 8;
        // Slots are shown 1-based, e.g. slot 0 as #1.
        g.drawString(font, font.plainSubstrByWidth("#" + (slot + 1) + "  " + good.item().getHoverName().getString(), tw), tx, line1,
                Panel.TITLE, true);
        g.drawString(font, font.plainSubstrByWidth(StallRender.price(good).getString(), tw), tx, line1 + 11,
                0xFFFFD27F, false);
        // The third line tells whether the good has its own camera or uses the automatic one.
        g.drawString(font, font.plainSubstrByWidth(Component.translatable(good.cam() != null
                        ? "gui.forbiddennpc.stall.cam_own_short"
                        : "gui.forbiddennpc.stall.cam_auto_short").getString(), tw), tx, line1 + 22,
                Panel.MUTED, false);

        // Posuvnik.
        if (maxScroll > 0) {
            int tbx = left + W - 5;
            int track = vBot - vTop;
            // Thumb length is proportional to visible over total height with a 16-pixel minimum:
            // track 200 and maxScroll 300 give 200 * 200 / 500 = 80.
            int tk = Math.max(16, (int) (track * track / (track + maxScroll)));
            // Thumb offset scales with scroll / maxScroll, e.g. scroll 150 of 300 puts that
            // 80-pixel thumb at vTop + 60.
            int ty = vTop + (int) ((track - tk) * (scroll / maxScroll));
            g.fill(tbx, vTop, tbx + 2, vBot, 0x40000000);
            g.fill(tbx, ty, tbx + 2, ty + tk, Panel.ACCENT_DIM);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Fixed widgets are checked first and take the click when hovered.
        for (net.minecraft.client.gui.components.AbstractWidget w : fixed)
            if (w.visible && w.isMouseOver(mx, my)) return w.mouseClicked(mx, my, button);
        // Klik na nadpis sekce ji sbali/rozbali.
        if (button == 0 && mx >= left && mx < left + W && my >= vTop && my < vBot) {
            // A left click from 3 pixels above to 11 below a header's scrolled Y toggles that
            // section in the shared CLOSED set and rebuilds.
            for (int i = 0; i < heads.size(); i++) {
                int sy = heads.get(i)[0] - (int) Math.round(scroll);
                if (my >= sy - 3 && my < sy + 11) {
                    String k = headKeys.get(i);
                    // remove returns false when the key was absent, so the key is added and the
                    // section closes.
                    if (!CLOSED.remove(k)) CLOSED.add(k);
                    UiFx.click();
                    rebuildWidgets();
                    return true;
                }
            }
        }
        // Mimo posuvnou oblast se posuvne widgety neklikaji; textova pole ztrati fokus.
        if (my < vTop || my >= vBot || mx < left || mx >= left + W) {
            // Clicks outside the scroll area never reach scrollable widgets, which may lie hidden
            // under the scissor; all text fields lose focus.
            if (note != null) note.setFocused(false);
            for (FlatEdit e : new FlatEdit[] {badgeText, line, shelf}) { if (e != null) e.setFocused(false); }
            return false;
        }
        // Inside the area the normal widget dispatch runs; folded widgets were removed and cannot
        // receive it.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx >= left && mx < left + W && maxScroll > 0) {
            // 18 pixels per wheel notch; a positive vertical delta scrolls toward the top.
            scroll = net.minecraft.util.Mth.clamp(scroll - sy * 18, 0, maxScroll);
            applyScroll();
            return true;
        }
        // Outside the panel, or with nothing to scroll, the default handling applies.
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Odesle zmenena textova pole (poznamka, text odznaku, hlaska, police). */
    private void saveNote() {
        // Each field is compared with the stored value in the form it was shown, so untouched
        // fields send nothing.
        StallRender.Good good = good();
        if (good == null) return;
        // The note goes through sendNote as a trade edit; the other three are sent as stall keys.
        if (note != null && !note.getValue().equals(good.note().replace('§', '&')))
            sendNote(note.getValue());
        if (badgeText != null && !badgeText.getValue().equals(good.badgeText().replace('§', '&')))
            setStr("BText", badgeText.getValue());
        if (line != null && !line.getValue().equals(raw(good, "Line")))
            setStr("Line", line.getValue());
        // Shelf is compared and sent trimmed.
        if (shelf != null && !shelf.getValue().trim().equals(good.shelf()))
            setStr("Shelf", shelf.getValue().trim());
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; they commit only while one of
        // the text fields has focus.
        if ((key == 257 || key == 335) && (note != null && note.isFocused() || badgeText != null && badgeText.isFocused()
                || line != null && line.isFocused() || shelf != null && shelf.isFocused())) {
            saveNote();
            for (FlatEdit e : new FlatEdit[] {note, badgeText, line, shelf}) if (e != null) e.setFocused(false);
            // Clearing the screen's focus as well keeps later keys away from the field.
            setFocused(null);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void removed() {
        // removed runs whenever another screen replaces this one, including the item and color
        // pickers, so pending text is sent before leaving.
        saveNote();
        super.removed();
    }

    @Override
    public void onClose() {
        // Closing goes through setScreen, which in turn calls removed and saves the text fields.
        minecraft.setScreen(back); // zpet na puvodni obrazovku (null = do hry)
    }
}
