/*
 * Lists NPC summary compounds from the "Npcs" list tag. filter() rebuilds shown from the search
 * text and the current FILTERS entry; init runs it, clamps scroll, and adds a mark, open and TP
 * button to each visible row, so every change of search, filter, marks or scroll goes through
 * rebuildWidgets. render then draws only the indicator glyphs and the distance next to those
 * buttons, repeating the same scroll and row math. search, filter and marked are static and
 * persist across instances, while myGroup is read from the selected NPC's data. Each action goes
 * to the server as an op tag through ClientNpcState.send.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The NPC list (the "☰" button): every NPC sent by the server, with what it has
 * configured and its distance. Search by name, title or group, cycle the filter,
 * click a row to open that NPC or teleport to it.
 *
 * Marked NPCs (checkbox) survive opening/closing the screen and can be edited together.
 */
public class NpcListScreen extends Screen {
    /**
     * Distance limit for opening and for mark all; rows beyond it show their distance in red. The
     * "near" filter uses 32 instead.
     */
    private static final int NEAR = 90;
    private static final int ROW = 22;
    /**
     * The order is significant: filter indexes this array, and each name is also the suffix of the
     * filter button's translation key.
     */
    private static final String[] FILTERS = {"all", "near", "no_dialog", "trades", "scripts", "group"};

    private final ListTag npcs;
    private static String search = "";
    /**
     * Index into FILTERS, kept between openings of the screen.
     */
    private static int filter;
    /** Marked NPC ids — static, so they survive closing the screen. */
    private static final Set<Integer> marked = new LinkedHashSet<>();
    private final List<CompoundTag> shown = new ArrayList<>();
    private int left, top, w, h, listTop, listBottom;
    /**
     * Counted in rows, not pixels.
     */
    private double scroll;
    private String myGroup = "";

    public NpcListScreen(CompoundTag tag) {
        super(Component.translatable("gui.forbiddennpc.list.title"));
        this.npcs = tag.getList("Npcs", Tag.TAG_COMPOUND);
        // Group of the selected NPC, used only by the "group" filter.
        myGroup = ClientNpcState.data.getString("Group");
    }

    private void filter() {
        shown.clear();
        String q = search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < npcs.size(); i++) {
            CompoundTag n = npcs.getCompound(i);
            // Name, title and group are joined with spaces, so one query can span fields: "bob
            // guard" matches name "Bob" with title "Guard".
            String text = (n.getString("Name") + " " + n.getString("Title") + " " + n.getString("Group"))
                .toLowerCase(Locale.ROOT);
            boolean ok = q.isEmpty() || text.contains(q);
            // && short-circuits, so the filter switch is checked only for rows the search already
            // kept; "group" keeps nothing when myGroup is empty.
            ok = ok && switch (FILTERS[filter]) {
                case "near" -> n.getInt("Dist") <= 32;
                case "no_dialog" -> n.getInt("Dialog") == 0;
                case "trades" -> n.getBoolean("Trades");
                case "scripts" -> n.getInt("Scripts") > 0;
                case "group" -> !myGroup.isEmpty() && myGroup.equalsIgnoreCase(n.getString("Group"));
                default -> true;
            };
            if (ok) {
                shown.add(n);
            }
        }
    }

    @Override
    protected void init() {
        w = Math.min(width - 10, 480);
        h = Math.min(height - 10, 380);
        left = (width - w) / 2;
        top = (height - h) / 2;
        // Running filter on every init means each rebuild reflects the current static search and
        // filter.
        filter();

        EditBox search = addRenderableWidget(new FlatEdit(font, left + 10, top + 24, 170, 18,
            Component.translatable("gui.forbiddennpc.search")));
        search.setValue(NpcListScreen.search);
        search.setHint(Component.translatable("gui.forbiddennpc.list.search").withStyle(ChatFormatting.DARK_GRAY));
        // rebuildWidgets replaces this edit box with a new one, so focus moves to the first
        // EditBox among the new children to keep typing going.
        search.setResponder(v -> {
            NpcListScreen.search = v;
            scroll = 0;
            rebuildWidgets();
            setFocused(children().stream().filter(c -> c instanceof EditBox).findFirst().orElse(null));
        });
        // After a rebuild with text present, the new box takes focus; an empty search leaves focus
        // alone.
        if (!NpcListScreen.search.isEmpty()) {
            setFocused(search);
            search.setFocused(true);
        }

        addRenderableWidget(FlatButton.of(Component.literal("▾ ").append(Component.translatable("gui.forbiddennpc.list.f." + FILTERS[filter])), b -> {
                // Shift steps backward by adding length - 1 modulo length: from 0 ("all") it goes
                // to 5 ("group").
                filter = (filter + (hasShiftDown() ? FILTERS.length - 1 : 1)) % FILTERS.length;
                scroll = 0;
                rebuildWidgets();
            }).bounds(left + 184, top + 24, 130, 18)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.list.filter_hint"))).build());
        // Only asks for a new list; this screen keeps its current data.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.refresh"),
            b -> ClientNpcState.requestList()).bounds(left + 318, top + 24, 70, 18).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
            .bounds(left + w - 66, top + 4, 60, 16).build());

        // Scrollable list (rows are rebuilt on scroll through rebuildWidgets).
        listTop = top + 48;
        listBottom = top + h - 34;
        // With h 380 the list spans 298 px, so 298 / 22 = 13 rows fit.
        int perPage = (listBottom - listTop) / ROW;
        // scroll can overshoot in mouseScrolled; here it is clamped to shown.size() - perPage, so
        // 20 rows with 13 per page allow at most 7.
        int sc = (int) Mth.clamp(scroll, 0, Math.max(0, shown.size() - perPage));
        scroll = sc;
        for (int r = 0; r < perPage && sc + r < shown.size(); r++) {
            CompoundTag n = shown.get(sc + r);
            int id = n.getInt("Id");
            int dist = n.getInt("Dist");
            int y = listTop + r * ROW;
            boolean isMarked = NpcListScreen.marked.contains(id);
            FlatButton mark = addRenderableWidget(FlatButton.of(
                Component.literal(isMarked ? "☑" : "☐"),
                b -> {
                    // remove returns false when the id was not marked, and then it is added, so
                    // one click toggles.
                    if (!NpcListScreen.marked.remove(id)) {
                        NpcListScreen.marked.add(id);
                    }
                    rebuildWidgets();
                }).bounds(left + 10, y, 18, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.list.mark"))).build());
            mark.setSelected(isMarked);
            FlatButton open = addRenderableWidget(FlatButton.of(
                Component.literal(n.getString("Name"))
                    .append(Component.literal(n.getString("Title").isEmpty() ? "" : "  " + n.getString("Title"))
                        .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(n.getString("Group").isEmpty() ? "" : "  [" + n.getString("Group") + "]")
                        .withStyle(ChatFormatting.GOLD)),
                b -> {
                    CompoundTag ops = new CompoundTag();
                    ops.putBoolean("Select", true);
                    ops.putInt("Open", 1);
                    ClientNpcState.send(id, ops);
                }).bounds(left + 32, y, w - 32 - 10 - 150, ROW - 2).build());
            // NPCs farther than NEAR can't be opened; the tooltip explains which case applies.
            open.active = dist <= NEAR;
            open.setTooltip(Tooltip.create(dist <= NEAR
                ? Component.translatable("gui.forbiddennpc.list.open")
                : Component.translatable("gui.forbiddennpc.list.far")));
            addRenderableWidget(FlatButton.of(Component.literal("TP"), b -> {
                CompoundTag ops = new CompoundTag();
                ops.putBoolean("TeleportTo", true);
                ClientNpcState.send(id, ops);
                // The screen closes right after the teleport request is sent.
                minecraft.setScreen(null);
            }).bounds(left + w - 46, y, 36, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.list.tp"))).build());
        }

        int fy = top + h - 28;
        FlatButton editMarked = addRenderableWidget(FlatButton.of(
            Component.translatable("gui.forbiddennpc.list.edit_marked", marked.size()), b -> {
                // marked keeps insertion order, so the first marked NPC is the one opened and the
                // rest go to NpcScreen.preselect; remove(0) relies on the button being active only
                // with two or more marked.
                List<Integer> others = new ArrayList<>(marked);
                int first = others.remove(0);
                NpcScreen.preselect(others);
                // preselect and openAt are called before the Select request is sent for the first
                // id.
                NpcScreen.openAt(11, -1);
                CompoundTag ops = new CompoundTag();
                ops.putBoolean("Select", true);
                ops.putInt("Open", 1);
                ClientNpcState.send(first, ops);
            }).bounds(left + 10, fy, 200, 20).style(FlatButton.Style.PRIMARY)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.list.edit_marked_hint"))).build());
        editMarked.active = marked.size() >= 2;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.list.mark_all"), b -> {
                for (CompoundTag n : shown) {
                    // Marks every near NPC in the whole filtered list, not just the visible page.
                    if (n.getInt("Dist") <= NEAR) {
                        NpcListScreen.marked.add(n.getInt("Id"));
                    }
                }
                rebuildWidgets();
            }).bounds(left + 214, fy, 110, 20).build());
        FlatButton none = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.group.none"), b -> {
                marked.clear();
                rebuildWidgets();
            }).bounds(left + 328, fy, 70, 20).build());
        // Clearing is offered only when something is marked.
        none.active = !marked.isEmpty();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each notch moves two rows; only the lower bound is kept here, and init clamps the upper
        // one during the rebuild.
        scroll = Math.max(0, scroll - Math.signum(sy) * 2);
        rebuildWidgets();
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, Component.literal("☰ ").append(title), left + 10, top + 8, Panel.TITLE, false);
        Component count = Component.translatable("gui.forbiddennpc.list.count", shown.size());
        g.drawString(font, count, left + w - 76 - font.width(count), top + 8, Panel.MUTED, false);
        // Rows: indicators of what the NPC has configured + distance (clicks go to the real buttons).
        int perPage = (listBottom - listTop) / ROW;
        // init has already clamped scroll, so these rows line up with its buttons.
        int sc = (int) scroll;
        for (int r = 0; r < perPage && sc + r < shown.size(); r++) {
            CompoundTag n = shown.get(sc + r);
            // The 6 px offset places the text vertically inside the 22 px row.
            int y = listTop + r * ROW + 6;
            StringBuilder tags = new StringBuilder();
            if (n.getInt("Dialog") > 0) tags.append("✉ ");
            if (n.getBoolean("Trades")) tags.append("⚖ ");
            if (n.getInt("Scripts") > 0) tags.append("⚡ ");
            if (n.getInt("Points") > 0) tags.append("➜ ");
            if (n.getInt("Plan") > 0) tags.append("☀ ");
            // The glyphs stand for dialog, trades, scripts, points and plan, each shown only when
            // its count or flag is set.
            g.drawString(font, tags.toString(), left + w - 150, y, 0xFF9CDCFE, false);
            String dist = n.getInt("Dist") + " m";
            // Distances beyond NEAR are red, matching the disabled open button.
            g.drawString(font, dist, left + w - 52 - font.width(dist), y,
                n.getInt("Dist") <= NEAR ? Panel.MUTED : 0xFFE5534B, false);
        }
        if (shown.isEmpty()) {
            // Shown whenever the search or filter leaves no rows.
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.list.empty"), left + w / 2, listTop + 30, Panel.MUTED);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
