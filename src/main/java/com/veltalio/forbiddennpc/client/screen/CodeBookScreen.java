/*
 * Shows an in-game reference book of the CodeSchema contexts and keys, with chapter tabs and a
 * search box in a left sidebar and a scrolling list on the right. Chapter and search are static,
 * so reopening the screen returns to the last chapter or search. render() rebuilds the list every
 * frame and records each entry's clickable span and the total content height, which mouseClicked
 * and mouseScrolled then read, so both rely on a frame having been drawn. When an insert callback
 * is given, clicking an entry hands its example line to it and returns to the parent screen.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.code.CodeSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The NPC code encyclopaedia, written as a book: a chapter menu on the left, a scrolling text page on
 * the right. It is generated from the {@link CodeSchema} tables, and every key is written with a short
 * example.
 *
 * <p>When the editor passes a callback, clicking a key hands its example code to that callback.
 */
public class CodeBookScreen extends Screen {

    /** The book's chapters: { id, the context ids this chapter's keys are drawn from }. */
    private static final String[][] CHAPTERS = {
            {"basics",    "root,npc"},
            {"look",      "look,bubble,layer,lface,lsound,pose"},
            {"behavior",  "beh"},
            {"path",      "path,point"},
            {"life",      "sched,entry,route"},
            {"dialog",    "dlg,node,ans,rule"},
            {"trade",     "trades,trade,errand"},
            {"missions",  "quest"},
            {"equipment", "equip,item"},
            {"scripts",   "script,step,slook"},
            {"writing",   ""}          // special chapter: prose only, drawn from the lang file
    };

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * May be null, as at() always passes; then entries are not clickable and the click hint is not
     * drawn.
     */
    private final Consumer<String> insert;

    /**
     * Index into CHAPTERS, shared by every instance of the screen along with search.
     */
    private static int chapter = 0;
    private static String search = "";

    public CodeBookScreen(Screen parent, Consumer<String> insert) {
        super(Component.translatable("gui.forbiddennpc.book.title"));
        this.parent = parent;
        this.insert = insert;
    }

    /** Open the book already showing {@code chapterId}'s entry list. */
    public static CodeBookScreen at(Screen parent, String chapterId) {
        for (int i = 0; i < CHAPTERS.length; i++) {
            // Ids are unique, so at most one row matches; an unknown id leaves both the chapter
            // and the search unchanged.
            if (CHAPTERS[i][0].equals(chapterId)) { chapter = i; search = ""; }
        }
        return new CodeBookScreen(parent, null);
    }

    /**
     * Layout computed in init(); for a 800-pixel-wide window, w is 640, left is 80, listX is 198
     * and listW is 512.
     */
    private int left, top, w, h, listX, listW;
    private double scroll;
    private int contentH;
    /** Entries' y-ranges + code text, collected during render for click hit-testing. */
    private final List<int[]> hitBoxes = new ArrayList<>();
    private final List<String> hitText = new ArrayList<>();
    /** The chapter tabs, in CHAPTERS order. */
    private final List<FlatButton> tabs = new ArrayList<>();

    @Override
    protected void init() {
        // Caps the book at 640 pixels, keeping at least a 5-pixel margin on each side.
        w = Math.min(width - 10, 640);
        h = height - 10;
        left = (width - w) / 2;
        top = 5;
        listX = left + 118;
        listW = w - 128;

        tabs.clear();
        for (int i = 0; i < CHAPTERS.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int c = i;
            FlatButton b = addRenderableWidget(
                    FlatButton.of(Component.translatable("gui.forbiddennpc.book.ch." + CHAPTERS[i][0]), x -> {
                        chapter = c;
                        search = "";
                        scroll = 0;
                        // rebuildWidgets() runs init() again, which redraws the tab highlights and
                        // empties the search box.
                        rebuildWidgets();
                    }).bounds(left + 6, top + 48 + i * 22, 104, 20).style(FlatButton.Style.TAB).build());
            // A tab is highlighted only while the search is empty, because a search lists keys
            // from all chapters.
            b.setSelected(c == chapter && search.isEmpty());
            tabs.add(b);
        }

        FlatEdit box = addRenderableWidget(new FlatEdit(font, left + 6, top + 24, 104, 18,
                Component.translatable("gui.forbiddennpc.search")));
        box.setValue(search);
        box.setHint(Component.translatable("gui.forbiddennpc.search").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // Only the state and tab highlights change here; render() rebuilds the entry list every
        // frame, so results follow the typing without rebuilding widgets.
        box.setResponder(v -> {
            // Scroll resets so new results start at the top instead of past the end of a shorter
            // list.
            search = v; scroll = 0;
            for (int i = 0; i < tabs.size(); i++) tabs.get(i).setSelected(i == chapter && search.isEmpty());
        });

        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), x -> onClose())
                .bounds(left + w - 66, top + 4, 60, 16).build());
    }

    // === content ===========================================================

    private record Entry(CodeSchema.Ctx ctx, CodeSchema.Key key) {}

    /** The entries to show: a search hit-list across everything, or one chapter's contexts. */
    private List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        String term = search.trim().toLowerCase(Locale.ROOT);
        // In search mode this set drops repeated "ctx.key" pairs; in chapter mode it drops a
        // context id met a second time, so each context is listed once.
        Set<String> seen = new HashSet<>();
        if (!term.isEmpty()) {
            for (CodeSchema.Ctx c : CodeSchema.all()) {
                for (CodeSchema.Key k : c.keys()) {
                    // A key matches when the trimmed, lower-cased term occurs in its name or in
                    // its description, compared with the root locale.
                    String hay = k.describe().toLowerCase(Locale.ROOT);
                    if ((k.name().toLowerCase(Locale.ROOT).contains(term) || hay.contains(term))
                            && seen.add(c.id() + "." + k.name()))
                        out.add(new Entry(c, k));
                }
            }
        } else {
            // Contexts come out in the order the chapter lists their ids, not in schema order.
            for (String id : CHAPTERS[chapter][1].split(",")) {
                for (CodeSchema.Ctx c : CodeSchema.all()) {
                    if (c.id().equals(id) && seen.add(c.id()))
                        for (CodeSchema.Key k : c.keys()) out.add(new Entry(c, k));
                }
            }
        }
        return out;
    }

    // === rendering =========================================================

    /**
     * The example line shown under a key: code taken from the lang file ({@code ex.<ctx>.<key>}) when a
     * translator wrote one, otherwise a plain placeholder for the key's type.
     */
    private static String example(CodeSchema.Key k) {
        // For context "npc" and key "name" the looked-up entry is "code.forbiddennpc.ex.npc.name".
        String key = "code.forbiddennpc.ex." + k.ctx() + "." + k.name();
        if (net.minecraft.client.resources.language.I18n.exists(key))
            return k.name() + ": " + net.minecraft.client.resources.language.I18n.get(key);
        // Without a translated example, each type gets a fixed placeholder value; ENUM uses the
        // key's first allowed value.
        String val = switch (k.type()) {
            case TEXT  -> "\"" + net.minecraft.client.resources.language.I18n.get("code.forbiddennpc.ex.text") + "\"";
            case NUM   -> "1.0";
            case INT   -> "5";
            case BOOL  -> "1b";
            case ENUM  -> "\"" + k.values()[0] + "\"";
            case POS   -> "[12.5d, 64.0d, -3.5d]";
            case BLOCK -> "[12, 64, -4]";
            case ITEM  -> "{id: \"minecraft:diamond\", count: 1}";
            case LIST  -> "[ ... ]";
            case GROUP -> "{ ... }";
        };
        return k.name() + ": " + val;
    }

    /** A context's readable place in the schema, with wildcards and list markers spelled out. */
    private static String pathOf(CodeSchema.Ctx ctx) {
        // A pattern such as "dlg[]" becomes "dlg[ ]", and each "*" becomes "... ".
        return ctx.pattern().replace("*", "... ").replace("[]", "[ ]");
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
        // Darker strip 113 pixels wide behind the tabs and the search box.
        g.fill(left + 1, top + 1, left + 114, top + h - 1, Panel.SIDEBAR);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first, then the list is drawn over the right-hand side.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + 8, top + 8, Panel.TITLE, false);

        // Hit lists are refilled from the same layout that is drawn, so clicks match the last
        // frame shown.
        hitBoxes.clear();
        hitText.clear();
        int listTop = top + 26, listBot = top + h - 6;
        // Clips the list to the area between listTop and listBot right of the sidebar, so
        // scrolled-off lines stay hidden.
        g.enableScissor(listX - 4, listTop, left + w - 4, listBot);
        int y = listTop - (int) scroll;

        boolean searching = !search.isEmpty();
        if (!searching && CHAPTERS[chapter][0].equals("writing")) {
            // Long-form prose chapter: one paragraph per line, "#" lines as headings.
            String prose = net.minecraft.client.resources.language.I18n.get("gui.forbiddennpc.book.writing");
            // Each line of the prose is a paragraph; a leading "#" marks a heading, which is drawn
            // in the title colour and followed by 3 extra pixels instead of 1.
            for (String para : prose.split("\\n")) {
                boolean heading = para.startsWith("#");
                String text = heading ? para.substring(1).trim() : para;
                for (net.minecraft.util.FormattedCharSequence ln :
                        font.split(Component.literal(text), listW - 8)) {
                    g.drawString(font, ln, listX, y, heading ? Panel.TITLE : Panel.TEXT, false);
                    y += 10;
                }
                y += heading ? 3 : 1;
            }
        } else {
            if (!searching) {
                // Chapter introduction.
                for (net.minecraft.util.FormattedCharSequence ln : font.split(
                        Component.translatable("gui.forbiddennpc.book.where." + CHAPTERS[chapter][0]), listW - 8)) {
                    g.drawString(font, ln, listX, y, Panel.MUTED, false);
                    y += 10;
                }
                y += 6;
            }
            // A context banner is drawn whenever the pattern changes, which works because
            // entries() yields each context's keys together.
            String lastCtx = "";
            for (Entry e : entries()) {
                // Context banner.
                if (!e.ctx.pattern().equals(lastCtx)) {
                    lastCtx = e.ctx.pattern();
                    y += 4;
                    g.drawString(font, Component.translatable("gui.forbiddennpc.book.part", pathOf(e.ctx)),
                            listX, y, Panel.ACCENT, false);
                    y += 13;
                }
                // The clickable span starts here so it covers the name, description, values and
                // example.
                int entryTop = y;
                // Key name + type.
                g.drawString(font, Component.literal(e.key.name()).withColor(0xFF9CDCFE), listX + 4, y, 0xFFFFFFFF, false);
                // The type is drawn 4 pixels after the name, since the name starts at listX + 4.
                g.drawString(font, e.key.typeName(), listX + 8 + font.width(e.key.name()), y, Panel.MUTED, false);
                y += 11;
                var desc = e.key.describe();
                if (!desc.isEmpty()) {
                    for (net.minecraft.util.FormattedCharSequence ln : font.split(Component.literal(desc), listW - 16)) {
                        g.drawString(font, ln, listX + 8, y, Panel.TEXT, false);
                        y += 10;
                    }
                }
                if (e.key.values().length > 0) {
                    for (net.minecraft.util.FormattedCharSequence ln : font.split(Component.translatable(
                            "code.forbiddennpc.values", String.join(", ", e.key.values())), listW - 16)) {
                        g.drawString(font, ln, listX + 8, y, Panel.MUTED, false);
                        y += 10;
                    }
                }
                // A short, ready-to-use example of the key's shape.
                String ex = example(e.key);
                // The dark box spans the example text plus a few pixels of padding on each side.
                g.fill(listX + 6, y, listX + 10 + font.width(ex) + 4, y + 11, 0xFF14171D);
                g.drawString(font, ex, listX + 9, y + 2, 0xFFCE9178, false);
                // The listTop/listBot test keeps entries scrolled under the clip edges from being
                // highlighted.
                boolean hot = mouseX >= listX && mouseX < listX + listW
                        && mouseY >= entryTop && mouseY < y + 12 && mouseY >= listTop && mouseY < listBot;
                if (hot) g.fill(listX, entryTop - 1, listX + 2, y + 11, Panel.ACCENT);
                // The span ends one pixel below the example box; the next entry starts 4 pixels
                // later, so the gap between entries is not clickable.
                hitBoxes.add(new int[]{entryTop, y + 12});
                hitText.add(ex);
                y += 16;
            }
        }
        // Height of everything drawn regardless of scroll; if scroll is 40 and y ends 300 pixels
        // below listTop, contentH is 340.
        contentH = y + (int) scroll - listTop;
        g.disableScissor();

        if (insert != null)
            g.drawString(font, Component.translatable("gui.forbiddennpc.book.click"), listX, top + 12, Panel.MUTED, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tabs, the search box and the back button get the click before the list does.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (insert != null && mouseX >= listX && mouseX < listX + listW
                && mouseY >= top + 26 && mouseY < top + h - 6) {
            for (int i = 0; i < hitBoxes.size(); i++) {
                int[] span = hitBoxes.get(i);
                if (mouseY >= span[0] && mouseY < span[1]) {
                    insert.accept(hitText.get(i));
                    // The screen closes back to the parent right after handing over the example.
                    onClose();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // h - 32 equals listBot - listTop from render(), the visible list height.
        int viewH = h - 32;
        // Moves 24 pixels per wheel notch, with wheel up lowering scroll; the limit is 0 when the
        // content fits, so a list of contentH 340 in a 300-pixel view stops at 40.
        scroll = Mth.clamp(scroll - scrollY * 24, 0, Math.max(0, contentH - viewH));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }
}
