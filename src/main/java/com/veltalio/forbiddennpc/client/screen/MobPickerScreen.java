/*
 * Shows the entity types from MobView as a scrollable grid of cells, each drawing a live model
 * with a trimmed name below it, narrowed by a search box. Typing stores the text in query and
 * reruns filter(), which rebuilds the shown list and resets scroll. Both render and mouseClicked
 * map a cell to the index (scroll + row) * cols + col, with scroll counted in whole rows, so the
 * two must keep the same grid origin and cell size. Clicking a cell or the self button hands a
 * type to onPick (empty for self) and returns to the parent screen, while cancel returns without
 * calling it.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.shop.MobView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Picks an entity type from a scrollable grid of live GUI-rendered models, with a search box.
 * Picking the "self" button passes an empty type.
 */
public class MobPickerScreen extends Screen {
    /**
     * Cell width and height in pixels; the lowest 13 pixels of each cell hold the name under the
     * model.
     */
    private static final int CW = 52, CH = 62;

    private final Screen parent;
    private final Consumer<String> onPick;
    private final List<String> shown = new ArrayList<>();
    private String query = "";
    private int scroll;
    private int x0, y0, w, h, cols, rows;

    public MobPickerScreen(Screen parent, Consumer<String> onPick) {
        super(Component.translatable("gui.forbiddennpc.mobpick.title"));
        this.parent = parent;
        this.onPick = onPick;
        // Filling shown here means the first render already has a list, and later init calls keep
        // the current query.
        filter();
    }

    private void filter() {
        shown.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String type : MobView.types()) {
            // An empty query keeps every type; otherwise a substring of the type id or of the
            // lowercased display name matches, and a query starting with "@" also keeps ids that
            // begin with the rest of it, so "@minecraft:" keeps every id starting with
            // "minecraft:". The && binds tighter than the ||s.
            if (q.isEmpty() || type.contains(q) || MobView.name(type).toLowerCase(Locale.ROOT).contains(q)
                || q.startsWith("@") && type.startsWith(q.substring(1))) {
                shown.add(type);
            }
        }
        // A shorter list could leave the old row offset past its end, so scrolling restarts at the
        // top.
        scroll = 0;
    }

    @Override
    protected void init() {
        // The panel is capped at 460x320 with at least 10 px margin; at full size, cols is (460 -
        // 16) / 52 = 8 and rows is (320 - 54) / 62 = 4, and each is kept at no less than 1.
        w = Math.min(width - 20, 460);
        h = Math.min(height - 20, 320);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        cols = Math.max(1, (w - 16) / CW);
        rows = Math.max(1, (h - 54) / CH);

        EditBox search = addRenderableWidget(new FlatEdit(font, x0 + 8, y0 + 24, w - 200, 16,
            Component.translatable("gui.forbiddennpc.search")));
        // init runs again on resize, so the box is refilled from query to match the list that is
        // still filtered by it.
        search.setValue(query);
        search.setHint(Component.translatable("gui.forbiddennpc.mobpick.hint").withStyle(ChatFormatting.DARK_GRAY));
        search.setResponder(v -> {
            query = v;
            filter();
        });
        setInitialFocus(search);
        // The self button picks the empty type.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.mobpick.self"), b -> pick(""))
            .bounds(x0 + w - 188, y0 + 23, 106, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"), b -> onClose())
            .bounds(x0 + w - 78, y0 + 23, 70, 18).build());
    }

    private void pick(String type) {
        onPick.accept(type);
        // The callback runs before the parent screen is shown again.
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, x0, y0, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title.copy().append("  (" + shown.size() + ")"), x0 + 8, y0 + 8, Panel.TITLE, false);
        // Grid origin; mouseClicked uses the same offsets to find the clicked cell.
        int gx = x0 + 8, gy = y0 + 46;
        String hovered = null;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // With scroll 2 and 8 columns, row 1 column 3 is index (2 + 1) * 8 + 3 = 27.
                int i = (scroll + r) * cols + c;
                // The break only ends the current row; each later row breaks at once too, because
                // its indices are higher.
                if (i >= shown.size()) {
                    break;
                }
                int cx = gx + c * CW, cy = gy + r * CH;
                boolean hover = mx >= cx && mx < cx + CW && my >= cy && my < cy + CH;
                g.fill(cx + 1, cy + 1, cx + CW - 1, cy + CH - 1, hover ? 0x50FFFFFF : 0x30000000);
                String type = shown.get(i);
                LivingEntity ent = MobView.get(type);
                // A type with no entity from MobView.get gets just its name.
                if (ent != null) {
                    MobView.draw(g, ent, cx + 3, cy + 3, cx + CW - 3, cy + CH - 13, hover ? "spin" : "front", 25f, 60f, mx, my);
                }
                String name = MobView.name(type);
                // A name wider than 48 px is cut to 44 px and given an ellipsis so it fits the
                // cell.
                if (font.width(name) > CW - 4) {
                    name = font.plainSubstrByWidth(name, CW - 8) + "…";
                }
                g.drawString(font, name, cx + (CW - font.width(name)) / 2, cy + CH - 11, hover ? 0xFFFFFFFF : Panel.MUTED, false);
                if (hover) {
                    hovered = type;
                }
            }
        }
        // Ceiling division: 27 types over 8 columns make 4 rows.
        int totalRows = (shown.size() + cols - 1) / cols;
        if (totalRows > rows) {
            int track = rows * CH;
            // The thumb height is proportional to the visible share and at least 12 px; with 4 of
            // 10 rows shown, the track is 248 and the thumb is 248 * 4 / 10 = 99.
            int th = Math.max(12, track * rows / totalRows);
            int ty = gy + (int) ((track - th) * (scroll / (float) Math.max(1, totalRows - rows)));
            g.fill(x0 + w - 6, ty, x0 + w - 4, ty + th, Panel.ACCENT);
        }
        if (hovered != null) {
            // The tooltip is drawn after the whole grid so no cell covers it.
            g.renderComponentTooltip(font, java.util.List.of(Component.literal(MobView.name(hovered)),
                Component.literal(hovered).withStyle(ChatFormatting.DARK_GRAY)), mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The widgets get the click first, so the search box and buttons take priority over the
        // grid.
        if (super.mouseClicked(mx, my, button)) {
            return true;
        }
        int gx = x0 + 8, gy = y0 + 46;
        // The int cast truncates toward zero, so points just left of or above the origin also give
        // 0; the explicit mx/my checks below reject them.
        int c = (int) ((mx - gx) / CW), r = (int) ((my - gy) / CH);
        if (mx < gx || my < gy || c >= cols || r >= rows) {
            return false;
        }
        int i = (scroll + r) * cols + c;
        if (i >= 0 && i < shown.size()) {
            pick(shown.get(i));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves one row whatever its size (signum), with wheel up lowering
        // scroll, and the result is clamped to 0..totalRows - rows.
        scroll = Math.max(0, Math.min(Math.max(0, (shown.size() + cols - 1) / cols - rows),
            scroll - (int) Math.signum(sy)));
        return true;
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without calling onPick.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
