/*
 * Shows a searchable grid of every registered item except air as a modal over a parent screen;
 * clicking a cell reports that item's registry id and returns to the parent. The item list is
 * built once into a static cache, and the search text is also kept statically, so reopening the
 * picker restores the previous filter. filter() rebuilds the visible list from the cache whenever
 * the query changes. render, mouseClicked and mouseScrolled all share the grid geometry computed
 * in init, and map a cell to a list index by (scroll + row) * cols + column. In the options
 * variant, a count slider, a held-item button and an optional clear button are added, and picks
 * report the id together with an amount.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.item.WandItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemPickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<String> onPick;
    /**
     * Filtered subset of the cached items, kept in registry order and rebuilt on every filter
     * call.
     */
    private final List<ItemStack> shown = new ArrayList<>();
    private String query = "";
    /**
     * Counts whole grid rows skipped, not pixels; filter resets it to 0.
     */
    private int scroll;
    /**
     * Panel bounds and the number of cells that fit, computed in init and reused by render,
     * mouseClicked and mouseScrolled.
     */
    private int x0, y0, w, h, cols, rows;
    private static final int CELL = 20;
    /**
     * Filled on first construction and shared by every later picker, so items registered after
     * that point would not appear.
     */
    private static List<ItemStack> all;
    /**
     * Outlives each picker instance, so the next picker opens with the same search text.
     */
    private static String lastQuery = "";

    /** Options picker: pick amount (and optionally bind a hand item) */
    private int count = -1;
    private @Nullable BiConsumer<String, Integer> onPickCount;
    private @Nullable Runnable onClear;

    /** Options picker: choose which item the option needs, with an amount. */
    public ItemPickerScreen(
        Screen parent,
        int count,
        BiConsumer<String, Integer> onPick,
        @Nullable Runnable onClear
    ) {
        // Delegates with a no-op consumer because this mode reports through onPickCount, which
        // mouseClicked prefers whenever it is set.
        this(parent, id -> {});
        // Clamped to the slider's 1..64 range, e.g. 0 becomes 1 and 100 becomes 64.
        this.count = Math.max(1, Math.min(64, count));
        this.onPickCount = onPick;
        this.onClear = onClear;
    }

    public ItemPickerScreen(Screen parent, Consumer<String> onPick) {
        super(Component.translatable("gui.forbiddennpc.picker.title"));
        this.parent = parent;
        this.onPick = onPick;
        this.query = lastQuery;
        if (all == null) {
            all = new ArrayList<>();
            for (Item it : BuiltInRegistries.ITEM) {
                if (it != Items.AIR) all.add(new ItemStack(it));
            }
        }
        filter();
    }

    private void filter() {
        shown.clear();
        // An empty or all-whitespace query keeps every item.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (ItemStack s : all) {
            if (q.isEmpty()) {
                shown.add(s);
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
            String name = s.getHoverName().getString().toLowerCase(Locale.ROOT);
            // A leading "@" matches a namespace prefix, so "@ab" keeps items whose namespace
            // starts with "ab". Without it, the query is a substring match on either the display
            // name or the id path.
            boolean hit = q.startsWith("@")
                ? id.getNamespace().startsWith(q.substring(1))
                : name.contains(q) || id.getPath().contains(q);
            if (hit) shown.add(s);
        }
        // The old offset could point past the end of the new, shorter list.
        scroll = 0;
    }

    @Override
    protected void init() {
        w = Math.min(width - 20, 420);
        h = Math.min(height - 20, 300);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        // E.g. w = 420 gives (420 - 16) / 20 = 20 columns.
        cols = (w - 16) / CELL;
        // Reserves 52 px for the title, search row and margins, and 78 px when the bottom row of
        // controls is present. E.g. h = 300 gives 12 rows, or 11 in options mode.
        rows = (h - (count > 0 ? 78 : 52)) / CELL;
        EditBox box = addRenderableWidget(
            new FlatEdit(
                font,
                x0 + 8,
                y0 + 24,
                w - 90,
                16,
                Component.translatable("gui.forbiddennpc.search")
            )
        );
        // The value is set before the responder is attached, so restoring the query does not run
        // filter a second time.
        box.setValue(query);
        box.setHint(
            Component.translatable("gui.forbiddennpc.picker.hint").withStyle(ChatFormatting.DARK_GRAY)
        );
        box.setResponder(s -> {
            query = s;
            // Stored statically so the next picker starts with this filter.
            lastQuery = s;
            filter();
        });
        setInitialFocus(box);
        addRenderableWidget(
            FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"), b ->
                onClose()
            ).bounds(x0 + w - 78, y0 + 23, 70, 18).build()
        );

        // Options mode: quantity slider + "use held item" + "no item".
        if (count > 0) {
            int sy = y0 + h - 26;
            addRenderableWidget(
                new ValueSlider(
                    x0 + 8,
                    sy,
                    150,
                    1,
                    64,
                    1,
                    count,
                    v -> Component.translatable("gui.forbiddennpc.picker.count", (int) v),
                    v -> count = (int) v
                )
            );
            // Captured when init runs. The hand button reports this stack's own count, not the
            // slider value.
            ItemStack held = minecraft.player.getMainHandItem();
            // An empty hand or a wand leaves the button inactive and shows no item on it.
            boolean hasHeld = !held.isEmpty() && !(held.getItem() instanceof WandItem);
            addRenderableWidget(
                FlatButton.of(
                    Component.translatable("gui.forbiddennpc.picker.hand"),
                    b -> {
                        onPickCount.accept(
                            BuiltInRegistries.ITEM.getKey(held.getItem()).toString(),
                            held.getCount()
                        );
                        minecraft.setScreen(parent);
                    }
                )
                .bounds(x0 + 162, sy, 110, 20)
                .item(hasHeld ? held : ItemStack.EMPTY)
                .tooltip(
                    Tooltip.create(
                        Component.translatable("gui.forbiddennpc.picker.hand_hint")
                    )
                )
                .build()
            ).active = hasHeld;
            // The no-item button appears only when a clear callback was given. It fills the
            // remaining width, with a minimum of 40 px.
            if (onClear != null) {
                addRenderableWidget(
                    FlatButton.of(Component.translatable("gui.forbiddennpc.picker.none"), b -> {
                        onClear.run();
                        minecraft.setScreen(parent);
                    }).bounds(x0 + 276, sy, Math.max(40, w - 284), 20)
                        .style(FlatButton.Style.DANGER).build()
                );
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, x0, y0, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(
            font,
            title.copy().append("  (" + shown.size() + ")"),
            x0 + 8,
            y0 + 8,
            Panel.TITLE,
            false
        );
        int gx = x0 + 8;
        int gy = y0 + 46;
        ItemStack hover = ItemStack.EMPTY;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // E.g. scroll 2, cols 20, r 0, c 3 gives index 43. The break ends only the current
                // row, but every later row starts at a higher index and stops at once.
                int idx = (scroll + r) * cols + c;
                if (idx >= shown.size()) break;
                int cx = gx + c * CELL;
                int cy = gy + r * CELL;
                boolean hov = mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL;
                g.fill(
                    cx + 1,
                    cy + 1,
                    cx + CELL - 1,
                    cy + CELL - 1,
                    hov ? 0x60FFFFFF : 0x30000000
                );
                g.renderItem(shown.get(idx), cx + 2, cy + 2);
                if (hov) hover = shown.get(idx);
            }
        }
        // Scrollbar
        int totalRows = (shown.size() + cols - 1) / cols;
        // totalRows is a ceiling division, e.g. 45 items in 20 columns make 3 rows. The bar is
        // drawn only when not everything fits.
        if (totalRows > rows) {
            int sbH = rows * CELL;
            // Thumb length is proportional to the visible share, with a 12 px minimum. E.g. rows
            // 12 and totalRows 48 give sbH 240 and thumb 60, and the thumb travels 180 px across
            // 36 scroll steps.
            int thumb = Math.max(12, sbH * rows / totalRows);
            int ty = gy + (int) (
                (sbH - thumb) * ((float) scroll / Math.max(1, totalRows - rows))
            );
            g.fill(x0 + w - 6, ty, x0 + w - 4, ty + thumb, Panel.ACCENT);
        }
        if (!hover.isEmpty()) {
            // Copied into an ArrayList so the registry id line can be appended.
            List<Component> tip = new ArrayList<>(getTooltipFromItem(minecraft, hover));
            tip.add(
                Component.literal(BuiltInRegistries.ITEM.getKey(hover.getItem()).toString())
                .withStyle(ChatFormatting.DARK_GRAY)
            );
            g.renderComponentTooltip(font, tip, mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Widgets get the click first, so pressing the search box or a button never also selects
        // an item.
        if (super.mouseClicked(mx, my, btn)) return true;
        int gx = x0 + 8;
        int gy = y0 + 46;
        // Truncating toward zero maps points just left of or above the grid to cell 0, which is
        // why mx < gx and my < gy are checked separately.
        int c = (int) ((mx - gx) / CELL);
        int r = (int) ((my - gy) / CELL);
        if (mx < gx || my < gy || c >= cols || r >= rows) return false;
        int idx = (scroll + r) * cols + c;
        // Empty cells in the last row give indexes past the list.
        if (idx < 0 || idx >= shown.size()) return false;
        String id = BuiltInRegistries.ITEM.getKey(shown.get(idx).getItem()).toString();
        // In options mode, the slider's current amount is passed along.
        if (onPickCount != null) onPickCount.accept(id, count);
        else onPick.accept(id);
        minecraft.setScreen(parent);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int totalRows = (shown.size() + cols - 1) / cols;
        // Each wheel notch moves two rows, with wheel-up lowering the offset. The result is
        // clamped to 0..totalRows - rows, e.g. 30 total rows with 12 visible allow at most 18.
        scroll = Math.max(
            0,
            Math.min(Math.max(0, totalRows - rows), scroll - (int) Math.signum(dy) * 2)
        );
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the parent instead of closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
