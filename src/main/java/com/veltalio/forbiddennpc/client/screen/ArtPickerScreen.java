/*
 * A gallery that shows ShopArt entries as square cards and, when one is clicked, returns to the
 * parent screen and hands the card's id to a callback. filter() fills the shown list either from
 * the current category or, when the search text is not blank, from name or id matches across all
 * categories. init() lays out the category tabs, search box and back button and computes the
 * column count; render() draws the visible cards and records which one is under the pointer.
 * mouseClicked reads that recorded hover index, so a pick depends on the most recent frame. The
 * category and search text are static and carry over to the next opening of the screen.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.shop.ShopArt;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Visual gallery to review and pick shop art, by category or search, each card
 * drawn with {@link ShopArt#draw} — clicking a card returns its id.
 */
public class ArtPickerScreen extends Screen {
    /**
     * Side of a card in pixels; with GAP between cards one grid step is 64 pixels.
     */
    private static final int CARD = 58;
    private static final int GAP = 6;

    private static String cat = "anim";
    private static String search = "";

    private final Screen parent;
    private final Consumer<String> pick;
    private final List<ShopArt.Art> shown = new ArrayList<>();
    private int left, top, w, h, cols, gridTop;
    private double scroll;
    private int hover = -1;

    public ArtPickerScreen(Screen parent, String value, Consumer<String> pick) {
        this(parent, pick);
        cat = value;
    }

    public ArtPickerScreen(Screen parent, Consumer<String> pick) {
        super(Component.translatable("gui.forbiddennpc.art.title"));
        this.parent = parent;
        this.pick = pick;
    }

    static Component name(ShopArt.Art a) {
        return Component.translatable("gui.forbiddennpc.art." + a.id());
    }

    private void filter() {
        shown.clear();
        // An empty query shows only the current category; any other text matches the translated
        // name case-insensitively or a substring of the id, regardless of category.
        String q = search.trim().toLowerCase(java.util.Locale.ROOT);
        for (ShopArt.Art a : ShopArt.ALL.values()) {
            if (q.isEmpty() ? !a.cat().equals(cat)
                    : !name(a).getString().toLowerCase(java.util.Locale.ROOT).contains(q) && !a.id().contains(q)) continue;
            shown.add(a);
        }
    }

    @Override
    protected void init() {
        // The panel is capped at 520 × 380, keeps 5 pixels clear on each side of smaller windows,
        // and is centred on screen.
        w = Math.min(width - 10, 520);
        h = Math.min(height - 10, 380);
        left = (width - w) / 2;
        top = (height - h) / 2;
        filter();

        int cx = left + 8;
        for (String c : ShopArt.CATS) {
            int wd = font.width(Component.translatable("gui.forbiddennpc.art.cat." + c)) + 14;
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.art.cat." + c), b -> {
                cat = c;
                search = "";
                scroll = 0;
                // Rebuilding re-runs init, which refilters and marks the clicked tab as selected.
                rebuildWidgets();
            }).bounds(cx, top + 22, wd, 18).selected(c.equals(cat) && search.isEmpty()).build());
            cx += wd + 3;
        }
        EditBox s = addRenderableWidget(new FlatEdit(font, left + w - 130, top + 4, 120, 16,
                Component.translatable("gui.forbiddennpc.search")));
        s.setValue(search);
        s.setHint(Component.translatable("gui.forbiddennpc.art.search").withStyle(ChatFormatting.DARK_GRAY));
        // Typing refilters directly without rebuilding widgets, so the search box keeps its state;
        // the scroll resets to the top.
        s.setResponder(text -> {
            search = text;
            scroll = 0;
            filter();
        });
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
                .bounds(left + w - 66, top + h - 24, 58, 18).build());
        gridTop = top + 46;
        // Columns fit the width minus 8-pixel margins; with w = 520, (504 + 6) / 64 = 7 columns,
        // and never fewer than one.
        cols = Math.max(1, (w - 16 + GAP) / (CARD + GAP));
    }

    private int rows() {
        // Ceiling division: 15 cards in 7 columns need 3 rows, and no cards need 0.
        return (shown.size() + cols - 1) / cols;
    }

    private int maxScroll() {
        // Scroll range is content height minus the visible grid height, the panel less its
        // 46-pixel header and 30-pixel footer; with h = 380 the view is 304 pixels, so 3 rows of
        // 64 pixels give 0, and the result is never negative.
        return Math.max(0, rows() * (CARD + GAP) - (h - 46 - 30));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves 30 pixels, clamped to the valid range.
        scroll = Mth.clamp(scroll - sy * 30, 0, maxScroll());
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tabs, search box and back button get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        // hover was set by the last render, so the card under the pointer then is the one picked.
        if (hover >= 0 && hover < shown.size()) {
            UiFx.click();
            // The parent screen is restored before the callback receives the id.
            minecraft.setScreen(parent);
            pick.accept(shown.get(hover).id());
            return true;
        }
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, Component.literal("✦ ").append(title), left + 8, top + 8, Panel.TITLE, false);
        // Milliseconds are wrapped to one hour before converting, keeping the seconds between 0
        // and 3600 so a float still resolves fractions of a second.
        float time = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        int bottom = top + h - 30;
        // Reset each frame so only a card drawn in this frame can claim it.
        hover = -1;
        g.enableScissor(left + 4, gridTop, left + w - 4, bottom);
        // Centres the grid: with w = 520 and 7 columns the cards span 7 × 64 − 6 = 442 pixels,
        // leaving (504 − 442) / 2 = 31 pixels on the left.
        int gridLeft = left + 8 + (w - 16 - (cols * (CARD + GAP) - GAP)) / 2;
        for (int i = 0; i < shown.size(); i++) {
            ShopArt.Art a = shown.get(i);
            int cx = gridLeft + (i % cols) * (CARD + GAP);
            int cy = gridTop + 2 + (i / cols) * (CARD + GAP) - (int) scroll;
            // Cards wholly above or below the visible grid are skipped.
            if (cy + CARD < gridTop || cy > bottom) continue;
            // The extra check of my against gridTop and bottom keeps a card partly clipped by the
            // scissor from being hovered through its hidden part.
            boolean over = mx >= cx && mx < cx + CARD && my >= cy && my < cy + CARD && my >= gridTop && my < bottom;
            if (over) hover = i;
            ShopPainter.shape(g, cx, cy, CARD, CARD, over ? 0xFF2E3442 : 0xFF1E222B, 0, false, 5,
                    over ? Panel.ACCENT : 0xFF2F343F, 1);

            // scale the art to fit the card above its caption
            int aw = a.w(), ah = a.h();
            // Fits the art into a 46 × 38 box keeping its aspect ratio; a 32 × 16 art gets
            // min(1.4375, 2.375) and is drawn 46 × 23.
            float fit = Math.min((CARD - 12) / (float) aw, (CARD - 20) / (float) ah);
            // Each drawn side is at least one pixel.
            int ew = Math.max(1, Math.round(aw * fit)), eh = Math.max(1, Math.round(ah * fit));
            g.pose().pushPose();
            g.pose().translate(cx + (CARD - ew) / 2f, cy + 4 + (CARD - 16 - eh) / 2f, 0);
            ShopArt.draw(g, font, a, ew, eh, 0, 1f, 0, time, i * 13);
            g.pose().popPose();
            // Captions wider than the card minus 4 pixels are cut to fit.
            String cap = font.plainSubstrByWidth(name(a).getString(), CARD - 4);
            g.drawString(font, cap, cx + CARD / 2 - font.width(cap) / 2, cy + CARD - 11,
                    over ? 0xFFFFFFFF : Panel.MUTED, false);
        }
        g.disableScissor();
        if (shown.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.art.none"), left + w / 2, gridTop + 30, Panel.MUTED);
        }
        g.drawString(font, Component.translatable("gui.forbiddennpc.art.hint"), left + 8, top + h - 19, Panel.DISABLED, false);
        if (hover >= 0) {
            g.renderTooltip(font, List.of(name(shown.get(hover)).getVisualOrderText(),
                    Component.translatable("gui.forbiddennpc.art.cat." + shown.get(hover).cat())
                            .withStyle(ChatFormatting.GRAY).getVisualOrderText()), mx, my);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
