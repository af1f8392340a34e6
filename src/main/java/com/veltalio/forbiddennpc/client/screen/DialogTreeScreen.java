/*
 * Client-side editor for an NPC dialog graph: the left canvas shows one tile per node with answer
 * ports and connectors, and the right panel edits the selected node and answer. Widget responders,
 * pickers and canvas gestures write straight into the NpcDialog passed in, and structural edits
 * call rebuildWidgets, which reruns init to rebuild the panel, take an undo snapshot and hide
 * panel widgets scrolled out of view. Mouse handlers turn canvas drags into tile moves, camera
 * panning or new links, and render repeats the panel's layout offsets to place its labels. A
 * read-only preview plays the tree with a typewriter effect advanced in tick and driven by clicks
 * and number keys. Before an errand or route is edited in the world, the dialog is passed to
 * NpcScreen.sendDialog and the view is stored in a static resume array that the next instance's
 * constructor restores.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ErrandEdit;
import com.veltalio.forbiddennpc.client.PathRecorder;
import com.veltalio.forbiddennpc.client.Voice;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcLook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Dialog tree editor. The left side is a tile canvas: drag an answer's
 * port onto an existing tile to connect it, or onto an empty spot to
 * create a node there and connect in one go. The right side edits the
 * selected node: dialog text (with the {player}/{npc} placeholders), the
 * answers, and per answer its target, condition, flags, command, required
 * item, reply, quest, script and errand.
 *
 * Save sends the dialog to the server; Cancel or Escape returns to the
 * parent screen without sending it.
 */
public class DialogTreeScreen extends Screen {
    /**
     * Width in pixels of each tile; only the height varies (see tileH). Hit testing in tileAt,
     * port positions in portAt and render, connector start points and the offset of nodes created
     * from the target cycle all derive from it, so changing it moves them together.
     */
    private static final int TILE_W = 140;
    /**
     * Width of the right-hand editing panel. init places panelX at width - SIDE - 8 and gives the
     * canvas everything to its left, so on a screen 854 pixels wide the panel starts at 596 and
     * the canvas is 580 wide.
     */
    private static final int SIDE = 250;
    /**
     * Per-node answer limit: initPanel hides the add-answer button once a node has this many, and
     * the preview's number keys 1 to 6 reach exactly this many answers.
     */
    private static final int MAX_ANSWERS = 6;
    /**
     * Sentinel offered as the last entry of each answer's target cycle; choosing it creates a node
     * instead of linking. Because targetCycle compares values against it with equals, a node whose
     * id matched this string would be treated as the create entry.
     */
    private static final String NEW = "+new";

    /**
     * Screen that Save, Cancel, Escape and onClose all return to.
     */
    private final Screen parent;
    /**
     * Edited in place: responders, pickers and canvas gestures write straight into this object,
     * and undo swaps its content through save/load snapshots rather than replacing it.
     */
    private final NpcDialog dialog;
    /**
     * Index of the selected tile in dialog.nodes; 0 is the start node, which deleteSelected
     * refuses to remove and which gets no delete button. node() clamps it before use.
     */
    private int selected;
    /**
     * Index of the answer whose details are shown. It can point past the end of the node's
     * answers, for example 0 on a node with no answers, so initPanel and render compare it with
     * answers.size() before reading.
     */
    private int selectedAnswer;
    /**
     * Whether the command field accepts input; recomputed on every init.
     */
    private boolean canScript;

    /**
     * Camera offset: the world position shown at the canvas' top-left corner. Dragging and wheel
     * scrolling keep each axis at -200 or more, so the view can drift a little past the origin but
     * not far.
     */
    private int camX;
    private int camY;
    /**
     * Canvas rectangle in screen pixels, set in init from the screen size; sx/sy, inCanvas and the
     * scissor area in render read these.
     */
    private int canvasX;
    private int canvasY;
    private int canvasW;
    private int canvasH;
    /**
     * Left edge of the right panel; mouseScrolled treats the wheel at or right of it, below
     * canvasY, as panel scrolling.
     */
    private int panelX;
    /**
     * Index of the tile being moved by a left-button drag, or -1.
     */
    private int dragTile = -1;
    /**
     * True while a drag that started on empty canvas moves the camera; cleared on release.
     */
    private boolean panning;
    /**
     * Node and answer index of the port being dragged to create a link; -1 when no link drag is in
     * progress. mouseReleased consumes and resets both.
     */
    private int connectNode = -1;
    private int connectAnswer = -1;
    private int mouseXNow;
    private int mouseYNow;

    public DialogTreeScreen(Screen parent, NpcDialog dialog) {
        super(Component.translatable("gui.forbiddennpc.dialog.editor"));
        this.parent = parent;
        this.dialog = dialog;
        // autoLayout, node() and the preview all read nodes.get(0), so an empty dialog gets a
        // blank start node first.
        if (dialog.nodes.isEmpty()) {
            NpcDialog.Node start = new NpcDialog.Node();
            start.id = "start";
            start.text = "";
            dialog.nodes.add(start);
        }
        // Only nodes whose px is still negative are placed here; tiles the user already moved keep
        // their spot.
        autoLayout(false);
        // Returning from an errand or route edit: restore the same
        // tile/answer selection and the view where it was.
        if (resume != null) {
            // resume is static, so it outlives the screen that set it; consuming it here and
            // nulling it means only the first editor built after the world edit restores that
            // view.
            selected = resume[0];
            selectedAnswer = resume[1];
            detailsPage = resume[2];
            camX = resume[3];
            camY = resume[4];
            resume = null;
        }
    }

    /**
     * Returns the selected node after clamping selected into 0..size-1, e.g. a selection of 5 left
     * over after the list shrank to three nodes becomes 2. The list stays non-empty because the
     * constructor adds a start node and deleteSelected never removes index 0.
     */
    private NpcDialog.Node node() {
        selected = Math.max(0, Math.min(selected, dialog.nodes.size() - 1));
        return dialog.nodes.get(selected);
    }

    /**
     * Assigns positions. A breadth-first walk from the first node gives each reachable node its
     * link depth (fewest answer hops), which becomes the column: px = 10 + depth * 190. Nodes the
     * walk never reaches share one extra column after the deepest. With force false only nodes
     * whose px is negative are placed; with force true every node is moved.
     */
    private void autoLayout(boolean force) {
        Map<String, Integer> depth = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        String start = dialog.nodes.get(0).id;
        depth.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            int idx = dialog.indexOf(current);
            if (idx < 0) continue;
            for (NpcDialog.Answer answer : dialog.nodes.get(idx).answers) {
                // Only targets that are real nodes and not yet seen get a depth, so each node
                // keeps its first, smallest depth and links that loop back cannot requeue a node,
                // which lets the walk end.
                if (dialog.indexOf(answer.target) >= 0 && !depth.containsKey(answer.target)) {
                    depth.put(answer.target, depth.get(current) + 1);
                    queue.add(answer.target);
                }
            }
        }
        int maxDepth = 0;
        for (int d : depth.values()) maxDepth = Math.max(maxDepth, d);
        Map<Integer, Integer> stacked = new HashMap<>();
        for (NpcDialog.Node node : dialog.nodes) {
            if (!force && node.px >= 0) continue;
            // Unreachable nodes get depth maxDepth + 1; e.g. with nodes at depths 0 to 2, an
            // orphan lands in column 3 at px 580.
            int d = depth.getOrDefault(node.id, maxDepth + 1);
            // stacked holds the next free y per column, starting at 10. A node with two answers is
            // 54 high, so the next node in that column starts at 10 + 54 + 18 = 82. Nodes skipped
            // in non-force mode do not advance this counter.
            int next = stacked.getOrDefault(d, 10);
            node.px = 10 + d * 190;
            node.py = next;
            stacked.put(d, next + tileH(node) + 18);
        }
    }

    /**
     * Tile height: 26 pixels for header and text preview, 12 per answer row (at least one row,
     * used by the no-answers note), plus 4 of padding. Zero or one answer gives 42, three answers
     * give 66. portAt and render place answer rows and ports with the same 26 + a * 12 offsets.
     */
    private int tileH(NpcDialog.Node node) {
        return 26 + Math.max(1, node.answers.size()) * 12 + 4;
    }

    /**
     * World-to-screen conversion: a node at px 300 with camX 100 and canvasX 8 is drawn at x 208.
     * sy does the same vertically.
     */
    private int sx(NpcDialog.Node node) {
        return canvasX + node.px - camX;
    }

    private int sy(NpcDialog.Node node) {
        return canvasY + node.py - camY;
    }

    // Undo: snapshots of dialog.save(), one per rebuild that changed the dialog.
    private final ArrayDeque<CompoundTag> history = new ArrayDeque<>();
    /**
     * Dialog snapshot taken at the previous init; the next init pushes it onto history only if the
     * dialog changed since, so rebuilds that change nothing (scrolling, selection) add no undo
     * steps. The history deque keeps the newest snapshot at its head and at most 40.
     */
    private CompoundTag lastState;

    // Right panel scroll.
    private int panelScroll;
    /**
     * Largest allowed panelScroll, computed in init from how far the panel widgets reach below
     * panelLimit(); 0 means everything fits and the wheel over the panel falls through to the
     * canvas check.
     */
    private int panelMax;
    // Answer details page: 0 = answer, 1 = walk settings.
    private int detailsPage;

    // Dialog preview — a read-only playthrough of the tree.
    private String previewId;
    /**
     * Number of characters revealed so far; a float so a fractional dialog.speed still accumulates
     * across ticks.
     */
    private float previewShown;
    /**
     * Translation key of the closing message once the run has left the tree (shop, missions or an
     * end); while it is non-null previewText is empty and any click or choice restarts from the
     * first node.
     */
    private String previewEnd;

    /**
     * Rebuilds the whole screen: top buttons, the panel for the current selection, then per-widget
     * clipping of the panel. It runs on first open, on each rebuildWidgets call and whenever the
     * screen is shown again after a picker or sub-screen, so the layout values that render reads
     * are refreshed here.
     */
    @Override
    protected void init() {
        CompoundTag now = dialog.save();
        // Pushing the old state only when the new one differs keeps no-op rebuilds out of the undo
        // stack; text typed into a box without a rebuild joins the snapshot taken at the next
        // rebuild. The cap of 40 drops the oldest snapshot from the tail.
        if (lastState != null && !now.equals(lastState)) {
            history.push(lastState);
            while (history.size() > 40) history.removeLast();
        }
        lastState = now;
        // Commands are editable in singleplayer or with permission level 2.
        canScript = minecraft.hasSingleplayerServer()
                || minecraft.player.hasPermissions(2);
        // Layout: the canvas starts at (8, 30) and stops 8 pixels short of the panel and of the
        // bottom edge.
        canvasX = 8;
        canvasY = 30;
        panelX = width - SIDE - 8;
        canvasW = panelX - 8 - canvasX;
        canvasH = height - canvasY - 8;

        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.add"), btn -> {
            // The new node is placed in world coordinates at the centre of the visible canvas,
            // shifted left by half a tile so it appears centred; newNode clamps negative results
            // to 0.
            NpcDialog.Node node = newNode(camX + canvasW / 2 - TILE_W / 2, camY + canvasH / 2 - 20);
            selected = dialog.nodes.indexOf(node);
            rebuildWidgets();
        }).bounds(canvasX, 6, 96, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.layout"), btn -> {
            // A forced layout repositions every node by link depth and resets the camera so column
            // 0 is in view again; no rebuild follows since render reads positions each frame.
            autoLayout(true);
            camX = 0;
            camY = 0;
        }).bounds(canvasX + 100, 6, 86, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.layout_hint"))).build());
        // Preview a dialog: a read-only run through the tree, so the
        // builder can feel the dialog without leaving the editor.
        addRenderableWidget(FlatButton.of(Component.translatable(
                previewId == null ? "gui.forbiddennpc.tree.preview" : "gui.forbiddennpc.tree.preview_stop"), btn -> {
            // The button label and style depend on previewId, so both branches rebuild to swap
            // between start and stop.
            if (previewId == null) {
                // Shift = start from the SELECTED tile
                startPreview(hasShiftDown() ? node().id : dialog.nodes.get(0).id);
            } else {
                previewId = null;
            }
            rebuildWidgets();
        }).bounds(canvasX + 190, 6, 86, 18)
                .style(previewId == null ? FlatButton.Style.NORMAL : FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.preview_hint"))).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.save"), btn -> {
            // Save hands the dialog to NpcScreen.sendDialog and then leaves; Cancel below leaves
            // without that call, but edits already written into the dialog object remain in it.
            NpcScreen.sendDialog(dialog);
            minecraft.setScreen(parent);
        }).bounds(panelX + SIDE - 140, 6, 68, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"),
                btn -> minecraft.setScreen(parent)).bounds(panelX + SIDE - 68, 6, 68, 18).build());

        // Children added from here on belong to the panel; the loop below clips only those, not
        // the top buttons.
        int before = children().size();
        initPanel();
        // Clip the right panel: widgets scrolled out of the panel area are hidden.
        int panelMaxY = panelLimit();
        int contentBottom = 0;
        for (int i = before; i < children().size(); i++) {
            // The delete button (placed at height - 30) and the pinned item-tag button sit outside
            // the scrolling area, so they neither count toward the content height nor get hidden.
            if (children().get(i) instanceof AbstractWidget w && w.getY() != height - 30 && w != itemTagButton) {
                // Adding panelScroll back gives the unscrolled bottom, so contentBottom, and with
                // it panelMax, is the same at every scroll position.
                contentBottom = Math.max(contentBottom, w.getY() + w.getHeight() + panelScroll);
                // A widget shows only when it lies fully between the panel header (canvasY + 16)
                // and panelLimit(); partly covered widgets are hidden rather than cut.
                w.visible = w.getY() >= canvasY + 16 && w.getY() + w.getHeight() <= panelMaxY;
            }
        }
        // Example: if the content would end at y 520 and the limit is 446, panelMax is 520 - 446 +
        // 6 = 80 pixels of scrolling.
        panelMax = Math.max(0, contentBottom - panelMaxY + 6);
        if (panelScroll > panelMax) {
            panelScroll = panelMax;
            // Because panelMax does not depend on the scroll offset, the nested init finds
            // panelScroll in range and does not rebuild a second time.
            rebuildWidgets(); // re-place the widgets at the clamped scroll
        }
    }

    /** Where the right-side widgets stop: above the delete button if there is one. */
    private int panelLimit() {
        // With a node other than the start selected, the delete button covers height - 30 to
        // height - 10, so panel content must end 4 pixels above it at height - 34.
        return selected > 0 ? height - 34 : height - 8;
    }

    /**
     * Appends a node with a fresh id from dialog.newId() at the given world position, clamped to
     * non-negative coordinates like tile dragging. Callers select or link it themselves.
     */
    private NpcDialog.Node newNode(int px, int py) {
        NpcDialog.Node node = new NpcDialog.Node();
        node.id = dialog.newId();
        node.px = Math.max(0, px);
        node.py = Math.max(0, py);
        dialog.nodes.add(node);
        return node;
    }

    /**
     * Builds the right panel top to bottom while advancing y. render draws the section labels from
     * these same steps (68, 22, 30, 22 per answer, 22 for the add button), so changing a step here
     * also means changing ansLabelY and detailsY in render.
     */
    private void initPanel() {
        NpcDialog.Node node = node();
        int x = panelX + 6;
        // Every panel widget is shifted up by panelScroll; init then hides those outside the
        // visible band instead of drawing them clipped.
        int y = canvasY + 16 + 2 - panelScroll; // clipping handles visibility
        int w = SIDE - 12;

        MultiLineEditBox body = addRenderableWidget(new MultiLineEditBox(font, x, y, w, 54,
                Component.translatable("gui.forbiddennpc.dialog.text_hint"),
                Component.translatable("gui.forbiddennpc.dialog.text")));
        body.setCharacterLimit(1000);
        body.setValue(node.text);
        // Text edits go straight into node.text without a rebuild, so the tile preview on the
        // canvas updates on the next frame.
        body.setValueListener(value -> node.text = value);
        // Append an [item:id] tag to the node text.
        itemTagButton = addRenderableWidget(FlatButton.of(Component.literal("\u263a+"), btn ->
                minecraft.setScreen(new ItemPickerScreen(this,
                        id -> node.text = node.text + "[item:" + id + "]")))
                .bounds(x + w - 30, canvasY + 2, 30, 14)
                .style(FlatButton.Style.GHOST)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.emote_hint"))).build());
        // The body box is 54 high; the extra 14 pixels separate it from the next row. The item-tag
        // button ignores panelScroll and stays at canvasY + 2 in the header, which is why init
        // leaves it out of clipping.
        y += 68;

        // Node voice line, animation and mood
        int bw = (w - 4) / 3;
        // The row is split into thirds: with w = 238, bw is 78 for the voice box and the animation
        // picker, and the mood picker takes the remaining 78.
        EditBox voice = addRenderableWidget(new FlatEdit(font, x, y, bw, 18,
                Component.translatable("gui.forbiddennpc.dialog.voice")));
        voice.setMaxLength(128);
        voice.setValue(node.voice);
        voice.setHint(Component.translatable("gui.forbiddennpc.dialog.voice").withStyle(ChatFormatting.DARK_GRAY));
        // Stored trimmed, so stray spaces around a voice name are not saved.
        voice.setResponder(v -> node.voice = v.trim());
        voice.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.voice_hint")));
        addRenderableWidget(Widgets.animPicker(x + bw + 2, y - 1, bw,
                node.anim, Component.translatable("gui.forbiddennpc.dialog.anim"), v -> node.anim = v));
        // Mood picker
        FlatCycle<String> mood = addRenderableWidget(FlatCycle
                .<String>builder(m -> Component.translatable("gui.forbiddennpc.mood." + (m.isEmpty() ? "none" : m)))
                .withValues(List.of(NpcLook.MOODS)).withInitialValue(node.mood)
                .displayOnlyValue()
                .create(x + bw * 2 + 4, y - 1, w - bw * 2 - 4, 20,
                        Component.translatable("gui.forbiddennpc.mood"), (b, v) -> node.mood = v));
        mood.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.mood_hint")));
        y += 22;

        // Camera shot for this node
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cine.page_btn",
                node.shot.isEmpty() ? Component.translatable("gui.forbiddennpc.cine.default")
                        : Component.translatable("gui.forbiddennpc.cine.talk." + node.shot)),
                btn -> minecraft.setScreen(new CineScreen(this, node.shot, s -> node.shot = s)))
                .bounds(x, y, w, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cine.page_hint"))).build());
        // The 30-pixel step leaves room for the answers heading that render draws 18 pixels into
        // this gap.
        y += 30;

        for (int i = 0; i < node.answers.size(); i++) {
            final int index = i;
            NpcDialog.Answer answer = node.answers.get(i);
            // Drag grip: grab the row and drop it on another to reorder.
            addRenderableWidget(new DragHandle(x, y, 18, i, node.answers.size(), 22, w,
                    (from, to) -> {
                        // Removes the dragged answer and inserts it at the drop index; the (int)
                        // cast makes Java pick remove(int index) rather than remove(Object). The
                        // moved answer stays selected.
                        node.answers.add(to, node.answers.remove((int) from));
                        selectedAnswer = to;
                        rebuildWidgets();
                    }));
            EditBox text = addRenderableWidget(new FlatEdit(font, x + 14,
                    y, w - 166, 18, Component.translatable("gui.forbiddennpc.dialog.answer")));
            text.setMaxLength(128);
            text.setValue(answer.text);
            text.setResponder(v -> answer.text = v);
            addRenderableWidget(targetCycle(x + w - 126, y - 1, 78, answer));
            // Wand: edit this answer's errand in the world; highlighted when one is set.
            final int selectedNode = selected;
            // selectedNode was copied before this lambda, so the resume state and errand key name
            // the node this panel was built for. The dialog goes to NpcScreen.sendDialog before
            // ErrandEdit.start, which gets a key naming the answer by node and answer index;
            // resume stores page 1 so the next editor opens on the walk page.
            addRenderableWidget(FlatButton.of(Component.empty(), btn -> {
                selectedAnswer = index;
                detailsPage = 1;
                resume = new int[]{selectedNode, index, 1, camX, camY};
                NpcScreen.sendDialog(dialog);
                ErrandEdit.start("answer:" + selectedNode + ":" + index, -2);
            }).bounds(x + w - 150, y - 1, 22, 20)
                    .style(answer.errand.isSet() ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL)
                    .item(Wand.icon())
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.wand_hint"))).build());
            // Gear: show this answer's details below; a dot marks that
            // something is set there.
            int gearCount = (answer.command.isEmpty() && answer.condition.isEmpty()
                    && answer.flags.isEmpty() && answer.needItem.isEmpty()
                    && answer.script.isEmpty()) ? 0 : 1;
            // gearCount is only 0 or 1: the gear gets a dot when any of command, condition, flags,
            // required item or script is set; reply, quest and errand do not count.
            FlatButton gear = addRenderableWidget(FlatButton.of(Component.literal(gearCount != 0 ? "⚙•" : "⚙"), btn -> {
                selectedAnswer = index;
                rebuildWidgets();
            }).bounds(x + w - 46, y - 1, 22, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.cmd_hint"))).build());
            gear.setSelected(index == selectedAnswer);
            addRenderableWidget(FlatButton.of(Component.literal("✕"), btn -> {
                // Deleting an answer moves the details selection back to the first answer, since
                // later indices shift down by one.
                node.answers.remove(index);
                selectedAnswer = 0;
                rebuildWidgets();
            }).bounds(x + w - 22, y - 1, 22, 20).style(FlatButton.Style.DANGER).build());
            y += 22;
        }
        // No add button once MAX_ANSWERS is reached; render matches this by adding its extra 22
        // pixels only while the count is below the limit.
        if (node.answers.size() < MAX_ANSWERS) {
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.add_answer"), btn -> {
                NpcDialog.Answer answer = new NpcDialog.Answer();
                answer.text = "...";
                node.answers.add(answer);
                selectedAnswer = node.answers.size() - 1;
                rebuildWidgets();
            }).bounds(x, y, w, 18).build());
            y += 22;
        }

        // Details of the selected answer, on two pages: general and walk settings.
        if (selectedAnswer < node.answers.size()) {
            NpcDialog.Answer answer = node.answers.get(selectedAnswer);
            int headW = 58;
            FlatButton tabMore = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.page_more"), btn -> {
                detailsPage = 0;
                rebuildWidgets();
            }).bounds(x + w - headW * 2 - 2, y - 2, headW, 13).style(FlatButton.Style.TAB).build());
            tabMore.setSelected(detailsPage == 0);
            FlatButton tabWalk = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.page_walk"), btn -> {
                detailsPage = 1;
                rebuildWidgets();
            }).bounds(x + w - headW, y - 2, headW, 13).style(FlatButton.Style.TAB).build());
            tabWalk.setSelected(detailsPage == 1);
            y += 12;

            // The walk page ends the panel here, so it adds the delete button itself before
            // returning; the one at the end of initPanel is not reached on this path.
            if (detailsPage == 1) {
                errandPanel(answer, x, y, w);
                if (selected > 0) {
                    addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.delete"), btn -> deleteSelected())
                            .bounds(x, height - 30, w, 20).style(FlatButton.Style.DANGER).build());
                }
                return;
            }
            // Condition row; with FTB Quests a picker appends the chosen
            // tokens to the condition instead of replacing it.
            boolean ftbCond = NpcCondition.FTB;
            // The condition box narrows by 24 pixels when the quest picker button is shown beside
            // it.
            EditBox cond = addRenderableWidget(new FlatEdit(font, x, y, ftbCond ? w - 24 : w, 18,
                    Component.translatable("gui.forbiddennpc.dialog.answer_cond")));
            cond.setMaxLength(256);
            cond.setValue(answer.condition);
            cond.setHint(Component.translatable("gui.forbiddennpc.tree.cond_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            cond.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
            cond.setResponder(v -> answer.condition = v.trim());
            if (ftbCond) {
                // Picked tokens are appended after a space to a non-blank condition, so existing
                // conditions are kept; a blank condition is replaced.
                addRenderableWidget(FlatButton.of(Component.literal("★"), btn -> QuestPickerScreen.open(this,
                                tokens -> answer.condition =
                                        answer.condition.isBlank() ? tokens : answer.condition.trim() + " " + tokens))
                        .bounds(x + w - 20, y - 1, 20, 20).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.pick_hint"))).build());
            }
            y += 22;
            // Flags row
            EditBox flags = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                    Component.translatable("gui.forbiddennpc.dialog.flags")));
            flags.setMaxLength(128);
            flags.setValue(answer.flags);
            flags.setHint(Component.translatable("gui.forbiddennpc.tree.flags_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            flags.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.flags_hint")));
            flags.setResponder(v -> answer.flags = v.trim());
            y += 22;
            // Command row — editable only when scripting is allowed
            EditBox command = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                    Component.translatable("gui.forbiddennpc.dialog.cmd")));
            command.setMaxLength(512);
            command.setValue(answer.command);
            // Without permission the box still shows the stored command but rejects input; the
            // tooltip explains which state applies, numbering answers from 1.
            command.setEditable(canScript);
            command.setHint(Component.translatable("gui.forbiddennpc.tree.cmd_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            command.setTooltip(Tooltip.create(canScript
                    ? Component.translatable("gui.forbiddennpc.dialog.cmd_for", selectedAnswer + 1)
                    : Component.translatable("gui.forbiddennpc.action_locked", selectedAnswer + 1)));
            command.setResponder(v -> answer.command = v);
            y += 22;
            // Required item; the toggle decides whether it is taken or kept
            addRenderableWidget(FlatButton.of(needLabel(answer), btn ->
                            minecraft.setScreen(new ItemPickerScreen(this, answer.needCount,
                                    (id, count) -> {
                                        // Picked id and count are stored together; returning from
                                        // the picker reinitialises this screen, which refreshes
                                        // the label from needLabel and the take toggle's active
                                        // state.
                                        answer.needItem = id;
                                        answer.needCount = count;
                                    },
                                    () -> {
                                        // Clearing the required item also resets the count to 1.
                                        answer.needItem = "";
                                        answer.needCount = 1;
                                    })))
                    .bounds(x, y, w - 74, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.need_hint"))).build());
            FlatCycle<Boolean> take = addRenderableWidget(FlatCycle
                    .<Boolean>builder(t -> Component.translatable(t
                            ? "gui.forbiddennpc.dialog.take" : "gui.forbiddennpc.dialog.keep"))
                    .withValues(true, false).withInitialValue(answer.take)
                    .displayOnlyValue()
                    .create(x + w - 70, y, 70, 20, Component.empty(), (b, v) -> answer.take = v));
            // The take/keep toggle only matters with a required item, so it is greyed out while
            // needItem is empty; the state is read when the panel is built.
            take.active = !answer.needItem.isEmpty();
            take.setTooltip(Tooltip.create(
                    Component.translatable("gui.forbiddennpc.dialog.take_hint")));
            y += 24;

            // NPC reply when this answer is picked
            EditBox reply = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                    Component.translatable("gui.forbiddennpc.tree.reply")));
            reply.setMaxLength(256);
            reply.setValue(answer.reply);
            reply.setHint(Component.translatable("gui.forbiddennpc.tree.reply_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            reply.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.reply_tip")));
            reply.setResponder(v -> answer.reply = v);
            y += 22;

            // Quest bound to this answer
            List<String> quests = new ArrayList<>();
            Map<String, String> questNames = new HashMap<>();
            // The empty string is the no-quest entry and always comes first.
            quests.add("");
            for (Tag q : ClientNpcState.data.getList("Quests", Tag.TAG_COMPOUND)) {
                String qid = ((CompoundTag) q).getString("Id");
                quests.add(qid);
                // Quests without a title show their id instead.
                questNames.put(qid, ((CompoundTag) q).getString("Title").isEmpty()
                        ? qid : ((CompoundTag) q).getString("Title"));
            }
            // A quest id missing from the client list is still appended, so the cycle can start on
            // the answer's current value and opening the panel does not lose the binding.
            if (!quests.contains(answer.quest)) quests.add(answer.quest);
            FlatCycle<String> questPick = addRenderableWidget(FlatCycle
                    .<String>builder(q -> q.isEmpty() ? Component.translatable("gui.forbiddennpc.none")
                            : Component.literal(questNames.getOrDefault(q, q)))
                    .withValues(quests).withInitialValue(answer.quest)
                    .create(x, y, w, 20, Component.translatable("gui.forbiddennpc.tree.quest"),
                            (b, v) -> answer.quest = v));
            questPick.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.quest_hint")));
            y += 24;

            // Script bound to this answer
            List<String> scripts = new ArrayList<>();
            // Empty first means no script; blank and repeated script names from the client data
            // are skipped, and the answer's current script is appended if missing, as with quests.
            scripts.add("");
            for (Tag sc : ClientNpcState.data.getList("Scripts", Tag.TAG_COMPOUND)) {
                String name = ((CompoundTag) sc).getString("Name");
                if (!name.isEmpty() && !scripts.contains(name)) scripts.add(name);
            }
            if (!scripts.contains(answer.script)) scripts.add(answer.script);
            FlatCycle<String> scriptPick = addRenderableWidget(FlatCycle
                    .<String>builder(s -> s.isEmpty() ? Component.translatable("gui.forbiddennpc.none")
                            : Component.literal("\u26A1 " + s))
                    .withValues(scripts).withInitialValue(answer.script)
                    .create(x, y, w, 20, Component.translatable("gui.forbiddennpc.tree.script"),
                            (b, v) -> answer.script = v));
            scriptPick.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tree.script_hint")));
        }

        // The start node (index 0) never gets a delete button.
        if (selected > 0) {
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tree.delete"), btn -> deleteSelected())
                    .bounds(x, height - 30, w, 20).style(FlatButton.Style.DANGER).build());
        }
    }

    // ---- Dialog preview ---------------------------------------------------

    private String previewReply = "";
    /**
     * Screen rectangle of the preview panel, rewritten by renderPreview each frame and read by
     * previewClick.
     */
    private int[] previewBox = new int[4]; // x1,y1,x2,y2 of the panel, for clicks
    /**
     * Clickable answer rows from the last frame as {x1, y1, x2, y2, answer index}; cleared and
     * refilled on every renderPreview.
     */
    private final List<int[]> previewHits = new ArrayList<>();

    /**
     * Begins a run at the given node: clears the end state and reply, restarts the typewriter at 0
     * characters and resets the voice, then selects and centres the tile.
     */
    private void startPreview(String nodeId) {
        previewId = nodeId;
        previewEnd = null;
        previewReply = "";
        previewShown = 0;
        Voice.reset();
        focusNode(nodeId); // keep the previewed tile in view
    }

    /** Centre the view on a tile and select it. */
    private void focusNode(String nodeId) {
        // Unknown ids leave the view alone. Example: a tile at px 390 in a canvas 580 wide gives
        // camX = 390 + 70 - 290 = 170, centring the tile horizontally; camY puts its top 30 pixels
        // below the canvas top.
        int idx = dialog.indexOf(nodeId);
        if (idx < 0) return;
        selected = idx;
        selectedAnswer = 0;
        NpcDialog.Node node = dialog.nodes.get(idx);
        camX = node.px + TILE_W / 2 - canvasW / 2;
        camY = node.py - 30;
        rebuildWidgets(); // the panel must follow the selection
    }

    /** The line currently shown, with placeholders resolved. */
    private String previewText() {
        // Empty after the run ended or when the current id no longer exists, which stops tick and
        // leaves renderPreview with no text. Otherwise {player} and {npc} are replaced by the
        // local player's profile name and the NPC name from client data.
        if (previewEnd != null) return "";
        int idx = dialog.indexOf(previewId);
        if (idx < 0) return "";
        String npc = ClientNpcState.data.getString("Name");
        String player = minecraft.player == null ? "" : minecraft.player.getGameProfile().getName();
        // Colour codes made of & plus a digit, a to f, k to o or r are removed, so the typewriter
        // counts only visible characters.
        return dialog.nodes.get(idx).text.replace("{player}", player).replace("{npc}", npc)
                .replaceAll("&[0-9a-fk-or]", "");
    }

    @Override
    public void tick() {
        // Each client tick reveals dialog.speed more characters until the line is complete and
        // passes the current count to Voice.tick; nothing advances while no preview runs.
        super.tick();
        if (previewId == null) return;
        String text = previewText();
        if (previewShown < text.length()) {
            previewShown += dialog.speed; // typewriter speed of the dialog
            Voice.tick(dialog.voice, dialog.pitch, text, (int) previewShown);
        }
    }

    private void previewSkip() {
        // Skipping restarts from the first node once the run has ended, otherwise it reveals the
        // whole current line at once.
        String text = previewText();
        if (previewEnd != null) startPreview(dialog.nodes.get(0).id);
        else previewShown = text.length();
    }

    private void previewChoose(int index) {
        // Handles picking an answer, by click or by the 1 to 6 keys. After an end message any
        // choice restarts; while text is still typing the first choice only completes it;
        // out-of-range indices are ignored.
        if (previewEnd != null) {
            startPreview(dialog.nodes.get(0).id);
            return;
        }
        int idx = dialog.indexOf(previewId);
        if (idx < 0) return;
        NpcDialog.Node node = dialog.nodes.get(idx);
        // The first click while the text is still running finishes it
        if (previewShown < previewText().length()) {
            previewShown = previewText().length();
            return;
        }
        if (index < 0 || index >= node.answers.size()) return;
        NpcDialog.Answer answer = node.answers.get(index);
        // The picked answer's reply is shown above the next line.
        previewReply = answer.reply;
        // missions and trade end the run with their own message; a real node id continues there;
        // anything else, such as end or a removed node, shows the generic end message.
        if ("missions".equals(answer.target)) previewEnd = "gui.forbiddennpc.tree.preview_missions";
        else if ("trade".equals(answer.target)) previewEnd = "gui.forbiddennpc.tree.preview_shop";
        else if (dialog.indexOf(answer.target) >= 0) {
            // startPreview empties previewReply, so the reply is held in a local and put back to
            // appear above the next node's text.
            String reply = previewReply; // startPreview clears the reply
            startPreview(answer.target);
            previewReply = reply;
        } else {
            previewEnd = "gui.forbiddennpc.tree.preview_end";
        }
        // Mention the errand walk too.
        if (answer.errand.isSet()) {
            previewReply = (previewReply.isEmpty() ? "" : previewReply + "  ")
                    + I18n.get("gui.forbiddennpc.tree.preview_walk");
        }
    }

    private boolean previewClick(double mx, double my) {
        // A click inside the panel picks the answer under it, or skips
        // the text; clicks outside are not handled here.
        if (mx < previewBox[0] || mx > previewBox[2] || my < previewBox[1] || my > previewBox[3]) return false;
        // Clicks outside the panel returned false above so they reach widgets and the canvas.
        // Inside it, a click on an answer row chooses that answer; anywhere else skips, and the
        // click is consumed either way.
        for (int[] hit : previewHits) {
            if (mx >= hit[0] && mx <= hit[2] && my >= hit[1] && my <= hit[3]) {
                previewChoose(hit[4]);
                return true;
            }
        }
        previewSkip();
        return true;
    }

    /** The read-only run: a dialog panel over the canvas' bottom. */
    private void renderPreview(GuiGraphics g, int mx, int my) {
        // Draws the run as a box anchored to the canvas bottom, sized for the full line so it does
        // not grow while characters appear.
        previewHits.clear();
        int x = canvasX + 10;
        int w = canvasW - 20;
        String line = previewText();
        // Only the revealed prefix is wrapped and drawn; the cast truncates, so 3.7 revealed
        // characters show 3.
        String shown = line.substring(0, Math.min(line.length(), (int) previewShown));
        List<FormattedCharSequence> lines = font.split(Component.literal(shown), w - 16);
        NpcDialog.Node node = previewEnd == null && dialog.indexOf(previewId) >= 0
                ? dialog.nodes.get(dialog.indexOf(previewId)) : null;
        boolean done = previewShown >= line.length();
        // Answers appear only after the whole line is revealed and while the run is still inside
        // the tree.
        int answerCount = node != null && done ? node.answers.size() : 0;
        // Height comes from the full line. Example: a line wrapping to 2 rows, a reply and 3
        // answers give 22 + 20 + 42 + 12 + 8 = 104 pixels; an end message adds 14.
        int boxH = 22 + Math.max(1, font.split(Component.literal(line), w - 16).size()) * 10
                + answerCount * 14 + (previewReply.isEmpty() ? 0 : 12) + (previewEnd != null ? 14 : 0) + 8;
        int py = canvasY + canvasH - boxH - 6;
        previewBox = new int[]{x, py, x + w, py + boxH};
        g.fill(x, py, x + w, py + boxH, 0xEE0E1016);
        Panel.outline(g, x, py, w, boxH, Panel.ACCENT);
        String who = ClientNpcState.data.getString("Name");
        g.drawString(font, Component.literal("\u25B6 ").append(
                        Component.translatable("gui.forbiddennpc.tree.preview_title"))
                .append("  " + who), x + 8, py + 6, Panel.TITLE, false);
        int ty = py + 20;
        if (!previewReply.isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth("\u201E" + previewReply + "\u201D", w - 16),
                    x + 8, ty, 0xFFFFE08A, false);
            ty += 12;
        }
        if (previewEnd != null) {
            g.drawString(font, Component.translatable(previewEnd), x + 8, ty, Panel.MUTED, false);
            return;
        }
        for (FormattedCharSequence seq : lines) {
            g.drawString(font, seq, x + 8, ty, 0xFFFFFFFF, false);
            ty += 10;
        }
        if (node == null || !done) return; // typewriter still running or dead end
        // Answer rows are aligned to the box bottom, 14 pixels apart, so with 3 answers the first
        // starts 50 pixels above the bottom edge.
        int ay = py + boxH - 8 - answerCount * 14;
        for (int i = 0; i < answerCount; i++) {
            NpcDialog.Answer answer = node.answers.get(i);
            // The number matches the 1 to 6 keys; & codes are stripped for display only.
            String label = (i + 1) + ". " + answer.text.replaceAll("&.", "");
            // Tags mark a condition, quest, errand or script on the answer
            String tags = (answer.condition.isEmpty() ? "" : " [?]")
                    + (answer.quest.isEmpty() ? "" : " [Q]")
                    + (answer.errand.isSet() ? " [\u2192]" : "")
                    + (answer.script.isEmpty() ? "" : " [\u26A1]");
            boolean hover = mx >= x + 6 && mx <= x + w - 6 && my >= ay - 2 && my < ay + 12;
            if (hover) g.fill(x + 4, ay - 2, x + w - 4, ay + 11, 0x33FFFFFF);
            g.drawString(font, font.plainSubstrByWidth(label, w - 60), x + 10, ay,
                    hover ? Panel.ACCENT : 0xFFD9DEE8, false);
            g.drawString(font, tags, x + w - 8 - font.width(tags), ay, 0xFFC9A6FF, false);
            // The hit rectangle matches the hover highlight, so what lights up is what
            // previewClick accepts.
            previewHits.add(new int[]{x + 4, ay - 2, x + w - 4, ay + 11, i});
            ay += 14;
        }
    }

    /** Walk settings for the selected answer's errand. */
    private void errandPanel(NpcDialog.Answer answer, int x, int y, int w) {
        // Builds the walk page for one answer; the widgets write into that answer's errand object.
        NpcErrand errand = answer.errand;
        int half = (w - 4) / 2;

        // Edit this answer's errand in the world; the view is restored on return.
        int selectedNode = selected;
        // Node and answer indices are copied at build time so the lambdas below name the answer
        // this page was built for.
        int selectedAnswerIdx = selectedAnswer;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.pick"), btn -> {
            // Same hand-off as the wand button in the answer row, except the stored page is the
            // current one, so the view returns to this walk page.
            resume = new int[]{selectedNode, selectedAnswerIdx, detailsPage, camX, camY};
            NpcScreen.sendDialog(dialog);
            ErrandEdit.start("answer:" + selectedNode + ":" + selectedAnswerIdx, -2);
        }).bounds(x, y, w, 20).style(FlatButton.Style.PRIMARY).item(Wand.icon())
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.pick_hint"))).build());
        y += 22;

        // Place and facing of the errand, drawn as text in render()
        errandInfo = new Component[]{
                ErrandUi.placeText(errand),
                ErrandUi.faceText(errand)};
        // Place and facing are not widgets; render draws errandInfo at errandInfoY, and this step
        // reserves room for its two 10-pixel lines.
        errandInfoY = y;
        y += 22;

        // Animation during the errand
        addRenderableWidget(Widgets.animPicker(x, y, w, errand.anim,
                Component.translatable("gui.forbiddennpc.errand.anim"), v -> errand.anim = v));
        // The errand time slider below runs from 1 to 120 in steps of 1 and is shown and stored as
        // an int.
        y += 24;

        // Errand time + the item to bring
        addRenderableWidget(new ValueSlider(x, y, half, 1, 120, 1, errand.time,
                v -> Component.translatable("gui.forbiddennpc.errand.time", (int) v),
                v -> errand.time = (int) v));
        // The bring button shows an item only when errand.item parses as a resource location and
        // is registered; otherwise it shows the none label.
        ItemStack carried = ItemStack.EMPTY;
        ResourceLocation brought = ResourceLocation.tryParse(errand.item);
        if (brought != null && BuiltInRegistries.ITEM.containsKey(brought)) {
            carried = new ItemStack(
                    BuiltInRegistries.ITEM.get(brought), errand.count);
        }
        addRenderableWidget(FlatButton.of(carried.isEmpty()
                        ? Component.translatable("gui.forbiddennpc.errand.bring_none")
                        : Component.literal(errand.count + "× " + carried.getHoverName().getString()),
                        btn -> minecraft.setScreen(new ItemPickerScreen(this, errand.count,
                                (id, count) -> {
                                    errand.item = id;
                                    errand.count = count;
                                },
                                () -> errand.item = "")))
                .bounds(x + half + 4, y, half, 20).item(carried)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.bring_hint"))).build());
        y += 24;

        // Hold toggle
        addRenderableWidget(FlatCycle.onOffBuilder(errand.hold)
                .create(x, y, half, 20, Component.translatable("gui.forbiddennpc.errand.hold"),
                        (b, v) -> errand.hold = v));
        // Reset all walk settings in one click
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.clear"), btn -> {
            // Replaces the whole errand with a fresh NpcErrand instead of clearing fields one by
            // one, then rebuilds so every widget on this page reads the new object.
            answer.errand = new NpcErrand();
            rebuildWidgets();
        }).bounds(x + half + 4, y, half, 20).style(FlatButton.Style.DANGER).build());
        y += 24;

        // Record a route in the world for this answer
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.record_route"), btn -> {
            // Route recording: store the view, send the dialog, switch the client to record mode,
            // start the recorder for this answer, and close the screen so the player can move in
            // the world.
            resume = new int[]{selectedNode, selectedAnswerIdx, detailsPage, camX, camY};
            NpcScreen.sendDialog(dialog);
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            PathRecorder.start("answer:" + selectedNode + ":" + selectedAnswerIdx, false);
            minecraft.setScreen(null); // close the screen to record
        }).bounds(x, y, w - 24, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.record_route_hint"))).build());
        FlatButton clearRoute = addRenderableWidget(FlatButton.of(Component.literal("✕"), btn -> {
            errand.route.clear();
            rebuildWidgets();
        }).bounds(x + w - 22, y, 22, 18).build());
        // The clear-route button is only clickable while the route has points.
        clearRoute.active = !errand.route.isEmpty();
        y += 22;

        // What the NPC says during the errand
        EditBox say = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                Component.translatable("gui.forbiddennpc.errand.say")));
        // Text the NPC says on the errand, up to 256 characters, stored untrimmed.
        say.setMaxLength(256);
        say.setValue(errand.say);
        say.setHint(Component.translatable("gui.forbiddennpc.errand.say_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        say.setResponder(v -> errand.say = v);
    }

    /**
     * Place and facing texts built by errandPanel; they persist between rebuilds, so render also
     * checks detailsPage and selectedAnswer before drawing them.
     */
    private Component[] errandInfo;
    private int errandInfoY;
    // Pinned in the panel header beside the node title; it does not scroll.
    private FlatButton itemTagButton;

    /**
     * Removes the selected node and points each answer that led to it at end, so no answer keeps
     * the removed id; the start node and out-of-range selections are left alone.
     */
    private void deleteSelected() {
        if (selected <= 0 || selected >= dialog.nodes.size()) return;
        String removedId = node().id;
        dialog.nodes.remove(selected);
        for (NpcDialog.Node other : dialog.nodes) {
            for (NpcDialog.Answer answer : other.answers) {
                if (answer.target.equals(removedId)) answer.target = "end";
            }
        }
        // Selection goes back to the start node because the removed index may now name a different
        // node or none.
        selected = 0;
        selectedAnswer = 0;
        rebuildWidgets();
    }

    /**
     * Button label for the required item: count, a × sign and the item description, cut to 160
     * pixels; an unregistered id is shown as typed.
     */
    private Component needLabel(NpcDialog.Answer answer) {
        if (answer.needItem.isEmpty()) return Component.translatable("gui.forbiddennpc.dialog.need_none");
        ResourceLocation id = ResourceLocation.tryParse(answer.needItem);
        String name = id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id).getDescription().getString()
                : answer.needItem;
        return Component.literal(font.plainSubstrByWidth(answer.needCount + "× " + name, 160));
    }

    /**
     * Target picker for an answer row. Values are end, trade, missions, each node id (including
     * the answer's own node) and finally NEW; a target not in this list starts on end.
     */
    private FlatCycle<String> targetCycle(int x, int y, int w, NpcDialog.Answer answer) {
        List<String> targets = new ArrayList<>();
        targets.add("end");
        targets.add("trade");
        targets.add("missions");
        for (NpcDialog.Node node : dialog.nodes) targets.add(node.id);
        targets.add(NEW);
        String initial = targets.contains(answer.target) ? answer.target : "end";
        return FlatCycle.<String>builder(this::targetLabel)
                .withValues(targets).withInitialValue(initial)
                .displayOnlyValue()
                .create(x, y, w, 20, Component.empty(), (b, v) -> {
                    // Cycling past the last node id lands on NEW. If the answer already points at
                    // that last node and it is still blank with no answers, the cycle wraps to end
                    // rather than piling up empty nodes.
                    NpcDialog.Node last = dialog.nodes.get(dialog.nodes.size() - 1);
                    if (NEW.equals(v) && answer.target.equals(last.id) && last.text.isBlank() && last.answers.isEmpty()) {
                        // Clicking on past the still untouched node this answer points at wraps to
                        // "end" instead of creating another node.
                        answer.target = "end";
                        rebuildWidgets();
                    } else if (NEW.equals(v)) {
                        NpcDialog.Node from = node();
                        // New nodes go one tile width plus 50 pixels right of the current node and
                        // 40 pixels lower per answer index, e.g. the third answer of a node at py
                        // 10 gets py 90.
                        NpcDialog.Node created = newNode(from.px + TILE_W + 50, from.py + from.answers.indexOf(answer) * 40);
                        answer.target = created.id;
                        rebuildWidgets();
                    } else {
                        // Picking an existing value only changes the target, without a rebuild;
                        // the canvas arrow follows on the next frame.
                        answer.target = v;
                    }
                });
    }

    /**
     * Node targets are labelled by their 1-based position in dialog.nodes, e.g. the third node
     * shows as → #3.
     */
    private Component targetLabel(String target) {
        if ("end".equals(target)) return Component.translatable("gui.forbiddennpc.dialog.end");
        if ("trade".equals(target)) return Component.translatable("gui.forbiddennpc.dialog.trade");
        if ("missions".equals(target)) return Component.translatable("gui.forbiddennpc.dialog.missions");
        if (NEW.equals(target)) return Component.translatable("gui.forbiddennpc.dialog.new").withStyle(ChatFormatting.GREEN);
        return Component.literal("→ #" + (dialog.indexOf(target) + 1));
    }

    private String preview(NpcDialog.Node node, int maxW) {
        // Single-line tile preview: newlines become spaces, & codes go, empty text shows ..., and
        // a trailing ellipsis marks text cut to maxW pixels.
        String text = node.text.replace('\n', ' ').replaceAll("&.", "").trim();
        if (text.isEmpty()) text = "...";
        return font.plainSubstrByWidth(text, maxW) + (font.width(text) > maxW ? "…" : "");
    }

    /**
     * Searches from the last node to the first because render draws tiles in list order, so the
     * topmost overlapping tile wins.
     */
    private int tileAt(double mx, double my) {
        for (int i = dialog.nodes.size() - 1; i >= 0; i--) {
            NpcDialog.Node node = dialog.nodes.get(i);
            int tx = sx(node);
            int ty = sy(node);
            if (mx >= tx && mx < tx + TILE_W && my >= ty && my < ty + tileH(node)) return i;
        }
        return -1;
    }

    /**
     * Ports sit centred on each tile's right edge at the answer row's mid-height, 26 + a * 12 + 4
     * below the tile top, and accept clicks within 5 pixels on each axis; render draws the dot at
     * the same spot.
     */
    private int[] portAt(double mx, double my) {
        for (int i = 0; i < dialog.nodes.size(); i++) {
            NpcDialog.Node node = dialog.nodes.get(i);
            for (int a = 0; a < node.answers.size(); a++) {
                int dotX = sx(node) + TILE_W;
                int dotY = sy(node) + 26 + a * 12 + 4;
                if (Math.abs(mx - dotX) <= 5 && Math.abs(my - dotY) <= 5) return new int[]{i, a};
            }
        }
        return null;
    }

    private boolean inCanvas(double mx, double my) {
        return mx >= canvasX && mx < canvasX + canvasW && my >= canvasY && my < canvasY + canvasH;
    }

    /**
     * Click order: an active preview gets first claim, then widgets, then the canvas, where ports
     * are tested before tiles because each port's left half overlaps its tile.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (previewId != null && previewClick(mx, my)) {
            return true;
        }
        if (super.mouseClicked(mx, my, button)) return true;
        if (!inCanvas(mx, my)) return false;
        int[] port = portAt(mx, my);
        if (port != null && button == 0) {
            connectNode = port[0];
            connectAnswer = port[1];
            return true;
        }
        int tile = tileAt(mx, my);
        if (tile >= 0) {
            // Selecting another tile resets the answer selection and rebuilds the panel; clicking
            // the selected tile again leaves the panel as it is.
            if (tile != selected) {
                selected = tile;
                selectedAnswer = 0;
                rebuildWidgets();
            }
            // Only the left button starts moving a tile; other buttons just select.
            if (button == 0) dragTile = tile;
            return true;
        }
        // A press on empty canvas with any button starts panning.
        panning = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mouseXNow = (int) mx;
        mouseYNow = (int) my;
        // Tile dragging takes priority over panning; the bounds check covers a list that shrank
        // since the press.
        if (dragTile >= 0 && dragTile < dialog.nodes.size()) {
            NpcDialog.Node node = dialog.nodes.get(dragTile);
            // Drag deltas are rounded to whole pixels and tiles cannot move to negative world
            // coordinates.
            node.px = Math.max(0, node.px + (int) Math.round(dx));
            node.py = Math.max(0, node.py + (int) Math.round(dy));
            return true;
        }
        if (panning) {
            // Panning moves the camera opposite to the mouse and stops at -200 on each axis.
            camX = Math.max(-200, camX - (int) Math.round(dx));
            camY = Math.max(-200, camY - (int) Math.round(dy));
            return true;
        }
        // While a link is dragged the event is swallowed; render draws the rubber band to the
        // current mouse position.
        if (connectNode >= 0) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Dropping a link on a different tile links to that node; on empty canvas it creates a
        // node with its top 10 pixels above the cursor and selects it; on the source tile or
        // outside the canvas nothing changes. The connect state is cleared and the panel rebuilt
        // in each case.
        if (connectNode >= 0) {
            NpcDialog.Node from = dialog.nodes.get(connectNode);
            if (connectAnswer < from.answers.size()) {
                NpcDialog.Answer answer = from.answers.get(connectAnswer);
                int tile = tileAt(mx, my);
                if (tile >= 0 && tile != connectNode) {
                    answer.target = dialog.nodes.get(tile).id;
                } else if (tile < 0 && inCanvas(mx, my)) {
                    // Screen-to-world conversion, the inverse of sx/sy: a drop at screen x 300
                    // with canvasX 8 and camX 100 gives px 392.
                    NpcDialog.Node created = newNode((int) mx - canvasX + camX, (int) my - canvasY + camY - 10);
                    answer.target = created.id;
                    selected = dialog.nodes.indexOf(created);
                    selectedAnswer = 0;
                }
            }
            connectNode = -1;
            connectAnswer = -1;
            rebuildWidgets();
            return true;
        }
        // A normal release ends tile dragging and panning.
        dragTile = -1;
        panning = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Over the panel with content to scroll, each wheel step moves 24 pixels clamped to
        // 0..panelMax, e.g. one step down from 70 with panelMax 80 gives 80; the panel is rebuilt
        // only if the offset changed, and the wheel is consumed even at the limits.
        if (mx >= panelX && my > canvasY && panelMax > 0) {
            int next = Math.max(0, Math.min(panelMax, panelScroll - (int) (deltaY * 24)));
            if (next != panelScroll) {
                panelScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        // On the canvas the wheel scrolls 30 pixels per step, vertically or with Shift
        // horizontally, with the same -200 floor as panning.
        if (inCanvas(mx, my)) {
            if (hasShiftDown()) camX = Math.max(-200, camX - (int) (deltaY * 30));
            else camY = Math.max(-200, camY - (int) (deltaY * 30));
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The preview swallows the keys: 1..6 choose an answer, Space just
        // skips the text, Esc closes the preview
        if (previewId != null && !(getFocused() instanceof EditBox)
                && !(getFocused() instanceof MultiLineEditBox)) {
            // These keys are taken only while no text box has focus, so digits and spaces typed
            // into a field still reach it during a preview.
            if (keyCode == 256) { previewId = null; rebuildWidgets(); return true; }
            if (keyCode >= 49 && keyCode <= 54) { previewChoose(keyCode - 49); return true; }
            if (keyCode == 32) { previewSkip(); return true; }
        }
        // Undo: Ctrl+Z steps back to the previous snapshot.
        if (keyCode == 90 && hasControlDown()
                && !(getFocused() instanceof EditBox) && !(getFocused() instanceof MultiLineEditBox)) {
            // Snapshots equal to the current state are discarded first so each undo visibly
            // changes something. Setting lastState to the loaded state keeps the rebuild's init
            // from pushing the pre-undo state back onto the stack. If only identical snapshots
            // were left, an action-bar message reports that nothing can be undone.
            CompoundTag now = dialog.save();
            while (!history.isEmpty() && history.peek().equals(now)) history.pop();
            if (history.isEmpty()) {
                minecraft.player.displayClientMessage(Component.translatable("msg.forbiddennpc.undo_empty"), true);
                return true;
            }
            dialog.load(history.pop());
            lastState = dialog.save();
            rebuildWidgets();
            return true;
        }
        // This key deletes the selected node when no text box is focused; deleteSelected ignores
        // the start node.
        if (keyCode == 261 && !(getFocused() instanceof EditBox)
                && !(getFocused() instanceof MultiLineEditBox)) {
            deleteSelected();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Escape and other close requests return to the parent without sending the dialog.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }

    /** View state kept while an errand or route is edited in the world; restored on reopen. */
    private static int[] resume; // {selectedNode, selectedAnswer, detailsPage, camX, camY}

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // Dims the screen, fills the canvas, draws a dot grid that moves with the camera, and
        // frames the panel.
        super.renderBackground(g, mx, my, partialTick);
        g.fill(0, 0, width, height, 0xC0101216);
        g.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, 0xFF15181E);
        Panel.outline(g, canvasX, canvasY, canvasW, canvasH, Panel.LINE);
        // floorMod keeps the offset in 0..19 for negative cameras too, so dots stay on world
        // multiples of 20: with camX 25 the first dot sits 15 pixels in, at world x 40.
        int stepX = Math.floorMod(-camX, 20);
        int stepY = Math.floorMod(-camY, 20);
        for (int x = canvasX + stepX; x < canvasX + canvasW; x += 20) {
            for (int y = canvasY + stepY; y < canvasY + canvasH; y += 20) {
                g.fill(x, y, x + 1, y + 1, 0xFF2A2F3A);
            }
        }
        Panel.frame(g, panelX, canvasY, SIDE, height - canvasY - 8);
    }

    private void hline(GuiGraphics g, int x1, int x2, int y, int color) {
        // One-pixel line including both end points, in either x order; vline does the same
        // vertically.
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    private void vline(GuiGraphics g, int x, int y1, int y2, int color) {
        g.fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, color);
    }

    /** 3-segment orthogonal connector with an end arrow. */
    private void arrow(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Orthogonal connector: if the target is more than 20 pixels to the right it goes right,
        // turns at the midpoint, and enters at the target's height.
        if (x2 > x1 + 20) {
            int mid = (x1 + x2) / 2;
            hline(g, x1, mid, y1, color);
            vline(g, mid, y1, y2, color);
            hline(g, mid, x2, y2, color);
        } else {
            // Backward link (loop) — route around below
            int out = x1 + 12;
            // Otherwise the link leaves 12 pixels right, drops to 30 below the lower end, runs
            // left to 12 pixels before the target, rises and enters from the left.
            int in = x2 - 12;
            int y = Math.max(y1, y2) + 30;
            hline(g, x1, out, y1, color);
            vline(g, out, y1, y, color);
            hline(g, in, out, y, color);
            vline(g, in, y, y2, color);
            hline(g, in, x2, y2, color);
        }
        // Arrowhead of three columns, 7, 5 and 3 pixels tall, narrowing toward x2 so it points
        // right.
        int ax = x2;
        g.fill(ax - 4, y2 - 3, ax - 3, y2 + 4, color);
        g.fill(ax - 3, y2 - 2, ax - 2, y2 + 3, color);
        g.fill(ax - 2, y2 - 1, ax - 1, y2 + 2, color);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // super.render draws the background and widgets first; the canvas content drawn afterwards
        // lies above the dimmed background.
        super.render(g, mx, my, partialTick);
        mouseXNow = mx;
        mouseYNow = my;
        // The title sits just right of the three canvas buttons, which end at canvasX + 276.
        g.drawString(font, title, canvasX + SIDE + 36, 11, Panel.TITLE, false);

        // Connectors and tiles are clipped to the canvas interior so scrolled-away parts do not
        // spill over the panel.
        g.enableScissor(canvasX + 1, canvasY + 1, canvasX + canvasW - 1, canvasY + canvasH - 1);

        // Connectors
        for (int i = 0; i < dialog.nodes.size(); i++) {
            NpcDialog.Node from = dialog.nodes.get(i);
            for (int a = 0; a < from.answers.size(); a++) {
                NpcDialog.Answer answer = from.answers.get(a);
                int x1 = sx(from) + TILE_W;
                int y1 = sy(from) + 26 + a * 12 + 4;
                int targetIdx = dialog.indexOf(answer.target);
                // Links of the selected tile use the accent colour.
                boolean hot = i == selected;
                if (targetIdx >= 0) {
                    NpcDialog.Node to = dialog.nodes.get(targetIdx);
                    // Node links run from just right of the port to one pixel before the target
                    // tile, entering 10 pixels below its top at header height.
                    arrow(g, x1 + 3, y1, sx(to) - 1, sy(to) + 10, hot ? Panel.ACCENT : 0xFF5A6478);
                } else {
                    boolean trade = "trade".equals(answer.target);
                    boolean missions = "missions".equals(answer.target);
                    // Any target that is not a node, including end and ids that no longer exist,
                    // gets a short stub and a labelled badge instead of an arrow; trade and
                    // missions have their own labels and colours, everything else reads as end.
                    hline(g, x1 + 3, x1 + 14, y1, 0xFF5A6478);
                    Component tag = Component.translatable(trade ? "gui.forbiddennpc.tree.trade"
                            : missions ? "gui.forbiddennpc.tree.missions" : "gui.forbiddennpc.tree.end");
                    g.fill(x1 + 15, y1 - 5, x1 + 15 + font.width(tag) + 6, y1 + 6,
                            trade ? 0xFF6A5A1E : missions ? 0xFF1E4F6A : 0xFF3A3F4B);
                    g.drawString(font, tag, x1 + 18, y1 - 3, 0xFFE0E0E0, false);
                }
            }
        }
        // While a link is dragged, a rubber-band connector follows the mouse from the port being
        // dragged.
        if (connectNode >= 0 && connectNode < dialog.nodes.size()) {
            NpcDialog.Node from = dialog.nodes.get(connectNode);
            int x1 = sx(from) + TILE_W + 3;
            int y1 = sy(from) + 26 + connectAnswer * 12 + 4;
            arrow(g, x1, y1, mx, my, 0xFFFFE08A);
        }

        // Tiles
        int hovered = inCanvas(mx, my) ? tileAt(mx, my) : -1;
        // Tiles are drawn in list order, so later nodes cover earlier ones, which is why tileAt
        // searches in reverse; hovered is only set inside the canvas.
        for (int i = 0; i < dialog.nodes.size(); i++) {
            NpcDialog.Node node = dialog.nodes.get(i);
            int x = sx(node);
            int y = sy(node);
            int height = tileH(node);
            boolean active = i == selected;
            // A shadow offset by 2 pixels, then body, outline and a header strip whose colour
            // marks the start node and the dialog's return node.
            g.fill(x + 2, y + 2, x + TILE_W + 2, y + height + 2, 0x60000000);
            g.fill(x, y, x + TILE_W, y + height, active ? 0xFF283247 : i == hovered ? 0xFF262B35 : 0xFF1F232B);
            Panel.outline(g, x, y, TILE_W, height, active ? Panel.ACCENT : 0xFF3A4150);
            g.fill(x + 1, y + 1, x + TILE_W - 1, y + 12, i == 0 ? 0xFF2E7D4F
                    : node.id.equals(dialog.returnNode) ? 0xFF6A4FA0 : 0xFF2F3644);
            // The start node and the return node get a marker
            String mark = "#" + (i + 1) + (i == 0 ? "  START"
                    : node.id.equals(dialog.returnNode) ? "  " + I18n.get("gui.forbiddennpc.tree.return") : "");
            // The header reads # and the 1-based index, plus START or the return label; a note
            // sign on the right marks nodes with an animation.
            g.drawString(font, mark, x + 4, y + 3, 0xFFFFFFFF, false);
            if (!node.anim.isEmpty()) {
                g.drawString(font, "\u266A", x + TILE_W - 10, y + 3, 0xFFFFE08A, false);
            }
            g.drawString(font, preview(node, TILE_W - 8), x + 4, y + 14, 0xFFE4E7EE, false);
            for (int a = 0; a < node.answers.size(); a++) {
                NpcDialog.Answer answer = node.answers.get(a);
                int ay = y + 26 + a * 12;
                String line = "› " + answer.text.replaceAll("&.", "");
                // Answers with a condition get a different color
                int lineCol = answer.condition.isEmpty() ? 0xFFAAB2C2 : 0xFFC9A6FF;
                // Answer rows are cut to fit beside the port; answers with a condition use a
                // distinct colour.
                g.drawString(font, font.plainSubstrByWidth(line, TILE_W - 14), x + 4, ay, lineCol, false);
                int dx = x + TILE_W;
                int dy = ay + 4;
                // The port dot lights up within the same 5-pixel tolerance portAt uses for clicks,
                // and is drawn hollow.
                boolean linkHot = Math.abs(mx - dx) <= 5 && Math.abs(my - dy) <= 5;
                g.fill(dx - 3, dy - 3, dx + 4, dy + 4, linkHot ? 0xFFFFE08A : Panel.ACCENT);
                g.fill(dx - 2, dy - 2, dx + 3, dy + 3, 0xFF15181E);
            }
            if (node.answers.isEmpty()) {
                g.drawString(font, Component.translatable("gui.forbiddennpc.tree.no_answers"), x + 4, y + 26, 0xFF6C7384, false);
            }
        }
        g.disableScissor();

        // Preview panel over the canvas bottom
        if (previewId != null) renderPreview(g, mx, my);

        // The panel header shows the selected node's 1-based number.
        g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.node", selected + 1),
                panelX + 8, canvasY + 6, Panel.TITLE, false);
        // Panel section labels — y from init, hidden along with the
        // widgets while they are scrolled out of the clip area.
        int limit = panelLimit();
        // Section labels use the same offsets as initPanel and show only when fully inside the
        // visible band, like the widget clipping in init; ansLabelY is canvasY + 126 before
        // scrolling, 12 pixels above the first answer row.
        int ansLabelY = canvasY + 18 + 68 + 22 + 18 - panelScroll;
        if (ansLabelY >= canvasY + 16 && ansLabelY + 9 <= limit) {
            g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.answers"), panelX + 8,
                    ansLabelY, Panel.MUTED, false);
        }
        if (selectedAnswer < node().answers.size()) {
            // detailsY is the y of the details tab row: the answer list starts at canvasY + 138,
            // each answer adds 22, and the add button 22 more while below MAX_ANSWERS.
            int detailsY = canvasY + 18 + 68 + 34 + 18 + node().answers.size() * 22
                    + (node().answers.size() < MAX_ANSWERS ? 22 : 0) - panelScroll;
            if (detailsY >= canvasY + 16 && detailsY + 10 <= limit) {
                g.drawString(font, font.plainSubstrByWidth(
                                Component.translatable("gui.forbiddennpc.tree.answer_details",
                                        selectedAnswer + 1).getString(), 110),
                        panelX + 8, detailsY + 1, Panel.MUTED, false);
            }
        }
        // Errand place and facing lines are drawn only on the walk page and only when both
        // 10-pixel lines fit in the visible band.
        if (errandInfo != null && detailsPage == 1 && selectedAnswer < node().answers.size()
                && errandInfoY >= canvasY + 16 && errandInfoY + 20 <= limit) {
            g.drawString(font, font.plainSubstrByWidth(errandInfo[0].getString(), SIDE - 16),
                    panelX + 8, errandInfoY + 1, Panel.MUTED, false);
            g.drawString(font, font.plainSubstrByWidth(errandInfo[1].getString(), SIDE - 16),
                    panelX + 8, errandInfoY + 11, Panel.MUTED, false);
        }
        if (panelMax > 0) { // scrollbar of the right panel
            int barX = panelX + SIDE - 3;
            int barY = canvasY + 16;
            int barH = limit - barY;
            // Thumb length is proportional to the visible share, at least 16: with a 400-pixel
            // track and panelMax 100 it is 400 * 400 / 500 = 320, and at panelScroll 50 it sits 40
            // pixels down.
            int thumb = Math.max(16, barH * barH / (barH + panelMax));
            int thumbY = barY + (int) ((barH - thumb) * (panelScroll / (float) panelMax));
            g.fill(barX, barY, barX + 2, barY + barH, 0x30FFFFFF);
            g.fill(barX, thumbY, barX + 2, thumbY + thumb, Panel.ACCENT);
        }
        // A help line is drawn just inside the canvas' bottom edge, cut to the canvas width.
        g.drawString(font, font.plainSubstrByWidth(
                Component.translatable("gui.forbiddennpc.tree.help").getString(), canvasW - 12),
                canvasX + 6, canvasY + canvasH - 12, 0xFF6C7384, false);
    }
}
