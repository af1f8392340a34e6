/*
 * Edits one ShopDesign (positioned elements plus window colours, size and switches) for the shop,
 * quest list, dialog, stall or cart, and sends it back through ClientNpcState or NpcScreen on
 * save. The constructor loads sample content and the stored design for the Mode, falling back to
 * an automatic layout when that design has no elements. init builds the top bar and side() builds
 * the tabbed column; most edits call rebuildWidgets so every control is recreated from the model.
 * Mouse handlers map screen points to canvas space with cx and cy to pick, drag, resize or
 * band-select, and render paints through ShopPainter under the zoom transform. Edits call
 * remember() first, which feeds the undo stacks.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.shop.MobView;
import com.veltalio.forbiddennpc.client.shop.ShopDesign;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.shop.StallParts;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Shops, Missions, the dialog window and the stall - one editor, one model. */
public class ShopDesignerScreen extends Screen {
    /**
     * Width of the right-hand side column in pixels. The canvas width, the canvas hit test, the
     * scroll-wheel split and the background panel are all measured by subtracting it from the
     * screen width, so changing it moves all of them together.
     */
    private static final int SIDE = 210;

    /** What the designer is dressing up. */
    public enum Mode { SHOP, MISSIONS, DIALOG, STALL, CART }
    /**
     * The screen shown again by onClose, which runs after a save as well as after Cancel.
     */
    private final Screen parent;
    /**
     * Fixed for the life of the screen. It decides where sample content and the stored design are
     * read from, which automatic layout Reset and Arrange use, which layout list the window tab
     * offers and which key Save writes.
     */
    private final Mode mode;
    /**
     * Not final because undo, Reset, import and template apply replace the whole object. Every
     * method therefore reads the field afresh instead of keeping its own reference to the design.
     */
    private ShopDesign design;

    /**
     * Sample content for trade cards, keyed by trade row index in shop mode and by 0 for the stall
     * and cart sample. Rows that fail the Valid test get no entry, so keys can have gaps.
     * ShopPainter paints from it, and layerName and the good picker read names from it.
     */
    private final Map<Integer, ShopPainter.View> views = new HashMap<>();
    /**
     * The indexes that really have content, in order: valid trade rows for the shop, quest indexes
     * for missions, and just 0 for stall and cart. The automatic layouts, Arrange and the good and
     * mission pickers all draw their choices from it.
     */
    private final List<Integer> trades = new ArrayList<>();

    // undo stacks
    private final Deque<net.minecraft.nbt.CompoundTag> history = new ArrayDeque<>();
    /**
     * States undone by Ctrl+Z, which redo pops back. remember() clears it, so any fresh edit after
     * an undo throws away the redo branch; history is capped at 60 snapshots.
     */
    private final Deque<net.minecraft.nbt.CompoundTag> future = new ArrayDeque<>();

    /**
     * Static, so preview stays on across reopenings. While it is on, selection chrome is hidden
     * and canvas clicks go to the painted buttons instead of selecting elements.
     */
    private static boolean preview = false;
    /**
     * Static element clipboard filled by Ctrl+C with El.copy results. Because it is shared,
     * elements copied in one designer can be pasted into another, including one opened in a
     * different Mode.
     */
    private static final java.util.List<ShopDesign.El> clip = new java.util.ArrayList<>();
    /**
     * The multi-selection. The code clears it whenever it would drop below two members, so it is
     * either empty or holds two or more; a single choice lives only in sel.
     */
    private final List<ShopDesign.El> group = new ArrayList<>();
    /**
     * Start positions of everything being dragged, captured on mouse-down. Keyed by identity so
     * two elements with equal fields stay distinct. snapLine also skips these elements as targets,
     * so a group does not snap to its own members.
     */
    private final Map<ShopDesign.El, int[]> starts = new java.util.IdentityHashMap<>();
    /**
     * Non-null only during a rubber-band drag that started on empty canvas; mouseReleased turns it
     * into a selection and sets it back to null.
     */
    private int[] marquee; // rubber band selection in canvas coordinates

    /** The last frame's painted buttons - what clicks in preview are tested against. */
    private final List<ShopPainter.Btn> lastButtons = new ArrayList<>();

    /**
     * Static, so the zoom level persists between openings. setZoom keeps it between 0.3 and 2.5 in
     * steps of 0.1.
     */
    private static float zoom = 1f;
    /** The page the shop window shows for editing. */
    private static int editPage = 1;
    /**
     * Static picks for the template, theme and layout cycles, remembered across openings until the
     * matching Apply button uses them.
     */
    private static int templatePick = 0;
    private static int themePick;
    /**
     * Shared by every Mode even though each Mode's layout list has a different length, so every
     * use clamps it with Math.min(layoutPick, length - 1).
     */
    private static int layoutPick;
    /**
     * Index into design.els, or -1 for nothing. selected() bounds-checks it, so an index left
     * stale by a list change yields null instead of an exception.
     */
    private int sel = -1;

    /**
     * Screen position of the design's top-left corner, computed in init to centre the scaled
     * window. The render pose scales around this point and cx and cy invert that scaling, so
     * element boxes from box() use the same origin.
     */
    private int ox, oy;
    /**
     * Horizontal room left for the canvas once the side column and margins are taken off; used for
     * centring and for the fit-zoom button.
     */
    private int canvasW;
    // canvas drag state
    private boolean moving, resizing;
    /**
     * grabX and grabY mean different things per drag. While moving they hold the offset from the
     * element's top-left to the mouse; while resizing they hold the absolute canvas point where
     * the handle was grabbed. handle indexes HANDLES and starts at the bottom-right corner.
     */
    private int grabX, grabY, startW, startH, startX, startY, handle = 4;
    /**
     * The element's scale at the start of a resize. Text and title elements change scale instead
     * of width and height, and the drag multiplies this value.
     */
    private float startScale;
    /**
     * Snap lines to draw, each {1, x} for a vertical line or {0, y} for a horizontal one in design
     * coordinates. snapLine fills it during a drag, mouseDragged clears it every event, and
     * mouseReleased clears it at the end.
     */
    private final List<int[]> guides = new ArrayList<>();
    /**
     * How far the side column is scrolled, and the largest useful scroll that side() computes from
     * the height of the built content.
     */
    private int sideScroll, sideMax;

    /**
     * Opens the designer on the shop window.
     */
    public ShopDesignerScreen(Screen parent) { this(parent, Mode.SHOP); }

    /** The side tabs. */
    private static final String[] TABS = {"add", "window", "colors", "element", "layers"};
    /**
     * Glyphs for the five side tabs, parallel to TABS; render draws the active one beside the
     * heading.
     */
    private static final String[] TAB_ICONS = {"\u271a", "\u25a3", "\u25d0", "\u270e", "\u2630"};
    /**
     * Static index into TABS, so the open tab survives reopening. Index 3 is the element tab that
     * a selection switches to automatically.
     */
    private static int sideTab = 1;
    /**
     * Static element sub-tab: 0 content, 1 look, 2 motion, 3 effects, matching the switch in
     * elementSection.
     */
    private static int elTab = 0;
    /**
     * The selection and group size that side() last reacted to. The value -2 marks the first
     * build, which records the state without hopping tabs. The layers list writes these itself so
     * its own clicks do not count as a new selection.
     */
    private int seenSel = -2, seenGroup = -1;
    /**
     * Static so that the tab to return to survives rebuilds; -1 means there is nothing to return
     * to.
     */
    private static int beforeAuto = -1; // the tab a selection hopped you out of
    /**
     * The stall and the cart share the part buttons, the placement controls and the smaller size
     * minimums.
     */
    private boolean stallMode() { return mode == Mode.STALL || mode == Mode.CART; }

    /**
     * Filled only in MISSIONS mode, keyed by quest index. render hands it to ShopPainter.missions
     * for one paint and then resets that field to an empty map.
     */
    private final Map<Integer, ShopPainter.MissionView> missionViews = new HashMap<>();

    /**
     * Chooses sample content and the design source by Mode; trades and views must be filled before
     * any automatic layout is built from them.
     */
    public ShopDesignerScreen(Screen parent, Mode mode) {
        // The title key takes the lower-case Mode name, so each Mode needs its own translation
        // entry.
        super(Component.translatable("gui.forbiddennpc.designer.title." + mode.name().toLowerCase(java.util.Locale.ROOT)));
        this.parent = parent;
        this.mode = mode;
        // Quest data and the stored design both come from ClientNpcState.data.
        if (mode == Mode.MISSIONS) {
            // Missions paint through the same engine, fed from the server's quest data.
            var level = net.minecraft.client.Minecraft.getInstance().level;
            // Type 10 is the NBT compound tag id, so only compound entries of the list are read.
            var quests = ClientNpcState.data.getList("Quests", 10);
            for (int i = 0; i < quests.size(); i++) {
                // Each quest becomes a painted view through MissionsScreen.view, and its index is
                // added to trades so the mission picker and the automatic mission layout can list
                // it.
                missionViews.put(i, MissionsScreen.view(i, quests.getCompound(i), level.registryAccess()));
                trades.add(i);
            }
            design = ShopDesign.load(ClientNpcState.data.getCompound("MissionDesign"));
            // An empty stored design, including one that was never saved, falls back to a card for
            // every quest.
            if (design.els.isEmpty()) design = ShopDesign.autoMissions(trades);
        } else if (mode == Mode.STALL || mode == Mode.CART) {
            // Stall and cart show one order - taken from the first valid trade row.
            ListTag rows = ClientNpcState.data.getList("TradeRows", 10);
            var level = net.minecraft.client.Minecraft.getInstance().level;
            ItemStack a = ItemStack.EMPTY, b = ItemStack.EMPTY, r = ItemStack.EMPTY;
            // Stops at the first row marked Valid. With no level or no valid row, all three stacks
            // stay empty and the sample is built from empty stacks.
            for (int i = 0; i < rows.size() && level != null; i++) {
                CompoundTag t = rows.getCompound(i);
                if (!t.getBoolean("Valid")) continue;
                RegistryAccess regs = level.registryAccess();
                a = ItemStack.parseOptional(regs, t.getCompound("A"));
                b = ItemStack.parseOptional(regs, t.getCompound("B"));
                r = ItemStack.parseOptional(regs, t.getCompound("R"));
                break;
            }
            // Note the argument order: the result stack comes first and then the two price stacks.
            // The resulting state is kept as sample so tryPart can change it in preview.
            sample = com.veltalio.forbiddennpc.client.shop.StallParts.sample(r, a, b);
            // The whole stall or cart previews a single good, stored in slot 0, so trade parts
            // always point at index 0.
            views.put(0, new ShopPainter.View(0, sample.a, sample.b, sample.item, null, sample.info,
                    -13730481, true, false, true, true));
            // trades holds just 0, the one sample slot.
            trades.add(0);
            boolean stall = mode == Mode.STALL;
            // The stall and the cart keep separate stored designs and separate automatic defaults.
            design = ShopDesign.load(ClientNpcState.data.getCompound(stall ? "StallDesign" : "CartDesign"));
            if (design.els.isEmpty()) design = stall ? ShopDesign.autoStall() : ShopDesign.autoCart();
        } else if (mode == Mode.DIALOG) {
            // Refreshes the shared dialog before its design tag is read.
            NpcDialogHolder.load();
            design = ShopDesign.load(NpcDialogHolder.dialog.design);
            if (design.els.isEmpty()) design = ShopDesign.autoDialog();
        } else {
            // Shop mode: each valid row becomes a view keyed by its row index. With rows 0 and 2
            // valid and row 1 not, trades is [0, 2] and views has no key 1.
            ListTag rows = ClientNpcState.data.getList("TradeRows", 10);
            var level = net.minecraft.client.Minecraft.getInstance().level;
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag t = rows.getCompound(i);
                if (!t.getBoolean("Valid") || level == null) continue;
                RegistryAccess regs = level.registryAccess();
                ItemStack a = ItemStack.parseOptional(regs, t.getCompound("A"));
                ItemStack b = ItemStack.parseOptional(regs, t.getCompound("B"));
                ItemStack r = ItemStack.parseOptional(regs, t.getCompound("R"));
                // A positive Craft value means the good is made to order. The info line then shows
                // the time with an "s" suffix and uses the second colour and flag; zero or less
                // shows the ready text.
                int craft = t.getInt("Craft");
                Component info = craft > 0
                        ? Component.translatable("gui.forbiddennpc.shop.order", craft + "s")
                        : Component.translatable("gui.forbiddennpc.shop.ready");
                // An empty Note string becomes null, so no note line is painted.
                views.put(i, new ShopPainter.View(i, a, b, r,
                        t.getString("Note").isEmpty() ? null : Component.literal(t.getString("Note")),
                        info, craft > 0 ? 0xFF9C6B10 : 0xFF2E7D4F,
                        true, craft > 0, true, true));
                trades.add(i);
            }
            design = ShopDesign.load(ClientNpcState.data.getCompound("ShopDesign"));
            // An empty stored shop design falls back to an automatic arrangement of the valid
            // trades.
            if (design.els.isEmpty()) design = ShopDesign.auto(trades);
        }
    }


    /** Snapshot the design before an edit, so Ctrl+Z can undo it. */
    private void remember() {
        // Must run before the mutation it guards, because it saves the current state. Past 60
        // snapshots the oldest is dropped, and clearing future ends any redo chain.
        history.push(design.save());
        if (history.size() > 60) history.removeLast();
        future.clear();
    }

    /**
     * back true undoes and false redoes. Both ways push the current state onto the opposite stack
     * before loading, so the two mirror each other: with history [A] and design B, undo leaves
     * future [B] and design A. An empty source stack changes nothing.
     */
    private void undo(boolean back) {
        var from = back ? history : future;
        var to = back ? future : history;
        if (from.isEmpty()) return;
        to.push(design.save());
        design = ShopDesign.load(from.pop());
        // Element indexes and group members refer to the replaced list, so the selection is
        // dropped.
        sel = -1;
        group.clear();
        // Recreates every widget, which also refreshes whether the undo and redo buttons are
        // active.
        rebuildWidgets();
    }

    /**
     * Shows a translated message in the action bar; nothing is shown without a player.
     */
    private void say(String key) {
        if (minecraft.player != null)
            minecraft.player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Null when nothing is selected or when sel is outside the current list.
     */
    private ShopDesign.El selected() {
        return sel >= 0 && sel < design.els.size() ? design.els.get(sel) : null;
    }

    @Override
    protected void init() {
        // Recomputed on every rebuild, because zoom and design size change the centring.
        canvasW = width - SIDE - 16;
        // Centres the scaled window in the canvas. For canvasW 500, design width 300 and zoom 1,
        // ox = 8 + 100 = 108; a window wider than the canvas gets 0 from Math.max and is pinned at
        // 8.
        ox = 8 + Math.max(0, (int) ((canvasW - design.w * zoom) / 2));
        // The same centring vertically, below the 30-pixel top bar and with 52 pixels kept for the
        // bars.
        oy = 30 + Math.max(0, (int) ((height - 52 - design.h * zoom) / 2));

        // Clamp the page cursor so a stale number cannot point at an empty page.
        if (design.pages() > 0) editPage = Mth.clamp(editPage, 1, design.pages());
        else editPage = 1;

        // zoom
        addRenderableWidget(FlatButton.of(Component.literal("\u2212"), b -> setZoom(zoom - 0.1f))
                .bounds(8, height - 31, 16, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.forbiddennpc.designer.zoom"))).build());
        // Zoom buttons go through setZoom, which rounds and clamps, so repeated clicks stop at the
        // limits.
        addRenderableWidget(FlatButton.of(Component.literal("+"), b -> setZoom(zoom + 0.1f))
                .bounds(68, height - 31, 16, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.forbiddennpc.designer.zoom"))).build());
        // Fits the window into the canvas with the tighter of the two ratios, at most 2.5. For
        // canvasW 510, design width 250, height 390 and design height 200, the ratios are 2.0 and
        // 1.6, so the zoom becomes 1.6.
        addRenderableWidget(FlatButton.of(Component.literal("\u25a2"),
                        b -> setZoom(Math.min(2.5f, Math.min((float) (canvasW - 10) / design.w,
                                (float) (height - 70) / design.h))))
                .bounds(88, height - 31, 18, 14)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.forbiddennpc.designer.zoom_fit"))).build());

        // Left edge of the side column; the Save and Cancel buttons are placed from it.
        int sx = width - SIDE - 4;
        // Save writes design.save() under the Mode's key and sends it, then closes the screen in
        // every case.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.save"), b -> {
            switch (mode) {
                case SHOP -> { var tag = new net.minecraft.nbt.CompoundTag();
                        tag.put("ShopDesign", design.save());
                        ClientNpcState.send(tag); }
                // The quest design is written into the local data too, so a reopened designer
                // starts from it.
                case MISSIONS -> { var tag = new net.minecraft.nbt.CompoundTag();
                        tag.put("MissionDesign", design.save());
                        // Keep the local copy too.
                        ClientNpcState.data.put("MissionDesign", design.save());
                        ClientNpcState.send(tag); }
                // Reloads the holder, stores the design on the dialog, switches the dialog to its
                // designed style and sends the whole dialog.
                case DIALOG -> {
                    NpcDialogHolder.load();
                    NpcDialogHolder.dialog.design = design.save();
                    NpcDialogHolder.dialog.style = com.veltalio.forbiddennpc.dialog.NpcDialog.Style.DESIGN;
                    NpcScreen.sendDialog(NpcDialogHolder.dialog);
                }
                // Saving a stall or cart design also switches that panel to the owner's design:
                // the stall gets StallPanel "custom", the cart gets StallCartOwn true.
                case STALL, CART -> {
                    // Save the design and mark the panel as the owner's own, locally and on the server.
                    var tag = new net.minecraft.nbt.CompoundTag();
                    String key = mode == Mode.STALL ? "StallDesign" : "CartDesign";
                    tag.put(key, design.save());
                    ClientNpcState.data.put(key, design.save());
                    if (mode == Mode.STALL) {
                        tag.putString("StallPanel", "custom");
                        ClientNpcState.data.putString("StallPanel", "custom");
                    } else {
                        tag.putBoolean("StallCartOwn", true);
                        ClientNpcState.data.putBoolean("StallCartOwn", true);
                    }
                    ClientNpcState.send(tag);
                }
            }
            // Runs after the per-Mode send, so the screen closes for every Mode.
            onClose();
        }).bounds(sx + SIDE - 136, 6, 66, 18).style(FlatButton.Style.PRIMARY).build());
        // Cancel sends nothing; edits exist only in this screen's design and are lost when it
        // closes.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"), b -> onClose())
                .bounds(sx + SIDE - 68, 6, 66, 18).build());

        // Arrange takes a snapshot first, so one Ctrl+Z restores the previous layout.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.arrange"), b -> {
            remember();
            if (mode == Mode.STALL) {
                // layoutPick may come from a Mode with a longer list, so it is clamped to this
                // Mode's list.
                design.stallLayout(Math.min(layoutPick, ShopDesign.STALL_LAYOUTS.length - 1));
            } else if (mode == Mode.CART) {
                design.cartLayout(Math.min(layoutPick, ShopDesign.CART_LAYOUTS.length - 1));
            } else if (mode == Mode.SHOP) design.arrange(trades);
            else if (mode == Mode.MISSIONS) {
                // Replace every mission card with a fresh list covering all quests.
                var grid = ShopDesign.autoMissions(trades);
                // Missions: every existing mission card is removed and replaced by the fresh cards
                // from the automatic layout, each widened to the window width minus 20. Other
                // elements stay.
                design.els.removeIf(e -> "mission".equals(e.kind));
                for (var e : grid.els) if ("mission".equals(e.kind)) {
                    e.w = design.w - 20;
                    design.els.add(e);
                }
                // The window only ever grows to fit the new list; it never shrinks here.
                design.h = Math.max(design.h, grid.h);
            } else {
                // Only the dialog text and answers are replaced; everything else stays.
                var fresh = ShopDesign.autoDialog();
                // Dialog: only the text and answer elements are swapped for fresh ones, and
                // everything the user added stays.
                design.els.removeIf(e -> "dtext".equals(e.kind) || "danswers".equals(e.kind));
                for (var e : fresh.els) if ("dtext".equals(e.kind) || "danswers".equals(e.kind))
                    design.els.add(e);
            }
            // The arrangement changes sizes and the element list, so the controls are rebuilt.
            rebuildWidgets();
        }).bounds(8, 6, 100, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.designer.arrange_hint"))).build());

        // snap grid size
        {
            // A grid of 1 is shown as off, because snap leaves values unchanged for a grid of 1 or
            // less.
            List<Integer> grids = List.of(1, 2, 4, 8, 16);
            // A stored grid missing from the list shows as 4, but design.grid itself only changes
            // once the cycle is clicked.
            addRenderableWidget(FlatCycle.<Integer>builder(v -> v == 1
                            ? Component.translatable("gui.forbiddennpc.off") : Component.literal(v + " px"))
                    .withValues(grids).withInitialValue(grids.contains(design.grid) ? design.grid : 4)
                    .create(112, 6, 100, 18, Component.translatable("gui.forbiddennpc.designer.grid"),
                            (c, v) -> design.grid = v));
        }

        // Reset replaces the design with the Mode's automatic one, guarded by a Shift+click
        // confirmation.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.reset"), b -> {
                    // A plain click only changes the label to the confirmation text;
                    // the reset itself needs Shift+click.
                    if (!hasShiftDown()) {
                        // The new label lasts until the next rebuild recreates the button with its
                        // normal text.
                        b.setMessage(Component.translatable("gui.forbiddennpc.designer.reset_confirm"));
                        return;
                    }
                    remember();
                    // A fresh object replaces the design, after remember() has saved the old one
                    // for Ctrl+Z.
                    design = switch (mode) {
                        case SHOP -> ShopDesign.auto(trades);
                        case MISSIONS -> ShopDesign.autoMissions(trades);
                        case STALL -> ShopDesign.autoStall();
                        case CART -> ShopDesign.autoCart();
                        default -> ShopDesign.autoDialog();
                    };
                    sel = -1;
                    group.clear();
                    rebuildWidgets();
                }).bounds(216, 6, 90, 18).style(FlatButton.Style.DANGER)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.designer.reset_hint"))).build());

        // undo / redo (Ctrl+Z / Ctrl+Y)
        int ux0 = 310;
        // The undo button is active only when there is something to undo, and the redo button
        // likewise. This is correct only because every change is followed by a rebuild that
        // recreates them.
        FlatButton undoBtn = addRenderableWidget(FlatButton.of(Component.literal("\u21B6"), b -> undo(true))
                .bounds(ux0, 6, 20, 18).tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.undo"))).build());
        undoBtn.active = !history.isEmpty();
        FlatButton redoBtn = addRenderableWidget(FlatButton.of(Component.literal("\u21B7"), b -> undo(false))
                .bounds(ux0 + 22, 6, 20, 18).tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.redo"))).build());
        redoBtn.active = !future.isEmpty();

        // Preview hides the editing chrome
        addRenderableWidget(FlatButton
                .of(Component.translatable("gui.forbiddennpc.designer.preview"), b -> {
                    // Entering preview clears the selection so no outline or handles stay on
                    // screen; leaving it changes nothing else.
                    preview = !preview;
                    if (preview) {
                        sel = -1;
                        group.clear();
                    }
                    rebuildWidgets();
                })
                .bounds(ux0 + 46, 6, 84, 18).selected(preview)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.preview_hint")))
                .build());

        // export / import the whole layout as text
        addRenderableWidget(FlatButton.of(Component.literal("\u29C9"), b -> {
                    // Export copies the design's NBT in its text form; import reads the same text
                    // back with TagParser.
                    minecraft.keyboardHandler.setClipboard(design.save().toString());
                    say("msg.forbiddennpc.designer.exported");
                }).bounds(ux0 + 134, 6, 20, 18).tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.export"))).build());
        // Import parses the clipboard, and remember() runs only after a successful parse, so a
        // failed import leaves the undo history untouched.
        addRenderableWidget(FlatButton.of(Component.literal("\u21E9"), b -> {
                    try {
                        var imported = ShopDesign.load(TagParser.parseTag(
                                minecraft.keyboardHandler.getClipboard().trim()));
                        // A text that parses but holds no elements is rejected through the same
                        // catch, so the player sees the same failure message as for a parse error.
                        if (imported.els.isEmpty()) throw new IllegalArgumentException();
                        remember();
                        design = imported;
                        sel = -1;
                        group.clear();
                        rebuildWidgets();
                        say("msg.forbiddennpc.designer.imported");
                    } catch (Exception ex) {
                        say("msg.forbiddennpc.designer.import_bad");
                    }
                }).bounds(ux0 + 156, 6, 20, 18).tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.import"))).build());

        // The column content starts 6 pixels inside the panel and is 12 pixels narrower than it.
        side(sx + 6, SIDE - 12);
    }

    // ------------------------------------------------------------ side panel

    /** Queues a section heading at the given y. */
    private void head(String key, int y) { sections.add(new Object[]{key, y}); }

    /** Queues a wrapped note at the given y. */
    private void note(String key, int y) { notes.add(new Object[]{key, y}); }

    /**
     * Headings queued as {key, y} while the column is built; render draws them, and drawSection
     * skips any outside the visible column.
     */
    private final List<Object[]> sections = new ArrayList<>();
    /**
     * Wrapped notes queued the same way as {key, y}, drawn by render inside the column's clip
     * area.
     */
    private final List<Object[]> notes = new ArrayList<>();
    /**
     * Top of the scrollable part of the column, below the tab row and heading. Widgets scrolled
     * above it are hidden.
     */
    private int contentTop = 70;

    /**
     * Rebuilds the column. It runs inside init after the top bar, so the children already present
     * when it starts belong to the top bar.
     */
    private void side(int x, int w) {
        sections.clear();
        notes.clear();
        // The five tab buttons added next are always visible; the culling loop below skips them by
        // starting five past this count.
        int first = children().size();
        // Width of each button in a two-column row, with a 4-pixel gap.
        int half = (w - 4) / 2;
        // Selecting an element (or a group) hops to the element tab; clearing the
        // selection returns to the tab that was open before the hop.
        if (sel != seenSel || group.size() != seenGroup) {
            // Hops to the element tab only after the first build, when there is a selection or a
            // group, and not from the layers tab, which has to keep showing its list. The previous
            // tab is saved only when coming from another tab. Example: on tab 1, selecting an
            // element sets sideTab 3 and beforeAuto 1; clearing the selection later returns to tab
            // 1.
            if (seenSel != -2 && (sel >= 0 || group.size() > 1) && sideTab != 4) {
                if (sideTab != 3) {
                    sideScroll = 0;
                    beforeAuto = sideTab;
                }
                sideTab = 3;
            } else if (seenSel != -2 && sel < 0 && group.size() < 2 && sideTab == 3
                    && beforeAuto >= 0) {
                // Returns only if the element tab is still open and a return tab was saved; a
                // manual tab click sets beforeAuto to -1 and stops the return.
                sideTab = beforeAuto;
                sideScroll = 0;
                beforeAuto = -1;
            }
            // Recording the state here means the next build hops again only if the selection has
            // changed since.
            seenSel = sel;
            seenGroup = group.size();
        }
        // Five equal tabs with 2-pixel gaps share the column width.
        int tabW = (w - 8) / 5;
        for (int i = 0; i < 5; i++) {
            final int pick = i;
            addRenderableWidget(FlatButton.of(Component.literal(TAB_ICONS[i]),
                            b -> {
                                // Changing tab resets the scroll. A manual choice cancels any
                                // automatic return.
                                if (sideTab != pick) sideScroll = 0;
                                beforeAuto = -1;
                                sideTab = pick;
                                rebuildWidgets();
                            })
                    .bounds(x + i * (tabW + 2), 32, tabW, 18).selected(sideTab == i)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                            Component.translatable("gui.forbiddennpc.designer.tab." + TABS[i])))
                    .build());
        }

        // Content starts below the tabs and is shifted up by the scroll amount, so scrolled
        // widgets are built at their scrolled position.
        contentTop = 70;
        int y = contentTop - sideScroll;
        // Tab 3, the element tab, falls to the default branch: the group controls when a group
        // exists, else the selected element, else a note.
        switch (sideTab) {
            case 0 -> y = addTab(x, y, w, half);
            case 1 -> y = windowTab(x, y, w, half);
            case 2 -> y = colorsTab(x, y, w, half);
            case 4 -> y = layersTab(x, y, w);
            default -> {
                if (group.size() > 1) y = groupSection(x, y, w, half);
                else if (selected() != null) y = elementSection(x, y, w, half, selected());
                else { note("gui.forbiddennpc.designer.nothing", y); y += 40; }
            }
        }
        // A small bottom margin is included in the scroll range.
        y += 6;

        // Scrolling moves every widget this call added - hide the ones pushed off
        // the column, or they keep painting (and staying clickable) over the window.
        sideMax = Math.max(0, y + sideScroll - (height - 6));
        // Hides widgets that scrolled partly above the content top or below the bottom; hidden
        // widgets neither paint nor take clicks.
        for (int i = first + 5; i < children().size(); i++) {
            if (children().get(i) instanceof AbstractWidget w2)
                w2.visible = w2.getY() >= contentTop - 2 && w2.getY() + w2.getHeight() <= height - 4;
        }
    }

    @SuppressWarnings("unchecked")
    private int addTab(int x, int y, int w, int half) {
        // Keys starting with "g." are drawn as plain group headings by drawSection.
        head("g.add_main", y);
        y += 12;
        addRenderableWidget(FlatButton.of(Component.translatable(
                                "gui.forbiddennpc.designer.add_main." + mode.name().toLowerCase(java.util.Locale.ROOT)), b -> {
                    // Stall and cart: adds each default part whose kind has no element yet, so
                    // clicking twice adds nothing the second time.
                    if (stallMode()) {
                        // Add only the default parts that are missing.
                        remember();
                        var fresh = mode == Mode.STALL ? ShopDesign.autoStall() : ShopDesign.autoCart();
                        for (var e : fresh.els) {
                            boolean has = false;
                            // An element counts as present if any element has the same kind.
                            for (var o : design.els) has |= o.kind.equals(e.kind);
                            if (!has) design.els.add(e);
                        }
                        rebuildWidgets();
                        return;
                    }
                    // Dialog: adds whichever of the text and the answers is missing, coloured from
                    // the design's text and accent colours.
                    if (mode == Mode.DIALOG) {
                        boolean hasText = false, hasAnswers = false;
                        for (ShopDesign.El e : design.els) {
                            hasText |= "dtext".equals(e.kind);
                            hasAnswers |= "danswers".equals(e.kind);
                        }
                        if (!hasText) add("dtext", 200, 50).color = design.text;
                        if (!hasAnswers) add("danswers", 200, 60).color = design.accent;
                    } else if (mode == Mode.MISSIONS) {
                        // The first quest that has no card yet, else the first quest.
                        int next = -1;
                        for (int i : trades) {
                            boolean used = false;
                            for (var el : design.els) used |= "mission".equals(el.kind) && el.index == i;
                            if (!used) { next = i; break; }
                        }
                        if (next < 0 && !trades.isEmpty()) next = trades.get(0);
                        if (next < 0) return; // no quest exists
                        var el = add("mission", 220, 52);
                        el.index = next;
                        el.style = "mission";
                    } else {
                        int next = -1;
                        // Shop: the first trade not yet placed in the design, else the first trade
                        // again; with no trades nothing is added.
                        for (int i : trades) if (!design.placed(i)) {
                            next = i;
                            break;
                        }
                        if (next < 0 && !trades.isEmpty()) next = trades.get(0);
                        if (next < 0) return;
                        // 86 by 96 is also the size the style cycle gives the card look.
                        add("trade", 86, 96).index = next;
                    }
                }).bounds(x, y, w, 18).style(FlatButton.Style.PRIMARY).build());
        // Each full-width button row takes 20 pixels: 18 for the button and 2 for the gap.
        y += 20;

        // Stall and cart parts, one button each.
        if (stallMode()) {
            y += 4;
            head(mode == Mode.STALL ? "g.add_stall" : "g.add_cart", y);
            y += 12;
            // A copy, so adding "trade" for the stall does not change the shared kind list.
            var kinds = new ArrayList<>(mode == Mode.STALL ? ShopDesign.STALL_KINDS : ShopDesign.CART_KINDS);
            if (mode == Mode.STALL) kinds.add("trade");
            for (int i = 0; i < kinds.size(); i++) {
                String k = kinds.get(i);
                // Two columns: even positions go left and odd ones right, and y moves on after
                // each odd position or the last one. Five kinds give three rows.
                addRenderableWidget(FlatButton.of(Component.literal(kindIcon(k) + " ")
                                .append(Component.translatable("gui.forbiddennpc.designer.kind." + k)),
                        b -> addPart(k)).bounds(i % 2 == 0 ? x : x + half + 4, y, half, 18)
                        .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                                Component.translatable("gui.forbiddennpc.designer.part_hint." + k)))
                        .build());
                if (i % 2 == 1 || i == kinds.size() - 1) y += 20;
            }
            y += 4;
        }
        // Adds the name title and the NPC, whichever is missing.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_npc"), b -> {
                    // Adds the title and the NPC only if they are absent, so repeated clicks add
                    // nothing.
                    boolean hasNpc = false, hasTitle = false;
                    for (var el : design.els) {
                        hasNpc |= "npc".equals(el.kind);
                        hasTitle |= "title".equals(el.kind);
                    }
                    // The title starts at 1.25 scale; box() measures it from the NPC name, not
                    // from this width.
                    if (!hasTitle) add("title", 120, 12).scale = 1.25f;
                    if (!hasNpc) add("npc", 70, 110);
                }).bounds(x, y, w, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_npc_hint"))).build());
        y += 24;

        head("g.add_basic", y);
        y += 12;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_text"), b -> {
                    // The sample text is stored resolved, as a plain string in the player's
                    // language.
                    var el = add("text", 60, 10);
                    el.text = Component.translatable("gui.forbiddennpc.designer.sample_text").getString();
                    el.color = design.text;
                }).bounds(x, y, half, 18).build());
        // The picker screen calls back with an item id, and the new item element is created then
        // with that id.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_item"),
                        b -> minecraft.setScreen(new ItemPickerScreen(this, id -> add("item", 32, 32).id = id)))
                .bounds(x + half + 4, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_item_hint"))).build());
        y += 20;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_box"), b -> {
                    // A plain backdrop box. Its shadow is off because for boxes the content tab
                    // shows this flag as the outline switch.
                    var el = add("box", 80, 40);
                    el.color = 0x40FFFFFF;
                    el.shadow = false;
                }).bounds(x, y, half, 18).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_line"), b -> {
                    // A line is a box 1 pixel high in the border colour, and the vertical line
                    // below is a box 1 pixel wide.
                    var el = add("box", 120, 1);
                    el.color = design.border;
                    el.shadow = false;
                }).bounds(x + half + 4, y, half, 18).build());
        y += 20;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_vline"), b -> {
                    var el = add("box", 1, 80);
                    el.color = design.border;
                    el.shadow = false;
                }).bounds(x, y, half, 18).build());
        // A rounded card backdrop with a border.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_card_bg"), b -> {
                    // A card backdrop: card colour, 6-pixel radius and a 1-pixel border in the
                    // design's border colour.
                    var el = add("box", 120, 60);
                    el.color = design.card;
                    el.radius = 6;
                    el.shadow = false;
                    el.borderC = design.border;
                    el.borderW = 1;
                }).bounds(x + half + 4, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_card_bg_hint"))).build());
        y += 20;
        // The badge starts with a sample label, a text colour and a fill colour.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_badge"), b -> {
                    var el = add("badge", 50, 14);
                    el.text = Component.translatable("gui.forbiddennpc.designer.sample_badge").getString();
                    el.color = 0xFFFFFFFF;
                    el.color2 = 0xFFE5534B;
                }).bounds(x, y, w, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_badge_hint"))).build());
        y += 24;
        head("g.add_gfx", y);
        y += 12;
        // Art is sized from its own width and height. An id the picker returns that ShopArt cannot
        // resolve adds nothing.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_art"), b ->
                        minecraft.setScreen(new ArtPickerScreen(this, id -> {
                            var art = com.veltalio.forbiddennpc.client.shop.ShopArt.get(id);
                            if (art == null) return;
                            // A colour of 0 makes the look tab show the art's own colour, and its
                            // "own colours" button shows this state as the current one.
                            var el = add("art", art.w(), art.h());
                            el.id = id;
                            el.color = 0;
                            el.scale = 1f;
                        })))
                .bounds(x, y, w, 18).style(FlatButton.Style.PRIMARY)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_art_hint"))).build());
        y += 20;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_image"), b -> {
                    var names = com.veltalio.forbiddennpc.client.shop.ShopImages.list();
                    // With no images loaded, the image folder opens and a chat message explains
                    // it, instead of adding an element.
                    if (names.isEmpty()) {
                        // No images yet - open the folder instead of a dead end.
                        net.minecraft.Util.getPlatform().openPath(
                                com.veltalio.forbiddennpc.client.shop.ShopImages.folder());
                        minecraft.player.displayClientMessage(
                                Component.translatable("msg.forbiddennpc.designer.no_images"), false);
                        return;
                    }
                    var first = com.veltalio.forbiddennpc.client.shop.ShopImages.get(names.get(0));
                    // Starts at the first image's own size, capped at 160 per side, or 64 by 64 if
                    // that image cannot be fetched.
                    var el = add("image", first == null ? 64 : Math.min(160, first.w()),
                            first == null ? 64 : Math.min(160, first.h()));
                    el.id = names.get(0);
                    el.color = 0xFFFFFFFF;
                }).bounds(x, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_image_hint"))).build());
        // Reload the image list and open the folder the images go in.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.images_folder"), b -> {
                    // Reloads first, so images dropped into the folder since the last load are
                    // listed on the next rebuild.
                    com.veltalio.forbiddennpc.client.shop.ShopImages.reload();
                    net.minecraft.Util.getPlatform().openPath(
                            com.veltalio.forbiddennpc.client.shop.ShopImages.folder());
                }).bounds(x + half + 4, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.designer.images_folder_hint"))).build());
        y += 24;
        head("g.add_ui", y);
        y += 12;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_wallet"),
                        b -> minecraft.setScreen(new ItemPickerScreen(this, id -> {
                            // Wallets start with their item tooltip switched on.
                            var el = add("wallet", 70, 18);
                            el.id = id;
                            el.color = design.text;
                            el.tip = true;
                        }))).bounds(x, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_wallet_hint"))).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_close"), b -> {
                    // The close button starts near the top-right corner, 20 pixels in from the
                    // window's right edge.
                    var el = add("close", 14, 14);
                    el.x = design.w - 20;
                    el.y = 5;
                    el.radius = 3;
                    el.color = design.muted;
                }).bounds(x + half + 4, y, half, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_close_hint"))).build());
        y += 20;
        var addTab = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.add_tab"), b -> {
                    // A new tab opens the next page number; at nine pages the click does nothing.
                    int pg = design.pages() + 1;
                    if (pg > 9) return;
                    // Place the new tab after the existing ones.
                    int nx = 100;
                    // Places the tab 4 pixels after the rightmost existing tab, starting at 100.
                    // Tabs at x 100 and 162, both 58 wide, put the new one at 224; it is then
                    // capped at window width minus 60.
                    for (var o : design.els) if ("tab".equals(o.kind)) nx = Math.max(nx, o.x + o.w + 4);
                    var el = add("tab", 58, 16);
                    el.index = pg;
                    el.text = Component.translatable("gui.forbiddennpc.designer.tab_label").getString() + " " + pg;
                    el.x = Math.min(nx, design.w - 60);
                    el.y = 28;
                    el.radius = 4;
                    el.hover = "bright";
                    el.color = design.muted;
                    // Jumps editing to the new page, so elements added next land on it.
                    editPage = pg;
                    rebuildWidgets();
                }).bounds(x, y, w, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.forbiddennpc.designer.add_tab_hint"))).build());
        // Greyed out once nine pages exist, matching the guard inside the click.
        addTab.active = design.pages() < 9;
        y += 20;
        return y;
    }

    /**
     * Rounds to one decimal before clamping: 0.25 becomes 0.3 and 2.6 becomes 2.5. The rebuild
     * recomputes ox and oy for the new scale.
     */
    private void setZoom(float z) {
        zoom = Mth.clamp(Math.round(z * 10) / 10f, 0.3f, 2.5f);
        rebuildWidgets();
    }

    /** The window itself: style, layout, size, placement, top bar and pages. */
    @SuppressWarnings("unchecked")
    private int windowTab(int x, int y, int w, int half) {
        // Builds the window tab top to bottom and returns the y below its last row for side() to
        // measure scrolling.
        head("g.win_style", y);
        y += 12;
        // template (shop only) and theme
        if (mode == Mode.SHOP) {
            // Templates exist only for the shop; the pick is clamped because the static may hold
            // an old, larger index.
            addRenderableWidget(FlatCycle.<Integer>builder(v ->
                                    Component.translatable("gui.forbiddennpc.designer.tpl." + ShopDesign.TEMPLATES[v]))
                            .withValues(IntStream.range(0, ShopDesign.TEMPLATES.length).boxed().toList())
                            .withInitialValue(Math.min(templatePick, ShopDesign.TEMPLATES.length - 1))
                            .create(x, y, w - 52, 18,
                                    Component.translatable("gui.forbiddennpc.designer.template"),
                                    (c, v) -> templatePick = v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.template_hint")));
            // Applying a template replaces the whole design, built from the trades, the most used
            // payment item and the translated tab label; remember() makes it undoable.
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.apply"), b -> {
                        // The undo stack can take it back.
                        remember();
                        design = ShopDesign.template(ShopDesign.TEMPLATES[Math.min(templatePick,
                                        ShopDesign.TEMPLATES.length - 1)], trades, currency(),
                                Component.translatable("gui.forbiddennpc.designer.tab_label").getString());
                        sel = -1;
                        group.clear();
                        // The new design may have a different page count, so editing restarts on
                        // page 1.
                        editPage = 1;
                        rebuildWidgets();
                    }).bounds(x + w - 50, y, 50, 18).style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.template_hint"))).build());
            y += 20;
        }
        // The theme pick takes effect only through the Apply button next to it, which recolours
        // the existing design.
        addRenderableWidget(FlatCycle.<Integer>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.theme." + ShopDesign.THEMES[v]))
                        .withValues(IntStream.range(0, ShopDesign.THEMES.length).boxed().toList())
                        .withInitialValue(themePick)
                        .create(x, y, w - 52, 18,
                                Component.translatable("gui.forbiddennpc.designer.theme"),
                                (c, v) -> themePick = v))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.theme")));
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.apply"), b -> {
                    remember();
                    design.applyTheme(themePick);
                    rebuildWidgets();
                }).bounds(x + w - 50, y, 50, 18).style(FlatButton.Style.PRIMARY).build());
        y += 20;
        // layout picker
        {
            // Each Mode has its own list of layout names for the cycle and for the apply call.
            String[] names = switch (mode) {
                case SHOP -> ShopDesign.SHOP_LAYOUTS;
                case MISSIONS -> ShopDesign.MISSION_LAYOUTS;
                case STALL -> ShopDesign.STALL_LAYOUTS;
                case CART -> ShopDesign.CART_LAYOUTS;
                default -> ShopDesign.DIALOG_LAYOUTS;
            };
            int pick = Math.min(layoutPick, names.length - 1);
            addRenderableWidget(FlatCycle.<Integer>builder(v -> Component.translatable(
                                    "gui.forbiddennpc.designer.layout." + names[v]))
                            .withValues(IntStream.range(0, names.length).boxed().toList())
                            .withInitialValue(pick)
                            .create(x, y, w - 52, 18,
                                    Component.translatable("gui.forbiddennpc.designer.layout"),
                                    (c, v) -> layoutPick = v))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.designer.layout_hint")));
            // Applies the clamped layout to the current design through the Mode's own method and
            // clears the selection, since elements may be moved or replaced.
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.apply"), b -> {
                        remember();
                        int idx = Math.min(layoutPick, names.length - 1);
                        if (mode == Mode.SHOP) design.shopLayout(idx, trades);
                        else if (mode == Mode.STALL) design.stallLayout(idx);
                        else if (mode == Mode.CART) design.cartLayout(idx);
                        else if (mode == Mode.MISSIONS) design.missionLayout(idx, trades);
                        else design.dialogLayout(idx);
                        sel = -1;
                        group.clear();
                        rebuildWidgets();
                    }).bounds(x + w - 50, y, 50, 18).style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.layout_hint"))).build());
            y += 20;
        }
        // follow the theme's frame
        addRenderableWidget(FlatCycle.onOffBuilder(design.themeFrame)
                        .create(x, y, w, 18,
                                Component.translatable("gui.forbiddennpc.designer.theme_frame"),
                                (c, b) -> design.themeFrame = b))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.theme_frame_hint")));
        y += 20;
        // follow the resource pack look
        addRenderableWidget(FlatCycle.onOffBuilder(design.pack)
                        .create(x, y, w, 18,
                                Component.translatable("gui.forbiddennpc.designer.pack_look"),
                                (c, b) -> design.pack = b))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.pack_look_hint")));
        y += 24;

        // size
        head("g.win_size", y);
        y += 12;
        // Stall and cart may be as small as 24 by 12, other windows start at 160 by 100. These
        // sliders snapshot and rebuild on each change, because the window size drives the centring
        // in init.
        addRenderableWidget(new ValueSlider(x, y, half, stallMode() ? 24 : 160, 800, 2,
                design.w, v -> Component.translatable("gui.forbiddennpc.designer.width", (int) v), v -> {
            remember();
            design.w = (int) v;
            rebuildWidgets();
        }));
        addRenderableWidget(new ValueSlider(x + half + 4, y, half, stallMode() ? 12 : 100, 480, 2,
                design.h, v -> Component.translatable("gui.forbiddennpc.designer.height", (int) v), v -> {
            remember();
            design.h = (int) v;
            rebuildWidgets();
        }));
        y += 20;

        // form
        addRenderableWidget(new ValueSlider(x, y, half, 0, 24, 1,
                design.radius, v -> Component.translatable("gui.forbiddennpc.designer.radius", (int) v), v -> design.radius = (int) v)
                .live(v -> design.radius = (int) v));
        // Form sliders have a live callback too, so the canvas updates while dragging.
        addRenderableWidget(new ValueSlider(x + half + 4, y, half, 0, 6, 1,
                design.borderW, v -> Component.translatable("gui.forbiddennpc.designer.border_w", (int) v),
                v -> design.borderW = (int) v).live(v -> design.borderW = (int) v));
        y += 24;

        // Where the stall or cart sits on screen.
        if (stallMode()) {
            // Only the stall and cart float over the game screen, so only they get an anchor and
            // an offset.
            head("g.win_place", y);
            y += 12;
            // An empty anchor shows the Mode's default: bottom for the stall, top-left for the
            // cart. The design keeps the empty value until the cycle is clicked.
            String at = design.anchor.isEmpty()
                    ? (mode == Mode.STALL ? "bottom" : "top_left") : design.anchor;
            addRenderableWidget(FlatCycle.<String>builder(v -> Component.translatable(
                                    "gui.forbiddennpc.designer.anchor." + v))
                            .withValues(List.of(ShopDesign.ANCHORS)).withInitialValue(at)
                            .create(x, y, w, 18,
                                    Component.translatable("gui.forbiddennpc.designer.anchor"),
                                    (c, v) -> {
                                        remember();
                                        design.anchor = v;
                                    }))
                    .setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.designer.anchor_hint")));
            y += 20;
            // Offsets from the anchor: -400 to 400 horizontally and -300 to 300 vertically.
            addRenderableWidget(new ValueSlider(x, y, half, -400, 400, 1, design.ax,
                    v -> Component.translatable("gui.forbiddennpc.designer.anchor_x", (int) v),
                    v -> design.ax = (int) v).live(v -> design.ax = (int) v));
            addRenderableWidget(new ValueSlider(x + half + 4, y, half, -300, 300, 1, design.ay,
                    v -> Component.translatable("gui.forbiddennpc.designer.anchor_y", (int) v),
                    v -> design.ay = (int) v).live(v -> design.ay = (int) v));
            y += 20;
            note("gui.forbiddennpc.designer.stall_note", y);
            y += 26;
        }

        head("g.win_top", y);
        y += 12;
        // Height of the window's top bar, 8 to 80 pixels.
        addRenderableWidget(new ValueSlider(x, y, w, 8, 80, 1, design.headerH,
                v -> Component.translatable("gui.forbiddennpc.designer.header_h", (int) v),
                v -> design.headerH = (int) v).live(v -> design.headerH = (int) v));
        y += 20;
        addRenderableWidget(FlatCycle.onOffBuilder(design.closeBtn)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.close_btn"),
                                (c, v) -> design.closeBtn = v))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.close_btn_hint")));
        y += 20;
        // The opening animation is chosen from ShopDesign.OPEN_ANIMS and starts from the design's
        // current value.
        addRenderableWidget(FlatCycle.<String>builder(v -> Component.translatable(
                                "gui.forbiddennpc.designer.open." + v))
                        .withValues(List.of(ShopDesign.OPEN_ANIMS)).withInitialValue(design.openAnim)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.open_anim"),
                                (c, v) -> design.openAnim = v));
        y += 24;

        // The page picker appears only once a tab element has created pages.
        if (design.pages() > 0) {
            head("g.win_pages", y);
            y += 12;
            // Switching page clears the selection, because the selected element may not be shown
            // on the new page.
            addRenderableWidget(FlatCycle.<Integer>builder(v ->
                                    Component.translatable("gui.forbiddennpc.designer.page_n", v))
                            .withValues(IntStream.rangeClosed(1, design.pages()).boxed().toList())
                            .withInitialValue(editPage)
                            .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.edit_page"),
                                    (c, v) -> {
                                        editPage = v;
                                        sel = -1;
                                        group.clear();
                                        rebuildWidgets();
                                    }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.edit_page_hint")));
            y += 20;
        }
        return y;
    }

    /** Window colours, background image and the window switches. */
    private int colorsTab(int x, int y, int w, int half) {
        // Each color() call adds one full-width row and returns y 20 lower.
        head("g.col_main", y);
        y += 12;
        y = color(x, y, w, "accent", design.accent, c -> design.accent = c);
        y = color(x, y, w, "text", design.text, c -> design.text = c);
        y = color(x, y, w, "muted", design.muted, c -> design.muted = c);
        y = color(x, y, w, "card", design.card, c -> design.card = c);
        y = color(x, y, w, "border", design.border, c -> design.border = c);
        y += 4;
        head("g.col_bg", y);
        y += 12;
        y = color(x, y, w, "bg", design.bg, c -> design.bg = c);
        y = color(x, y, w, "bg2", design.bg2, c -> design.bg2 = c);
        // The horizontal-gradient switch appears only when the second background colour has a
        // non-zero alpha byte; a zero alpha counts as no second colour.
        if (design.bg2 >>> 24 != 0) {
            addRenderableWidget(FlatCycle.onOffBuilder(design.gradH).create(x, y, w, 18,
                    Component.translatable("gui.forbiddennpc.designer.grad_h"), (c, v) -> design.gradH = v));
            y += 20;
        }
        y = color(x, y, w, "header", design.header, c -> design.header = c);
        // a picture behind the whole window
        y += 4;
        head("g.col_img", y);
        y += 12;
        // The empty string stands for no image and is listed first. A stored image missing from
        // the folder is appended so the cycle can still start on it.
        var pics = new ArrayList<String>();
        pics.add("");
        pics.addAll(com.veltalio.forbiddennpc.client.shop.ShopImages.list());
        if (!pics.contains(design.bgImage)) pics.add(design.bgImage);
        addRenderableWidget(FlatCycle.<String>builder(v -> v.isEmpty()
                                ? Component.translatable("gui.forbiddennpc.none") : Component.literal(v))
                        .withValues(pics).withInitialValue(design.bgImage)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.bg_image"),
                                (c, v) -> {
                                    // Rebuilds so the opacity slider below appears or disappears
                                    // with the image.
                                    design.bgImage = v;
                                    rebuildWidgets();
                                }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.bg_image_hint")));
        y += 20;
        if (!design.bgImage.isEmpty()) {
            // Stored 0 to 255 but shown as a percentage: 128 shows as round(128 / 2.55) = 50.
            addRenderableWidget(new ValueSlider(x, y, w, 0, 255, 5, design.bgAlpha,
                    v -> Component.translatable("gui.forbiddennpc.designer.bg_alpha", Math.round(v / 2.55)),
                    v -> design.bgAlpha = (int) v).live(v -> design.bgAlpha = (int) v));
            y += 20;
        }
        // the whole window
        y += 4;
        head("g.col_win", y);
        y += 12;
        // The design stores inverted flags, so the switches show "on" when noBg and noShadow are
        // false.
        addRenderableWidget(FlatCycle.onOffBuilder(!design.noBg)
                        .create(x, y, half, 18, Component.translatable("gui.forbiddennpc.designer.win_bg"),
                                (c, v) -> {
                                    remember();
                                    design.noBg = !v;
                                    rebuildWidgets();
                                }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.win_bg_hint")));
        addRenderableWidget(FlatCycle.onOffBuilder(!design.noShadow)
                        .create(x + half + 4, y, half, 18,
                                Component.translatable("gui.forbiddennpc.designer.win_shadow"),
                                (c, v) -> design.noShadow = !v));
        y += 20;
        // Window opacity only matters while the background is drawn, so its slider is hidden
        // otherwise.
        if (!design.noBg) {
            addRenderableWidget(new ValueSlider(x, y, w, 0, 255, 5, design.bgOpacity,
                    v -> Component.translatable("gui.forbiddennpc.designer.win_op", Math.round(v / 2.55)),
                    v -> design.bgOpacity = (int) v).live(v -> design.bgOpacity = (int) v));
            y += 20;
        }
        // Values below zero are stored as -1 and shown as the default dim; from 0 to 255 they are
        // stored as they are and shown as a percentage.
        addRenderableWidget(new ValueSlider(x, y, w, -5, 255, 5,
                design.dim, v -> v < 0
                ? Component.translatable("gui.forbiddennpc.designer.win_dim_def")
                : Component.translatable("gui.forbiddennpc.designer.win_dim", Math.round(v / 2.55)),
                v -> design.dim = v < 0 ? -1 : (int) v))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.win_dim_hint")));
        y += 24;
        note("gui.forbiddennpc.designer.colors_tip", y);
        return y + 24;
    }

    /** Every element in the window, and enough to deal with any of them. */
    private int layersTab(int x, int y, int w) {
        // An empty design shows a note instead of an empty list.
        if (design.els.isEmpty()) {
            note("gui.forbiddennpc.designer.no_layers", y);
            return y + 20;
        }
        // Topmost first; every row selects its element.
        for (int i = design.els.size() - 1; i >= 0; i--) {
            var el = design.els.get(i);
            final int index = i;
            // A gold page number is appended for elements tied to one page while pages exist.
            addRenderableWidget(FlatButton.of(Component.literal(kindIcon(el.kind) + " ").append(layerName(el))
                            .append(el.page > 0 && design.pages() > 0
                                    ? Component.literal("  ·" + el.page).withStyle(net.minecraft.ChatFormatting.GOLD)
                                    : Component.empty()), b -> {
                        // Shift adds the row to the group or takes it out.
                        if (hasShiftDown()) {
                            // Shift toggles the row in the group exactly like Shift-clicking on
                            // the canvas, and a group left with one member is cleared.
                            var cur = selected();
                            if (group.isEmpty() && cur != null) group.add(cur);
                            if (!group.remove(el)) group.add(el);
                            if (group.size() < 2) group.clear();
                        } else group.clear();
                        // The seen values are updated too, so side() sees no new selection and
                        // does not switch tabs.
                        sel = index;
                        seenSel = sel;
                        seenGroup = group.size();
                        // Selecting an element from another page switches editing to that page so
                        // it can be seen.
                        if (el.page > 0 && design.pages() > 0) editPage = el.page;
                        rebuildWidgets();
                    })
                    .bounds(x, y, w - 44, 16).selected(index == sel || group.contains(el)).build());
            // hide and lock toggles
            addRenderableWidget(FlatButton.of(Component.literal(el.hidden ? "◌" : "◉"),
                            b -> {
                                // Hiding is snapshotted so it can be undone.
                                remember();
                                el.hidden = !el.hidden;
                                rebuildWidgets();
                            })
                    .bounds(x + w - 42, y, 20, 16).style(el.hidden ? FlatButton.Style.NORMAL : FlatButton.Style.GHOST)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.forbiddennpc.designer.hide"))).build());
            addRenderableWidget(FlatButton.of(Component.literal(el.lock ? "■" : "□"),
                            b -> {
                                el.lock = !el.lock;
                                rebuildWidgets();
                            })
                    .bounds(x + w - 20, y, 20, 16).style(el.lock ? FlatButton.Style.NORMAL : FlatButton.Style.GHOST)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.forbiddennpc.designer.lock"))).build());
            // Rows are 16 pixels high with a 2-pixel gap.
            y += 18;
        }
        return y;
    }

    /** The item most often used as payment in the trades, for templates. */
    private String currency() {
        // Counts every non-empty price stack across the views by item id and returns the most
        // common id, or an empty string when there are no prices.
        var counts = new java.util.HashMap<String, Integer>();
        for (var v : views.values()) for (var s : new ItemStack[]{v.a(), v.b()}) if (!s.isEmpty())
            counts.merge(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), 1, Integer::sum);
        return counts.entrySet().stream().max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey).orElse("");
    }

    /** Arrange a whole selection - the one thing nudging elements by hand cannot do. */
    private int groupSection(int x, int y, int w, int half) {
        // Group controls; every button here acts on all members of group.
        head("el.group", y);
        y += 12;
        String[] glyphs = {"⇤", "↔", "⇥", "⇡", "↕", "⇣"}; // left centre right / top middle bottom
        // Six buttons with 3-pixel gaps fill the column.
        int seg = (w - 15) / 6;
        for (int i = 0; i < 6; i++) {
            final int how = i;
            addRenderableWidget(FlatButton.of(Component.literal(glyphs[i]), b -> {
                        remember();
                        // The bounds cover every member, locked ones included, while only unlocked
                        // members move. For boxes x 10 width 20 and x 50 width 30, the bounds are
                        // 10 to 80, and centring moves them to x 35 and x 30.
                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                        for (var el : group) {
                            var box = box(el);
                            minX = Math.min(minX, el.x);
                            minY = Math.min(minY, el.y);
                            maxX = Math.max(maxX, el.x + box[2]);
                            maxY = Math.max(maxY, el.y + box[3]);
                        }
                        for (var el : group) {
                            if (el.lock) continue;
                            var box = box(el);
                            switch (how) {
                                case 0 -> el.x = minX;
                                case 1 -> el.x = (minX + maxX) / 2 - box[2] / 2;
                                case 2 -> el.x = maxX - box[2];
                                case 3 -> el.y = minY;
                                case 4 -> el.y = (minY + maxY) / 2 - box[3] / 2;
                                default -> el.y = maxY - box[3];
                            }
                        }
                    })
                    .bounds(x + i * (seg + 3), y, seg, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.galign." + i))).build());
        }
        y += 20;
        // Spread needs three to be meaningful - with two there is nowhere to put one.
        for (int axis = 0; axis < 2; axis++) {
            // Two buttons, one per axis; horizontal is captured for each lambda.
            var horizontal = axis == 0;
            FlatButton spread = addRenderableWidget(FlatButton.of(Component.translatable(
                    horizontal ? "gui.forbiddennpc.designer.spread_h" : "gui.forbiddennpc.designer.spread_v"), b -> {
                        // Fewer than three members leaves nothing to place between the two ends.
                        if (group.size() < 3) return;
                        remember();
                        var els = new ArrayList<>(group);
                        // Sorted by the start position on the axis, so the first and last members
                        // fix the span.
                        els.sort(Comparator.comparingInt(e -> horizontal ? e.x : e.y));
                        // Distribute between the outermost edges - the ends stay put.
                        int from = horizontal ? els.get(0).x : els.get(0).y;
                        var last = els.get(els.size() - 1);
                        int to = horizontal ? last.x + box(last)[2] : last.y + box(last)[3];
                        int span = 0;
                        for (var e : els) span += horizontal ? box(e)[2] : box(e)[3];
                        float cursor = from;
                        // Spreads the free space equally between neighbours. For boxes at x 0, 30
                        // and 90, each 10 wide: from 0, to 100, span 30, gap 35, giving x 0, 45
                        // and 90.
                        float gap = (float) (to - from - span) / (els.size() - 1);
                        for (var e : els) {
                            if (horizontal) e.x = Math.round(cursor);
                            else e.y = Math.round(cursor);
                            cursor += (horizontal ? box(e)[2] : box(e)[3]) + gap;
                        }
                    }).bounds(x + axis * (half + 4), y, half, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.spread_hint"))).build());
            // Disabled below three members, matching the guard in the click.
            spread.active = group.size() >= 3;
        }
        y += 20;
        // Move the group to a page; tabs keep their own.
        if (design.pages() > 0) {
            // Page 0 means every page. Tab elements keep their own page numbers because they are
            // what switches pages.
            addRenderableWidget(FlatCycle.<Integer>builder(v -> v == 0
                            ? Component.translatable("gui.forbiddennpc.designer.page_all")
                            : Component.translatable("gui.forbiddennpc.designer.page_n", v))
                    .withValues(java.util.stream.IntStream.rangeClosed(0, design.pages()).boxed().toList())
                    .withInitialValue(editPage).create(x, y, w, 18,
                            Component.translatable("gui.forbiddennpc.designer.move_page"),
                            (c, v) -> {
                                remember();
                                for (var el : group) if (!"tab".equals(el.kind)) el.page = v;
                                rebuildWidgets();
                            }));
            y += 20;
        }
        // Animation and hover apply to every element in the group.
        addRenderableWidget(FlatCycle.<String>builder(v ->
                        Component.translatable("gui.forbiddennpc.designer.anim." + v))
                .withValues(List.of(ShopDesign.ANIMS)).withInitialValue("none")
                .create(x, y, half, 18,
                        Component.translatable("gui.forbiddennpc.designer.anim"),
                        (c, v) -> {
                            // The animation and hover cycles start at "none" whatever the members
                            // use; picking a value writes it into every member.
                            for (var el : group) el.anim = v;
                        }));
        addRenderableWidget(FlatCycle.<String>builder(v ->
                        Component.translatable("gui.forbiddennpc.designer.hover." + v))
                .withValues(List.of(ShopDesign.HOVERS)).withInitialValue("none")
                .create(x + half + 4, y, half, 18,
                        Component.translatable("gui.forbiddennpc.designer.hover"),
                        (c, v) -> {
                            for (var el : group) el.hover = v;
                        }));
        y += 20;
        // The group radius slider starts at 0 and sets all members to the same radius.
        addRenderableWidget(new ValueSlider(x, y, w, 0, 24, 1,
                0, v -> Component.translatable("gui.forbiddennpc.designer.radius", (int) v),
                v -> {
                    remember();
                    for (var el : group) el.radius = (int) v;
                }));
        y += 20;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.copy"),
                        b -> duplicate()).bounds(x, y, half, 18).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.delete"),
                        b -> deleteSelected()).bounds(x + half + 4, y, half, 18)
                .style(FlatButton.Style.DANGER).build());
        y += 20;
        // Removing and then re-adding the group moves all members to the end of the list, on top,
        // in the group's order; sel points at the last one.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.front"), b -> {
                    remember();
                    design.els.removeAll(group);
                    design.els.addAll(group);
                    sel = design.els.size() - 1;
                }).bounds(x, y, half, 18).build());
        // Clears both the group and sel, so the element tab returns to its empty note.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.unselect"),
                b -> {
                    group.clear();
                    sel = -1;
                    rebuildWidgets();
                }).bounds(x + half + 4, y, half, 18).build());
        return y + 30;
    }

    /** Radius, border, frame colour and gradient of a shaped element. */
    private int shapeControls(int x, int y, int w, int half, ShopDesign.El el) {
        // Shared shape rows for shaped kinds; each slider writes straight into the element.
        addRenderableWidget(new ValueSlider(x, y, half, 0, 24, 1, el.radius,
                v -> Component.translatable("gui.forbiddennpc.designer.radius", (int) v),
                v -> el.radius = (int) v).live(v -> el.radius = (int) v));
        addRenderableWidget(new ValueSlider(x + half + 4, y, half, 0, 6, 1, el.borderW,
                v -> Component.translatable("gui.forbiddennpc.designer.border_w", (int) v),
                v -> el.borderW = (int) v).live(v -> el.borderW = (int) v));
        y += 20;
        // An empty frame colour shows as "none" and can be cleared.
        y = color(x, y, w, "frame", el.borderC, c -> el.borderC = c);
        // Close buttons, badges and wallets get no gradient.
        if (!"close".equals(el.kind) && !"badge".equals(el.kind) && !"wallet".equals(el.kind)) {
            // The gradient colour and its direction switch, skipped for the three kinds listed
            // above.
            y = color(x, y, w, "grad", el.color2, c -> el.color2 = c);
            addRenderableWidget(FlatCycle.onOffBuilder(el.gradH).create(x, y, w, 18,
                    Component.translatable("gui.forbiddennpc.designer.grad_h"), (c, v) -> el.gradH = v));
            y += 20;
        }
        return y;
    }

    @SuppressWarnings("unchecked")
    private ShopDesign.El add(String kind, int w, int h) {
        // The snapshot comes first, so the add can be undone.
        remember();
        var el = new ShopDesign.El();
        el.kind = kind;
        el.w = w;
        el.h = h;
        el.x = Math.max(0, design.w / 2 - w / 2);
        el.y = Math.max(0, design.h / 2 - h / 2);
        // New elements land on the page being edited - except furniture that belongs
        // to the whole window, which a page number would only hide.
        if (design.pages() > 0 && !java.util.List.of("tab", "title", "npc", "close", "wallet").contains(kind))
            el.page = editPage;
        design.els.add(el);
        // Selecting the new element makes the next side() switch to the element tab.
        sel = design.els.size() - 1;
        group.clear();
        rebuildWidgets();
        return el;
    }

    /** Adds a stall or cart part at its default size. */
    private void addPart(String kind) {
        // Default sizes for stall and cart parts; any other kind, trade included, falls back to
        // the card size.
        int[] size = switch (kind) {
            case "sicon" -> new int[]{36, 36};
            case "sname", "sinfo", "ctitle" -> new int[]{140, 10};
            case "sprice", "ctotal" -> new int[]{140, 18};
            case "sbuy" -> new int[]{82, 26};
            case "sqty" -> new int[]{58, 18};
            case "sprev", "snext" -> new int[]{16, 18};
            case "sdots" -> new int[]{100, 4};
            case "sacts" -> new int[]{220, 16};
            case "clist" -> new int[]{160, 72};
            case "cpay", "cclear" -> new int[]{76, 16};
            default -> new int[]{86, 96};
        };
        var el = add(kind, size[0], size[1]);
        // The stall sample lives in slot 0, so a trade part always shows it.
        if ("trade".equals(kind)) el.index = 0;
        else {
            // Colour 0 is what the colour rows treat as empty, so the part starts with no own
            // colour.
            el.color = 0;
            el.shadow = false;
            if ("sbuy".equals(kind) || "cpay".equals(kind) || "cclear".equals(kind)) el.radius = 3;
            // The action row is centred.
            if ("sacts".equals(kind)) el.align = "center";
            // A second rebuild, because add() rebuilt the controls before these fields were set.
            rebuildWidgets();
        }
    }

    /**
     * Copies the group, or the single selection, 8 pixels down and right. The copies become the
     * new group; a single copy becomes a plain selection instead.
     */
    private void duplicate() {
        // A copy of the list, because group is cleared and refilled while it is walked.
        var copy = new ArrayList<>(chosen());
        if (copy.isEmpty()) return;
        remember();
        group.clear();
        for (var el : copy) {
            var twin = el.copy();
            twin.x += 8;
            twin.y += 8;
            design.els.add(twin);
            group.add(twin);
        }
        sel = design.els.size() - 1;
        if (group.size() < 2) group.clear();
        rebuildWidgets();
    }

    /** Deletes the group, or else the single selected element. */
    private void deleteSelected() {
        // A copy, because chosen() may return group itself, which is cleared afterwards.
        var doomed = new ArrayList<>(chosen());
        if (doomed.isEmpty()) return;
        remember();
        // removeAll matches elements with equals, whatever El defines it as.
        design.els.removeAll(doomed);
        group.clear();
        sel = -1;
        rebuildWidgets();
    }

    /**
     * Cycle entries for the filter presets; "custom" has no values and only serves as the starting
     * label.
     */
    private static final String[] FILTER_PRESETS =
            {"custom", "none", "gray", "sepia", "vivid", "pale", "night", "gold", "frost", "dark"};

    /**
     * Each array sets saturation, brightness, contrast, hue and tint strength, in that order. An
     * unknown name, "custom" among them, changes nothing.
     */
    private static void preset(ShopDesign.El el, String kind) {
        float[] f = switch (kind) {
            case "none" -> new float[]{1, 1, 1f, 0, 0};
            case "gray" -> new float[]{0, 1, 1.1f, 0, 0};
            case "sepia" -> new float[]{0.3f, 1.05f, 1.05f, 0, 0.55f};
            case "vivid" -> new float[]{1.7f, 1.08f, 1.15f, 0, 0};
            case "pale" -> new float[]{0.55f, 1.15f, 0.8f, 0, 0};
            case "night" -> new float[]{0.6f, 0.65f, 1.1f, 0, 0.45f};
            case "gold" -> new float[]{0.8f, 1.1f, 1.1f, 0, 0.6f};
            case "frost" -> new float[]{0.7f, 1.12f, 1.0f, 0, 0.45f};
            case "dark" -> new float[]{1, 0.55f, 1.05f, 0, 0};
            default -> null;
        };
        if (f == null) return;
        el.sat = f[0];
        el.bright = f[1];
        el.contrast = f[2];
        el.hue = f[3];
        el.tintA = f[4];
        // Presets with a tint set their own tint colour; the rest keep the current one.
        el.tintC = switch (kind) {
            case "sepia" -> 0xFFC8955A;
            case "night" -> 0xFF4A6BC8;
            case "gold" -> 0xFFFFC23D;
            case "frost" -> 0xFF9FE4FF;
            default -> el.tintC;
        };
    }

    /** The effects tab: material, outline, particle effect, filters and depth. */
    @SuppressWarnings("unchecked")
    private int elEffects(int x, int y, int w, int half, ShopDesign.El el) {
        // surface material
        if (!"npc".equals(el.kind)) {
            // Material rows are skipped for NPC elements.
            head("g.el_mat", y);
            y += 12;
            addRenderableWidget(FlatCycle.<String>builder(v ->
                            Component.translatable("gui.forbiddennpc.designer.mat." + v))
                    .withValues(List.of(ShopDesign.MATS)).withInitialValue(el.mat)
                    .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.mat"), (c, v) -> {
                        remember();
                        el.mat = v;
                        rebuildWidgets();
                    })).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.mat_hint")));
            y += 20;
            // Strength and speed rows appear only when a material is chosen; the cycle rebuilds to
            // show or hide them.
            if (!el.mat.equals("none")) {
                addRenderableWidget(new ValueSlider(x, y, half, 5, 100, 5, el.matPower,
                        v -> Component.translatable("gui.forbiddennpc.designer.mat_power", (int) v),
                        v -> el.matPower = (int) v).live(v -> el.matPower = (int) v));
                addRenderableWidget(new ValueSlider(x + half + 4, y, half, 0.1, 4, 0.1, el.matSpeed,
                        v -> Component.translatable("gui.forbiddennpc.designer.art_speed", String.format(java.util.Locale.ROOT, "%.1f", v)),
                        v -> el.matSpeed = (float) v).live(v -> el.matSpeed = (float) v));
                y += 20;
                // Only these materials use a colour.
                if (java.util.List.of("shine", "shimmer", "flash", "gradient", "holo").contains(el.mat)) {
                    int def = el.mat.equals("gradient") ? 0xFF5B9BFF
                            : el.mat.equals("holo") ? 0xFF7FE8FF : 0xFFFFFFFF;
                    y = color(x, y, w, "mat", el.matColor == 0 ? def : el.matColor,
                            c -> el.matColor = c);
                }
                // An explanatory note per material, from a key built with the material name.
                note("gui.forbiddennpc.designer.mat_info." + el.mat, y);
                y += 22;
            }
            // outline around the element
            y = color(x, y, w, "outline", el.outlineC, c -> {
                el.outlineC = c;
                rebuildWidgets();
            });
            // The outline width only matters with a colour; the colour callback rebuilds so this
            // row appears or disappears.
            if (el.outlineC != 0) {
                addRenderableWidget(new ValueSlider(x, y, w, 1, 4, 1, el.outlineW,
                        v -> Component.translatable("gui.forbiddennpc.designer.outline_w", (int) v),
                        v -> el.outlineW = (int) v).live(v -> el.outlineW = (int) v));
                y += 20;
            }
            y += 6;
        }

        // a particle effect over the element
        head("g.el_fx", y);
        y += 12;
        // A stored effect id that ShopArt cannot resolve leaves fx null, and the button shows the
        // plain pick label.
        var fx = el.fx.isEmpty() ? null : com.veltalio.forbiddennpc.client.shop.ShopArt.get(el.fx);
        // When an effect is set, the button is 22 pixels narrower to make room for the remove
        // button.
        addRenderableWidget(FlatButton.of(fx == null
                                ? Component.translatable("gui.forbiddennpc.designer.fx_pick")
                                : Component.literal("✦ ").append(ArtPickerScreen.name(fx)).append(" ▾"),
                        b -> minecraft.setScreen(new ArtPickerScreen(this, "fx", id -> {
                            remember();
                            el.fx = id;
                        }))).bounds(x, y, el.fx.isEmpty() ? w : w - 22, 18)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fx_hint"))).build());
        if (!el.fx.isEmpty()) {
            addRenderableWidget(FlatButton.of(Component.literal("✖"), b -> {
                        remember();
                        el.fx = "";
                        rebuildWidgets();
                    }).bounds(x + w - 20, y, 20, 18).style(FlatButton.Style.DANGER)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fx_remove"))).build());
            y += 20;
            // With no own effect colour, the row shows the art's colour if it has one, else white.
            y = color(x, y, w, "fx", el.fxColor == 0 ? (fx == null ? 0xFFFFFFFF : (fx.color() != 0 ? fx.color() : 0xFFFFFFFF)) : el.fxColor,
                    c -> el.fxColor = c);
            addRenderableWidget(new ValueSlider(x, y, half, 0.1, 4, 0.1, el.fxSpeed,
                    v -> Component.translatable("gui.forbiddennpc.designer.art_speed", String.format(java.util.Locale.ROOT, "%.1f", v)),
                    v -> el.fxSpeed = (float) v).live(v -> el.fxSpeed = (float) v));
            // A count below 1 is shown as automatic.
            addRenderableWidget(new ValueSlider(x + half + 4, y, half, 0, 60, 1, el.fxCount,
                    v -> v < 1 ? Component.translatable("gui.forbiddennpc.designer.art_amount_auto")
                            : Component.translatable("gui.forbiddennpc.designer.art_amount", (int) v),
                    v -> el.fxCount = (int) v).live(v -> el.fxCount = (int) v));
            y += 20;
            // Padding of the effect area, and whether it is drawn behind the element.
            addRenderableWidget(new ValueSlider(x, y, half, -20, 60, 1, el.fxPad,
                    v -> Component.translatable("gui.forbiddennpc.designer.fx_pad", (int) v),
                    v -> el.fxPad = (int) v).live(v -> el.fxPad = (int) v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fx_pad_hint")));
            // Whether the effect is drawn behind the element, next to the padding of its area,
            // which may be negative down to -20.
            addRenderableWidget(FlatCycle.onOffBuilder(el.fxBack).create(x + half + 4, y, half, 18,
                            Component.translatable("gui.forbiddennpc.designer.fx_back"),
                            (c, v) -> el.fxBack = v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fx_back_hint")));
        }
        // The same 24-pixel gap follows whether or not the effect rows were shown.
        y += 24;

        // colour filters
        if (!"npc".equals(el.kind)) {
            head("g.el_filter", y);
            y += 12;
            // The preset cycle always starts on "custom", because the current values are not
            // matched back to a preset; picking one overwrites the five filter values.
            addRenderableWidget(FlatCycle.<String>builder(v ->
                            Component.translatable("gui.forbiddennpc.designer.fpreset." + v))
                    .withValues(List.of(FILTER_PRESETS)).withInitialValue("custom")
                    .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.fpreset"), (c, v) -> {
                        remember();
                        preset(el, v);
                        rebuildWidgets();
                    }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fpreset_hint")));
            y += 20;
            // Filter factors from 0 to 3, shown as percentages: a saturation of 1.05 shows as 105.
            addRenderableWidget(new ValueSlider(x, y, half, 0, 3, 0.05, el.sat,
                    v -> Component.translatable("gui.forbiddennpc.designer.f_sat", Math.round(v * 100)),
                    v -> el.sat = (float) v).live(v -> el.sat = (float) v));
            addRenderableWidget(new ValueSlider(x + half + 4, y, half, 0, 3, 0.05, el.bright,
                    v -> Component.translatable("gui.forbiddennpc.designer.f_bright", Math.round(v * 100)),
                    v -> el.bright = (float) v).live(v -> el.bright = (float) v));
            y += 20;
            addRenderableWidget(new ValueSlider(x, y, half, 0, 3, 0.05, el.contrast,
                    v -> Component.translatable("gui.forbiddennpc.designer.f_con", Math.round(v * 100)),
                    v -> el.contrast = (float) v).live(v -> el.contrast = (float) v));
            // Hue shift in degrees, -180 to 180 in steps of 5.
            addRenderableWidget(new ValueSlider(x + half + 4, y, half, -180, 180, 5, el.hue,
                    v -> Component.translatable("gui.forbiddennpc.designer.f_hue", (int) v),
                    v -> el.hue = (float) v).live(v -> el.hue = (float) v));
            y += 20;
            y = color(x, y, w, "tintf", el.tintC, c -> el.tintC = c);
            addRenderableWidget(new ValueSlider(x, y, w, 0, 1, 0.05, el.tintA,
                    v -> Component.translatable("gui.forbiddennpc.designer.f_tint", Math.round(v * 100)),
                    v -> el.tintA = (float) v).live(v -> el.tintA = (float) v));
            y += 24;
        }

        // opacity, shadow and glow
        head("g.el_depth", y);
        y += 12;
        // Opacity from 10 to 255, shown as a percentage.
        addRenderableWidget(new ValueSlider(x, y, w, 10, 255, 5, el.opacity,
                v -> Component.translatable("gui.forbiddennpc.designer.opacity", Math.round(v / 2.55)),
                v -> el.opacity = (int) v).live(v -> el.opacity = (int) v));
        y += 20;
        // depth carries y through the shadow and glow rows, whose extra sliders appear only when a
        // colour is set.
        int depth = color(x, y, w, "shadow", el.shadowC, c -> {
            el.shadowC = c;
            rebuildWidgets();
        });
        if (el.shadowC != 0) {
            addRenderableWidget(new ValueSlider(x, depth, half, 0, 12, 1, el.shadowD,
                    v -> Component.translatable("gui.forbiddennpc.designer.shadow_d", (int) v),
                    v -> el.shadowD = (int) v).live(v -> el.shadowD = (int) v));
            addRenderableWidget(new ValueSlider(x + half + 4, depth, half, 0, 10, 1, el.shadowBlur,
                    v -> Component.translatable("gui.forbiddennpc.designer.shadow_b", (int) v),
                    v -> el.shadowBlur = (int) v).live(v -> el.shadowBlur = (int) v));
            depth += 20;
        }
        depth = color(x, depth, w, "glow", el.glowC, c -> {
            el.glowC = c;
            rebuildWidgets();
        });
        if (el.glowC != 0) {
            // Glow radius from 1 to 16, shown only when a glow colour is set.
            addRenderableWidget(new ValueSlider(x, depth, w, 1, 16, 1, el.glowR,
                    v -> Component.translatable("gui.forbiddennpc.designer.glow_r", (int) v),
                    v -> el.glowR = (int) v).live(v -> el.glowR = (int) v));
            depth += 20;
        }
        depth += 4;
        // A closing note leads the effects tab; the return leaves room for its wrapped lines.
        note("gui.forbiddennpc.designer.fx_note", depth);
        return depth + 30;
    }

    /** Rotation, animation, hover effect and hint text. */
    @SuppressWarnings("unchecked")
    private int elMotion(int x, int y, int w, int half, ShopDesign.El el) {
        // NPC elements get no rotation row.
        if (!"npc".equals(el.kind)) {
            addRenderableWidget(new ValueSlider(x, y, w - 40, -180, 180, 5, el.rot,
                    v -> Component.translatable("gui.forbiddennpc.designer.rotation", (int) v),
                    v -> el.rot = (float) v).live(v -> el.rot = (float) v));
            // Sets the rotation straight back to zero; the rebuild resets the slider.
            addRenderableWidget(FlatButton.of(Component.literal("0°"), b -> {
                        el.rot = 0;
                        rebuildWidgets();
                    }).bounds(x + w - 36, y, 36, 18).build());
            y += 20;
        }
        // Dialog text and answers get no animation, hover or hint.
        if (!"dtext".equals(el.kind) && !"danswers".equals(el.kind)) {
            addRenderableWidget(FlatCycle.<String>builder(v ->
                            Component.translatable("gui.forbiddennpc.designer.anim." + v))
                    .withValues(List.of(ShopDesign.ANIMS)).withInitialValue(el.anim)
                    .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.anim"), (c, v) -> {
                        el.anim = v;
                        rebuildWidgets();
                    })).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.anim_hint")));
            y += 20;
            // Amplitude and speed are hidden for no animation and for glow.
            if (!el.anim.equals("none") && !el.anim.equals("glow")) {
                // Spin has no amplitude; its speed slider takes the whole row.
                if (!el.anim.equals("spin")) {
                    addRenderableWidget(new ValueSlider(x, y, half, 0, 5, 0.1, el.animAmp,
                                    v -> Component.translatable("gui.forbiddennpc.designer.anim_amp",
                                            String.format(java.util.Locale.ROOT, "%.1f", v)),
                                    v -> el.animAmp = (float) v).live(v -> el.animAmp = (float) v))
                            .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.anim_amp_hint")));
                }
                // For spin, the speed slider takes the full width because there is no amplitude
                // slider beside it.
                addRenderableWidget(new ValueSlider(el.anim.equals("spin") ? x : x + half + 4, y,
                        el.anim.equals("spin") ? w : half, 0.1, 5, 0.1, el.animSpeed,
                        v -> Component.translatable("gui.forbiddennpc.designer.art_speed", String.format(java.util.Locale.ROOT, "%.1f", v)),
                        v -> el.animSpeed = (float) v).live(v -> el.animSpeed = (float) v));
                y += 20;
            }
            addRenderableWidget(FlatCycle.<String>builder(v ->
                            Component.translatable("gui.forbiddennpc.designer.hover." + v))
                    .withValues(List.of(ShopDesign.HOVERS)).withInitialValue(el.hover)
                    .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.hover"), (c, v) -> el.hover = v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.hover_hint")));
            y += 20;
            // Hint text for the element, up to 200 characters, written on every keystroke.
            EditBox hint = addRenderableWidget(new FlatEdit(font, x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.hint")));
            hint.setMaxLength(200);
            hint.setValue(el.hint);
            hint.setHint(Component.translatable("gui.forbiddennpc.designer.hint").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            hint.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.hint_hint")));
            hint.setResponder(v -> el.hint = v);
            y += 22;
        }
        return y;
    }

    /**
     * Runs a preview click on a stall or cart part against the sample state, then rebuilds view 0
     * from it.
     */
    private void tryPart(int id) {
        var s = sample;
        // Amount per single unit, before the quantity changes
        int unitA = Math.max(1, s.a.getCount() / Math.max(1, s.qty));
        int unitB = Math.max(1, s.b.getCount() / Math.max(1, s.qty));
        switch (id) {
            case StallParts.CLEAR -> s.lines.clear();
            // Try, haggle and cart flip the flag of the action whose id matches.
            case StallParts.TRY, StallParts.HAGGLE, StallParts.CART -> {
                // toggle the matching action
                for (var a : s.acts) if ((int) a[2] == id) a[1] = !(boolean) a[1];
            }
            // Wraps through the goods: at 0 of 5, PREV gives 4 and NEXT gives 1.
            case StallParts.NEXT -> s.sel = Math.floorMod(s.sel + 1, s.goods);
            case StallParts.PREV -> s.sel = Math.floorMod(s.sel - 1, s.goods);
            // MAX alternates between the cap and 1.
            case StallParts.MAX -> s.qty = s.qty >= s.cap ? 1 : s.cap;
            case StallParts.PLUS -> s.qty = Math.min(s.cap, s.qty + 1);
            case StallParts.MINUS -> s.qty = Math.max(1, s.qty - 1);
            default -> {
                // a cart line removal button
                int idx = StallParts.DROP - id;
                if (idx >= 0 && idx < s.lines.size()) s.lines.remove(idx);
            }
        }
        // Scale the amounts to the new quantity.
        if (!s.a.isEmpty()) s.a = s.a.copyWithCount(unitA * s.qty);
        if (!s.b.isEmpty()) s.b = s.b.copyWithCount(unitB * s.qty);
        // The result stack is scaled by the quantity as well, at least 1, and view 0 is replaced
        // so the next paint shows it.
        views.put(0, new ShopPainter.View(0, s.a, s.b, s.item.copyWithCount(Math.max(1, s.item.getCount() * s.qty)),
                null, s.info, 0xFF2E7D4F, true, false, true, true));
    }

    // ------------------------------------------------------------ element tab

    @SuppressWarnings("unchecked")
    private int elementSection(int x, int y, int w, int half, ShopDesign.El el) {
        // Builds the element tab: alignment, actions, exact numbers, the ratio lock, then the
        // chosen sub-tab.
        head("el." + el.kind, y);
        y += 12;
        String[] glyphs = {"⇤", "↔", "⇥", "⇡", "↕", "⇣"};
        int seg = (w - 15) / 6;
        for (int i = 0; i < 6; i++) {
            final int how = i;
            addRenderableWidget(FlatButton.of(Component.literal(glyphs[i]), b -> {
                        remember();
                        // Aligns to the window, not to other elements, with an 8-pixel margin on
                        // the edge sides. The centre options use the measured box, so text centres
                        // by its painted size.
                        int[] now = box(el);
                        switch (how) {
                            case 0 -> el.x = 8;
                            case 1 -> el.x = (design.w - now[2]) / 2;
                            case 2 -> el.x = design.w - now[2] - 8;
                            case 3 -> el.y = 8;
                            case 4 -> el.y = (design.h - now[3]) / 2;
                            default -> el.y = design.h - now[3] - 8;
                        }
                    })
                    .bounds(x + i * (seg + 3), y, seg, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.align." + i))).build());
        }
        y += 18;
        // Copy, front, back, lock and delete; the lock icon shows the current state.
        String[] tips = {"copy", "front", "back", "lock", "delete"};
        String[] icons = {"⧉", "↑", "↓", el.lock ? "■" : "□", "✖"};
        int seg2 = (w - 12) / 5;
        for (int i = 0; i < 5; i++) {
            final int what = i;
            var btn = FlatButton.of(Component.literal(icons[i]), b -> {
                switch (what) {
                    case 0 -> duplicate();
                    // Moving to the end paints the element last, on top. sel follows the element,
                    // and updating seenSel keeps side() from treating this as a new selection.
                    case 1 -> { // front of everything, which in a list means last
                        remember();
                        design.els.remove(el);
                        design.els.add(el);
                        sel = design.els.size() - 1;
                        seenSel = sel;
                    }
                    case 2 -> { // send to the back
                        remember();
                        design.els.remove(el);
                        design.els.add(0, el);
                        sel = 0;
                        seenSel = sel;
                    }
                    // Lock is toggled without a snapshot.
                    case 3 -> el.lock = !el.lock; // a locked element ignores drags AND nudges
                    default -> deleteSelected();
                }
                rebuildWidgets();
            }).bounds(x + i * (seg2 + 3), y, seg2, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer." + tips[i])));
            if (what == 4) btn.style(FlatButton.Style.DANGER);
            if (what == 3) btn.selected(el.lock);
            addRenderableWidget(btn.build());
        }
        y += 20;

        // exact numbers
        String[] axes = {"X", "Y", "W", "H"};
        // Four fields of equal width with 3-pixel gaps for X, Y, W and H.
        int seg3 = (w - 9) / 4;
        for (int i = 0; i < 4; i++) {
            final int axis = i;
            int value = axis == 0 ? el.x : axis == 1 ? el.y : axis == 2 ? el.w : el.h;
            FlatEdit box = addRenderableWidget(new FlatEdit(font, x + i * (seg3 + 3), y, seg3, 16,
                    Component.literal(axes[i])));
            box.setMaxLength(5);
            box.setValue(String.valueOf(value));
            box.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.num." + axes[i].toLowerCase(java.util.Locale.ROOT))));
            // Each valid keystroke writes straight into the element; text that is not a number is
            // ignored. Position is clamped 400 beyond the window on each side, size to 1..2000.
            box.setResponder(v -> {
                try {
                    int nv = Integer.parseInt(v.trim());
                    switch (axis) {
                        case 0 -> el.x = Mth.clamp(nv, -400, design.w + 400);
                        case 1 -> el.y = Mth.clamp(nv, -400, design.h + 400);
                        case 2 -> {
                            nv = Mth.clamp(nv, 1, 2000);
                            // With the ratio lock on, the other side scales too: a 100 by 50
                            // element typed to width 200 becomes 200 by 100.
                            if (el.ratio && el.w > 0) el.h = Math.max(1, Math.round(el.h * (float) nv / el.w));
                            el.w = nv;
                        }
                        default -> {
                            nv = Mth.clamp(nv, 1, 2000);
                            if (el.ratio && el.h > 0) el.w = Math.max(1, Math.round(el.w * (float) nv / el.h));
                            el.h = nv;
                        }
                    }
                } catch (NumberFormatException ignored) { // still typing
                }
            });
        }
        y += 18;
        // aspect ratio lock, only for elements that have a size
        if (sized(el)) {
            // Only elements with a real size get the ratio switch; text and titles scale instead.
            addRenderableWidget(FlatCycle.onOffBuilder(el.ratio)
                            .create(x, y, w, 16, Component.translatable("gui.forbiddennpc.designer.ratio"),
                                    (c, v) -> el.ratio = v))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.ratio_hint")));
            y += 18;
        }

        // ---- sub-tabs
        y += 4;
        // Sub-tab buttons for content, look, motion and effects; elTab is static, so the choice
        // carries over to the next element.
        String[] stabs = {"content", "look", "motion", "fx"};
        int sw = (w - 6) / 4;
        for (int i = 0; i < 4; i++) {
            final int tab = i;
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.eltab." + stabs[i]),
                            b -> {
                                elTab = tab;
                                rebuildWidgets();
                            })
                    .bounds(x + i * (sw + 2), y, sw, 18).selected(elTab == i).build());
        }
        y += 22;
        // If the sub-tab adds nothing, y stays equal to this start value, and a note says so.
        int at = y;
        y = switch (elTab) {
            case 1 -> elLook(x, y, w, half, el);
            case 2 -> elMotion(x, y, w, half, el);
            case 3 -> elEffects(x, y, w, half, el);
            default -> elContent(x, y, w, half, el);
        };
        // Say so when the sub-tab has nothing for this kind.
        if (y == at) {
            note("gui.forbiddennpc.designer.eltab_empty", y);
            y += 22;
        }
        return y + 6;
    }

    @SuppressWarnings("unchecked")
    private int elContent(int x, int y, int w, int half, ShopDesign.El el) {
        // Each kind gets its own content controls; unknown kinds get none.
        switch (el.kind) {
            case "trade" -> {
                // Lists the available trades by result name. With no trades, the element's own
                // index is the only choice; an index not in the list starts the cycle on the first
                // trade.
                addRenderableWidget(FlatCycle.<Integer>builder(v -> {
                            var tv = views.get(v);
                            return tv == null ? Component.literal("#" + (v + 1)) : tv.r().getHoverName();
                        }).withValues(trades.isEmpty() ? List.of(el.index) : trades)
                        .withInitialValue(trades.contains(el.index) ? el.index : trades.isEmpty() ? el.index : trades.get(0))
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.good"),
                                (c, v) -> el.index = v));
                y += 20;
                // Each look snaps the card to a fitting size; row and banner only widen, never
                // narrow.
                List<String> goods = List.of("card", "row", "icon", "tile", "banner");
                addRenderableWidget(FlatCycle.<String>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.style." + v))
                        .withValues(goods).withInitialValue(goods.contains(el.style) ? el.style : "card")
                        .create(x, y, w, 18,
                                Component.translatable("gui.forbiddennpc.designer.style"),
                                (c, v) -> {
                                    remember();
                                    el.style = v;
                                    // the right default size for the look
                                    if (v.equals("row")) {
                                        el.w = Math.max(el.w, 180);
                                        el.h = 44;
                                    } else if (v.equals("icon")) {
                                        el.w = 40;
                                        el.h = 58;
                                    } else if (v.equals("tile")) {
                                        el.w = 48;
                                        el.h = 60;
                                    } else if (v.equals("banner")) {
                                        el.w = Math.max(el.w, 240);
                                        el.h = 56;
                                    } else {
                                        el.w = 86;
                                        el.h = 96;
                                    }
                                    rebuildWidgets();
                                }));
                y += 20;
                addRenderableWidget(FlatCycle.onOffBuilder(el.fit)
                                .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.fit"),
                                        (c, v) -> el.fit = v))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fit_hint")));
                y += 24;

                // Toggle the parts a good shows, one bit each.
                head("g.el_parts", y);
                y += 12;
                // Five switches, one per part bit. A click flips the bit with XOR and updates its
                // own button without a rebuild. Three per row gives two rows, hence the 44-pixel
                // step.
                String[] keys = {"name", "price", "pill", "button", "icon"};
                int[] bits = {ShopDesign.PART_NAME, ShopDesign.PART_PRICE, ShopDesign.PART_PILL, ShopDesign.PART_BUTTON, ShopDesign.PART_ICON};
                int seg = (w - 8) / 3;
                for (int i = 0; i < keys.length; i++) {
                    final int bit = bits[i];
                    addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.part." + keys[i]), b -> {
                                el.parts ^= bit;
                                ((FlatButton) b).setSelected((el.parts & bit) != 0);
                            })
                            .bounds(x + (i % 3) * (seg + 4), y + (i / 3) * 20, seg, 18)
                            .selected((el.parts & bit) != 0).build());
                }
                y += 44;
                // Button caption of up to 40 characters, and below it a badge label of up to 24.
                EditBox btn = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.btn_text")));
                btn.setMaxLength(40);
                btn.setValue(el.btnText);
                btn.setHint(Component.translatable("gui.forbiddennpc.designer.btn_text").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                btn.setResponder(v -> el.btnText = v);
                y += 22;
                EditBox tag = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.badge")));
                tag.setMaxLength(24);
                tag.setValue(el.badge);
                tag.setHint(Component.translatable("gui.forbiddennpc.designer.badge").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                tag.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.badge_hint")));
                tag.setResponder(v -> el.badge = v);
                y += 22;
            }
            // Badge and close buttons edit their text, with a close-specific placeholder for the
            // close button.
            case "badge", "close" -> {
                EditBox sym = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.text")));
                sym.setMaxLength(60);
                sym.setValue(el.text);
                sym.setHint(Component.translatable("close".equals(el.kind) ? "gui.forbiddennpc.designer.close_text"
                        : "gui.forbiddennpc.designer.text").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                sym.setResponder(v -> el.text = v);
                y += 22;
                // Only badges get a scale slider here.
                if ("badge".equals(el.kind)) {
                    addRenderableWidget(new ValueSlider(x, y, w, 0.5, 3, 0.25, el.scale,
                            v -> Component.translatable("gui.forbiddennpc.designer.scale",
                                    String.format(java.util.Locale.ROOT, "%.2f", v)),
                            v -> el.scale = (float) v));
                    y += 20;
                }
            }
            // Art shows its picked name, or the raw id when the id does not resolve.
            case "art" -> {
                var art = com.veltalio.forbiddennpc.client.shop.ShopArt.get(el.id);
                addRenderableWidget(FlatButton.of(Component.literal("✦ ")
                                        .append(art == null ? Component.literal(el.id) : ArtPickerScreen.name(art))
                                        .append(" ▾"),
                                b -> minecraft.setScreen(new ArtPickerScreen(this, id -> {
                                    remember();
                                    el.id = id;
                                })))
                        .bounds(x, y, w, 18).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.art_change"))).build());
                y += 20;
                // Resets to the art's own size; does nothing when the art is missing.
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.art_size"), b -> {
                            if (art == null) return;
                            remember();
                            el.w = art.w();
                            el.h = art.h();
                        }).bounds(x, y, w, 18)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.art_size_hint"))).build());
                y += 20;
                // Speed only for the animated art kinds.
                if (art != null && art.kind() != 0 && art.kind() != 2 && art.kind() != 4) {
                    addRenderableWidget(new ValueSlider(x, y, w, 0.1, 4, 0.1,
                                    el.scale <= 0 ? 1 : el.scale,
                                    v -> Component.translatable("gui.forbiddennpc.designer.art_speed",
                                            String.format(java.util.Locale.ROOT, "%.1f", v)),
                                    v -> el.scale = (float) v).live(v -> el.scale = (float) v));
                    y += 20;
                }
                // Particle amount; 0 means automatic.
                if (art != null && art.kind() == 3) {
                    addRenderableWidget(new ValueSlider(x, y, w, 0, 60, 1, el.count,
                            v -> v < 1 ? Component.translatable("gui.forbiddennpc.designer.art_amount_auto")
                                    : Component.translatable("gui.forbiddennpc.designer.art_amount", (int) v),
                            v -> el.count = (int) v).live(v -> el.count = (int) v));
                    y += 20;
                }
            }
            // Wallets pick the item they count, with its icon on the button, and carry an optional
            // label and a tooltip switch.
            case "wallet" -> {
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.wallet_item"),
                                b -> minecraft.setScreen(new ItemPickerScreen(this, id -> el.id = id)))
                        .bounds(x, y, w, 18).item(ShopPainter.item(el.id)).style(FlatButton.Style.PRIMARY).build());
                y += 20;
                EditBox lab = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.wallet_label")));
                lab.setMaxLength(40);
                lab.setValue(el.text);
                lab.setHint(Component.translatable("gui.forbiddennpc.designer.wallet_label").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                lab.setResponder(v -> el.text = v);
                y += 22;
                addRenderableWidget(FlatCycle.onOffBuilder(el.tip)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.item_tip"), (c, v) -> el.tip = v));
                y += 20;
            }
            // Lists the quests by title, falling back to the index when a quest has no view, with
            // the same fallback rules as the trade picker.
            case "mission" -> {
                addRenderableWidget(FlatCycle.<Integer>builder(v -> {
                            var mv = missionViews.get(v);
                            return mv == null ? Component.literal("#" + (v + 1)) : mv.title();
                        }).withValues(trades.isEmpty() ? List.of(el.index) : trades)
                        .withInitialValue(trades.contains(el.index) ? el.index : trades.isEmpty() ? el.index : trades.get(0))
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.mission"),
                                (c, v) -> el.index = v));
                y += 20;
                addRenderableWidget(FlatCycle.onOffBuilder(el.fit)
                                .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.fit"),
                                        (c, v) -> el.fit = v))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.fit_hint")));
                y += 20;
            }
            // The stall icon can be shown in several views; spin is hidden for the flat icon view.
            case "sicon" -> {
                addRenderableWidget(FlatCycle.<String>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.view." + v))
                        .withValues(List.of(ShopDesign.VIEWS)).withInitialValue(el.view)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.view"),
                                (c, v) -> {
                                    el.view = v;
                                    rebuildWidgets();
                                }));
                y += 20;
                if (!"icon".equals(el.view)) {
                    addRenderableWidget(new ValueSlider(x, y, w, -180, 180, 5, el.spin,
                            v -> Component.translatable("gui.forbiddennpc.designer.spin", (int) v),
                            v -> el.spin = (float) v).live(v -> el.spin = (float) v));
                    y += 20;
                }
                addRenderableWidget(FlatCycle.onOffBuilder(el.tip)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.item_tip"), (c, v) -> el.tip = v));
                y += 20;
            }
            // Text parts of the stall and cart share a scale slider and a shadow switch.
            case "sname", "sprice", "sinfo", "ctitle", "ctotal", "clist", "sacts", "sqty" -> {
                addRenderableWidget(new ValueSlider(x, y, w, 0.5, 3, 0.05, el.scale,
                        v -> Component.translatable("gui.forbiddennpc.designer.scale",
                                String.format(java.util.Locale.ROOT, "%.2f", v)),
                        v -> el.scale = (float) v).live(v -> el.scale = (float) v));
                y += 20;
                // Lists and quantity parts get no text alignment.
                if (!"clist".equals(el.kind) && !"sqty".equals(el.kind)) {
                    java.util.List<String> aligns = java.util.List.of("left", "center", "right");
                    addRenderableWidget(FlatCycle.<String>builder(v ->
                                    Component.translatable("gui.forbiddennpc.designer.align_text." + v))
                            .withValues(aligns).withInitialValue(aligns.contains(el.align) ? el.align : "left")
                            .create(x, y, w, 18,
                                    Component.translatable("gui.forbiddennpc.designer.align_text"),
                                    (c, v) -> el.align = v));
                    y += 20;
                }
                // The action row can run as a row or a column, stored in el.style.
                if ("sacts".equals(el.kind)) {
                    java.util.List<String> how = java.util.List.of("row", "column");
                    addRenderableWidget(FlatCycle.<String>builder(v ->
                                    Component.translatable("gui.forbiddennpc.designer.acts." + v))
                            .withValues(how).withInitialValue(how.contains(el.style) ? el.style : "row")
                            .create(x, y, w, 18,
                                    Component.translatable("gui.forbiddennpc.designer.acts"),
                                    (c, v) -> el.style = v));
                    y += 20;
                }
                // The cart title may carry its own label.
                if ("ctitle".equals(el.kind)) {
                    EditBox lab = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                            Component.translatable("gui.forbiddennpc.designer.text")));
                    lab.setMaxLength(80);
                    lab.setValue(el.text);
                    lab.setHint(Component.translatable("gui.forbiddennpc.designer.own_label"));
                    lab.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.ctitle_hint")));
                    lab.setResponder(v -> el.text = v);
                    y += 22;
                }
                addRenderableWidget(FlatCycle.onOffBuilder(el.shadow)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.part_shadow"),
                                (c, v) -> el.shadow = v));
                y += 20;
            }
            // Arrows keep a short glyph, at most 4 characters, in el.text; the buttons keep a
            // caption of up to 40 in el.btnText.
            case "sbuy", "cpay", "cclear", "sprev", "snext" -> {
                // Arrows hold a short glyph in text; buttons hold their own label.
                boolean arrow = "sprev".equals(el.kind) || "snext".equals(el.kind);
                EditBox own = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.text")));
                own.setMaxLength(arrow ? 4 : 40);
                own.setValue(arrow ? el.text : el.btnText);
                own.setHint(Component.translatable("gui.forbiddennpc.designer.own_label"));
                own.setTooltip(Tooltip.create(Component.translatable(
                        arrow ? "gui.forbiddennpc.designer.arrow_hint"
                                : "gui.forbiddennpc.designer.btn_label_hint")));
                own.setResponder(v -> {
                    if (arrow) el.text = v;
                    else el.btnText = v;
                });
                y += 22;
                // arrows get no scale slider
                if (!arrow) {
                    addRenderableWidget(new ValueSlider(x, y, w, 0.5, 3, 0.05, el.scale,
                            v -> Component.translatable("gui.forbiddennpc.designer.scale",
                                    String.format(java.util.Locale.ROOT, "%.2f", v)),
                            v -> el.scale = (float) v).live(v -> el.scale = (float) v));
                    y += 20;
                }
            }
            // Answers choose a style; the dialog text gets a scale slider.
            case "dtext", "danswers" -> {
                if ("danswers".equals(el.kind)) {
                    java.util.List<String> how = java.util.List.of("buttons", "text", "minimal");
                    addRenderableWidget(FlatCycle.<String>builder(v ->
                                    Component.translatable("gui.forbiddennpc.dialog.answer_style." + v))
                            .withValues(how).withInitialValue(how.contains(el.style) ? el.style : "buttons")
                            .create(x, y, w, 18,
                                    Component.translatable("gui.forbiddennpc.dialog.answer_style"),
                                    (c, v) -> el.style = v));
                } else {
                    addRenderableWidget(new ValueSlider(x, y, w, 0.5, 3, 0.25, el.scale,
                            v -> Component.translatable("gui.forbiddennpc.designer.scale",
                                    String.format(java.util.Locale.ROOT, "%.2f", v)),
                            v -> el.scale = (float) v));
                }
                y += 20;
            }
            // Free text, up to 200 characters, with scale, shadow and alignment.
            case "text" -> {
                EditBox txt = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.text")));
                txt.setMaxLength(200);
                txt.setValue(el.text);
                txt.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.text_hint")));
                txt.setResponder(v -> el.text = v);
                y += 22;
                addRenderableWidget(new ValueSlider(x, y, half, 0.5, 4, 0.25, el.scale,
                        v -> Component.translatable("gui.forbiddennpc.designer.scale", String.format(java.util.Locale.ROOT, "%.2f", v)),
                        v -> el.scale = (float) v));
                addRenderableWidget(FlatCycle.onOffBuilder(el.shadow)
                        .create(x + half + 4, y, half, 18, Component.translatable("gui.forbiddennpc.designer.shadow"),
                                (c, v) -> el.shadow = v));
                y += 20;
                java.util.List<String> aligns = java.util.List.of("left", "center", "right");
                addRenderableWidget(FlatCycle.<String>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.align_text." + v))
                        .withValues(aligns).withInitialValue(aligns.contains(el.align) ? el.align : "left")
                        .create(x, y, w, 18,
                                Component.translatable("gui.forbiddennpc.designer.align_text"),
                                (c, v) -> el.align = v));
                y += 20;
            }
            // For boxes the shadow flag is labelled as the outline switch.
            case "box" -> {
                addRenderableWidget(FlatCycle.onOffBuilder(el.shadow)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.outline"),
                                (c, v) -> el.shadow = v));
                y += 20;
            }
            // A stored image id missing from the folder is put first, so the cycle can start on
            // it.
            case "image" -> {
                java.util.List<String> names = new ArrayList<>(
                        com.veltalio.forbiddennpc.client.shop.ShopImages.list());
                if (!names.contains(el.id)) names.add(0, el.id);
                addRenderableWidget(FlatCycle.<String>builder(Component::literal)
                        .withValues(names).withInitialValue(el.id)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.image"),
                                (c, v) -> el.id = v));
                y += 20;
                // Reset to the image's own pixel size.
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.real_size"), b -> {
                            var em = com.veltalio.forbiddennpc.client.shop.ShopImages.get(el.id);
                            if (em != null) {
                                remember();
                                el.w = em.w();
                                el.h = em.h();
                            }
                        }).bounds(x, y, w, 18).build());
                y += 20;
            }
            // Picks the item from the gallery, from the main hand, or by typed id.
            case "item" -> {
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.item_gallery"),
                                b -> minecraft.setScreen(new ItemPickerScreen(this, id -> el.id = id)))
                        .bounds(x, y, w, 18).item(ShopPainter.item(el.id)).style(FlatButton.Style.PRIMARY).build());
                y += 20;
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.item_hand"), b -> {
                            var hand = minecraft.player.getMainHandItem();
                            // An empty hand or the NPC wand leaves the id unchanged.
                            if (!hand.isEmpty() && !(hand.getItem() instanceof com.veltalio.forbiddennpc.item.WandItem))
                                el.id = BuiltInRegistries.ITEM.getKey(hand.getItem()).toString();
                        })
                        .bounds(x, y, w, 18).item(ShopPainter.item(el.id)).build());
                y += 20;
                EditBox txt = addRenderableWidget(new FlatEdit(font, x, y, w, 18, Component.literal("id")));
                txt.setMaxLength(128);
                txt.setValue(el.id);
                // Only ids that resolve to a non-empty stack are stored, so a half-typed id leaves
                // the last good one in place.
                txt.setResponder(v -> {
                    if (!ShopPainter.item(v.trim()).isEmpty()) el.id = v.trim();
                });
                y += 22;
                addRenderableWidget(FlatCycle.onOffBuilder(el.tip)
                                .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.item_tip"),
                                        (c, v) -> el.tip = v))
                        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.item_tip_hint")));
                y += 20;
                // Counts below 2 are shown as no count.
                addRenderableWidget(new ValueSlider(x, y, w, 0, 64, 1,
                        el.count, v -> v < 2
                        ? Component.translatable("gui.forbiddennpc.designer.count_none")
                        : Component.translatable("gui.forbiddennpc.designer.count", (int) v),
                        v -> el.count = (int) v));
                y += 20;
                // How the item is displayed.
                head("g.el_view", y);
                y += 12;
                addRenderableWidget(FlatCycle.<String>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.view." + v))
                        .withValues(List.of(ShopDesign.VIEWS)).withInitialValue(el.view)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.view"),
                                (c, v) -> {
                                    remember();
                                    el.view = v;
                                    rebuildWidgets();
                                })).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.view_hint")));
                y += 20;
                // Pitch is offered for items but not for NPCs.
                if (!"icon".equals(el.view)) y = turnSliders(x, y, w, half, el, true);
            }
            // The mob is resolved once, when the controls are built, for the warning note below.
            case "npc" -> {
                var mob = MobView.get(el.mob);
                addRenderableWidget(FlatButton.of(el.mob.isEmpty()
                                ? Component.translatable("gui.forbiddennpc.designer.mob_self")
                                : Component.translatable("gui.forbiddennpc.designer.mob_is", MobView.name(el.mob)),
                                b -> minecraft.setScreen(new MobPickerScreen(this, id -> {
                                    remember();
                                    el.mob = id;
                                })))
                        .bounds(x, y, w, 18).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.mob_hint"))).build());
                y += 20;
                EditBox mobBox = addRenderableWidget(new FlatEdit(font, x, y, w, 18, Component.literal("mob")));
                mobBox.setMaxLength(128);
                mobBox.setValue(el.mob);
                mobBox.setHint(Component.translatable("gui.forbiddennpc.designer.mob_id")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                mobBox.setResponder(v -> {
                    var nv = v.trim();
                    // Only keep ids that resolve to a mob (or empty for the NPC itself).
                    if (nv.isEmpty() || MobView.get(nv) != null) el.mob = nv;
                });
                y += 22;
                // Warns when the stored id does not resolve.
                if (!el.mob.isEmpty() && mob == null) {
                    note("gui.forbiddennpc.designer.mob_bad", y);
                    y += 12;
                }
                addRenderableWidget(FlatCycle.<String>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.look." + v))
                        .withValues(List.of(ShopDesign.LOOKS)).withInitialValue(el.look)
                        .create(x, y, w, 18, Component.translatable("gui.forbiddennpc.designer.look"),
                                (c, v) -> {
                                    remember();
                                    el.look = v;
                                    rebuildWidgets();
                                }));
                y += 20;
                // A look that follows the mouse gets no fixed angle sliders.
                if (!"mouse".equals(el.look)) y = turnSliders(x, y, w, half, el, false);
            }
            case "title" -> {
                addRenderableWidget(new ValueSlider(x, y, half, 0.5, 4, 0.25, el.scale,
                        v -> Component.translatable("gui.forbiddennpc.designer.scale", String.format(java.util.Locale.ROOT, "%.2f", v)),
                        v -> el.scale = (float) v));
                addRenderableWidget(FlatCycle.onOffBuilder(el.shadow)
                        .create(x + half + 4, y, half, 18, Component.translatable("gui.forbiddennpc.designer.shadow"),
                                (c, v) -> el.shadow = v));
                y += 20;
            }
            // A tab's label, and the page it opens, from 1 to 9.
            case "tab" -> {
                EditBox lab = addRenderableWidget(new FlatEdit(font, x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.text")));
                lab.setMaxLength(40);
                lab.setValue(el.text);
                lab.setResponder(v -> el.text = v);
                y += 22;
                addRenderableWidget(FlatCycle.<Integer>builder(v ->
                                Component.translatable("gui.forbiddennpc.designer.page_n", v))
                        .withValues(java.util.stream.IntStream.rangeClosed(1, 9).boxed().toList())
                        .withInitialValue(Math.max(1, el.index))
                        .create(x, y, w, 18,
                                Component.translatable("gui.forbiddennpc.designer.tab_opens"),
                                (c, v) -> el.index = v));
                y += 20;
            }
            default -> {
            }
        }
        // The page an element belongs to (0 = every page).
        if (!"tab".equals(el.kind) && design.pages() > 0) {
            // Page 0 means every page; tabs are excluded because they select pages. The starting
            // value is capped at the current page count.
            addRenderableWidget(FlatCycle.<Integer>builder(v -> v == 0
                            ? Component.translatable("gui.forbiddennpc.designer.page_all")
                            : Component.translatable("gui.forbiddennpc.designer.page_n", v))
                    .withValues(IntStream.rangeClosed(0, design.pages()).boxed().toList())
                    .withInitialValue(Math.min(el.page, design.pages()))
                    .create(x, y, w, 18,
                            Component.translatable("gui.forbiddennpc.designer.page"),
                            (c, v) -> {
                                remember();
                                el.page = v;
                            })).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.page_hint")));
            y += 20;
        }
        return y;
    }

    /** Yaw, optional pitch, and spin sliders. */
    private int turnSliders(int x, int y, int w, int half, ShopDesign.El el, boolean pitch) {
        // Yaw takes the full width when there is no pitch slider.
        addRenderableWidget(new ValueSlider(x, y, pitch ? half : w, -180, 180, 5, el.yaw,
                v -> Component.translatable("gui.forbiddennpc.designer.yaw", (int) v),
                v -> el.yaw = (float) v).live(v -> el.yaw = (float) v));
        if (pitch)
            addRenderableWidget(new ValueSlider(x + half + 4, y, half, -90, 90, 5, el.pitch,
                    v -> Component.translatable("gui.forbiddennpc.designer.pitch", (int) v),
                    v -> el.pitch = (float) v).live(v -> el.pitch = (float) v));
        y += 20;
        // Spin speed; values under 1 in size are shown as off.
        addRenderableWidget(new ValueSlider(x, y, w, -180, 180, 5, el.spin,
                v -> Math.abs(v) < 1 ? Component.translatable("gui.forbiddennpc.designer.spin_off")
                        : Component.translatable("gui.forbiddennpc.designer.spin", (int) v),
                v -> el.spin = (float) v).live(v -> el.spin = (float) v));
        return y + 20;
    }

    @SuppressWarnings("unchecked")
    private int elLook(int x, int y, int w, int half, ShopDesign.El el) {
        // Whether the kind also gets the shape controls.
        boolean shaped = false;
        // Colour rows for the kind, then the shared shape rows for shaped kinds.
        switch (el.kind) {
            case "trade" -> {
                // Zero colours mean "follow the design", so the rows show the design colour;
                // clearing one stores 0 again.
                y = color(x, y, w, "btn", el.btnColor == 0 ? design.accent : el.btnColor, c -> el.btnColor = c);
                y = color(x, y, w, "cardel", el.cardColor == 0 ? design.card : el.cardColor, c -> el.cardColor = c);
                y = color(x, y, w, "name", el.nameColor == 0 ? design.text : el.nameColor, c -> el.nameColor = c);
                y = color(x, y, w, "badge", el.badgeColor == 0 ? 0xFFE5534B : el.badgeColor,
                        c -> el.badgeColor = c);
                shaped = true;
            }
            case "npc" -> shaped = true;
            case "badge", "close", "wallet" -> {
                y = color(x, y, w, "el", el.color, c -> el.color = c);
                y = color(x, y, w, "fill", el.color2, c -> el.color2 = c);
                shaped = true;
            }
            case "image" -> {
                // Edits only the alpha byte of el.color and keeps its RGB: white at full alpha set
                // to 128 becomes 0x80FFFFFF.
                addRenderableWidget(new ValueSlider(x, y, w, 0, 255, 5, el.color >>> 24 & 0xFF,
                        v -> Component.translatable("gui.forbiddennpc.designer.opacity", Math.round(v / 2.55)),
                        v -> el.color = (int) v << 24 | el.color & 0xFFFFFF));
                y += 20;
            }
            case "dtext", "danswers", "text" -> y = color(x, y, w, "el", el.color, c -> el.color = c);
            case "mission" -> {
                y = color(x, y, w, "btn", el.btnColor == 0 ? design.accent : el.btnColor, c -> el.btnColor = c);
                y = color(x, y, w, "cardel", el.cardColor == 0 ? design.card : el.cardColor, c -> el.cardColor = c);
                y = color(x, y, w, "name", el.nameColor == 0 ? design.text : el.nameColor, c -> el.nameColor = c);
            }
            case "art" -> {
                var art = com.veltalio.forbiddennpc.client.shop.ShopArt.get(el.id);
                // With no own tint, the row shows the art's colour, or white.
                y = color(x, y, w, "tint", el.color == 0 ? (art != null && art.color() != 0 ? art.color() : 0xFFFFFFFF) : el.color,
                        c -> el.color = c);
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.art_own_colors"), b -> {
                            remember();
                            el.color = 0;
                            rebuildWidgets();
                        }).bounds(x, y, w, 18).build()).active = el.color != 0;
                y += 20;
            }
            case "sicon", "sname", "sprice", "sinfo", "sbuy", "sqty", "sprev", "snext",
                 "sdots", "sacts", "ctitle", "clist", "ctotal", "cpay", "cclear" -> {
                // The stall icon has no text colour; the other parts do, and some also get an
                // accent colour.
                if (!"sicon".equals(el.kind)) y = color(x, y, w, "part_text", el.color, c -> el.color = c);
                y = color(x, y, w, "part_fill", el.cardColor, c -> el.cardColor = c);
                // Only these parts have an accent to colour.
                if (java.util.List.of("sbuy", "sqty", "sdots", "sacts", "sname", "cpay").contains(el.kind))
                    y = color(x, y, w, "part_acc", el.btnColor, c -> el.btnColor = c);
                shaped = true;
            }
            case "box" -> {
                y = color(x, y, w, "el", el.color, c -> el.color = c);
                shaped = true;
            }
            case "tab" -> {
                y = color(x, y, w, "el", el.color, c -> el.color = c);
                y = color(x, y, w, "tab_on", el.color2 == 0 ? design.accent : el.color2,
                        c -> el.color2 = c);
                y = color(x, y, w, "tab_off", el.cardColor == 0 ? design.card : el.cardColor,
                        c -> el.cardColor = c);
                shaped = true;
            }
            default -> {
            } // items keep their own colours, titles draw none
        }
        if (shaped) {
            y += 4;
            head("g.el_shape", y);
            y += 12;
            y = shapeControls(x, y, w, half, el);
        }
        return y;
    }

    /**
     * Adds a colour row that opens the picker and returns y 20 lower; keys in CLEARABLE also get a
     * clear action.
     */
    private int color(int x, int y, int w, String key, int value, java.util.function.IntConsumer set) {
        boolean clear = CLEARABLE.contains(key);
        addRenderableWidget(new ColorRow(x, y, w, 18,
                        Component.translatable("gui.forbiddennpc.designer.color." + key), value,
                        SHOW_NONE.contains(key), () -> {
                    // An empty colour opens on a default for shadows, glows and outlines, and
                    // otherwise on the value at full alpha.
                    var picker = new ColorPickerScreen(this, value >>> 24 == 0 && SHOW_NONE.contains(key)
                            ? (key.equals("shadow") ? 0x80000000
                            : key.equals("glow") ? 0xC0FFD36A : key.equals("outline") ? 0xFF000000 : value | 0xFF000000) : value,
                            true, c -> {
                        // The picker reports -1 for reset: ignored for keys that cannot be
                        // cleared, stored as 0 for those that can.
                        if (c == -1 && !clear) return;
                        remember();
                        set.accept(c == -1 ? 0 : c);
                    }).theme(design.accent, design.text, design.muted, design.card,
                            design.border, design.bg, design.bg2, design.header);
                    // "reset" only means something where empty is a real value
                    minecraft.setScreen(clear ? picker : picker.noReset());
                }, clear ? () -> {
                    // Stores 0 as the empty value and rebuilds so the rows show it.
                    remember();
                    set.accept(0);
                    rebuildWidgets();
                } : null))
                .setTooltip(Tooltip.create(Component.translatable(clear
                        ? "gui.forbiddennpc.designer.color_hint_clear" : "gui.forbiddennpc.designer.color_hint")));
        return y + 20;
    }

    /** Colour keys whose row shows an empty value as "none". */
    private static final java.util.Set<String> SHOW_NONE = java.util.Set.of(
            "bg2", "header", "grad", "frame", "shadow", "glow", "outline",
            "part_text", "part_fill", "part_acc");

    /** Colour keys that can be cleared back to empty. */
    private static final java.util.Set<String> CLEARABLE = java.util.Set.of(
            "bg2", "header", "grad", "frame", "btn", "cardel", "name", "badge",
            "tint", "tab_on", "tab_off", "fx", "shadow", "glow", "mat", "outline",
            "part_text", "part_fill", "part_acc");

    // ------------------------------------------------------------ canvas

    /** The element's box on screen: x, y, width, height. Text and titles measure their content. */
    private int[] box(ShopDesign.El el) {
        // Returns the box at zoom 1, offset by ox and oy; the pose applies zoom around that
        // origin.
        int w = el.w;
        int h = el.h;
        if ("text".equals(el.kind)) {
            w = ShopPainter.textW(font, el.text, el.scale);
            h = ShopPainter.textH(el.text, el.scale);
        } else if ("title".equals(el.kind)) {
            // A title is measured from the NPC name plus 40 pixels; its height is one scaled line
            // of 9 pixels.
            w = (int) (font.width(ClientNpcState.data.getString("Name")) * el.scale) + 40;
            h = (int) (9f * el.scale);
        }
        return new int[]{ox + el.x, oy + el.y, w, h};
    }

    /**
     * Scans from the topmost element down, skipping elements not shown on the edited page, so the
     * first hit is the one painted on top.
     */
    private int pick(double mx, double my) {
        for (int i = design.els.size() - 1; i >= 0; i--) {
            var el = design.els.get(i);
            if (!shown(el)) continue;
            var b = box(el);
            // test in the element's own angles, not the page's
            float[] lc = local(el, b, mx, my);
            // The test runs in the element's own rotated frame with a 1-pixel tolerance on each
            // side.
            if (lc[0] >= -1 && lc[0] <= b[2] + 1 && lc[1] >= -1 && lc[1] <= b[3] + 1) return i;
        }
        return -1;
    }

    private boolean shown(ShopDesign.El el) {
        // Page visibility is decided by ShopDesign.onPage for the page being edited.
        return design.onPage(el, editPage);
    }

    /** Text and titles are scaled, not sized. */
    private static boolean sized(ShopDesign.El el) {
        // Text and titles scale; everything else has a width and height.
        return !"text".equals(el.kind) && !"title".equals(el.kind);
    }

    /** Handle positions as fractions of the element's box. */
    private static final float[][] HANDLES = {
            {0f, 0f}, {0.5f, 0f}, {1f, 0f}, {1f, 0.5f},
            {1f, 1f}, {0.5f, 1f}, {0f, 1f}, {0f, 0.5f}
    };

    /** The order handles are hit-tested in. */
    private static final int[] HANDLE_ORDER = {4, 3, 5, 2, 6, 0, 1, 7};

    /**
     * Only a single selection has handles. The reach is 4 screen pixels at every zoom, so 2 canvas
     * units at zoom 2.
     */
    private int handleAt(double mx, double my) {
        var el = selected();
        if (el == null || group.size() > 1) return -1;
        var b = box(el);
        float[] lc = local(el, b, mx, my);
        float reach = 4f / zoom;
        // Handles are tried in HANDLE_ORDER, bottom-right first, so on a tiny box where handles
        // overlap the corner wins.
        for (int i : HANDLE_ORDER) {
            if (!handleOn(el, b, i)) continue;
            float hx = HANDLES[i][0] * b[2], hy = HANDLES[i][1] * b[3];
            if (Math.abs(lc[0] - hx) <= reach && Math.abs(lc[1] - hy) <= reach) return i;
        }
        return -1;
    }

    private boolean onHandle(double mx, double my) {
        return handleAt(mx, my) >= 0;
    }

    /** Which handles an element shows - very thin elements keep only some of them. */
    private static boolean handleOn(ShopDesign.El el, int[] b, int i) {
        // Scaled kinds keep only the bottom-right handle, as does an element under 8 pixels on
        // both axes. An element thin on just one axis keeps the four edge-midpoint handles, the
        // odd indices.
        if (!sized(el)) return i == 4;

        boolean flatH = b[3] < 8, flatV = b[2] < 8;
        if (flatH && flatV) return i == 4;
        if (!flatH && !flatV) return true;
        return i % 2 != 0;
    }

    private boolean inCanvas(double mx, double my) {
        // The canvas ends 8 pixels before the side column and sits below the top bar.
        return mx >= 4 && mx < width - SIDE - 8 && my >= 28 && my < height - 4;
    }

    private double cx(double mx) {
        // Inverts the zoom around ox: with ox 100 and zoom 2, a mouse at 300 gives 200.
        return ox + (mx - ox) / zoom;
    }

    private double cy(double my) {
        return oy + (my - oy) / zoom;
    }

    /** The mouse in the element's own unrotated frame. */
    private float[] local(ShopDesign.El el, int[] b, double mx, double my) {
        // rotate back around the element's centre
        double cxp = mx - b[0] - b[2] / 2.0;
        // Rotates the point back by the element's angle around its centre and returns it relative
        // to the box corner.
        double cyp = my - b[1] - b[3] / 2.0;
        double a = Math.toRadians(-el.rot);
        return new float[]{
                (float) (cxp * Math.cos(a) - cyp * Math.sin(a) + b[2] / 2.0),
                (float) (cxp * Math.sin(a) + cyp * Math.cos(a) + b[3] / 2.0)};
    }

    /** What moves and resizes - one element, or the whole marquee selection. */
    private List<ShopDesign.El> chosen() {
        // Returns group itself, not a copy, so callers that change group first copy the list.
        if (group.size() > 1) return group;
        var el = selected();
        return el == null ? List.of() : List.of(el);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        // Only left clicks on the canvas go on from here.
        if (!inCanvas(mx, my) || button != 0) return false;
        double cx = cx(mx), cy = cy(my);

        // In preview, tab buttons switch pages and stall parts can be tried out.
        if (preview) {
            // In preview, painted buttons are tested topmost first. Tab buttons carry ids at or
            // below TAB_BASE, and the page is TAB_BASE minus the id, so TAB_BASE - 2 opens page 2.
            for (int i = lastButtons.size() - 1; i >= 0; i--) {
                var b = lastButtons.get(i);
                if (b.index() <= ShopPainter.TAB_BASE && b.hit(cx, cy)) {
                    editPage = ShopPainter.TAB_BASE - b.index();
                    UiFx.click();
                    rebuildWidgets();
                    return true;
                }
                // Stall part ids lie between TAB_BASE and BUY; they apply only when a stall sample
                // exists.
                if (sample != null && b.index() <= StallParts.BUY && b.index() > ShopPainter.TAB_BASE && b.hit(cx, cy)) {
                    tryPart(b.index());
                    UiFx.click();
                    return true;
                }
            }
            return false;
        }
        // Drops focus from any edit box, so keys reach the shortcuts.
        setFocused(null);
        // A handle hit on an unlocked element starts a resize from its size, scale and position at
        // mouse-down.
        if (onHandle(cx, cy) && !selected().lock) {
            remember();
            var el = selected();
            handle = handleAt(cx, cy);
            startX = el.x; startY = el.y;
            resizing = true;
            grabX = (int) cx;
            grabY = (int) cy;
            startW = el.w;
            startH = el.h;
            startScale = el.scale;
            return true;
        }
        // Clicking empty canvas starts a rubber band; Shift keeps the existing group so the band
        // adds to it.
        int hit = pick(cx, cy);
        if (hit < 0) {
            if (!hasShiftDown()) group.clear();
            sel = -1;
            marquee = new int[]{(int) cx, (int) cy, (int) cx, (int) cy};
            rebuildWidgets();
            return true;
        }
        var el = design.els.get(hit);

        // Shift toggles the clicked element in the group, starting with the current selection; sel
        // becomes the group's last member.
        if (hasShiftDown()) {
            // Shift adds to the group - the selection itself joins it for free
            var cur = selected();
            if (group.isEmpty() && cur != null) group.add(cur);
            if (!group.remove(el)) group.add(el);
            sel = group.isEmpty() ? -1 : design.els.indexOf(group.get(group.size() - 1));
            if (group.size() < 2) group.clear();
            rebuildWidgets();
            return true;
        }
        // a plain click inside the existing selection keeps it together
        if (!group.contains(el)) group.clear();
        // A plain click on a group member keeps the group, so the whole group can be dragged.
        if (hit != sel) {
            sel = hit;
            rebuildWidgets();
        }
        // a locked element is selected but not moved
        if (!el.lock) {
            // Dragging records the grab offset and every chosen element's start, locked ones
            // included; mouseDragged leaves locked ones in place.
            remember();
            moving = true;
            grabX = (int) cx - (ox + el.x);
            grabY = (int) cy - (oy + el.y);
            starts.clear();
            for (var e : chosen()) starts.put(e, new int[]{e.x, e.y});
        }
        return true;
    }

    /** Resizes from the grabbed handle; texts and titles scale instead. */
    private void resize(ShopDesign.El el, double mx, double my) {
        // The mouse delta, in the element's own rotated frame.
        double a = Math.toRadians(-el.rot);
        // Turns the mouse delta into the element's own frame, so handles work on rotated elements.
        float dxp = (float) ((mx - grabX) * Math.cos(a) - (my - grabY) * Math.sin(a));
        float dyp = (float) ((mx - grabX) * Math.sin(a) + (my - grabY) * Math.cos(a));
        if (!sized(el)) {
            // Scaled kinds grow with the drag: 45 pixels right from scale 1 gives factor 1.5,
            // rounded to quarters and clamped to 0.5..4.
            float factor = 1f + (dxp + dyp) / 90f;
            el.scale = Mth.clamp(Math.round(startScale * factor * 4) / 4f, 0.5f, 4f);
            return;
        }
        // -1 for a left or top handle, 1 for a right or bottom one, 0 for a middle one on that
        // axis.
        int sx = HANDLES[handle][0] == 0 ? -1 : HANDLES[handle][0] == 1 ? 1 : 0;
        int sy = HANDLES[handle][1] == 0 ? -1 : HANDLES[handle][1] == 1 ? 1 : 0;
        // Alt scales from the centre, so the size changes by twice the drag.
        boolean from = hasAltDown();
        // With Alt both sides move, so the change counts twice.
        int k = from ? 2 : 1;
        float width = startW + sx * dxp * k;
        float height = startH + sy * dyp * k;
        // Keep the ratio unless Shift flips the element's own setting (items keep it unless Shift).
        boolean ratio = !(hasShiftDown() == el.ratio && (!"item".equals(el.kind) || hasShiftDown()));
        if (ratio && startW > 0 && startH > 0) {
            float aspect = (float) startW / startH;
            // Corner drags use the larger of the two growth factors: 40 by 20 dragged to 60 by 22
            // gives 1.5, so 60 by 30.
            if (sx != 0 && sy != 0) {
                float factor = Math.max(width / startW, height / startH);
                width = startW * factor;
                height = startH * factor;
            } else if (sx != 0) {
                height = width / aspect;
            } else {
                width = height * aspect;
            }
        }
        // Snapped to the grid and clamped between 1 and the window size.
        int nw = Mth.clamp(snap(Math.round(width)), 1, design.w);
        int nh = Mth.clamp(snap(Math.round(height)), 1, design.h);
        el.w = nw;
        el.h = nh;
        // With Alt the centre stays fixed.
        if (from) { // scale from the centre
            el.x = startX + (startW - nw) / 2;
            el.y = startY + (startH - nh) / 2;
        } else {
            // The opposite edge stays put; an untouched axis stays centred when the ratio is kept.
            el.x = sx < 0 ? startX + startW - nw : sx == 0 && ratio ? startX + (startW - nw) / 2 : startX;
            // Otherwise the edge opposite the handle stays fixed, and an axis the handle does not
            // touch stays centred when the ratio is kept.
            el.y = sy < 0 ? startY + startH - nh : sy == 0 && ratio ? startY + (startH - nh) / 2 : startY;
        }
    }

    private int snap(int v) {
        // Rounds to the nearest grid step: grid 8 turns 13 into 16 and 11 into 8.
        return design.grid <= 1 ? v : Math.round(v / (float) design.grid) * design.grid;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Mouse coordinates are converted to canvas space first.
        double cx = cx(mx), cy = cy(my);
        // While a band is drawn only its far corner follows the mouse.
        if (marquee != null) {
            marquee[2] = (int) cx;
            marquee[3] = (int) cy;
            return true;
        }
        var el = selected();
        // With no drag in progress the event goes to the widgets.
        if (el == null || (!moving && !resizing)) return super.mouseDragged(mx, my, button, dx, dy);
        // Snap lines are rebuilt on every drag event.
        guides.clear();

        if (resizing) {
            resize(el, cx, cy);
            return true;
        }
        // the position comes from the latched grab point, not the frame delta
        var box = box(el);
        // Uses the grab offset, so the element keeps its place under the cursor, then snaps to the
        // grid.
        int newX = snap((int) cx - grabX - ox);
        int newY = snap((int) cy - grabY - oy);
        // Alt turns off snapping to edges and other elements.
        if (!hasAltDown()) {
            int[] sx = snapLine(newX, box[2], true, el);
            int[] sy = snapLine(newY, box[3], false, el);
            newX = sx[0];
            newY = sy[0];
        }
        // Keeps the element within one window size beyond each edge.
        newX = Mth.clamp(newX, -design.w, design.w * 2);
        newY = Mth.clamp(newY, -design.h, design.h * 2);

        // the whole selection moves together, by the lead element's offset
        var lead = starts.get(el);
        // Other chosen elements move by the lead element's offset from its start.
        int ddx = lead == null ? 0 : newX - lead[0];
        int ddy = lead == null ? 0 : newY - lead[1];
        el.x = newX;
        el.y = newY;
        // Locked group members stay in place.
        for (var e : starts.entrySet()) if (e.getKey() != el && !e.getKey().lock) {
            e.getKey().x = e.getValue()[0] + ddx;
            e.getKey().y = e.getValue()[1] + ddy;
        }
        return true;
    }

    /** Snap an edge/center to canvas centre/edges and to the OTHER elements' lines. */
    private int[] snapLine(int pos, int size, boolean horizontal, ShopDesign.El self) {
        // Snap targets are the window edges, its centre, 8-pixel margins, and each other shown
        // element's start, centre and end, excluding self and every element in the drag.
        List<Integer> targets = new ArrayList<>();
        int total = horizontal ? design.w : design.h;
        targets.add(0);
        targets.add(total / 2);
        targets.add(total);
        targets.add(8);
        targets.add(total - 8);
        for (var other : design.els) {
            if (other == self || starts.containsKey(other) || !shown(other)) continue;
            var b = box(other);
            int pos2 = horizontal ? other.x : other.y;
            int sz = horizontal ? b[2] : b[3];
            targets.add(pos2);
            targets.add(pos2 + sz / 2);
            targets.add(pos2 + sz);
        }
        int best = pos;
        // Only targets within 4 pixels count. Position 97 with size 20 and a target at 120 puts
        // the end edge 3 away, so the position becomes 100.
        int bestDist = 5;
        Integer guide = null;
        for (int t : targets) {
            for (int edge : new int[]{0, size / 2, size}) {
                int dist = Math.abs(pos + edge - t);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = t - edge;
                    guide = t;
                }
            }
        }
        // The winning target is recorded as a guide line.
        if (guide != null) guides.add(new int[]{horizontal ? 1 : 0, guide});
        return new int[]{best};
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (marquee != null) {
            // Normalises the band, because it can be drawn in any direction.
            int x1 = Math.min(marquee[0], marquee[2]), x2 = Math.max(marquee[0], marquee[2]);
            int y1 = Math.min(marquee[1], marquee[3]), y2 = Math.max(marquee[1], marquee[3]);
            marquee = null;
            // A band too small to be a drag selects nothing.
            if (x2 - x1 > 2 || y2 - y1 > 2) {
                // Selects the shown elements whose boxes overlap the band, adding to any group
                // kept by Shift.
                for (var el : design.els) {
                    if (!shown(el)) continue;
                    var b = box(el);
                    if (b[0] < x2 && b[0] + b[2] > x1 && b[1] < y2 && b[1] + b[3] > y1
                            && !group.contains(el)) group.add(el);
                }
                // one hit is a single selection, not a group of one
                if (group.size() == 1) {
                    // A single hit becomes a plain selection.
                    sel = design.els.indexOf(group.get(0));
                    group.clear();
                } else if (!group.isEmpty()) sel = design.els.indexOf(group.get(group.size() - 1));
            }
            rebuildWidgets();
            return true;
        }
        // Ends a move or resize and rebuilds so the number fields show the new values.
        if (moving || resizing) {
            moving = resizing = false;
            guides.clear();
            starts.clear();
            // Rebuild so the number fields show the new values.
            rebuildWidgets();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the side column the wheel scrolls it, 24 pixels per notch.
        if (mx >= width - SIDE - 4 && sideMax > 0) {
            sideScroll = Mth.clamp(sideScroll - (int) (sy * 24), 0, sideMax);
            rebuildWidgets();
            return true;
        }
        // Ctrl with the wheel zooms by 0.1.
        if (inCanvas(mx, my) && hasControlDown()) {
            setZoom(zoom + (sy > 0 ? 0.1f : -0.1f));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // A focused edit box takes all keys, so typing does not trigger the shortcuts.
        if (getFocused() instanceof EditBox) return super.keyPressed(key, scan, mods);
        var el = selected();
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        // Ctrl+Z undoes; with Shift it redoes.
        if (ctrl && key == GLFW.GLFW_KEY_Z) {
            undo(!hasShiftDown());
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_Y) {
            undo(false);
            return true;
        }
        // Selects every element shown on the page.
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            group.clear();
            for (var e : design.els) if (shown(e)) group.add(e);
            sel = group.isEmpty() ? -1 : design.els.indexOf(group.get(group.size() - 1));
            if (group.size() < 2) group.clear();
            rebuildWidgets();
            return true;
        }
        // Copy and paste elements within the designer
        if (ctrl && key == GLFW.GLFW_KEY_C && !chosen().isEmpty()) {
            // The clipboard holds copies, so later edits do not change it.
            clip.clear();
            for (var e : chosen()) clip.add(e.copy());
            return true;
        }
        // Pastes 10 pixels offset and stores the offset copies back, so each paste lands further
        // on: 50, then 60, then 70.
        if (ctrl && key == GLFW.GLFW_KEY_V && !clip.isEmpty()) {
            remember();
            group.clear();
            for (int i = 0; i < clip.size(); i++) {
                var pasted = clip.get(i).copy();
                pasted.x += 10;
                pasted.y += 10;
                clip.set(i, pasted.copy());
                design.els.add(pasted);
                group.add(pasted);
            }
            sel = design.els.size() - 1;
            if (group.size() < 2) group.clear();
            rebuildWidgets();
            return true;
        }
        // P toggles preview and clears the selection.
        if (key == GLFW.GLFW_KEY_P && !ctrl) {
            preview = !preview;
            sel = -1;
            group.clear();
            rebuildWidgets();
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_D) {
            duplicate();
            return true;
        }
        // Escape first clears a selection; without one it reaches the screen's normal handling.
        if (key == GLFW.GLFW_KEY_ESCAPE && (sel >= 0 || !group.isEmpty())) {
            sel = -1;
            group.clear();
            rebuildWidgets();
            return true;
        }
        // Delete removes the chosen elements.
        if (!chosen().isEmpty() && key == GLFW.GLFW_KEY_DELETE) {
            deleteSelected();
            return true;
        }
        // Arrow keys nudge by 1, or by the grid with Shift; locked elements stay.
        int step = hasShiftDown() ? Math.max(1, design.grid) : 1;
        if (!chosen().isEmpty() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            // a locked element does not budge from the keyboard either
            for (var e : chosen()) {
                if (e.lock) continue;
                if (key == GLFW.GLFW_KEY_LEFT) e.x -= step;
                if (key == GLFW.GLFW_KEY_RIGHT) e.x += step;
                if (key == GLFW.GLFW_KEY_UP) e.y -= step;
                if (key == GLFW.GLFW_KEY_DOWN) e.y += step;
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    // ------------------------------------------------------------ render

    private StallParts.State sample;

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Draws the side panel behind the widgets.
        super.renderBackground(g, mx, my, pt);
        int sx = width - SIDE - 4;
        g.fill(sx, 28, width - 4, height - 4, 0xF0151820);
        g.fill(sx + 1, 53, width - 5, 54, Panel.LINE);
        Panel.outline(g, sx, 28, SIDE, height - 32, Panel.LINE);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Widgets are drawn first; the column text follows, clipped.
        super.render(g, mx, my, pt);
        int sx = width - SIDE - 4;
        // Draws the active tab's icon and heading.
        Icons.draw(g, TAB_ICONS[sideTab], sx + 8, 57, 1, Panel.ACCENT);
        g.drawString(font, Panel.heading(
                        Component.translatable("gui.forbiddennpc.designer.tab." + TABS[sideTab])),
                sx + 22, 58, Panel.TEXT, false);
        // Clip the column so a scrolled list stays below the tabs.
        g.enableScissor(sx, contentTop - 2, width - 4, height - 4);
        // Notes and headings are clipped to the column, so scrolled ones stay below the tabs.
        for (var n : notes)
            g.drawWordWrap(font, Component.translatable((String) n[0]), sx + 8, (int) n[1], SIDE - 18, Panel.MUTED);
        // title stays clear of the window controls - never over them
        if (500 + font.width(title) < sx)
            g.drawString(font, title, 496, 11, Panel.TITLE, false);
        // Headings queued by side() are drawn here.
        for (var s : sections) drawSection(g, (String) s[0], sx + 6, (int) s[1]);
        g.disableScissor();

        var el = selected();
        // Scrollbar thumb sized by the visible share: bar 366 and sideMax 100 give a thumb of 287.
        if (sideMax > 0) {
            int bar = height - 34;
            int thumb = Math.max(16, bar * bar / (bar + sideMax));
            int t = 30 + (int) ((bar - thumb) * (sideScroll / (float) sideMax));
            g.fill(width - 7, t, width - 5, t + thumb, Panel.ACCENT);
        }

        // canvas chrome, in the same zoomed local frame as the items
        g.enableScissor(4, 28, sx - 4, height - 4);
        // the background dot grid
        for (int ix = 8; ix < sx - 4; ix += 16)
            for (int iy = 32; iy < height - 4; iy += 16)
                g.fill(ix, iy, ix + 1, iy + 1, 0x22FFFFFF);

        // The mouse in canvas coordinates; off the canvas it points nowhere.
        int lx = (int) cx(mx), ly = (int) cy(my);
        // Off the canvas the mouse is moved far away, so nothing shows hover.
        boolean inside = inCanvas(mx, my);
        if (!inside) {
            lx = -9999;
            ly = -9999;
        }
        // Scales around ox, oy, matching box() and cx/cy.
        g.pose().pushPose();
        g.pose().translate(ox, oy, 0);
        g.pose().scale(zoom, zoom, 1);
        g.pose().translate(-ox, -oy, 0);
        // Refilled by paint for preview clicks.
        lastButtons.clear();
        // hand the painter the mission views, the page being edited and the stall sample
        ShopPainter.missions = missionViews;
        ShopPainter.page = editPage;
        if (sample != null) com.veltalio.forbiddennpc.client.shop.StallParts.now = sample;
        // Paints the design and returns the hovered stack; the last argument marks edit mode.
        ItemStack hovered = ShopPainter.paint(g, font, design,
                com.veltalio.forbiddennpc.client.theme.Themes.get(
                        ClientNpcState.data.getCompound("Behavior").getString("Theme")),
                ox, oy, views, ClientNpcState.selected(),
                ClientNpcState.data.getString("Title"), lx, ly, lastButtons, !preview);
        // Clears the quest views again after the paint.
        ShopPainter.missions = Map.of();

        // Snap grid - appears while you are actually arranging
        if (design.grid >= 4 && (moving || resizing)) {
            // Grid lines every four steps appear only while arranging.
            for (int ix = 0; ix <= design.w; ix += design.grid * 4)
                g.fill(ox + ix, oy, ox + ix + 1, oy + design.h, 0x14FFFFFF);
            for (int iy = 0; iy <= design.h; iy += design.grid * 4)
                g.fill(ox, oy + iy, ox + design.w, oy + iy + 1, 0x14FFFFFF);
        }

        // Snap guides run 6 pixels past the window edges.
        for (var guide : guides) {
            if (guide[0] == 1)
                g.fill(ox + guide[1], oy - 6, ox + guide[1] + 1, oy + design.h + 6, 0xFF3DE0FF);
            else g.fill(ox - 6, oy + guide[1], ox + design.w + 6, oy + guide[1] + 1, 0xFF3DE0FF);
        }

        // Hover outline, only when not dragging and not in preview.
        int hover = (moving || resizing || preview || !inside) ? -1 : pick(lx, ly);
        if (hover >= 0 && hover != sel && !group.contains(design.els.get(hover))) {
            var h = box(design.els.get(hover));
            Panel.outline(g, h[0] - 1, h[1] - 1, h[2] + 2, h[3] + 2, 0x80FFFFFF);
        }
        // Group members get outlines, except when previewing.
        if (!preview) for (var e : group) {
            if (!shown(e)) continue;
            var b = box(e);
            Panel.outline(g, b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, 0xFFFFB84D);
        }
        // The single selection's outline and handles turn with it.
        if (el != null && !preview && group.size() < 2) {
            // The outline and handles turn with the element.
            var b = box(el);
            g.pose().pushPose();
            g.pose().translate(b[0] + b[2] / 2f, b[1] + b[3] / 2f, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(el.rot));
            g.pose().translate(-b[2] / 2f, -b[3] / 2f, 0);
            Panel.outline(g, -1, -1, b[2] + 2, b[3] + 2, 0xFF3DE0FF);
            // The handle being dragged, or the one under the mouse, is highlighted.
            int live = resizing ? handle : handleAt(cx(mx), cy(my));
            for (int i = 0; i < 8; i++) {
                if (!handleOn(el, b, i)) continue;
                int hx = Math.round(HANDLES[i][0] * b[2]);
                int hy = Math.round(HANDLES[i][1] * b[3]);
                // Corner handles are larger than edge handles.
                int s = i % 2 == 0 ? 3 : 2;
                g.fill(hx - s - 1, hy - s - 1, hx + s + 1, hy + s + 1, 0xFF0A2A33);
                g.fill(hx - s, hy - s, hx + s, hy + s, i == live ? 0xFFFFFFFF : 0xFF3DE0FF);
            }
            g.pose().popPose();
            // Shows position, size and rotation above the element.
            String readout = el.x + ", " + el.y + "  " + b[2] + "×" + b[3]
                    + (el.rot != 0f ? "  " + (int) el.rot + "°" : "");
            g.drawString(font, readout, b[0], b[1] - 10, 0xFF3DE0FF, true);
        }
        // Draws the band.
        if (marquee != null) {
            int x1 = Math.min(marquee[0], marquee[2]);
            int x2 = Math.max(marquee[0], marquee[2]);
            int y1 = Math.min(marquee[1], marquee[3]);
            int y2 = Math.max(marquee[1], marquee[3]);
            g.fill(x1, y1, x2, y2, 0x203DE0FF);
            Panel.outline(g, x1, y1, x2 - x1, y2 - y1, 0xC03DE0FF);
        }
        g.pose().popPose();
        g.disableScissor();

        // Zoom as a percentage, between the zoom buttons.
        String pct = Math.round(zoom * 100) + "%";
        g.drawString(font, pct, 52 - font.width(pct) / 2, height - 27, 0xFF9DA5B5, false);
        // which page is being edited
        if (design.pages() > 0) {
            var where = Component.translatable("gui.forbiddennpc.designer.editing_page",
                    editPage, design.pages());
            g.drawString(font, where, 120, height - 27, 0xFFFFB84D, false);
        }
        // The help line is cut to the canvas width.
        String f1 = Component.translatable("gui.forbiddennpc.designer.help").getString();
        // Never wider than the canvas
        g.drawString(font, font.plainSubstrByWidth(f1, sx - 16), 8, height - 13, 0xFF6C7384, false);

        // A badge marks preview mode.
        if (preview) {
            var badge = Component.translatable("gui.forbiddennpc.designer.preview_on");
            g.fill(ox, oy - 14, ox + font.width(badge) + 8, oy - 2, 0xC03FB97F);
            g.drawString(font, badge, ox + 4, oy - 12, 0xFFFFFFFF, false);
        }

        // Item tooltip, hidden while moving or off the canvas.
        if (!moving && inside) ShopPainter.tooltip(g, font, hovered, mx, my);
    }

    /** What an element is called in the layer list. */
    private Component layerName(ShopDesign.El el) {
        // Picks a readable name per kind: the result item, the item, the text, or the kind label.
        // The name is then cut to 130 pixels with its "&" colour codes stripped.
        String raw = switch (el.kind) {
            case "trade" -> {
                var tv = views.get(el.index);
                yield tv == null ? "#" + (el.index + 1) : tv.r().getHoverName().getString();
            }
            case "item", "wallet" -> ShopPainter.item(el.id).getHoverName().getString();
            case "text", "tab", "close", "badge" -> el.text.isEmpty()
                    ? Component.translatable("gui.forbiddennpc.designer.kind." + el.kind).getString()
                    : el.text;
            case "image" -> el.id;
            case "art" -> {
                var art = com.veltalio.forbiddennpc.client.shop.ShopArt.get(el.id);
                yield art == null ? el.id : ArtPickerScreen.name(art).getString();
            }
            default -> Component.translatable("gui.forbiddennpc.designer.kind." + el.kind).getString();
        };
        // Strip "&" colour codes and fit the row.
        return Component.literal(font.plainSubstrByWidth(raw.replaceAll("&.", ""), 130));
    }

    /** Draws a queued section heading, if it is inside the visible column. */
    private void drawSection(GuiGraphics g, String key, int x, int y) {
        // Skips headings outside the visible column.
        if (y < contentTop - 12 || y > height - 12) return;
        // Element headings carry the kind's icon and an accent line.
        if (!key.startsWith("g.")) {
            var t = Component.literal(kindIconFor(key) + " ")
                    .append(Component.translatable("gui.forbiddennpc.designer.sec." + key));
            g.drawString(font, t, x, y + 1, 0xFF3DE0FF, false);
            g.fill(x + font.width(t) + 4, y + 5, x + SIDE - 14, y + 6, 0x303DE0FF);
            return;
        }
        // Group headings follow the panel style.
        var t = Panel.classic
                ? Panel.heading(Component.translatable("gui.forbiddennpc.designer.sec." + key.substring(2)))
                : Component.translatable("gui.forbiddennpc.designer.sec." + key.substring(2))
                        .withStyle(net.minecraft.ChatFormatting.BOLD);
        g.drawString(font, t, x, y + 1, Panel.TITLE, false);
        g.fill(x + font.width(t) + 5, y + 5, x + SIDE - 14, y + 6, 0x30FFFFFF);
    }

    /** The icon of the kind an element section belongs to. */
    private static String kindIconFor(String key) {
        // Element sections use their kind's icon; the group section and other keys use a default
        // icon.
        return key.startsWith("el.") && !key.equals("el.group") ? kindIcon(key.substring(3)) : "◆";
    }

    /** The icon shown for an element kind. */
    private static String kindIcon(String kind) {
        // One icon per kind, shared by the layer list and the buttons.
        return switch (kind) {
            case "trade" -> "⚖";
            case "item" -> "◆";
            case "text" -> "T";
            case "box" -> "□";
            case "npc" -> "☺";
            case "title" -> "★";
            case "image" -> "▣";
            case "badge" -> "⬬";
            case "wallet" -> "◎";
            case "close" -> "✖";
            case "tab" -> "❐";
            case "art" -> "✦";
            case "mission" -> "⚑";
            case "sicon" -> "◈";
            case "sname", "ctitle" -> "✎";
            case "sprice", "ctotal" -> "⚖";
            case "sinfo" -> "ℹ";
            case "sbuy", "cpay" -> "✔";
            case "sqty" -> "±";
            case "sprev" -> "◀";
            case "snext" -> "▶";
            case "sdots" -> "…";
            case "sacts" -> "☰";
            case "clist" -> "≡";
            case "cclear" -> "✖";
            default -> "▫";
        };
    }

    @Override
    public void onClose() {
        // Returns to the parent screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the designer is open.
        return false;
    }
}
