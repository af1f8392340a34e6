/*
 * Shows a searchable, scrollable picker over the client's quest book that leaves out the caller's
 * own quest and any keys in skip. The constructor asks the server for the book with a "QuestBook"
 * action. Each init, whether from resize, refresh, typing or scrolling, runs filter and then
 * builds one button per visible row starting at the scroll offset. Picking a row passes its key to
 * pick and reopens parent; Back and onClose reopen parent without calling pick.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientQuests;
import com.veltalio.forbiddennpc.network.ToolPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Quest picker: searchable list of every other quest in the book, rows showing line, title
 * and NPC; picking one returns to the parent and hands over the quest key.
 */
public class QuestLinkScreen extends Screen {
    private final Screen parent;
    private final String self;
    private final List<String> skip;
    private final Consumer<String> pick;
    /**
     * Filtered and sorted book entries; filter rebuilds it from ClientQuests.BOOK on every init,
     * so it never holds stale rows.
     */
    private final List<CompoundTag> shown = new ArrayList<>();
    private String search = "";
    private int left, top, w, h, listTop;
    /**
     * Index of the first visible row in shown; init clamps it and writes it back.
     */
    private double scroll;

    /**
     * @param skip quest keys that must not be offered
     */
    public QuestLinkScreen(Screen parent, String self, List<String> skip, Consumer<String> pick) {
        super(Component.translatable("gui.forbiddennpc.qlink.title"));
        this.parent = parent;
        this.self = self;
        this.skip = skip;
        this.pick = pick;
        CompoundTag request = new CompoundTag();
        request.putString("Action", "QuestBook");
        PacketDistributor.sendToServer(new ToolPayload(request));
    }

    /**
     * Reruns init through rebuildWidgets, so the list is refiltered from whatever
     * ClientQuests.BOOK holds now.
     */
    public void refresh() {
        rebuildWidgets();
    }

    private void filter() {
        shown.clear();
        // Lowercasing with Locale.ROOT on both sides makes the match case-insensitive; an empty or
        // blank query keeps every entry.
        String q = search.trim().toLowerCase(Locale.ROOT);
        for (CompoundTag b : ClientQuests.BOOK.values()) {
            String key = b.getString("Key");
            // The own key and skipped keys drop out even when the query is empty.
            if (key.equals(self) || skip.contains(key)) continue;
            String hay = (b.getString("Npc") + " " + b.getString("Title") + " " + b.getString("Line")).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || hay.contains(q)) shown.add(b);
        }
        // Sorts by Line, then Npc, then Title, so entries of one line stay together, with entries
        // without a Line first.
        shown.sort(Comparator.comparing((CompoundTag b) -> b.getString("Line"))
                .thenComparing(b -> b.getString("Npc")).thenComparing(b -> b.getString("Title")));
    }

    @Override
    protected void init() {
        w = Math.min(width - 10, 420);
        h = Math.min(height - 10, 320);
        left = (width - w) / 2;
        top = (height - h) / 2;
        filter();
        // Search field; every keystroke refilters the list.
        EditBox search = addRenderableWidget(new FlatEdit(font, left + 10, top + 22, w - 20, 18,
                Component.translatable("gui.forbiddennpc.search")));
        // Rebuilding creates a new EditBox, so the typed text is copied back from the field.
        search.setValue(this.search);
        search.setHint(Component.translatable("gui.forbiddennpc.qlink.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setResponder(s -> {
            this.search = s;
            // A new query starts the list from the top.
            scroll = 0;
            rebuildWidgets();
            // Rebuilding drops focus, so give it back to the search field.
            setFocused((GuiEventListener)
                    children().stream().filter(c -> c instanceof EditBox).findFirst().orElse(null));
        });
        if (!this.search.isEmpty()) {
            setFocused(search);
            search.setFocused(true);
        }

        listTop = top + 46;
        // Rows that fit between the search field and the Back button: with h = 320, (320 - 46 -
        // 30) / 20 = 12 rows.
        int rows = (h - 46 - 30) / 20;
        // Caps the offset so the last page stays full: 15 matches with 12 rows allow at most
        // offset 3, so a scroll of 5 becomes 3.
        int offset = (int) Mth.clamp(scroll, 0, Math.max(0, shown.size() - rows));
        scroll = offset;
        // Prefix is the part of self before its first '/', or empty; rows whose key starts with
        // that prefix plus '/' get the "same" tag.
        String prefix = self.contains("/") ? self.substring(0, self.indexOf('/')) : "";
        for (int i = 0; i < rows && offset + i < shown.size(); i++) {
            CompoundTag b = shown.get(offset + i);
            String key = b.getString("Key");
            boolean same = key.startsWith(prefix + "/");
            addRenderableWidget(FlatButton.of(
                    Component.literal(b.getString("Line").isEmpty() ? "" : b.getString("Line") + " · ")
                            .withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(b.getString("Title")).withStyle(ChatFormatting.WHITE))
                            .append(Component.literal("   " + b.getString("Npc") + (same ? " (" + Component.translatable("gui.forbiddennpc.qlink.same").getString() + ")" : ""))
                                    .withStyle(ChatFormatting.GRAY)),
                    fb -> {
                        // Hand over the picked key, then return to the parent screen, which rebuilds with it.
                        pick.accept(key);
                        minecraft.setScreen(parent);
                    }).bounds(left + 10, listTop + i * 20, w - 20, 18).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
                .bounds(left + w - 70, top + h - 24, 60, 18).build());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        // Each wheel step moves two rows; only the lower bound is applied here, and init clamps
        // the upper one.
        scroll = Math.max(0, scroll - Math.signum(vScroll) * 2);
        rebuildWidgets();
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Drawing the frame here puts it under the widgets, because super.render draws the
        // background before them.
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, Component.literal("⛓ ").append(title), left + 10, top + 8, Panel.TITLE, false);
        if (shown.isEmpty()) {
            // With no rows shown, an empty book gives the loading text and a non-empty one gives
            // the no-match text.
            g.drawCenteredString(font, Component.translatable(ClientQuests.BOOK.isEmpty() ? "gui.forbiddennpc.qlink.loading" : "gui.forbiddennpc.qlink.empty"),
                    left + w / 2, listTop + 30, Panel.MUTED);
        }
        // Usage hint along the bottom edge.
        g.drawString(font, Component.translatable("gui.forbiddennpc.qlink.hint"),
                left + 10, top + h - 19, Panel.DISABLED, false);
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
