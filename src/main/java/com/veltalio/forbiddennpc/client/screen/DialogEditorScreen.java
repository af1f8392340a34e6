/*
 * Edits an NpcDialog in place. A left column lists the nodes seven per page. The right column
 * edits the selected node's text, voice id, animation and up to four answers, and a config block
 * below them edits one chosen answer. Every button handler changes the dialog or the selection
 * fields and then calls rebuildWidgets, so init rebuilds all widgets from the current state. Field
 * listeners write straight into the node and answer objects; Save passes the dialog to
 * NpcScreen.sendDialog, while Cancel just returns to the parent screen.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Dialog editor: page through nodes, edit text/voice id/anim/answers of the selected node,
 *  pick each answer's target node, then save via NpcScreen.sendDialog. */
public class DialogEditorScreen extends Screen {

    /**
     * W and H are the panel size in pixels, PAGE is the number of node rows per list page, and
     * MAX_ANSWERS caps both the answer rows shown and when the add-answer button appears.
     */
    private static final int W = 440, H = 278, PAGE = 7, MAX_ANSWERS = 4;
    /**
     * The cycle handler never stores this value in an answer's target; it replaces it with a real
     * node id or "end".
     */
    private static final String NEW = "+new"; // create-a-node sentinel in the answer-target cycle

    private final Screen parent;
    private final NpcDialog dialog;
    /**
     * Kept in range by node(), so it may briefly point past the list after a delete until node()
     * clamps it.
     */
    private int selected = 0;  // selected node index
    private int page = 0;      // node-list page
    /**
     * The config block is drawn only while this is less than the current node's answer count.
     */
    private int selectedAnswer = 0; // which answer of the current node has its config row shown
    private boolean canScript; // command field is editable only in singleplayer or with permission level 2
    /**
     * Computed in init and reused by renderBackground and render, so the widgets and the drawn
     * frame line up.
     */
    private int left, top;

    public DialogEditorScreen(Screen parent, NpcDialog dialog) {
        super(Component.translatable("gui.forbiddennpc.dialog.editor"));
        this.parent = parent;
        this.dialog = dialog;
        // Ensures at least one node exists, which node() relies on; the delete button is also
        // disabled for index 0, so this screen never empties the list.
        if (dialog.nodes.isEmpty()) {
            NpcDialog.Node n = new NpcDialog.Node();
            n.id = "start";
            dialog.nodes.add(n);
        }
    }

    /**
     * Clamps selected into the valid index range before reading, e.g. with 3 nodes and selected 5
     * it becomes 2.
     */
    private NpcDialog.Node node() {
        selected = Math.max(0, Math.min(selected, dialog.nodes.size() - 1));
        return dialog.nodes.get(selected);
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Recomputed on every rebuild, so it follows the current server and permission state.
        this.canScript = minecraft.hasSingleplayerServer()
                || minecraft.player.hasPermissions(2);
        NpcDialog.Node node = node();

        // Ceiling division: 15 nodes give (15 + 6) / 7 = 3 pages. Clamping page keeps the list
        // from sitting on a page that no longer exists after nodes are deleted.
        int pages = Math.max(1, (dialog.nodes.size() + PAGE - 1) / PAGE);
        page = Math.min(page, pages - 1);
        // Node list (left column) — clicking a row selects that node (resets to its first answer).
        for (int j = 0; j < PAGE; j++) {
            // Global node index for this row, captured as final so each row's lambda selects its
            // own node.
            final int ni = page * PAGE + j;
            if (ni >= dialog.nodes.size()) break;
            // Resetting selectedAnswer to 0 keeps the config block from pointing past the newly
            // selected node's answers.
            addRenderableWidget(FlatButton.of(Component.literal(label(ni)), b -> { selected = ni; selectedAnswer = 0; rebuildWidgets(); })
                    .bounds(left + 6, top + 22 + j * 22, 110, 20).build()).setSelected(ni == selected);
        }
        // Page nav + add/delete node.
        addRenderableWidget(FlatButton.of(Component.literal("<"), b -> { page--; rebuildWidgets(); })
                .bounds(left + 6, top + 178, 20, 20).build()).active = page > 0;
        addRenderableWidget(FlatButton.of(Component.literal(">"), b -> { page++; rebuildWidgets(); })
                .bounds(left + 28, top + 178, 20, 20).build()).active = page < pages - 1;
        // Adds a node with a fresh id, selects it and jumps to its page, e.g. the 8th node (index
        // 7) lands on page 7 / 7 = 1.
        addRenderableWidget(FlatButton.of(Component.literal("+"), b -> {
            NpcDialog.Node n = new NpcDialog.Node();
            n.id = dialog.newId();
            dialog.nodes.add(n);
            selected = dialog.nodes.size() - 1;
            page = selected / PAGE;
            rebuildWidgets();
        }).bounds(left + 52, top + 178, 30, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.add_node"))).build());
        // Reads the id before removal so it can redirect answers in the remaining nodes. The
        // button is active only when selected > 0, so the first node can't be deleted here.
        addRenderableWidget(FlatButton.of(Component.literal("✖").withStyle(ChatFormatting.RED), b -> {
            String removed = node().id;
            dialog.nodes.remove(selected);
            // Heal dangling targets so the tree stays valid (anything pointing at the removed id -> end).
            for (NpcDialog.Node other : dialog.nodes)
                for (NpcDialog.Answer a : other.answers) if (a.target.equals(removed)) a.target = "end";
            // Selects the previous node, e.g. deleting index 3 selects 2; any page overflow is
            // clamped on the next init.
            selected = Math.max(0, selected - 1);
            rebuildWidgets();
        }).bounds(left + 86, top + 178, 30, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.del_node"))).build()).active = selected > 0;

        // Save / cancel, left column bottom.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.save").withStyle(ChatFormatting.GREEN),
                b -> { NpcScreen.sendDialog(dialog); minecraft.setScreen(parent); })
                .bounds(left + 6, top + H - 50, 110, 20).build());
        // Returns without sending, but edits already made through the listeners remain in the
        // dialog object.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"), b -> minecraft.setScreen(parent))
                .bounds(left + 6, top + H - 26, 110, 20).build());

        // Editor panel (right column): node text, voice id, anim, answers.
        int px = left + 120 + 4, pw = W - 120 - 10;
        // The listeners below capture the node chosen at this init, so each rebuild rebinds them
        // to the current selection.
        MultiLineEditBox text = addRenderableWidget(new MultiLineEditBox(font, px, top + 32, pw, 56,
                Component.translatable("gui.forbiddennpc.dialog.text_hint"), Component.translatable("gui.forbiddennpc.dialog.text")));
        text.setCharacterLimit(1000);
        text.setValue(node.text);
        text.setValueListener(s -> node.text = s);

        EditBox voice = addRenderableWidget(new FlatEdit(font, px, top + 104, pw / 2 - 2, 18, Component.translatable("gui.forbiddennpc.dialog.voice")));
        voice.setMaxLength(128);
        voice.setValue(node.voice);
        voice.setHint(Component.literal("forbiddennpc:kowal_1").withStyle(ChatFormatting.DARK_GRAY));
        // Stored trimmed, so stray spaces in the voice id never reach the node.
        voice.setResponder(s -> node.voice = s.trim());
        voice.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.voice_hint")));

        addRenderableWidget(Widgets.animPicker(px + pw / 2 + 2, top + 103, pw / 2 - 2, node.anim,
                Component.translatable("gui.forbiddennpc.dialog.anim"), v -> node.anim = v));

        // Answers (0..4). Each row: [answer text] [→ target cycle] [⚙ config] [✖ delete] — the ⚙
        // button selects the row whose full-width config block renders below the list.
        int ay = top + 140;
        // Rows stop at MAX_ANSWERS even if a node holds more answers; answers past the fourth get
        // no row.
        for (int i = 0; i < node.answers.size() && i < MAX_ANSWERS; i++) {
            NpcDialog.Answer a = node.answers.get(i);
            // Captured so the gear and delete buttons act on this row's answer index.
            final int idx = i;
            EditBox in = addRenderableWidget(new FlatEdit(font, px, ay + i * 22 + 1, 140, 18, Component.translatable("gui.forbiddennpc.dialog.answer")));
            in.setMaxLength(128);
            in.setValue(a.text);
            in.setResponder(s -> a.text = s);
            addRenderableWidget(targetCycle(px + 144, ay + i * 22, 108, a));
            // The gear gains a dot when the command, condition or flags field is non-empty,
            // marking answers that already have config.
            addRenderableWidget(FlatButton.of(Component.literal(a.command.isEmpty() && a.condition.isEmpty() && a.flags.isEmpty() ? "⚙" : "⚙•"), b -> { selectedAnswer = idx; rebuildWidgets(); })
                    .bounds(px + 256, ay + i * 22, 24, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.cmd_hint"))).build()).setSelected(idx == selectedAnswer);
            // Resets selectedAnswer to 0 so it can't point past the shortened list.
            addRenderableWidget(FlatButton.of(Component.literal("✖").withStyle(ChatFormatting.RED), b -> { node.answers.remove(idx); selectedAnswer = 0; rebuildWidgets(); })
                    .bounds(px + 284, ay + i * 22, 22, 20).build());
        }
        // Placed in the row after the last answer, e.g. with 2 answers at ay + 44.
        if (node.answers.size() < MAX_ANSWERS) {
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.add_answer"), b -> {
                NpcDialog.Answer a = new NpcDialog.Answer();
                a.text = "...";
                node.answers.add(a);
                rebuildWidgets();
            }).bounds(px, ay + node.answers.size() * 22, 140, 20).build());
        }

        // Config rows for the selected answer: condition (with a quest picker when FTB is present),
        // flags, command, need item and take toggle.
        if (selectedAnswer < node.answers.size()) {
            NpcDialog.Answer a = node.answers.get(selectedAnswer);
            boolean ftb = NpcCondition.FTB;
            // The config block is anchored to the panel bottom rather than to the answer list, so
            // its position doesn't depend on how many answers exist.
            int cy = top + H - 48;
            // Narrows by 22 pixels when FTB is present to make room for the quest picker button.
            EditBox cond = addRenderableWidget(new FlatEdit(font, px, cy, pw - 112 - (ftb ? 22 : 0), 18, Component.translatable("gui.forbiddennpc.dialog.answer_cond")));
            // The picked quest id is appended with a space to any existing condition, e.g. "a"
            // becomes "a <id>", or it replaces a blank condition.
            if (ftb) addRenderableWidget(FlatButton.of(Component.literal("★"), b -> QuestPickerScreen
                            .open(this, id -> a.condition = a.condition.isBlank() ? id : a.condition.trim() + " " + id))
                    .bounds(px + pw - 132, cy - 1, 20, 20).style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.pick_hint"))).build());
            EditBox flags = addRenderableWidget(new FlatEdit(font, px + pw - 108, cy, 108, 18, Component.translatable("gui.forbiddennpc.dialog.flags")));
            flags.setMaxLength(128);
            flags.setValue(a.flags);
            flags.setHint(Component.literal("+helped -angry").withStyle(ChatFormatting.DARK_GRAY));
            flags.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.flags_hint")));
            flags.setResponder(s -> a.flags = s.trim());
            cond.setMaxLength(256);
            cond.setValue(a.condition);
            // The hint shows the answer number 1-based.
            cond.setHint(Component.translatable("gui.forbiddennpc.dialog.answer_cond", selectedAnswer + 1).withStyle(ChatFormatting.DARK_GRAY));
            cond.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
            cond.setResponder(s -> a.condition = s.trim());

            // Row 2: the command, editable only when canScript.
            EditBox cmd = addRenderableWidget(new FlatEdit(font, px, cy + 24, pw - 154, 18, Component.translatable("gui.forbiddennpc.dialog.cmd")));
            cmd.setMaxLength(512);
            cmd.setValue(a.command);
            // Without canScript the existing command is still shown but can't be changed.
            cmd.setEditable(canScript);
            cmd.setHint(Component.literal("give {player} bread 3").withStyle(ChatFormatting.DARK_GRAY));
            // Unlike the condition and flags fields, the command is stored untrimmed.
            cmd.setResponder(s -> a.command = s);
            cmd.setTooltip(Tooltip.create(canScript
                    ? Component.translatable("gui.forbiddennpc.dialog.cmd_for", selectedAnswer + 1)
                    : Component.translatable("gui.forbiddennpc.action_locked", selectedAnswer + 1)));

            // Need-item button: opens the item picker (set or clear); not gated on canScript.
            addRenderableWidget(FlatButton.of(needLabel(a), b -> minecraft.setScreen(new ItemPickerScreen(
                            this, a.needCount,
                            (id, count) -> { a.needItem = id; a.needCount = count; },
                            () -> { a.needItem = ""; a.needCount = 1; })))
                    .bounds(px + pw - 150, cy + 23, 100, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.need_hint"))).build());
            // Take-items toggle next to the need button: cycles between take and keep.
            // Inactive while no need item is chosen.
            FlatCycle take = addRenderableWidget(
                    FlatCycle.builder((Boolean b) -> Component.translatable(
                                    b ? "gui.forbiddennpc.dialog.take" : "gui.forbiddennpc.dialog.keep"))
                            .withValues(true, false).withInitialValue(a.take).displayOnlyValue()
                            .create(px + pw - 48, cy + 23, 48, 20, Component.empty(),
                                    (c, v) -> a.take = v));
            // The toggle is only usable once a need item is set; clearing the item through the
            // picker also resets the count to 1.
            take.active = !a.needItem.isEmpty();
            take.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.take_hint")));
        }
    }

    /**
     * Builds the need button label as "count× name", using the item's display name when the id
     * parses and is registered and the raw id otherwise, e.g. "3× Bread". It is cut to 92 pixels
     * to fit inside the 100-pixel button.
     */
    private Component needLabel(NpcDialog.Answer a) {
        if (a.needItem.isEmpty()) return Component.translatable("gui.forbiddennpc.dialog.need_none");
        ResourceLocation rl = ResourceLocation.tryParse(a.needItem);
        String name = (rl != null && BuiltInRegistries.ITEM.containsKey(rl))
                ? BuiltInRegistries.ITEM.get(rl).getDescription().getString() : a.needItem;
        return Component.literal(font.plainSubstrByWidth(a.needCount + "× " + name, 92));
    }

    /** Answer -> target cycle: "end", "trade", every node (→ #N), plus "+new" which creates a fresh node and
     *  points the answer at it. Falls back to end if the target no longer exists. */
    private FlatCycle<String> targetCycle(int x, int y, int w, NpcDialog.Answer a) {
        // Order matters for cycling: end, trade, every node id in list order, then NEW last, so
        // advancing past the final node offers node creation.
        List<String> targets = new ArrayList<>();
        targets.add("end");
        targets.add("trade");
        for (NpcDialog.Node n : dialog.nodes) targets.add(n.id);
        targets.add(NEW);
        // An unknown target is shown as end, but the answer's stored target only changes once the
        // user cycles it.
        String value = targets.contains(a.target) ? a.target : "end";
        return FlatCycle.builder(this::targetLabel)
                .withValues(targets).withInitialValue(value).displayOnlyValue()
                .create(x, y, w, 20, Component.empty(), (c, v) -> {
                    // When the cycle lands on "+new", a node is appended. After the rebuild the
                    // cycle shows that new id; clicking on while it is still untouched wraps to
                    // "end" instead of creating another node.
                    if (NEW.equals(v)) { // create a node and route this answer to it
                        // Only the last node is checked because that is where a node created by an
                        // earlier "+new" ends up.
                        NpcDialog.Node last = dialog.nodes.get(dialog.nodes.size() - 1);
                        // If this answer already points at an empty last node (blank text, no
                        // answers), landing on "+new" again sets the target to end instead of
                        // adding a second empty node.
                        if (a.target.equals(last.id) && last.text.isBlank() && last.answers.isEmpty()) {
                            a.target = "end";
                        } else {
                            NpcDialog.Node n = new NpcDialog.Node();
                            n.id = dialog.newId();
                            dialog.nodes.add(n);
                            a.target = n.id;
                        }
                        // Rebuilds so every target cycle includes the new node id.
                        rebuildWidgets();
                    } else a.target = v;
                });
    }

    /** Display label for a target: end, trade, new, or the target node's label. */
    private Component targetLabel(String t) {
        if ("end".equals(t)) return Component.translatable("gui.forbiddennpc.dialog.end");
        if ("trade".equals(t)) return Component.translatable("gui.forbiddennpc.dialog.trade");
        if (NEW.equals(t)) return Component.translatable("gui.forbiddennpc.dialog.new").withStyle(ChatFormatting.GREEN);
        // Targets that match no node are shown as the raw id behind the arrow.
        int ti = dialog.indexOf(t);
        return Component.literal("→ " + (ti >= 0 ? label(ti) : t));
    }

    /** Short node label: index + first 12 characters of its text. */
    private String label(int i) {
        // Newlines become spaces and the 1-based index is prefixed, e.g. index 2 with text "Hello
        // traveller" becomes "#3 Hello travel…"; empty text becomes "#3 ...".
        String s = dialog.nodes.get(i).text.replace('\n', ' ').trim();
        if (s.length() > 12) s = s.substring(0, 12) + "…";
        return "#" + (i + 1) + " " + (s.isEmpty() ? "..." : s);
    }

    /**
     * Escape behaves like Cancel: it returns to the parent without sending.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    /**
     * Keeps the game running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        super.renderBackground(g, mx, my, partial);
        // Draws the frame and then a one-pixel divider at left + 120 between the node list and the
        // editor panel.
        Panel.frame(g, left, top, W, H);
        g.fill(left + 120, top + 20, left + 120 + 1, top + H - 6, Panel.BORDER_DARK);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Widgets are drawn first; the labels below use the same offsets as init so they sit above
        // their fields.
        super.render(g, mx, my, partial);
        int px = left + 120 + 4;
        g.drawString(font, title, left + 8, top + 7, Panel.TITLE);
        // Node number shown 1-based, matching the list labels.
        g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.node", selected + 1), px, top + 22, Panel.TEXT);
        g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.voice_anim"), px, top + 93, Panel.MUTED);
        g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.answers"), px, top + 129, Panel.MUTED);
        // node() also clamps selected here, so the check never reads past the list.
        if (node().answers.isEmpty())
            g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.no_answers"), px + 146, top + 146, Panel.MUTED);
    }
}
