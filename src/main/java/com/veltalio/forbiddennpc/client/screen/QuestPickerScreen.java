/*
 * Shows a searchable list of quests fetched from FtbQuestsClient and passes the chosen quest's
 * code to a callback, prefixed with "started:" or "quest:", then returns to the parent screen.
 * init loads the quest list, lays out a centred panel and wires the search box to filter(), which
 * rebuilds the visible list. render draws rows at a 24 px pitch offset by scroll. mouseClicked
 * maps a click back through the same pitch and offset to find the row. The search text and the
 * started toggle are fields, not widget state, so a repeated init restores them into the new
 * widgets.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.compat.ftb.FtbQuestsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Picks an FTB quest from a searchable list. Only opens when the optional FTB integration is loaded. */
public class QuestPickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<String> result;
    /**
     * Stays empty until init runs; render shows the "none" message whenever it is empty.
     */
    private List<FtbQuestsClient.Entry> all = List.of();
    private final List<FtbQuestsClient.Entry> shown = new ArrayList<>();
    private String search = "";
    private boolean started;
    /**
     * Pixel offset into the list: mouseScrolled clamps it and filter resets it to 0.
     */
    private double scroll;
    private int left, top, panelWidth, panelHeight;

    private QuestPickerScreen(Screen parent, Consumer<String> result) {
        super(Component.translatable("gui.forbiddennpc.quest.pick"));
        this.parent = parent;
        this.result = result;
    }

    /** Opens the picker. The callback receives the exact action argument, e.g.
     *  {@code quest:<questId>} or {@code started:<questId>}. No-op without the FTB integration. */
    public static void open(Screen parent, Consumer<String> result) {
        // When the FTB flag is false, this returns without opening a screen and the callback is
        // never called.
        if (!NpcCondition.FTB) return;
        Minecraft.getInstance().setScreen(new QuestPickerScreen(parent, result));
    }

    @Override
    protected void init() {
        // Catching Throwable means any failure from the integration, including linkage errors,
        // leaves an empty list rather than breaking the screen.
        try {
            all = FtbQuestsClient.quests();
        } catch (Throwable e) {
            all = List.of();
        }
        // The panel is capped at 380x300 and otherwise keeps a 10 px margin on each side of small
        // windows.
        panelWidth = Math.min(380, this.width - 20);
        panelHeight = Math.min(300, this.height - 20);
        left = (this.width - panelWidth) / 2;
        top = (this.height - panelHeight) / 2;
        // The box width leaves room on the right for the 124 px toggle. For example, with
        // panelWidth 380 the box spans left+8 to left+236 and the toggle spans left+248 to
        // left+372.
        EditBox box = addRenderableWidget(new FlatEdit(font, left + 8, top + 22,
                panelWidth - 16 - 136, 20, Component.translatable("gui.forbiddennpc.quest.search")));
        box.setValue(search);
        box.setHint(Component.translatable("gui.forbiddennpc.quest.search").withStyle(ChatFormatting.DARK_GRAY));
        // Every edit stores the text first, because filter() reads the field, not the box.
        box.setResponder(s -> {
            search = s;
            filter();
        });
        setInitialFocus(box);
        addRenderableWidget(FlatCycle
                .onOffBuilder(started)
                .create(left + panelWidth - 132, top + 22, 124, 20,
                        Component.translatable("gui.forbiddennpc.quest.started"),
                        (b, v) -> started = v));
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"),
                        b -> onClose())
                .bounds(left + panelWidth - 88, top + panelHeight - 26, 80, 20).build());
        // Fills shown before the first frame so the list is not blank until someone types.
        filter();
    }

    private void filter() {
        shown.clear();
        // An empty or whitespace-only search keeps every entry. Otherwise an entry matches when
        // its title, chapter or code contains the text, ignoring case.
        String s = search.trim().toLowerCase(Locale.ROOT);
        for (FtbQuestsClient.Entry e : all) {
            if (s.isEmpty()
                    || e.title().getString().toLowerCase(Locale.ROOT).contains(s)
                    || e.chapter().getString().toLowerCase(Locale.ROOT).contains(s)
                    || e.code().toLowerCase(Locale.ROOT).contains(s))
                shown.add(e);
        }
        // The list length changes here, so an old offset could point past the new end.
        scroll = 0;
    }

    private int listY() {
        return top + 48;
    }

    private int listH() {
        // Reserves 48 px at the top for the title and search row and 32 px at the bottom for the
        // count and cancel button. A 300 px panel gives a 220 px list.
        return panelHeight - 48 - 32;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        Panel.frame(g, left, top, panelWidth, panelHeight);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title, left + 8, top + 8, Panel.TITLE, false);

        int ly = listY();
        int lh = listH();
        g.enableScissor(left + 6, ly, left + panelWidth - 6, ly + lh);
        int y = ly - (int) scroll;
        for (FtbQuestsClient.Entry e : shown) {
            // Each row is 22 px tall with a 24 px pitch, and rows lying wholly outside the list
            // area are skipped.
            if (y + 22 >= ly && y <= ly + lh) {
                // Hover also requires the cursor to be inside the list area, so a row clipped by
                // the scissor does not highlight outside it.
                boolean hov = mx >= left + 6
                        && mx < left + panelWidth - 6
                        && my >= y
                        && my < y + 22
                        && my >= ly
                        && my < ly + lh;
                Panel.card(g, left + 6, y, panelWidth - 12, 22, hov);
                if (!e.icon().isEmpty()) g.renderItem(e.icon(), left + 9, y + 3);
                Panel.text(
                        g,
                        font,
                        e.title(),
                        left + 30,
                        y + 2,
                        left + panelWidth - 100,
                        y + 12,
                        Panel.TEXT,
                        false);
                Panel.text(
                        g,
                        font,
                        e.chapter(),
                        left + 30,
                        y + 12,
                        left + panelWidth - 100,
                        y + 21,
                        Panel.MUTED,
                        false);
                g.drawString(font, e.code(), left + panelWidth - 10 - font.width(e.code()), y + 7, Panel.DISABLED, false);
            }
            y += 24;
        }
        g.disableScissor();
        // This checks the full list, not the filtered one, so a search with no matches shows only
        // the count of 0.
        if (all.isEmpty())
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.quest.none"),
                    left + panelWidth / 2, ly + 30, Panel.MUTED);
        g.drawString(font, Component.translatable("gui.forbiddennpc.quest.count", shown.size()),
                left + 8, top + panelHeight - 20, Panel.MUTED, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        int ly = listY();
        if (mx >= left + 6 && mx < left + panelWidth - 6 && my >= ly && my < ly + listH()) {
            // Inverts the render layout. For example, with scroll 30 a click 20 px below the list
            // top gives (20+30)/24 = 2, the third row. A click in the 2 px gap maps to the row
            // above it.
            int index = (int) ((my - ly + scroll) / 24);
            if (index >= 0 && index < shown.size()) {
                String value = (started ? "started:" : "quest:") + shown.get(index).code();
                // The callback runs before the parent is restored, so the parent rebuilds its fields
                // with the pick.
                result.accept(value);
                minecraft.setScreen(parent);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double x, double y) {
        // One wheel notch moves one row. The maximum is the total row height minus the visible
        // height, floored at 0; 20 rows with a 220 px list allow up to 260.
        scroll = Math.max(0, Math.min(scroll - y * 24, Math.max(0, shown.size() * 24 - listH())));
        return true;
    }

    @Override
    public void onClose() {
        // Returns without calling the callback, so cancelling leaves the parent unchanged.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
