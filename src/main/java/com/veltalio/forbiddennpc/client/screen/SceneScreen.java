/*
 * Edits a cutscene held in one static CompoundTag: the track lists Cam, Subs, Fx, Sounds and Acts,
 * plus length, origin, flags and a Next link to another scene. init lays out every widget from
 * that static state. Nearly every action calls mark() for undo, changes the tag, then calls
 * rebuildWidgets() so init runs again. The server is reached only through send() with an Action
 * string, and its replies come back through onList and onLoad. Scene, selection, view, history and
 * open pop-up are static, so they survive closing the screen, previews and the in-world camera
 * mode served by the static cam methods.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ActorMode;
import com.veltalio.forbiddennpc.client.CamPath;
import com.veltalio.forbiddennpc.client.SceneMonitor;
import com.veltalio.forbiddennpc.client.ScenePlayer;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.ToolPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Scene editor: stacked tracks on a shared time ruler with snapping, actor recording and
 * preview, plus an inspector for the selected key below the timeline. Pop-up panels
 * (scenes, shots, board, settings, help, actors) open from toolbar buttons. An optional
 * monitor shows a preview beside the timeline. Double-click on empty track space adds a
 * key, Ctrl+wheel zooms, Shift+wheel scrolls the tracks.
 */
public class SceneScreen extends Screen {
    /**
     * Layout in GUI pixels: ROW is the height of one track row, HEAD the width of the label column
     * left of the timeline, RULER the height of the time ruler strip and INSP the height reserved
     * for the inspector at the bottom of the panel.
     */
    private static final int ROW = 20;
    private static final int HEAD = 132;
    private static final int RULER = 16;
    private static final int INSP = 86;

    /**
     * Scene being edited. It is static so it outlives the screen, previews and camera mode. The
     * constructor creates it on first use and onLoad replaces it, so code past construction treats
     * it as non-null.
     */
    static CompoundTag edit;
    /**
     * Playhead in ticks; time() converts at 20 ticks per second, so 100 means 0:05.00.
     */
    static int playhead;
    /**
     * viewStart is the time in seconds at the left edge of the timeline, and pps is how many
     * pixels one second takes. The zoom code keeps pps within 4 to 200.
     */
    static double viewStart;
    static float pps = 40f;

    /**
     * Scene names from the last SceneList reply; onList replaces the whole list rather than
     * editing it.
     */
    static List<String> names = new ArrayList<>();

    /**
     * camMode is set while the player places camera keys in the world, and renderCamHud draws
     * nothing without it. camGap is the number of seconds camClick advances the playhead after
     * each key.
     */
    public static boolean camMode;
    public static float camGap = 2.0f;
    /**
     * The selection is a track list key plus an index into it, with -1 for none. Actor rows all
     * select into "Acts", and the index is into the whole Acts list, not the entries of one actor.
     */
    static String selList = "";
    static int selIndex = -1;
    /**
     * snap switches tickAt between snapping and the raw tick. rowOff is the first track row shown,
     * clamped in init to the rows that exist.
     */
    static boolean snap = true;
    static int rowOff;

    /**
     * Step kinds offered by the act-step cycle button, in cycling order; the index wraps in both
     * directions.
     */
    static final String[] ACT_STEPS = {"say", "lines", "walk", "face", "anim", "stopanim",
            "mood", "swing", "equip", "style", "skin", "sound", "particle", "tp", "glow"};
    /**
     * The fixed tracks, shown as the first rows. A row index below LISTS.length is also the index
     * into TRACK_ICON and TRACK_COLOR, and actor rows follow after them.
     */
    static final String[] LISTS = {"Cam", "Subs", "Fx", "Sounds"};
    static final String[] TRACK_ICON = {"\uD83C\uDFA5", "\uD83D\uDCAC", "\u2728", "\u266A"};
    static final int[] TRACK_COLOR = {0xFF5B9BFF, 0xFF7FD0FF, 0xFFC07FFF, 0xFFF0A040};
    /**
     * Cycle lists for the inspector. For SUB_STYLES the first entry is the default and is stored
     * by removing Style; FX always writes Type.
     */
    static final String[] FX = {"shake", "flash", "black", "white", "vignette"};
    static final String[] SUB_STYLES = {"sub", "top", "center", "title", "chapter"};
    /**
     * Subtitle colours cycled by the colour button. White is the default and is stored by removing
     * Color rather than writing it.
     */
    static final int[] COLORS = {0xFFFFFF, 0xFFE066, 0x7FE0FF, 0xFF6B6B, 0x7CE07C,
            0xFFAA33, 0xC79BFF, 0xAAAAAA};
    /**
     * Sound ids for the pick button; a new Sounds key starts with the first entry.
     */
    static final String[] SOUNDS = {
            "minecraft:entity.villager.ambient", "minecraft:entity.villager.yes", "minecraft:entity.villager.no",
            "minecraft:block.bell.use", "minecraft:entity.player.levelup", "minecraft:ui.toast.challenge_complete",
            "minecraft:entity.lightning_bolt.thunder", "minecraft:entity.generic.explode",
            "minecraft:block.wooden_door.open", "minecraft:block.chest.open", "minecraft:entity.experience_orb.pickup",
            "minecraft:music_disc.otherside", "minecraft:ambient.cave", "minecraft:entity.wolf.howl",
            "minecraft:block.note_block.chime", "minecraft:entity.ender_dragon.growl"};

    /**
     * What a held left-button drag moves: a key's time, the end of a Subs or Fx bar, the scene's
     * end marker on the ruler, or the playhead.
     */
    private enum Drag { NONE, KEY, LEN, END, HEAD }
    @Nullable private final Screen parent;
    /**
     * Panel bounds, computed in init from the screen size and whether the monitor takes the right
     * side.
     */
    private int left;
    private int top;
    private int w;
    private int h;

    /**
     * Timeline geometry: tlX and tlY are the top-left of the ruler and tlW its width. rows counts
     * fixed plus actor rows, visRows is how many fit, and inspY is the top of the inspector.
     */
    private int tlX;
    private int tlY;
    private int tlW;
    private int rows;
    private int visRows;
    private int inspY;
    /**
     * Actor row names, rebuilt in each init: first each Npc that has Acts entries, in the order
     * they first appear, then the hand-added extras not already present.
     */
    private final List<String> actors = new ArrayList<>();

    /**
     * Drag state. dragFrom is the key's tick at the press and is compared on release. dragOffset
     * is the tick distance between the cursor and the key's start, so the key does not jump to the
     * cursor. dragMarked records whether this drag already pushed an undo snapshot.
     */
    private Drag drag = Drag.NONE;
    private int dragFrom;
    private int dragOffset;
    private boolean dragMarked;
    /**
     * Set once an undo snapshot covers the current run of edits on the selected key, so typing
     * many characters pushes one entry. Selecting a key or pressing Enter clears it, so the next
     * edit snapshots again.
     */
    private boolean typed;
    /**
     * Time in milliseconds of the last click inside the tracks; a second click within 300 ms
     * counts as a double-click.
     */
    private long lastClick;
    /** The new key's text box addKey focused, for a click whose press added the key. */
    private EditBox newKeyBox;

    /**
     * Undo and redo stacks of full scene copies, newest on top. mark() caps UNDO at 80 entries.
     * They are static, so history survives reopening the screen, and onLoad clears both.
     */
    private static final Deque<CompoundTag> UNDO = new ArrayDeque<>();
    private static final Deque<CompoundTag> REDO = new ArrayDeque<>();
    /**
     * Name of the scene whose delete button is armed; the first press arms it and a second press
     * on the same name deletes. toggle() disarms it.
     */
    private String sure = "";

    /**
     * Which pop-up panel is open. It is static, so reopening the editor shows the same pop-up.
     */
    private enum Pop { NONE, SCENES, SHOTS, SETTINGS, HELP, ACTORS, BOARD }

    private static Pop pop = Pop.NONE;
    /**
     * popW holds the widgets of the open pop-up. They are drawn last, above a dimming layer, and
     * get clicks before anything else. labels queues text as {x, y, Component}, added during init
     * and drawn in renderBackground or over the pop-up.
     */
    private final List<AbstractWidget> popW = new ArrayList<>();
    private final List<Object[]> labels = new ArrayList<>();
    /**
     * Pop-up box bounds, set by popBox before the pop-up's widgets are placed.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    /**
     * Actors added by hand, which may have no Acts entries yet. New scenes and onLoad clear it.
     */
    private static final List<String> extraActors = new ArrayList<>();
    /**
     * Shot pop-up settings kept across rebuilds. shotTarget indexes targets(), shotDur is in
     * seconds, shotDist is passed unchanged to ShotPresets.make, and shotCut asks for a cut on the
     * first generated key.
     */
    static int shotTarget;
    static float shotDur = 4f;
    static float shotDist = 4f;
    static boolean shotCut = true;

    /**
     * monitor shows the preview panel and monPlay advances the playhead while rendering. monLast
     * is the wall-clock millisecond of the last advance and monFrac the fraction of a tick left
     * over from it.
     */
    static boolean monitor;
    static boolean monPlay;
    private static long monLast;
    private static float monFrac;
    /**
     * Monitor rectangle, set in init only when the monitor is on.
     */
    private int monX;
    private int monY;
    private int monW;
    private int monH;

    /**
     * Keeps any scene already held in the static field, so only the first opening creates a blank
     * "scene1".
     */
    public SceneScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.forbiddennpc.scene.title"));
        this.parent = parent;
        if (edit == null) {
            edit = fresh("scene1");
        }
    }

    /**
     * Builds an empty scene 200 ticks (10 s) long with all five flags on and an empty list per
     * track. Origin is the player's position when a player exists and is left out otherwise.
     */
    static CompoundTag fresh(String name) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putInt("Len", 200);
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) {
            tag.put("Origin", list3(me.position()));
        }
        tag.putBoolean("Bars", true);
        tag.putBoolean("FadeIn", true);
        tag.putBoolean("FadeOut", true);
        tag.putBoolean("Lock", true);
        tag.putBoolean("Skip", true);
        for (String track : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            tag.put(track, new ListTag());
        }

        return tag;
    }

    /**
     * Rounds each coordinate to two decimals before storing, e.g. 12.3456 becomes 1234.56, rounds
     * to 1235 and stores 12.35.
     */
    public static ListTag list3(Vec3 vec3) {
        ListTag tag = new ListTag();
        tag.add(DoubleTag.valueOf(Math.round(vec3.x * 100d) / 100d));
        tag.add(DoubleTag.valueOf(Math.round(vec3.y * 100d) / 100d));
        tag.add(DoubleTag.valueOf(Math.round(vec3.z * 100d) / 100d));

        return tag;
    }

    /**
     * A null tag sends a fresh empty one. A given tag gets the Action key written into it, so
     * callers pass tags built only for sending.
     */
    static void send(String pacAction, CompoundTag compoundTag) {
        CompoundTag t = compoundTag == null ? new CompoundTag() : compoundTag;
        t.putString("Action", pacAction);
        PacketDistributor.sendToServer(new ToolPayload(t));
    }

    /**
     * Formats ticks as minutes:seconds with two decimals, the seconds padded to five characters.
     * For example 1530 ticks gives min 1 and 330 % ... remainder 330 ticks, i.e. 16.5 s, printed
     * as "1:16.50".
     */
    public static String time(int tick) {
        int min = tick / 1200;
        double second = tick % 1200 / 20d;

        return String.format(Locale.ROOT, "%d:%05.2f", min, second);
    }

    /**
     * Accepts "m:ss.s" or plain seconds, with a comma allowed as the decimal mark, and returns
     * ticks clamped to 0..6000. "1:16,5" gives (60 + 16.5) * 20 = 1530. Only the first two colon
     * parts are read. Any parse failure returns the caller's fallback, which the inspector passes
     * as -1 and then ignores.
     */
    static int parseTime(String text, int step) {
        try {
            String t = text.trim().replace(',', '.');
            if (t.contains(":")) {
                String[] parts = t.split(":");

                // Minutes must be a whole number; the seconds part may have decimals.
                return Mth.clamp((int) Math.round((Integer.parseInt(parts[0].trim()) * 60
                        + Double.parseDouble(parts[1].trim())) * 20), 0, 6000);
            }

            return Mth.clamp((int) Math.round(Double.parseDouble(t) * 20), 0, 6000);
        } catch (Exception exception) {
            return step;
        }
    }

    /**
     * Per-scene summary tags from the server, keyed by Name in arrival order. The board, the
     * previous-scene lookup and the card tooltips read Len, Cams, Acts, Subs and Next from them.
     */
    final static Map<String, CompoundTag> INFO = new LinkedHashMap<>();

    /**
     * Takes a server list reply: Names replaces the name list and Info refills INFO. An open
     * editor is rebuilt so the scene counter, pop-ups and prev/next buttons show the new data.
     */
    public static void onList(CompoundTag tag) {
        names = new ArrayList<>();
        ListTag list = tag.getList("Names", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        INFO.clear();
        ListTag info = tag.getList("Info", Tag.TAG_COMPOUND);
        for (int i = 0; i < info.size(); i++) {
            INFO.put(info.getCompound(i).getString("Name"), info.getCompound(i));
        }
        if (Minecraft.getInstance().screen instanceof SceneScreen scene) {
            scene.rebuildWidgets();
        }
    }

    /**
     * Takes a loaded scene from the server, adds any missing track list so L() and the views find
     * all five, and resets selection, playhead, view, history, hand-added actors and pop-up. Undo
     * cannot step back into the previous scene.
     */
    public static void onLoad(CompoundTag compoundTag) {
        edit = compoundTag;
        for (String sub : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            if (!edit.contains(sub)) {
                edit.put(sub, new ListTag());
            }
        }
        selIndex = -1;
        playhead = 0;
        viewStart = 0;
        UNDO.clear();
        REDO.clear();
        extraActors.clear();
        pop = Pop.NONE;
        if (Minecraft.getInstance().screen instanceof SceneScreen scene) {
            scene.rebuildWidgets();
        }
    }

    /**
     * Null only before any editor was constructed or any scene loaded.
     */
    @Nullable
    public static CompoundTag editing() {
        return edit;
    }

    public static int playhead() {
        return playhead;
    }

    static void addActor(String name) {
        if (!extraActors.contains(name)) {
            extraActors.add(name);
        }
    }

    /**
     * Lets other code highlight the selected camera key; returns -1 when the selection is on any
     * other track.
     */
    public static int selectedCam() {
        return selList.equals("Cam") ? selIndex : -1;
    }

    /**
     * Snapshots the scene before a change: pushes a copy, drops the oldest copies past 80 and
     * clears redo, since redo history no longer applies after a new edit. Callers must call this
     * before mutating edit.
     */
    static void mark() {
        if (edit == null) {
            return;
        }
        UNDO.push(edit.copy());
        while (UNDO.size() > 80) {
            UNDO.removeLast();
        }
        REDO.clear();
    }

    /**
     * undo(true) undoes and undo(false) redoes. The current scene goes onto the opposite stack
     * before the popped copy replaces it. The selection is cleared because indices may not fit the
     * restored lists.
     */
    private void undo(boolean undo) {
        Deque<CompoundTag> from = undo ? UNDO : REDO;
        Deque<CompoundTag> to = undo ? REDO : UNDO;
        if (from.isEmpty()) {
            return;
        }
        to.push(edit.copy());
        edit = from.pop();
        selIndex = -1;
        rebuildWidgets();
    }

    /**
     * Returns the list stored inside edit, creating it if absent, so adding or removing entries
     * changes the scene directly.
     */
    private static ListTag L(String sub) {
        if (!edit.contains(sub)) {
            edit.put(sub, new ListTag());
        }

        return edit.getList(sub, Tag.TAG_COMPOUND);
    }

    /**
     * Scene length in ticks, never below 20 even if Len is missing or smaller.
     */
    private static int len() {
        return Math.max(20, edit.getInt("Len"));
    }

    /**
     * Lengthens the scene so that end plus a 20-tick margin fits, and never shortens it. With Len
     * 200, end 190 sets Len 210, while end 150 leaves it.
     */
    private static void grow(int end) {
        if (end + 20 > len()) {
            edit.putInt("Len", end + 20);
        }
    }

    /**
     * Resolves selList and selIndex to the live key tag. Returns null when nothing is selected or
     * the index no longer fits the list, e.g. after undo or a rerecord.
     */
    @Nullable
    private static CompoundTag selected() {
        if (selList.isEmpty()) {
            return null;
        }
        ListTag list = L(selList);

        return selIndex >= 0 && selIndex < list.size() ? list.getCompound(selIndex) : null;
    }

    /**
     * True when all five tracks are empty; init and drawTimeline then show the getting-started
     * guide.
     */
    private static boolean empty() {
        for (String sub : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            if (!L(sub).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Length of a key's bar in ticks. Subs default to 60 and are at least 10, Fx default to 20 and
     * are at least 2, Acts use Step.Len (set by recordings) or 0, and Cam and Sounds keys are
     * points with 0.
     */
    private static int dur(CompoundTag tag, String sub) {
        return switch (sub) {
            case "Subs" -> Math.max(10, tag.contains("Dur") ? tag.getInt("Dur") : 60);
            case "Fx" -> Math.max(2, tag.contains("Dur") ? tag.getInt("Dur") : 20);
            case "Acts" -> tag.getCompound("Step").contains("Len") ? tag.getCompound("Step").getInt("Len") : 0;
            default -> 0;
        };
    }

    /**
     * Queues a label to be drawn later, so labels belong to the current rebuild just like the
     * widgets.
     */
    private void text(int x, int y, Component component) {
        labels.add(new Object[]{x, y, component});
    }

    /**
     * Registers a widget as part of the pop-up as well as a normal renderable, which lets render
     * and the mouse handlers treat it separately.
     */
    private <T extends AbstractWidget> T pw(T widget) {
        popW.add(widget);

        return addRenderableWidget(widget);
    }

    @Override
    protected void init() {
        // rebuildWidgets runs init again, so the previous rebuild's pop-up widgets and labels must
        // go first.
        popW.clear();
        labels.clear();
        // The monitor takes at least 150 px or 36% of the screen width; at width 640 that is 230
        // px, and the panel gets the rest up to 820 px.
        int marg = monitor ? Math.max(150, Math.round(width * 0.36f)) : 0;
        w = Math.min(width - 8 - (monitor ? marg + 6 : 0), 820);
        h = Math.min(height - 8, 470);
        left = monitor ? 4 : (width - w) / 2;
        top = (height - h) / 2;
        if (monitor) {
            monX = left + w + 6;
            monW = width - monX - 4;
            // The monitor height keeps the screen's aspect ratio.
            monH = Math.round(monW * height / (float) width);
            monY = top;
        }
        actors.clear();
        // A LinkedHashSet drops repeated Npc names while keeping the order of first appearance.
        LinkedHashSet<String> nearby = new LinkedHashSet<>();
        ListTag acts = L("Acts");
        for (int i = 0; i < acts.size(); i++) {
            nearby.add(acts.getCompound(i).getString("Npc"));
        }
        actors.addAll(nearby);
        for (String name : extraActors) {
            if (!nearby.contains(name)) {
                actors.add(name);
            }
        }
        rows = LISTS.length + actors.size();
        inspY = top + h - INSP;
        tlX = left + HEAD + 10;
        tlY = top + 50;
        tlW = w - HEAD - 18;
        // Rows that fit between the ruler and 30 px above the inspector, at least 4. rowOff is
        // clamped so deleting actors cannot leave the view past the last row.
        visRows = Math.max(4, (inspY - 30 - tlY - RULER) / ROW);
        rowOff = Mth.clamp(rowOff, 0, Math.max(0, rows - visRows));
        int tx = left + 8;
        EditBox name = addRenderableWidget(new FlatEdit(font, left + 120, top + 4, 120, 16,
                Component.translatable("gui.forbiddennpc.scene.name")));
        name.setMaxLength(40);
        name.setValue(edit.getString("Name"));
        name.setHint(Component.translatable("gui.forbiddennpc.scene.name").withStyle(ChatFormatting.DARK_GRAY));
        // Writes the trimmed name straight into the scene on each keystroke without an undo
        // snapshot.
        name.setResponder(v -> edit.putString("Name", v.trim()));
        name.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.name_hint")));
        EditBox len = addRenderableWidget(new FlatEdit(font, left + 244, top + 4, 56, 16,
                Component.literal("len")));
        len.setValue(time(len()));
        len.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.len")));
        // Only values of at least 20 ticks are taken; any other text leaves Len as it was.
        len.setResponder(v -> {
            int t = parseTime(v, -1);
            if (t >= 20) {
                edit.putInt("Len", t);
            }
        });

        // Top-right buttons are placed right to left, each step subtracting the next button's
        // width plus a gap from rx.
        int rx = left + w - 6;
        rx -= 56;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
                .bounds(rx, top + 4, 56, 16).build());
        rx -= 22;
        FlatButton helpb = addRenderableWidget(FlatButton.of(Component.literal("?"), b -> toggle(Pop.HELP))
                .bounds(rx, top + 4, 20, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.help"))).build());
        helpb.setSelected(pop == Pop.HELP);
        rx -= 24;
        FlatButton gear = addRenderableWidget(FlatButton.of(Component.literal("\u2699"), b -> toggle(Pop.SETTINGS))
                .bounds(rx, top + 4, 22, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.settings"))).build());
        gear.setSelected(pop == Pop.SETTINGS);
        rx -= 54;
        // Picks the first free "sceneN", starting at the number of known scenes plus one: with
        // scene1 and scene2 known it tries scene3. mark() comes first, so undo can bring back the
        // scene that was replaced.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.new"), b -> {
            int i = names.size() + 1;
            while (names.contains("scene" + i)) {
                i++;
            }
            mark();
            edit = fresh("scene" + i);
            selIndex = -1;
            extraActors.clear();
            playhead = 0;
            viewStart = 0;
            rebuildWidgets();
        }).bounds(rx, top + 4, 52, 16).build());
        rx -= 112;
        // Asks the server for a fresh list before showing the pop-up; onList rebuilds it when the
        // reply arrives.
        FlatButton scenes = addRenderableWidget(FlatButton.of(Component.literal("\uD83D\uDCC2 ")
                .append(Component.translatable("gui.forbiddennpc.scene.list", names.size())), b -> {
            send("SceneList", null);
            toggle(Pop.SCENES);
        }).bounds(rx, top + 4, 110, 16).build());
        scenes.setSelected(pop == Pop.SCENES);

        int ty = top + 26;
        // Left toolbar buttons run left to right; tool() returns the x for the next button.
        tx = tool(tx, ty, "\u25B6 ", "preview",
                Tooltip.create(Component.translatable("gui.forbiddennpc.scene.preview_hint")),
                FlatButton.Style.PRIMARY, () -> preview(playhead));
        tx = tool(tx, ty, "\u23EE ", "from_start", null, FlatButton.Style.NORMAL, () -> preview(0));
        tx = tool(tx, ty, "\uD83D\uDCBE ", "save",
                Tooltip.create(Component.translatable("gui.forbiddennpc.scene.save_hint")),
                FlatButton.Style.NORMAL, this::save);
        tx += 6;
        tx = tool(tx, ty, "\uD83C\uDFA5 ", "shots",
                Tooltip.create(Component.translatable("gui.forbiddennpc.scene.shots_hint")),
                FlatButton.Style.NORMAL, () -> toggle(Pop.SHOTS));
        tx = tool(tx, ty, "\uD83D\uDCAC ", "talk",
                Tooltip.create(Component.translatable("gui.forbiddennpc.scene.talk_hint")),
                FlatButton.Style.NORMAL,
                () -> minecraft.setScreen(new SceneTalkScreen(this, actors)));
        tx = tool(tx, ty, "\u2708 ", "cam_world",
                Tooltip.create(Component.translatable("gui.forbiddennpc.scene.cam_world_hint")),
                FlatButton.Style.NORMAL, () -> {
                    camMode = true;
                    minecraft.setScreen(null);
                });
        tx += 6;
        // Enabled state reflects the stacks at build time; each undo or edit rebuild refreshes it.
        FlatButton undoBtn = addRenderableWidget(FlatButton.of(Component.literal("\u21B6"), b -> undo(true))
                .bounds(tx, ty, 20, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.undo"))).build());
        undoBtn.active = !UNDO.isEmpty();
        FlatButton redoBtn = addRenderableWidget(FlatButton.of(Component.literal("\u21B7"), b -> undo(false))
                .bounds(tx + 22, ty, 20, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.redo"))).build());
        redoBtn.active = !REDO.isEmpty();
        tx += 48;
        FlatButton sn = addRenderableWidget(FlatButton.of(Component.literal("\uD83E\uDDF2"), b -> {
                    snap = !snap;
                    rebuildWidgets();
                })
                .bounds(tx, ty, 22, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.snap"))).build());
        sn.setSelected(snap);
        tx += 28;
        // Turning the monitor off also stops playback and hides SceneMonitor; the rebuild then
        // lays the panel out without the side area.
        FlatButton mon = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.monitor"), b -> {
                    monitor = !monitor;
                    monPlay = false;
                    if (!monitor) {
                        SceneMonitor.hide();
                    }
                    rebuildWidgets();
                })
                .bounds(tx, ty, font.width(Component.translatable("gui.forbiddennpc.scene.monitor")) + 12, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.monitor_hint"))).build());
        mon.setSelected(monitor);
        tx += font.width(Component.translatable("gui.forbiddennpc.scene.monitor")) + 15;
        FlatButton brd = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.board"), b -> {
                    send("SceneList", null);
                    toggle(Pop.BOARD);
                })
                .bounds(tx, ty, font.width(Component.translatable("gui.forbiddennpc.scene.board")) + 12, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.board_hint"))).build());
        brd.setSelected(pop == Pop.BOARD);
        tx += font.width(Component.translatable("gui.forbiddennpc.scene.board")) + 15;
        // The previous scene comes from INFO, the next from this scene's own Next key; a button
        // without a target stays disabled.
        String prev = prevScene();
        String nxt = edit.getString("Next");
        FlatButton pr = addRenderableWidget(FlatButton.of(Component.literal("\u25C0"), b -> openScene(prev))
                .bounds(tx, ty, 18, 18)
                .tooltip(Tooltip.create(prev == null ? Component.translatable("gui.forbiddennpc.scene.no_prev")
                : Component.translatable("gui.forbiddennpc.scene.prev_scene", prev))).build());
        pr.active = prev != null;
        FlatButton nx = addRenderableWidget(FlatButton.of(Component.literal("\u25B6"), b -> openScene(nxt))
                .bounds(tx + 20, ty, 18, 18)
                .tooltip(Tooltip.create(nxt.isEmpty() ? Component.translatable("gui.forbiddennpc.scene.no_next")
                : Component.translatable("gui.forbiddennpc.scene.next_scene", nxt))).build());
        nx.active = !nxt.isEmpty();

        if (monitor) {
            int by = monY + monH + 4;
            addRenderableWidget(FlatButton.of(Component.literal(monPlay ? "\u2016 " : "\u25B6 ")
                            .append(Component.translatable(monPlay ? "gui.forbiddennpc.scene.mon_pause"
                                    : "gui.forbiddennpc.scene.mon_play")), b -> {
                        // Playing from the end restarts at 0. monLast is reset so the paused time
                        // is not counted as elapsed ticks in render.
                        monPlay = !monPlay;
                        monLast = System.currentTimeMillis();
                        if (monPlay && playhead >= len()) {
                            playhead = 0;
                        }
                        rebuildWidgets();
                    })
                    .bounds(monX, by, 96, 18).style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.mon_play_hint"))).build());
            // Rewinds without a rebuild, since only the playhead and the carried fraction change.
            addRenderableWidget(FlatButton.of(Component.literal("\u25C0\u25C0"), b -> {
                        playhead = 0;
                        monFrac = 0;
                    })
                    .bounds(monX + 100, by, 26, 18).build());
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.mon_full"),
                            b -> preview(playhead))
                    .bounds(monX + 130, by, Math.max(60, monW - 130), 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.preview_hint"))).build());
        }

        // One button set per visible row. Fixed tracks add a key of that track at the playhead.
        // Actor rows add an Acts key for that actor and also get a record button.
        for (int row = 0; row < visRows && row + rowOff < rows; row++) {
            int idx = row + rowOff;
            int y = rowY(row);
            if (idx < LISTS.length) {
                final String li = LISTS[idx];
                addRenderableWidget(FlatButton.of(Component.literal("+"), b -> addKey(li, null, playhead))
                        .bounds(left + 8 + HEAD - 20, y + 1, 18, 17)
                        .tooltip(Tooltip.create(Component.translatable(
                                "gui.forbiddennpc.scene.add_" + li.toLowerCase(Locale.ROOT)))).build());
            } else {
                final String actor = actors.get(idx - LISTS.length);
                addRenderableWidget(FlatButton.of(Component.literal("+"), b -> addKey("Acts", actor, playhead))
                        .bounds(left + 8 + HEAD - 20, y + 1, 18, 17)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.add_act"))).build());
                addRenderableWidget(FlatButton.of(Component.literal("\u23FA"), b -> record(actor))
                        .bounds(left + 8 + HEAD - 40, y + 1, 18, 17)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.record_hint", actor))).build());
            }
        }
        // The add-actor button sits under the last visible row but never lower than 46 px above
        // the inspector.
        int addY = rowY(Math.min(visRows, rows - rowOff)) + 2;
        FlatButton addAct = addRenderableWidget(FlatButton.of(Component.literal("\u263A+ ")
                        .append(Component.translatable("gui.forbiddennpc.scene.add_actor")), b -> toggle(Pop.ACTORS))
                .bounds(left + 8, Math.min(addY, inspY - 46), HEAD, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.add_actor_hint"))).build());
        addAct.setSelected(pop == Pop.ACTORS);

        int zy = inspY - 24;
        addRenderableWidget(FlatButton.of(Component.literal("\u23EA"), b -> jump(-1))
                .bounds(tlX + 92, zy, 22, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.prev_key"))).build());
        addRenderableWidget(FlatButton.of(Component.literal("\u23E9"), b -> jump(1))
                .bounds(tlX + 116, zy, 22, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.next_key"))).build());
        // 0.71428573 is the inverse of 1.4, so one press of each button returns pps to its value
        // unless the 4..200 clamp cut in.
        addRenderableWidget(FlatButton.of(Component.literal("\u2212"), b -> zoomBy(0.71428573f))
                .bounds(tlX + tlW - 104, zy, 18, 16).build());
        addRenderableWidget(FlatButton.of(Component.literal("+"), b -> zoomBy(1.4f))
                .bounds(tlX + tlW - 84, zy, 18, 16).build());
        // Fits the whole length into the width: with tlW 600 and Len 200 ticks (10 s), pps = 590 /
        // 10 = 59.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.fit"), b -> {
                    pps = Mth.clamp((tlW - 10) / (len() / 20f), 4, 200);
                    viewStart = 0;
                })
                .bounds(tlX + tlW - 64, zy, 64, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.fit_hint"))).build());

        // Guide buttons for an empty scene; drawTimeline draws the box behind them at the same gx
        // and gy, so both must change together.
        if (empty() && pop == Pop.NONE) {
            int gx = tlX + tlW / 2 - 150;
            int gy = tlY + RULER + 10;
            addRenderableWidget(FlatButton.of(Component.literal("\u263A ")
                            .append(Component.translatable("gui.forbiddennpc.scene.guide1")), b -> toggle(Pop.ACTORS))
                    .bounds(gx + 10, gy + 34, 280, 18).build());
            addRenderableWidget(FlatButton.of(Component.literal("\uD83C\uDFA5 ")
                            .append(Component.translatable("gui.forbiddennpc.scene.guide2")), b -> toggle(Pop.SHOTS))
                    .bounds(gx + 10, gy + 56, 280, 18).build());
            addRenderableWidget(FlatButton.of(Component.literal("\uD83D\uDCAC ")
                            .append(Component.translatable("gui.forbiddennpc.scene.guide3")),
                            b -> minecraft.setScreen(new SceneTalkScreen(this, actors)))
                    .bounds(gx + 10, gy + 78, 280, 18).style(FlatButton.Style.PRIMARY).build());
        }

        // The inspector exists only while a key is selected; its widgets write into that key's tag
        // directly.
        CompoundTag tag = selected();
        if (tag != null) {
            inspector(tag, left + 8, inspY + 4, w - 16);
        }

        // Pop-up widgets are added last, after every other widget of this rebuild.
        switch (pop) {
            case SCENES -> popScenes();
            case SHOTS -> popShots();
            case SETTINGS -> popSettings();
            case HELP -> popHelp();
            case ACTORS -> popActors();
            case BOARD -> popBoard();
            default -> {
            }
        }
    }

    /**
     * Adds a toolbar button and returns the next free x, 3 px past its right edge. Below 720 px of
     * panel width the from_start, save and cam_world buttons show only their icon, and below 560
     * px every one does. A compact button's tooltip carries the label plus the key's "_hint" text
     * when a tip was given.
     */
    private int tool(int x, int y, String icon, String key, @Nullable Tooltip tip,
                     FlatButton.Style style, Runnable onPress) {
        MutableComponent label = Component.translatable("gui.forbiddennpc.scene." + key);
        boolean compact = w < 720 && (key.equals("from_start") || key.equals("save") || key.equals("cam_world")) || w < 560;
        MutableComponent text = compact ? Component.literal(icon.trim())
                : Component.literal(icon).append(label);
        int ww = font.width(text) + (compact ? 10 : 12);
        FlatButton b = addRenderableWidget(FlatButton.of(text, btn -> onPress.run())
                .bounds(x, y, ww, 18).style(style).build());
        if (compact) {
            b.setTooltip(Tooltip.create(tip == null ? label
                    : Component.empty().append(label).append("\n")
                    .append(Component.translatable("gui.forbiddennpc.scene." + key + "_hint"))));
        } else if (tip != null) {
            b.setTooltip(tip);
        }
        if (key.equals("shots")) {
            b.setSelected(pop == Pop.SHOTS);
        }

        return x + ww + 3;
    }

    /**
     * Pressing the open pop-up's button closes it; any other pop-up replaces it. Either way an
     * armed delete is disarmed.
     */
    private void toggle(Pop wanted) {
        pop = pop == wanted ? Pop.NONE : wanted;
        sure = "";
        rebuildWidgets();
    }

    /**
     * Centres the box on the panel, clamps it 4 px inside both panel edges and puts its top 48 px
     * below the panel top.
     */
    private void popBox(int ww, int hh) {
        pw = ww;
        ph = hh;
        px = Mth.clamp(left + w / 2 - ww / 2, left + 4, left + w - ww - 4);
        py = top + 48;
    }

    /**
     * Height grows by 20 px per scene up to h - 60, and names past the rows that fit are not
     * listed. The name button asks the server to load and onLoad does the rest. Play marks the
     * return to the editor and closes the screen. Delete needs two presses on the same name.
     */
    private void popScenes() {
        popBox(300, Math.min(h - 60, 40 + Math.max(1, names.size()) * 20));
        int y = py + 22;
        int cap = (ph - 30) / 20;
        for (int i = 0; i < names.size() && i < cap; i++) {
            final String n = names.get(i);
            boolean cur = n.equals(edit.getString("Name"));
            pw(FlatButton.of(Component.literal((cur ? "\u25CF " : "") + n), b -> {
                        CompoundTag data = new CompoundTag();
                        data.putString("Name", n);
                        send("SceneLoad", data);
                    })
                    .bounds(px + 8, y, pw - 84, 18).build()).setSelected(cur);
            pw(FlatButton.of(Component.literal("\u25B6"), b -> {
                        CompoundTag data = new CompoundTag();
                        data.putString("Name", n);
                        ScenePlayer.backToEditor = true;
                        send("ScenePlay", data);
                        minecraft.setScreen(null);
                    })
                    .bounds(px + pw - 74, y, 22, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.play_hint"))).build());
            boolean arm = sure.equals(n);
            pw(FlatButton.of(Component.literal(arm ? "?" : "\u2716"), b -> {
                        if (!sure.equals(n)) {
                            sure = n;
                            rebuildWidgets();
                            return;
                        }
                        CompoundTag data = new CompoundTag();
                        data.putString("Name", n);
                        send("SceneDelete", data);
                        // Drops the name locally so the list updates before the next server reply.
                        names.remove(n);
                        sure = "";
                        rebuildWidgets();
                    })
                    .bounds(px + pw - 50, y, 42, 18).style(FlatButton.Style.DANGER)
                    .tooltip(Tooltip.create(Component.translatable(arm
                            ? "gui.forbiddennpc.scene.sure" : "gui.forbiddennpc.scene.delete"))).build());
            y += 20;
        }
        if (names.isEmpty()) {
            text(px + 10, py + 26, Component.translatable("gui.forbiddennpc.scene.no_scenes"));
        }
    }

    private List<String> targets() {
        List<String> out = new ArrayList<>(actors);
        for (String near : nearNames()) {
            if (!out.contains(near)) {
                out.add(near);
            }
        }
        out.add("@look");

        return out;
    }

    /**
     * The target index is clamped on each rebuild because the target list changes as NPCs move in
     * or out of range.
     */
    private void popShots() {
        popBox(420, 214);
        List<String> targets = targets();
        shotTarget = Mth.clamp(shotTarget, 0, targets.size() - 1);
        String target = targets.get(shotTarget);
        Component shown = target.equals("@look") ? Component.translatable("gui.forbiddennpc.scene.shot_point")
                : Component.literal("\u263A " + target);
        text(px + 10, py + 22, Component.translatable("gui.forbiddennpc.scene.shot_target"));
        pw(FlatButton.of(shown.copy().append(" \u25BE"), b -> {
                    // Shift steps backwards by adding size - 1 modulo size: with 4 targets, index
                    // 0 goes to 3.
                    shotTarget = (shotTarget + (hasShiftDown() ? targets.size() - 1 : 1)) % targets.size();
                    rebuildWidgets();
                })
                .bounds(px + 10, py + 32, 130, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.shot_target_hint"))).build());
        // The final and live callbacks both store the value, so it is kept while dragging as well
        // as on release.
        pw(new ValueSlider(px + 146, py + 31, 110, 1, 20, 0.5, shotDur,
                        v -> Component.translatable("gui.forbiddennpc.scene.shot_dur",
                                String.format(Locale.ROOT, "%.1f", v)), v -> shotDur = (float) v)
                .live(v -> shotDur = (float) v));
        pw(new ValueSlider(px + 260, py + 31, 100, 1, 16, 0.5, shotDist,
                        v -> Component.translatable("gui.forbiddennpc.scene.shot_dist",
                                String.format(Locale.ROOT, "%.1f", v)), v -> shotDist = (float) v)
                .live(v -> shotDist = (float) v));
        pw(FlatButton.of(Component.literal("\u2702"), b -> {
                    shotCut = !shotCut;
                    rebuildWidgets();
                })
                .bounds(px + 366, py + 32, 44, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.shot_cut"))).build())
                .setSelected(shotCut);
        // Presets sit in a 3-column grid; with the 420 px box each button is (420 - 28) / 3 = 130
        // px wide.
        int bw = (pw - 20 - 8) / 3;
        for (int i = 0; i < ShotPresets.ALL.length; i++) {
            String preset = ShotPresets.ALL[i];
            int bx = px + 10 + (i % 3) * (bw + 4);
            int by = py + 58 + (i / 3) * 22;
            pw(FlatButton.of(Component.literal(ShotPresets.ICONS[i] + " ").append(
                            Component.translatable("gui.forbiddennpc.shot." + preset)),
                            b -> applyShot(preset, target))
                    .bounds(bx, by, bw, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.shot." + preset + "_hint"))).build());
        }
    }

    private void applyShot(String preset, String target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        NpcEntity actor = null;
        NpcEntity other = null;
        Vec3 point;
        String actorName = "";
        if (!target.equals("@look")) {
            actor = CamPath.find(target, origin());
            if (actor == null) {
                mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.scene_no_actor", target), true);

                return;
            }
            point = actor.getEyePosition();
            actorName = target;
            for (String otherName : actors) {
                if (otherName.equalsIgnoreCase(target)) {
                    continue;
                }
                other = CamPath.find(otherName, origin());
                if (other != null) {
                    break;
                }
            }
        } else {
            HitResult hit = mc.player.pick(64, 0, false);
            point = hit.getType() == HitResult.Type.MISS
                    ? mc.player.getEyePosition().add(mc.player.getLookAngle().scale(8)) : hit.getLocation().add(0, 1.2, 0);
        }
        int at = playhead;
        int length = Math.round(shotDur * 20);
        List<CompoundTag> made = ShotPresets.make(preset, point, actor, actorName, other, at, length, shotDist);
        // Nothing generated means no change, and mark() comes after this check so no empty undo
        // entry is pushed.
        if (made.isEmpty()) {
            return;
        }
        mark();
        ListTag camList = L("Cam");
        boolean mid = false;
        // A cut on the first key is only requested when the camera already has a key before this
        // shot.
        for (int i = 0; i < camList.size(); i++) {
            if (camList.getCompound(i).getInt("T") < at) {
                mid = true;
            }
        }
        if (shotCut && mid) {
            made.get(0).putBoolean("Cut", true);
        }
        camList.removeIf(entry -> {
            int t = ((CompoundTag) entry).getInt("T");

            return t >= at && t <= at + length;
        });
        for (CompoundTag add : made) {
            camList.add(add);
        }
        grow(at + length);
        playhead = at + length;
        selList = "Cam";
        // Generated keys are appended, so the first of them sits at size minus their count.
        selIndex = camList.size() - made.size();
        pop = Pop.NONE;
        follow();
        rebuildWidgets();
    }

    /**
     * Flags sit in a two-column grid and each toggle is one undo step. The bar slider writes
     * BarSize with no undo step, defaulting to 0.11 of the height. The Next cycle offers none
     * first, then every other scene name.
     */
    private void popSettings() {
        popBox(300, 194);
        int y = py + 24;
        String[] flags = {"Bars", "FadeIn", "FadeOut", "Lock", "Skip"};
        for (int i = 0; i < flags.length; i++) {
            String f = flags[i];
            boolean on = edit.getBoolean(f);
            pw(FlatButton.of(Component.literal(on ? "\u2714 " : "\u2716 ")
                            .append(Component.translatable("gui.forbiddennpc.scene." + f.toLowerCase(Locale.ROOT))), b -> {
                        mark();
                        edit.putBoolean(f, !on);
                        rebuildWidgets();
                    })
                    .bounds(px + 10 + (i % 2) * 142, y + (i / 2) * 22, 138, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene." + f.toLowerCase(Locale.ROOT) + "_hint")))
                    .build()).setSelected(on);
        }
        y += 70;
        float bar = edit.contains("BarSize") ? edit.getFloat("BarSize") : 0.11f;
        pw(new ValueSlider(px + 10, y, 280, 0.04, 0.25, 0.01, bar,
                v -> Component.translatable("gui.forbiddennpc.scene.bar_size", Math.round(v * 100)),
                v -> edit.putFloat("BarSize", (float) v)));
        y += 24;
        List<String> nxt = new ArrayList<>();
        nxt.add("");
        for (String n : names) {
            if (!n.equals(edit.getString("Name"))) {
                nxt.add(n);
            }
        }
        // Keeps an unknown current Next in the value list so the cycle button can show it as its
        // initial value.
        if (!nxt.contains(edit.getString("Next"))) {
            nxt.add(edit.getString("Next"));
        }
        pw(FlatCycle.builder((String v) -> v.isEmpty() ? Component.translatable("gui.forbiddennpc.none") : Component.literal(v))
                .withValues(nxt).withInitialValue(edit.getString("Next"))
                .create(px + 10, y, 280, 18, Component.translatable("gui.forbiddennpc.scene.next"), (b, v) -> {
                    mark();
                    if (v.isEmpty()) {
                        edit.remove("Next");
                    } else {
                        edit.putString("Next", v);
                    }
                })).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.next_hint")));
        y += 24;
        pw(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.origin_here"), b -> {
            LocalPlayer me = Minecraft.getInstance().player;
            if (me == null) {
                return;
            }
            mark();
            edit.put("Origin", list3(me.position()));
            rebuildWidgets();
        }).bounds(px + 10, y, 280, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.origin_hint"))).build());
    }

    /**
     * First scene in INFO order whose Next names this scene, skipping a scene that links to
     * itself; null when none does.
     */
    @Nullable
    private static String prevScene() {
        String me = edit.getString("Name");
        for (Map.Entry<String, CompoundTag> e : INFO.entrySet()) {
            if (e.getValue().getString("Next").equals(me) && !e.getKey().equals(me)) {
                return e.getKey();
            }
        }

        return null;
    }

    /**
     * Saves the current scene before asking for the target, so switching scenes keeps unsaved
     * changes.
     */
    private void openScene(@Nullable String target) {
        if (target == null || target.isEmpty()) {
            return;
        }
        save();
        CompoundTag data = new CompoundTag();
        data.putString("Name", target);
        send("SceneLoad", data);
    }

    /**
     * Lays scenes out as chains that follow Next links. Starts are scenes no other scene points
     * to, then all remaining names, so scenes inside a loop still appear. A chain walk stops at an
     * empty, unknown, repeated or unlisted name. Cards wrap into rows of cols: with a 560 px box,
     * cols = (540 + 18) / 134 = 4. Drawing stops once the next row would cover the bottom button
     * strip.
     */
    private void popBoard() {
        popBox(Math.min(w - 16, 560), Math.min(h - 60, 330));
        List<List<String>> chains = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> hasPrev = new HashSet<>();
        for (CompoundTag tag : INFO.values()) {
            if (!tag.getString("Next").isEmpty()) {
                hasPrev.add(tag.getString("Next"));
            }
        }
        List<String> starts = new ArrayList<>();
        for (String n : names) {
            if (!hasPrev.contains(n)) {
                starts.add(n);
            }
        }
        for (String n : names) {
            if (!starts.contains(n)) {
                starts.add(n);
            }
        }
        for (String s : starts) {
            if (seen.contains(s)) {
                continue;
            }
            List<String> chain = new ArrayList<>();
            String n = s;
            while (n != null && !n.isEmpty() && !seen.contains(n) && names.contains(n)) {
                seen.add(n);
                chain.add(n);
                CompoundTag t = INFO.get(n);
                n = t == null ? null : t.getString("Next");
            }
            chains.add(chain);
        }
        int cw = 116;
        int ch = 44;
        int gap = 18;
        int cols = Math.max(1, (pw - 20 + gap) / (cw + gap));
        int y = py + 22;
        String cur = edit.getString("Name");
        for (List<String> chain : chains) {
            for (int i = 0; i < chain.size(); i++) {
                final String n = chain.get(i);
                int col = i % cols;
                // A chain longer than one row continues on the next row; the arrow is drawn only
                // between cards on the same row.
                if (i > 0 && col == 0) {
                    y += ch + 10;
                }
                int x = px + 10 + col * (cw + gap);
                if (y + ch > py + ph - 30) {
                    break;
                }
                CompoundTag info = INFO.getOrDefault(n, new CompoundTag());
                pw(FlatButton.of(Component.literal((n.equals(cur) ? "\u25CF " : "") + n)
                                .withStyle(n.equals(cur) ? ChatFormatting.GOLD : ChatFormatting.WHITE),
                                b -> openScene(n))
                        .bounds(x, y, cw, 16).selected(n.equals(cur))
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.card_hint",
                                time(info.getInt("Len")), info.getInt("Cams"), info.getInt("Acts"), info.getInt("Subs")))).build());
                text(x + 2, y + 19, Component.literal(time(info.getInt("Len")) + "  \u25A3" + info.getInt("Cams") + " \u263A" + info.getInt("Acts")));
                pw(FlatButton.of(Component.literal("\u25B6"), b -> {
                            CompoundTag data = new CompoundTag();
                            data.putString("Name", n);
                            ScenePlayer.backToEditor = true;
                            send("ScenePlay", data);
                            minecraft.setScreen(null);
                        })
                        .bounds(x + cw - 20, y + 28, 20, 14)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.play_hint"))).build());
                if (i + 1 < chain.size() && col + 1 < cols) {
                    text(x + cw + 4, y + 4, Component.literal("\u279C"));
                }
            }
            y += ch + 14;
            if (y > py + ph - 30) {
                break;
            }
        }
        if (names.isEmpty()) {
            text(px + 10, py + 26, Component.translatable("gui.forbiddennpc.scene.no_scenes"));
        }
        // Links a new scene after this one: Next is set and the scene saved before it is replaced,
        // and the new scene keeps this scene's Origin. names and INFO are updated locally, so the
        // board and the prev/next buttons show the link before any list reply arrives.
        pw(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.add_after"), b -> {
            int i = names.size() + 1;
            while (names.contains("scene" + i)) {
                i++;
            }
            String fresh = "scene" + i;
            edit.putString("Next", fresh);
            save();
            CompoundTag old = edit;
            mark();
            edit = fresh(fresh);
            if (old.contains("Origin")) {
                edit.put("Origin", old.get("Origin").copy());
            }
            selIndex = -1;
            extraActors.clear();
            playhead = 0;
            viewStart = 0;
            pop = Pop.NONE;
            names.add(fresh);
            CompoundTag nu = new CompoundTag();
            nu.putString("Name", fresh);
            INFO.put(fresh, nu);
            String from = old.getString("Name");
            CompoundTag fromInfo = INFO.getOrDefault(from, new CompoundTag());
            fromInfo.putString("Name", from);
            fromInfo.putString("Next", fresh);
            INFO.put(from, fromInfo);
            rebuildWidgets();
        }).bounds(px + 10, py + ph - 24, 180, 18).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.add_after_hint"))).build());
        text(px + 198, py + ph - 19, Component.translatable("gui.forbiddennpc.scene.board_info"));
    }

    /**
     * One translated line per shortcut key, 13 px apart.
     */
    private void popHelp() {
        popBox(Math.min(w - 16, 520), 196);
        String[] keys = {"space", "arrows", "shift_arrows", "del", "dup", "undo", "save",
                "c", "home", "wheel", "ctrl_wheel", "dbl", "edge"};
        for (int i = 0; i < keys.length; i++) {
            text(px + 10, py + 22 + i * 13, Component.translatable("gui.forbiddennpc.scene.key." + keys[i]));
        }
    }

    /**
     * Lists nearby NPC names that are not yet actors. A name picked from the list is appended
     * directly since it cannot be an actor already; a typed name goes through addActor, which
     * skips duplicates. An empty typed name does nothing.
     */
    private void popActors() {
        List<String> near = nearNames();
        near.removeAll(actors);
        popBox(260, Math.min(h - 60, 64 + Math.max(1, near.size()) * 20));
        int y = py + 22;
        int cap = (ph - 56) / 20;
        for (int i = 0; i < near.size() && i < cap; i++) {
            final String n = near.get(i);
            pw(FlatButton.of(Component.literal("\u263A " + n), b -> {
                        extraActors.add(n);
                        pop = Pop.NONE;
                        rebuildWidgets();
                    })
                    .bounds(px + 10, y, pw - 20, 18).build());
            y += 20;
        }
        if (near.isEmpty()) {
            text(px + 10, y + 4, Component.translatable("gui.forbiddennpc.scene.no_near"));
        }
        EditBox box = pw(new FlatEdit(font, px + 10, py + ph - 26, pw - 74, 18, Component.literal("name")));
        box.setHint(Component.translatable("gui.forbiddennpc.scene.actor_name").withStyle(ChatFormatting.DARK_GRAY));
        pw(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.add"), b -> {
                    String n = box.getValue().trim();
                    if (n.isEmpty()) {
                        return;
                    }
                    addActor(n);
                    pop = Pop.NONE;
                    rebuildWidgets();
                })
                .bounds(px + pw - 60, py + ph - 26, 50, 18).build());
    }

    /**
     * Names of NPCs within 64 blocks of the player's bounding box, nearest first, with colour
     * codes stripped and repeated names dropped. With no player it returns an empty list.
     */
    private List<String> nearNames() {
        List<String> out = new ArrayList<>();
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) {
            return out;
        }
        List<NpcEntity> near = new ArrayList<>(me.level().getEntitiesOfClass(NpcEntity.class, me.getBoundingBox().inflate(64)));
        near.sort(Comparator.comparingDouble(n -> n.distanceToSqr(me)));
        for (NpcEntity npc : near) {
            String name = StringUtil.stripColor(npc.getName().getString());
            if (!out.contains(name)) {
                out.add(name);
            }
        }

        return out;
    }

    /**
     * Scene origin as a vector, or null unless Origin holds exactly three doubles.
     */
    @Nullable
    private static Vec3 origin() {
        ListTag o = edit.getList("Origin", Tag.TAG_DOUBLE);

        return o.size() == 3 ? new Vec3(o.getDouble(0), o.getDouble(1), o.getDouble(2)) : null;
    }

    /**
     * Sends a copy, so later edits do not alter the tag handed to the network, then asks for the
     * list so INFO and names pick up the saved scene.
     */
    private void save() {
        CompoundTag data = new CompoundTag();
        data.put("Scene", edit.copy());
        send("SceneSave", data);
        send("SceneList", null);
    }

    /**
     * Plays a copy of the unsaved scene starting at from, capped 10 ticks before the end: with Len
     * 200 a start at 195 becomes 190. The screen closes and the player returns to the editor
     * afterwards.
     */
    private void preview(int from) {
        CompoundTag scene = edit.copy();
        CompoundTag data = new CompoundTag();
        data.put("Scene", scene);
        data.putInt("From", Math.min(from, len() - 10));
        ScenePlayer.backToEditor = true;
        send("ScenePlay", data);
        minecraft.setScreen(null);
    }

    /**
     * Looks the actor up around the scene origin; if none is found it only shows a message,
     * otherwise ActorMode takes over from the playhead.
     */
    private void record(String npcName) {
        NpcEntity actor = CamPath.find(npcName, origin());
        if (actor == null) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("msg.forbiddennpc.scene_no_actor", npcName), true);
            }

            return;
        }
        ActorMode.startScene(actor, npcName, playhead);
    }

    /**
     * Stores a finished recording as one Acts entry at tick, with all recorded steps wrapped in a
     * "group" step marked Rec and lasting dur ticks. It selects the new entry and grows the scene
     * to fit, but does not rebuild; the editor rebuilds when it opens. Without a scene it does
     * nothing.
     */
    public static void addRecording(String npcName, int tick, ListTag steps, int dur) {
        if (edit == null) {
            return;
        }
        mark();
        CompoundTag group = new CompoundTag();
        group.putString("Do", "group");
        group.put("Steps", steps);
        group.putBoolean("Rec", true);
        group.putInt("Len", dur);
        CompoundTag entry = new CompoundTag();
        entry.putInt("T", tick);
        entry.putString("Npc", npcName);
        entry.put("Step", group);
        L("Acts").add(entry);
        grow(tick + dur);
        selList = "Acts";
        selIndex = L("Acts").size() - 1;
    }

    /**
     * Adds a key of the given track at tick t with defaults. A camera key takes the player's eye
     * position and rotation rounded to 0.1 degree; without a player nothing is added. Any other
     * track name is treated as an actor step, a "say" with empty text. typed is set because mark()
     * already covered this key, so typing into it right away adds no second undo step.
     */
    private void addKey(String sub, @Nullable String actor, int t) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("T", t);
        switch (sub) {
            case "Cam" -> {
                LocalPlayer me = Minecraft.getInstance().player;
                if (me == null) {
                    return;
                }
                tag.put("Pos", list3(me.getEyePosition()));
                tag.putFloat("Yaw", Math.round(me.getYRot() * 10f) / 10f);
                tag.putFloat("Pitch", Math.round(me.getXRot() * 10f) / 10f);
            }
            case "Subs" -> {
                tag.putString("Text", "");
                tag.putInt("Dur", 60);
            }
            case "Fx" -> {
                tag.putString("Type", "shake");
                tag.putInt("Dur", 20);
            }
            case "Sounds" -> tag.putString("Id", SOUNDS[0]);
            default -> {
                tag.putString("Npc", actor);
                CompoundTag step = new CompoundTag();
                step.putString("Do", "say");
                step.putString("Text", "");
                tag.put("Step", step);
            }
        }
        mark();
        L(sub).add(tag);
        selList = sub;
        selIndex = L(sub).size() - 1;
        // Grows by at least 20 ticks even for point keys, leaving room after them.
        grow(t + Math.max(20, dur(tag, sub)));
        typed = true;
        rebuildWidgets();
        // Focuses the first text box whose message reads "text" and remembers it, so mouseClicked
        // can give focus back after the press handling moves it.
        for (GuiEventListener listener : children()) {
            if (listener instanceof EditBox box && box.getMessage().getString().equals("text")) {
                setFocused(box);
                newKeyBox = box;

                break;
            }
        }
    }

    /**
     * Copies the selected key, without its cut. A key sitting at the playhead gets its copy just
     * after its bar, at least 20 ticks later: a subtitle at 100 with Dur 60 and the playhead at
     * 100 is copied to 160. Otherwise the copy goes to the playhead. The playhead then moves to
     * the copy.
     */
    private void duplicate() {
        CompoundTag c = selected();
        if (c == null) {
            return;
        }
        mark();
        CompoundTag copy = c.copy();
        int dur = c.getInt("T") == playhead ? c.getInt("T") + Math.max(20, dur(c, selList)) : playhead;
        copy.putInt("T", dur);
        copy.remove("Cut");
        L(selList).add(copy);
        selIndex = L(selList).size() - 1;
        grow(dur + dur(copy, selList));
        playhead = dur;
        rebuildWidgets();
    }

    private void delete() {
        if (selected() == null) {
            return;
        }
        mark();
        L(selList).remove(selIndex);
        selIndex = -1;
        rebuildWidgets();
    }

    /**
     * Moves the playhead to the nearest key time strictly after (dir > 0) or before it across all
     * tracks. With no later key it goes to the scene end, with no earlier key to 0. It then
     * selects the first key at exactly that tick, in track order.
     */
    private void jump(int dir) {
        int target = dir > 0 ? Integer.MAX_VALUE : -1;
        for (String sub : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            ListTag tags = L(sub);
            for (int i = 0; i < tags.size(); i++) {
                int t = tags.getCompound(i).getInt("T");
                if (dir > 0 && t > playhead && t < target) {
                    target = t;
                }
                if (dir < 0 && t < playhead && t > target) {
                    target = t;
                }
            }
        }
        if (target == Integer.MAX_VALUE) {
            target = len();
        }
        if (target < 0) {
            target = 0;
        }
        playhead = target;
        for (String sub : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            ListTag tags = L(sub);
            for (int i = 0; i < tags.size(); i++) {
                if (tags.getCompound(i).getInt("T") == target) {
                    selList = sub;
                    selIndex = i;
                    follow();
                    rebuildWidgets();

                    return;
                }
            }
        }
        follow();
        rebuildWidgets();
    }

    /**
     * Scrolls only when the playhead is out of view: on the left it leaves 10% of the span as
     * margin, on the right it puts the playhead at 80% of the span. With pps 40 and tlW 600 the
     * span is 15 s, so a playhead at 20 s from viewStart 0 sets viewStart to 8.
     */
    private void follow() {
        double t = playhead / 20d;
        double span = tlW / pps;
        if (t < viewStart) {
            viewStart = Math.max(0, t - span * 0.1);
        }
        if (t > viewStart + span) {
            viewStart = t - span * 0.8;
        }
    }

    /**
     * Zooms while keeping the playhead at the same pixel: its offset from the left edge shrinks by
     * mul. With the playhead at 10 s, viewStart 5 and mul 1.4, viewStart becomes 10 - 5 / 1.4 ≈
     * 6.43, unless the pps clamp or the 0 floor change it.
     */
    private void zoomBy(float mul) {
        double mid = playhead / 20d;
        double offset = mid - viewStart;
        pps = Mth.clamp(pps * mul, 4f, 200f);
        viewStart = Math.max(0, mid - offset / mul);
    }

    /**
     * Adds a labelled text box with the label above it and the box 9 px lower. Its message is the
     * label, which addKey searches for. The first change in a run of typing takes one undo
     * snapshot.
     */
    private EditBox field(int x, int y, int ww, String value, String label, Consumer<String> on) {
        text(x, y, Component.translatable("gui.forbiddennpc.scene.f." + label));
        EditBox box = addRenderableWidget(new FlatEdit(font, x, y + 9, ww, 16, Component.literal(label)));
        box.setMaxLength(256);
        box.setValue(value);
        box.setResponder(v -> {
            if (!typed) {
                mark();
                typed = true;
            }
            on.accept(v);
        });

        return box;
    }

    /**
     * A labelled button that takes an undo snapshot, runs the change and rebuilds on each press.
     */
    private void cycle(int x, int y, int ww, String label, Component text, Runnable onPress) {
        text(x, y, Component.translatable("gui.forbiddennpc.scene.f." + label));
        addRenderableWidget(FlatButton.of(text.copy().append(" \u25BE"), b -> {
                    mark();
                    onPress.run();
                    rebuildWidgets();
                })
                .bounds(x, y + 9, ww, 16).build());
    }

    /**
     * Builds the editing widgets for one key. Every callback writes into the tag passed in, which
     * is the live entry in the scene, so it stays valid only until the list changes. The time
     * field ignores text that does not parse. The rest depends on which track is selected.
     */
    private void inspector(CompoundTag tag, int x, int y, int ww) {
        int ry = y + 12;
        int ry2 = y + 44;
        EditBox time = field(x, ry, 64, time(tag.getInt("T")), "time", v -> {
            int t = parseTime(v, -1);
            if (t >= 0) {
                tag.putInt("T", t);
            }
        });
        time.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.time_hint")));
        addRenderableWidget(FlatButton.of(Component.literal("\u29C9"), b -> duplicate())
                .bounds(x + ww - 42, y, 20, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.dup"))).build());
        addRenderableWidget(FlatButton.of(Component.literal("\u2716"), b -> delete())
                .bounds(x + ww - 20, y, 20, 16).style(FlatButton.Style.DANGER)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.del"))).build());
        int x2 = x + 72;
        int avail = ww - 72;
        switch (selList) {
            case "Cam" -> {
                String ease = tag.getString("Ease").isEmpty() ? "flow" : tag.getString("Ease");
                cycle(x2, ry, 96, "ease", Component.translatable("gui.forbiddennpc.scene.ease." + ease), () -> {
                    // An unknown ease gives index -1, so the next press starts at the first ease.
                    // "flow" is stored by removing Ease.
                    int i = Arrays.asList(CamPath.EASES).indexOf(ease);
                    String next = CamPath.EASES[(i + 1) % CamPath.EASES.length];
                    if (next.equals("flow")) {
                        tag.remove("Ease");
                    } else {
                        tag.putString("Ease", next);
                    }
                });
                boolean cut = tag.getBoolean("Cut");
                text(x2 + 100, ry, Component.translatable("gui.forbiddennpc.scene.f.cut"));
                addRenderableWidget(FlatButton.of(Component.literal(cut ? "\u2702 \u2714" : "\u2702 \u2716"), b -> {
                            mark();
                            if (cut) {
                                tag.remove("Cut");
                            } else {
                                tag.putBoolean("Cut", true);
                            }
                            rebuildWidgets();
                        })
                        .bounds(x2 + 100, ry + 9, 46, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.cut_hint"))).build())
                        .setSelected(cut);
                List<String> look = new ArrayList<>();
                look.add("");
                look.addAll(actors);
                String target = tag.getString("Look");
                cycle(x2 + 150, ry, 110, "look",
                        target.isEmpty() ? Component.translatable("gui.forbiddennpc.scene.look_free")
                                : Component.literal("\u263A " + target), () -> {
                            // An unknown current target counts as the free entry, so the press
                            // moves on to the first actor.
                            String next = look.get((Math.max(0, look.indexOf(target)) + 1) % look.size());
                            if (next.isEmpty()) {
                                tag.remove("Look");
                            } else {
                                tag.putString("Look", next);
                            }
                        });
                text(x2 + 264, ry, Component.translatable("gui.forbiddennpc.scene.f.zoom"));
                addRenderableWidget(new ValueSlider(x2 + 264, ry + 8, 110, 0.5, 6, 0.1,
                        tag.contains("Zoom") ? tag.getFloat("Zoom") : 1,
                        v -> Component.literal(String.format(Locale.ROOT, "%.1fx", v)), v -> {
                    // Each slider change takes its own undo snapshot. A zoom within 0.01 of 1 and
                    // a roll under 0.5 degrees are stored by removing the key.
                    mark();
                    if (Math.abs(v - 1) < 0.01) {
                        tag.remove("Zoom");
                    } else {
                        tag.putFloat("Zoom", (float) v);
                    }
                }));
                text(x2 + 378, ry, Component.translatable("gui.forbiddennpc.scene.f.roll"));
                addRenderableWidget(new ValueSlider(x2 + 378, ry + 8, 100, -45, 45, 1,
                        tag.getFloat("Roll"), v -> Component.literal(Math.round(v) + "\u00B0"), v -> {
                    mark();
                    if (Math.abs(v) < 0.5) {
                        tag.remove("Roll");
                    } else {
                        tag.putFloat("Roll", (float) v);
                    }
                }));
                field(x2, ry2, 150, StepFields.pos(tag.get("Pos")), "pos", v -> {
                    // A position that does not parse leaves the stored one unchanged.
                    ListTag p = ScriptScreen.parsePos(v);
                    if (p != null) {
                        tag.put("Pos", p);
                    }
                });
                field(x2 + 154, ry2, 46, String.format(Locale.ROOT, "%.1f", tag.getFloat("Yaw")), "yaw", v -> num(tag, "Yaw", v));
                field(x2 + 204, ry2, 46, String.format(Locale.ROOT, "%.1f", tag.getFloat("Pitch")), "pitch", v -> num(tag, "Pitch", v));
                // Sets the key to the player's current eye position and view, rounded as in
                // addKey.
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.from_view"), b -> {
                            LocalPlayer me = Minecraft.getInstance().player;
                            if (me == null) {
                                return;
                            }
                            mark();
                            tag.put("Pos", list3(me.getEyePosition()));
                            tag.putFloat("Yaw", Math.round(me.getYRot() * 10f) / 10f);
                            tag.putFloat("Pitch", Math.round(me.getXRot() * 10f) / 10f);
                            rebuildWidgets();
                        })
                        .bounds(x2 + 256, ry2 + 9, 120, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.from_view_hint"))).build());
                // Sends a copy of the key's position and rotation so the server can move the
                // player there.
                addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.go_there"), b -> {
                            CompoundTag data = new CompoundTag();
                            data.put("Pos", tag.get("Pos").copy());
                            data.putFloat("Yaw", tag.getFloat("Yaw"));
                            data.putFloat("Pitch", tag.getFloat("Pitch"));
                            send("SceneTp", data);
                        })
                        .bounds(x2 + 380, ry2 + 9, 90, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.go_there_hint"))).build());
            }
            case "Subs" -> {
                // The text box takes the width left after the 250 px of other fields, but at least
                // 120 px.
                field(x2, ry, Math.max(120, avail - 250), tag.getString("Text"), "text",
                        v -> tag.putString("Text", v)).setHint(Component.translatable("gui.forbiddennpc.scene.sub_text").withStyle(ChatFormatting.DARK_GRAY));
                int wx = x2 + Math.max(120, avail - 250) + 4;
                field(wx, ry, 90, tag.getString("Who"), "who", v -> {
                    if (v.isBlank()) {
                        tag.remove("Who");
                    } else {
                        tag.putString("Who", v.trim());
                    }
                }).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.who_hint")));
                // Shown in seconds but parsed as a time: "2.5" gives 50 ticks. Values under 10
                // ticks are ignored.
                field(wx + 94, ry, 50, String.format(Locale.ROOT, "%.1f", dur(tag, "Subs") / 20f), "dur", v -> {
                    int t = parseTime(v, -1);
                    if (t >= 10) {
                        tag.putInt("Dur", t);
                    }
                });
                String style = tag.getString("Style").isEmpty() ? "sub" : tag.getString("Style");
                cycle(x2, ry2, 110, "style", Component.translatable("gui.forbiddennpc.scene.style." + style), () -> {
                    int i = Arrays.asList(SUB_STYLES).indexOf(style);
                    String next = SUB_STYLES[(i + 1) % SUB_STYLES.length];
                    if (next.equals("sub")) {
                        tag.remove("Style");
                    } else {
                        tag.putString("Style", next);
                    }
                });
                int color = tag.contains("Color") ? tag.getInt("Color") : 0xFFFFFF;
                text(x2 + 114, ry2, Component.translatable("gui.forbiddennpc.scene.f.color"));
                addRenderableWidget(FlatButton.of(Component.literal("\u2588\u2588")
                        .withStyle(st -> st.withColor(color)).append(Component.literal(" \u25BE")), b -> {
                    mark();
                    // An unknown colour counts as index 0; Shift steps backwards. White is stored
                    // by removing Color.
                    int i = 0;
                    for (int k = 0; k < COLORS.length; k++) {
                        if (COLORS[k] == color) {
                            i = k;
                        }
                    }
                    int next = COLORS[(i + (hasShiftDown() ? COLORS.length - 1 : 1)) % COLORS.length];
                    if (next == 0xFFFFFF) {
                        tag.remove("Color");
                    } else {
                        tag.putInt("Color", next);
                    }
                    rebuildWidgets();
                }).bounds(x2 + 114, ry2 + 9, 50, 16).build());
                boolean typer = tag.getBoolean("Type");
                text(x2 + 168, ry2, Component.translatable("gui.forbiddennpc.scene.f.type"));
                addRenderableWidget(FlatButton.of(Component.literal(typer ? "\u2328 \u2714" : "\u2328 \u2716"), b -> {
                            mark();
                            if (typer) {
                                tag.remove("Type");
                            } else {
                                tag.putBoolean("Type", true);
                            }
                            rebuildWidgets();
                        })
                        .bounds(x2 + 168, ry2 + 9, 50, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.type_hint"))).build())
                        .setSelected(typer);
                // The extra line is only offered for the title and chapter styles; other styles
                // leave any stored Sub as it is.
                if (style.equals("title") || style.equals("chapter")) {
                    field(x2 + 222, ry2, 200, tag.getString("Sub"), "sub", v -> {
                        if (v.isBlank()) {
                            tag.remove("Sub");
                        } else {
                            tag.putString("Sub", v);
                        }
                    });
                }
            }
            case "Fx" -> {
                String fx = tag.getString("Type").isEmpty() ? "shake" : tag.getString("Type");
                cycle(x2, ry, 130, "fx", Component.translatable("gui.forbiddennpc.scene.fx." + fx), () -> {
                    int i = Arrays.asList(FX).indexOf(fx);
                    tag.putString("Type", FX[(i + 1) % FX.length]);
                });
                // Shown in seconds and parsed as a time; values under 2 ticks are ignored.
                field(x2 + 134, ry, 50, String.format(Locale.ROOT, "%.1f", dur(tag, "Fx") / 20f), "dur", v -> {
                    int t = parseTime(v, -1);
                    if (t >= 2) {
                        tag.putInt("Dur", t);
                    }
                });
                // The power slider appears only for shake, defaulting to 1.
                if (fx.equals("shake")) {
                    text(x2 + 190, ry, Component.translatable("gui.forbiddennpc.scene.f.power"));
                    addRenderableWidget(new ValueSlider(x2 + 190, ry + 8, 120, 0.1, 5, 0.1,
                            tag.contains("Power") ? tag.getFloat("Power") : 1,
                            v -> Component.literal(String.format(Locale.ROOT, "%.1f", v)),
                            v -> {
                                mark();
                                tag.putFloat("Power", (float) v);
                            }));
                }
                text(x2, ry2 + 4, Component.translatable("gui.forbiddennpc.scene.fx." + fx + "_hint"));
            }
            case "Sounds" -> {
                field(x2, ry, Math.max(160, avail - 260), tag.getString("Id"), "sound",
                        v -> tag.putString("Id", v.trim()));
                int sx = x2 + Math.max(160, avail - 260) + 4;
                addRenderableWidget(FlatButton.of(Component.literal("\u25BE"), b -> {
                            mark();
                            // An id not in the list gives index -1, so a forward press picks the
                            // first entry. The new sound plays right away.
                            int i = Arrays.asList(SOUNDS).indexOf(tag.getString("Id"));
                            tag.putString("Id", SOUNDS[(i + (hasShiftDown() ? SOUNDS.length - 1 : 1) + SOUNDS.length) % SOUNDS.length]);
                            rebuildWidgets();
                            hear(tag);
                        })
                        .bounds(sx, ry + 9, 18, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.sound_pick"))).build());
                addRenderableWidget(FlatButton.of(Component.literal("\uD83D\uDD0A"), b -> hear(tag))
                        .bounds(sx + 20, ry + 9, 22, 16)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.hear"))).build());
                // Volume and pitch show 1 when absent; text that does not parse leaves them
                // unchanged.
                field(sx + 48, ry, 46, tag.contains("Vol") ? StepFields.text(tag.get("Vol")) : "1", "vol", v -> num(tag, "Vol", v));
                field(sx + 98, ry, 46, tag.contains("Pitch") ? StepFields.text(tag.get("Pitch")) : "1", "pitch2", v -> num(tag, "Pitch", v));
            }
            default -> {
                // Writes the step back so a key without one still gets the step compound the
                // widgets below edit.
                CompoundTag step = tag.getCompound("Step");
                tag.put("Step", step);
                String kind = step.getString("Do");
                text(x2, ry, Component.literal("\u263A " + tag.getString("Npc")).withStyle(ChatFormatting.GOLD));
                // A recorded take only shows its step count and length and offers rerecording. If
                // the actor cannot be found, record() shows the message and the take is kept;
                // otherwise the take is removed with an undo snapshot, the playhead goes to its
                // start, and recording begins there.
                if (step.getBoolean("Rec")) {
                    text(x2, ry + 14, Component.translatable("gui.forbiddennpc.scene.rec_info",
                            step.getList("Steps", Tag.TAG_COMPOUND).size(), time(step.getInt("Len"))));
                    addRenderableWidget(FlatButton.of(Component.literal("\u23FA ")
                                    .append(Component.translatable("gui.forbiddennpc.scene.rerecord")), b -> {
                                if (CamPath.find(tag.getString("Npc"), origin()) == null) {
                                    record(tag.getString("Npc"));
                                    return;
                                }
                                mark();
                                L("Acts").remove(selIndex);
                                selIndex = -1;
                                playhead = tag.getInt("T");
                                rebuildWidgets();
                                record(tag.getString("Npc"));
                            })
                            .bounds(x2, ry2 + 9, 140, 16).build());
                } else {
                    addRenderableWidget(FlatButton.of(Component.literal(ScriptScreen.ICON.getOrDefault(kind, "?") + " ")
                                    .append(Component.translatable("gui.forbiddennpc.step." + kind)).append(" \u25BE"), b -> {
                                // Changing the kind replaces the whole step with a new one from
                                // ScriptScreen.newStep, so fields of the old kind are dropped;
                                // Shift cycles backwards.
                                mark();
                                int i = Arrays.asList(ACT_STEPS).indexOf(kind);
                                tag.put("Step", ScriptScreen.newStep(ACT_STEPS[(i + (hasShiftDown() ? ACT_STEPS.length - 1 : 1)
                                        + ACT_STEPS.length) % ACT_STEPS.length]));
                                rebuildWidgets();
                            })
                            .bounds(x2 + 100, ry + 9, 110, 16)
                            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.act_type"))).build());
                    // Step fields share the typed rule: one undo snapshot per run of edits.
                    StepFields.buildRow(this::addRenderableWidget, font, step, x2, ry2 + 6, avail, () -> rebuildWidgets(),
                            () -> {
                                if (!typed) {
                                    mark();
                                    typed = true;
                                }
                            });
                }
            }
        }
    }

    /**
     * Plays the key's sound on the client as a UI sound with its volume and pitch, both defaulting
     * to 1. A registered id uses the registry entry, another valid id builds a variable-range
     * event, and an invalid id plays nothing.
     */
    private static void hear(CompoundTag tag) {
        ResourceLocation rl = ResourceLocation.tryParse(tag.getString("Id"));
        if (rl == null) {
            return;
        }
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(rl)
                ? BuiltInRegistries.SOUND_EVENT.get(rl) : SoundEvent.createVariableRangeEvent(rl);
        float vol = tag.contains("Vol") ? tag.getFloat("Vol") : 1f;
        float pitch = tag.contains("Pitch") ? tag.getFloat("Pitch") : 1f;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, vol));
    }

    /**
     * Stores a float from text with a comma allowed as the decimal mark; text that does not parse
     * leaves the value unchanged.
     */
    private static void num(CompoundTag tag, String key, String text) {
        try {
            tag.putFloat(key, Float.parseFloat(text.trim().replace(',', '.')));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Tick to timeline pixel: with viewStart 2 s and pps 40, tick 100 (5 s) lands 120 px right of
     * tlX.
     */
    private float xOf(int t) {
        return tlX + (float) ((t / 20d - viewStart) * pps);
    }

    /**
     * Pixel to tick, clamped to 0..6000. With snap on it takes the nearest key within 5 px,
     * skipping the key being dragged, and during a key drag also the playhead if it is closer.
     * With nothing close it rounds to 5 ticks: 103 becomes 105.
     */
    private int tickAt(double x) {
        int t = Mth.clamp((int) Math.round(((x - tlX) / pps + viewStart) * 20), 0, 6000);
        if (!snap) {
            return t;
        }
        int near = -1;
        double best = 5;
        for (String sub : new String[]{"Cam", "Subs", "Fx", "Sounds", "Acts"}) {
            ListTag tags = L(sub);
            for (int i = 0; i < tags.size(); i++) {
                if (sub.equals(selList) && i == selIndex && drag == Drag.KEY) {
                    continue;
                }
                int kt = tags.getCompound(i).getInt("T");
                double dx = Math.abs(xOf(kt) - x);
                if (dx < best) {
                    best = dx;
                    near = kt;
                }
            }
        }
        if (drag == Drag.KEY && Math.abs(xOf(playhead) - x) < best) {
            near = playhead;
        }
        if (near >= 0) {
            return near;
        }
        return Math.round(t / 5f) * 5;
    }

    /**
     * Screen y of a visible row, counted from the first row under the ruler.
     */
    private int rowY(int row) {
        return tlY + RULER + row * ROW;
    }

    /**
     * Track row under y counting from the first track (scrolled rows included), or -1 on the
     * ruler, below the shown rows or past the last row.
     */
    private int rowAt(double y) {
        if (y < tlY + RULER) {
            return -1;
        }
        int r = (int) ((y - tlY - RULER) / ROW);
        if (r < 0 || r >= visRows || r + rowOff >= rows) {
            return -1;
        }

        return r + rowOff;
    }

    /**
     * Screen y just below the last shown row.
     */
    private int bottom() {
        return rowY(Math.min(visRows, rows - rowOff));
    }

    /**
     * All actor rows share the Acts list.
     */
    private String listOfRow(int row) {
        return row < LISTS.length ? LISTS[row] : "Acts";
    }

    /**
     * A key under the cursor: its track list, index in that list, and whether the cursor is on the
     * resize edge.
     */
    private record Hit(String list, int index, boolean edge) {
    }

    /**
     * Finds the key under the cursor, searching from the end so the last-added key, drawn on top,
     * wins. Actor rows only consider that actor's entries. The bar is widened by 4 px on the left
     * and 2 px on the right. The last 3 px of a Subs or Fx bar count as the edge for changing its
     * length.
     */
    @Nullable
    private Hit hit(double x, double y) {
        int row = rowAt(y);
        if (row < 0) {
            return null;
        }
        String sub = listOfRow(row);
        ListTag tags = L(sub);
        String actor = row >= LISTS.length ? actors.get(row - LISTS.length) : null;
        for (int i = tags.size() - 1; i >= 0; i--) {
            CompoundTag t = tags.getCompound(i);
            if (actor != null && !actor.equals(t.getString("Npc"))) {
                continue;
            }
            float[] bar = bar(t, sub);
            if (x >= bar[0] - 4 && x <= bar[1] + 2) {
                boolean edge = (sub.equals("Subs") || sub.equals("Fx")) && x >= bar[1] - 3;

                return new Hit(sub, i, edge);
            }
        }

        return null;
    }

    /**
     * Pixel extent of a key: camera keys 6 px around the tick, sounds 10 px, Subs and Fx their
     * duration but at least 8 px, and actor steps their length but at least 60 px, so point steps
     * stay clickable.
     */
    private float[] bar(CompoundTag tag, String sub) {
        float x0 = xOf(tag.getInt("T"));
        return switch (sub) {
            case "Cam" -> new float[]{x0 - 1, x0 + 5};
            case "Sounds" -> new float[]{x0, x0 + 10};
            case "Subs", "Fx" -> new float[]{x0, Math.max(x0 + 8, xOf(tag.getInt("T") + dur(tag, sub)))};
            default -> new float[]{x0, Math.max(x0 + 60, xOf(tag.getInt("T") + dur(tag, sub)))};
        };
    }

    /**
     * Whether a point lies inside the open pop-up box; always false with no pop-up.
     */
    private boolean inPop(double x, double y) {
        return pop != Pop.NONE && x >= px && x <= px + pw && y >= py && y <= py + ph;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // With a pop-up open, a click outside closes it and is consumed, and a click inside
        // reaches only the pop-up widgets. The pressed widget gets focus and dragging starts so
        // sliders receive the drag.
        if (pop != Pop.NONE) {
            if (!inPop(x, y)) {
                pop = Pop.NONE;
                rebuildWidgets();

                return true;
            }
            for (AbstractWidget w : popW) {
                if (w.isMouseOver(x, y) && w.mouseClicked(x, y, button)) {
                    setFocused(w);
                    if (button == 0) {
                        setDragging(true);
                    }

                    return true;
                }
            }

            return true;
        }
        newKeyBox = null;
        if (super.mouseClicked(x, y, button)) {
            // The press focused the pressed button, gone after the rebuild; a "+" gives the focus
            // back to its new key's text box.
            if (newKeyBox != null) setFocused(newKeyBox);
            return true;
        }
        // Clicks outside the timeline and ruler are not handled here.
        if (x < tlX || x > tlX + tlW || y < tlY || y > bottom()) {
            return false;
        }
        setFocused(null);
        // On the ruler, a press within 4 px of the end marker drags the scene length; elsewhere it
        // moves and drags the playhead.
        if (y < tlY + RULER) {
            if (Math.abs(x - xOf(len())) < 4) {
                dragMarked = false;
                drag = Drag.END;

                return true;
            }
            playhead = tickAt(x);
            drag = Drag.HEAD;

            return true;
        }
        Hit h = hit(x, y);
        // lastClick is updated on every timeline click, including clicks on keys, so an
        // empty-space click within 300 ms of any of them counts as a double-click.
        long now = System.currentTimeMillis();
        boolean dbl = now - lastClick < 300;
        lastClick = now;
        if (h != null) {
            boolean changed = !h.list.equals(selList) || h.index != selIndex;
            selList = h.list;
            selIndex = h.index;
            typed = false;
            CompoundTag tag = L(h.list).getCompound(h.index);
            // Left button starts a drag. The offset keeps the grabbed point under the cursor; an
            // edge drag uses no offset, since it sets the end rather than moving the start.
            if (button == 0) {
                dragMarked = false;
                dragFrom = tag.getInt("T");
                drag = h.edge ? Drag.LEN : Drag.KEY;
                dragOffset = (int) Math.round((x - xOf(dragFrom)) / pps * 20);
                if (drag == Drag.LEN) {
                    dragOffset = 0;
                }
            }
            if (button == 1) {
                playhead = tag.getInt("T");
            }
            // A left press on the already-selected key skips the rebuild, so the widgets stay as
            // they are while the key is dragged.
            if (changed || button == 1) {
                rebuildWidgets();
            }

            return true;
        }
        int row = rowAt(y);
        int t = tickAt(x);
        // A double-click on empty track space adds a key of that row's track at the snapped tick;
        // a single click moves the playhead there and clears the selection.
        if (dbl && row >= 0) {
            addKey(listOfRow(row), row >= LISTS.length ? actors.get(row - LISTS.length) : null, t);
            playhead = t;

            return true;
        }
        playhead = t;
        selIndex = -1;
        drag = Drag.HEAD;
        rebuildWidgets();

        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A drag that began on a pop-up widget goes to that widget only.
        if (pop != Pop.NONE && getFocused() instanceof AbstractWidget w && popW.contains(w)) {
            return w.mouseDragged(x, y, button, dx, dy);
        }
        CompoundTag tag = selected();
        // The first movement of a key, length or end drag takes the one undo snapshot for the
        // whole drag.
        if (!dragMarked && (drag == Drag.KEY || drag == Drag.LEN || drag == Drag.END)) {
            mark();
            dragMarked = true;
        }
        switch (drag) {
            case KEY -> {
                if (tag != null) {
                    // Subtracts the grab offset in pixels, so the key start follows the cursor
                    // without jumping.
                    int t = tickAt(x - dragOffset * pps / 20d);
                    tag.putInt("T", t);
                    grow(t + dur(tag, selList));
                }

                return true;
            }
            case LEN -> {
                if (tag != null) {
                    // Duration is the cursor tick minus the key start, at least 2 ticks for Fx and
                    // 10 for Subs.
                    tag.putInt("Dur", Math.max(selList.equals("Fx") ? 2 : 10, tickAt(x) - tag.getInt("T")));
                }

                return true;
            }
            case END -> {
                edit.putInt("Len", Math.max(20, tickAt(x)));

                return true;
            }
            case HEAD -> {
                playhead = Math.min(tickAt(x), 6000);

                return true;
            }
            default -> {
                return super.mouseDragged(x, y, button, dx, dy);
            }
        }
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A key drag that ends at its starting tick drops its snapshot, so a plain click on a key
        // leaves no undo entry.
        if (drag != Drag.NONE) {
            CompoundTag moved = selected();
            if (dragMarked && drag == Drag.KEY && moved != null
                    && moved.getInt("T") == dragFrom && !UNDO.isEmpty()) {
                UNDO.pop();
            }
            drag = Drag.NONE;
            rebuildWidgets();

            return true;
        }
        if (pop != Pop.NONE && getFocused() instanceof AbstractWidget w && popW.contains(w)) {
            setDragging(false);

            return w.mouseReleased(x, y, button);
        }

        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // With a pop-up open the wheel only works inside it.
        if (pop != Pop.NONE) {
            return inPop(x, y) && super.mouseScrolled(x, y, sx, sy);
        }
        // Over the label column the wheel scrolls track rows by one per notch.
        if (x >= left && x < tlX && y >= tlY && y <= bottom()) {
            rowOff = Mth.clamp(rowOff - (int) Math.signum(sy), 0, Math.max(0, rows - visRows));
            rebuildWidgets();

            return true;
        }
        if (x >= tlX && y >= tlY && y <= bottom()) {
            if (hasControlDown()) {
                // Ctrl zooms around the cursor: the time under it stays at the same pixel.
                // 0.8333333 is the inverse of 1.2, so one notch in and one out return to the start
                // unless clamped.
                double focus = (x - tlX) / pps + viewStart;
                pps = Mth.clamp(pps * (sy > 0 ? 1.2f : 0.8333333f), 4, 200);
                viewStart = Math.max(0, focus - (x - tlX) / pps);
            } else if (hasShiftDown()) {
                rowOff = Mth.clamp(rowOff - (int) Math.signum(sy), 0, Math.max(0, rows - visRows));
                rebuildWidgets();
            } else {
                // A plain wheel pans by 40 px per notch: at pps 40 one notch moves one second.
                viewStart = Math.max(0, viewStart - sy * 40 / pps);
            }

            return true;
        }

        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = hasControlDown();
        boolean shift = hasShiftDown();
        // Esc with a pop-up open only closes the pop-up; Ctrl+S, Ctrl+Z and Ctrl+Y work even while
        // a text box has focus, since they are checked first.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && pop != Pop.NONE) {
            toggle(pop);

            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_S) {
            save();

            return true;
        }
        if (ctrl && (keyCode == GLFW.GLFW_KEY_Z || keyCode == GLFW.GLFW_KEY_Y)) {
            // Ctrl+Z undoes and Ctrl+Shift+Z or Ctrl+Y redo.
            undo(keyCode == GLFW.GLFW_KEY_Z && !shift);

            return true;
        }
        // While a text box has focus, other keys go to it. Enter drops focus and ends the typing
        // run so the next edit takes a new snapshot.
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                setFocused(null);
                typed = false;
                rebuildWidgets();

                return true;
            }

            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        CompoundTag tag = selected();
        switch (keyCode) {
            case GLFW.GLFW_KEY_SPACE -> {
                preview(playhead);

                return true;
            }
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
                delete();

                return true;
            }
            // Without Ctrl this case leaves the switch and the key goes to the base screen; the
            // same holds for C with Ctrl.
            case GLFW.GLFW_KEY_D -> {
                if (ctrl) {
                    duplicate();

                    return true;
                }
            }
            case GLFW.GLFW_KEY_C -> {
                if (!ctrl) {
                    addKey("Cam", null, playhead);

                    return true;
                }
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
                // Step size is 20 ticks with Shift, otherwise 5 with snap or 1 without. With a key
                // selected and no Ctrl the key moves (never below 0) and the playhead follows it;
                // otherwise only the playhead moves, within 0..6000.
                int step = (keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1) * (shift ? 20 : snap ? 5 : 1);
                if (tag != null && !ctrl) {
                    if (!typed) {
                        mark();
                        typed = true;
                    }
                    tag.putInt("T", Math.max(0, tag.getInt("T") + step));
                    playhead = tag.getInt("T");
                } else {
                    playhead = Mth.clamp(playhead + step, 0, 6000);
                }
                follow();
                rebuildWidgets();

                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN -> {
                jump(keyCode == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);

                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                playhead = 0;
                follow();

                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                playhead = len();
                follow();

                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Draws the panel, the timeline and the inspector heading. Queued labels inside the open
     * pop-up are skipped here because render draws them above the dimming layer.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
        g.drawString(font, Component.literal("\uD83C\uDFAC ").append(title), left + 8, top + 8, Panel.TITLE, false);
        drawTimeline(g, mouseX, mouseY);
        g.fill(left + 4, inspY - 4, left + w - 4, inspY - 3, Panel.LINE);
        CompoundTag tag = selected();
        if (tag == null) {
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.scene.pick_key"),
                    left + w / 2, inspY + 30, Panel.DISABLED);
        } else {
            // Actor keys have selList "Acts", which is not in LISTS, so they get the actor icon.
            int kind = Arrays.asList(LISTS).indexOf(selList);
            MutableComponent head = Component.literal((kind >= 0 ? TRACK_ICON[kind] : "\u263A") + " ")
                    .append(Component.translatable("gui.forbiddennpc.scene.kind." + selList.toLowerCase(Locale.ROOT)))
                    .append(Component.literal("  #" + (selIndex + 1) + "  " + time(tag.getInt("T")))
                            .withStyle(ChatFormatting.GRAY));
            g.drawString(font, head, left + 8, inspY + 2, Panel.TITLE, false);
        }
        for (Object[] lb : labels) {
            if (pop != Pop.NONE && inPop((int) lb[0] + 1, (int) lb[1] + 1)) {
                continue;
            }
            g.drawString(font, (Component) lb[2], (int) lb[0], (int) lb[1], Panel.MUTED, false);
        }
    }

    /**
     * Draws the label column, the ruler and grid, the key shapes, the playhead, the guide box, the
     * time readout and the hover time. Everything inside the timeline is scissored to its
     * rectangle.
     */
    private void drawTimeline(GuiGraphics g, int mouseX, int mouseY) {
        int bottom = bottom();
        int x0 = left + 8;
        for (int row = 0; row < visRows && row + rowOff < rows; row++) {
            int idx = row + rowOff;
            int y = rowY(row);
            boolean actor = idx >= LISTS.length;
            int color = actor ? 0xFFFFD27F : TRACK_COLOR[idx];
            Panel.round(g, x0, y, HEAD - (actor ? 42 : 22), ROW - 2, 0xFF22262F, Panel.LINE);
            g.fill(x0 + 1, y + 2, x0 + 3, y + ROW - 4, color);
            MutableComponent label = actor
                    ? Component.literal("\u263A " + actors.get(idx - LISTS.length))
                    : Component.literal(TRACK_ICON[idx] + " ")
                    .append(Component.translatable("gui.forbiddennpc.scene.track." + LISTS[idx].toLowerCase(Locale.ROOT)));
            g.drawString(font, font.substrByWidth(label, HEAD - (actor ? 52 : 32)).getString(),
                    x0 + 7, y + 5, Panel.TEXT, false);
        }
        if (rowOff > 0) {
            g.drawCenteredString(font, "\u25B2", x0 + HEAD / 2, tlY + 4, Panel.MUTED);
        }
        if (rowOff + visRows < rows) {
            g.drawCenteredString(font, "\u25BC", x0 + HEAD / 2, bottom + 2, Panel.MUTED);
        }

        Panel.inset(g, tlX - 1, tlY - 1, tlW + 2, bottom - tlY + 2);
        g.fill(tlX, tlY, tlX + tlW, tlY + RULER - 1, 0xFF1A1D24);
        g.enableScissor(tlX, tlY, tlX + tlW, bottom + 1);
        // Ruler spacing follows the zoom: at pps 40 minor lines are 1 s apart, at 120 they are
        // 0.25 s with a major line each whole second. Above 1 s the minor and major spacing are
        // equal.
        double minor = pps >= 120 ? 0.25 : pps >= 60 ? 0.5 : pps >= 25 ? 1 : pps >= 12 ? 2 : pps >= 6 ? 5 : 10;
        double major = minor < 1 ? 1 : minor;
        // Starts at the last minor line at or before the left edge so the first line sits on the
        // grid.
        double sec = Math.floor(viewStart / minor) * minor;
        while (true) {
            float x = (float) (tlX + (sec - viewStart) * pps);
            if (x > tlX + tlW) {
                break;
            }
            boolean isMajor = Math.abs(sec / major - Math.round(sec / major)) < 1e-6;
            g.fill((int) x, tlY + (isMajor ? 7 : 10), (int) x + 1, tlY + RULER - 1, 0xFF5C6270);
            if (isMajor) {
                // Major labels drop a trailing ".00", so whole seconds show as e.g. "0:05".
                g.drawString(font, time((int) Math.round(sec * 20)).replaceAll("\\.00$", ""), (int) x + 2, tlY + 2, Panel.MUTED, false);
            }
            g.fill((int) x, tlY + RULER, (int) x + 1, bottom, isMajor ? 0x1CFFFFFF : 0x0CFFFFFF);
            sec += minor;
        }
        for (int row = 0; row < visRows && row + rowOff < rows; row++) {
            int y = rowY(row);
            // Stripes follow the absolute row index, so the pattern stays with the rows as they
            // scroll.
            if ((row + rowOff) % 2 == 1) {
                g.fill(tlX, y, tlX + tlW, y + ROW - 1, 0x08FFFFFF);
            }
            g.fill(tlX, y + ROW - 1, tlX + tlW, y + ROW, 0xFF262A33);
        }
        // Time past the scene end is shaded and the end marker is drawn as a 2 px line, the same
        // marker the ruler drag grabs.
        float ex = xOf(len());
        if (ex < tlX + tlW) {
            g.fill((int) ex + 1, tlY, tlX + tlW, bottom, 0x50000000);
        }
        g.fill((int) ex, tlY, (int) ex + 2, bottom, 0xFFE5534B);

        CompoundTag selTag = selected();
        Hit hov = pop == Pop.NONE ? hit(mouseX, mouseY) : null;
        for (int row = 0; row < visRows && row + rowOff < rows; row++) {
            int idx = row + rowOff;
            int y = rowY(row);
            String sub = listOfRow(idx);
            ListTag tags = L(sub);
            String actorName = idx >= LISTS.length ? actors.get(idx - LISTS.length) : null;
            if (sub.equals("Cam")) {
                // Camera keys are linked in time order: dashed when the later key is a cut, solid
                // otherwise.
                List<CompoundTag> cams = new ArrayList<>();
                for (int i = 0; i < tags.size(); i++) {
                    cams.add(tags.getCompound(i));
                }
                cams.sort(Comparator.comparingInt(a -> a.getInt("T")));
                for (int i = 0; i + 1 < cams.size(); i++) {
                    float a = xOf(cams.get(i).getInt("T"));
                    float b = xOf(cams.get(i + 1).getInt("T"));
                    if (cams.get(i + 1).getBoolean("Cut")) {
                        for (int cx = (int) a + 3; cx < b - 3; cx += 6) {
                            g.fill(cx, y + 9, cx + 3, y + 10, 0x805B9BFF);
                        }
                    } else {
                        g.fill((int) a + 3, y + 8, (int) b - 3, y + 11, 0x605B9BFF);
                    }
                }
            }
            for (int i = 0; i < tags.size(); i++) {
                CompoundTag tag = tags.getCompound(i);
                if (actorName != null && !actorName.equals(tag.getString("Npc"))) {
                    continue;
                }
                // Selection is found by identity with the selected tag, since both come from the
                // same live list.
                boolean sel = tag == selTag;
                boolean ho = hov != null && hov.list.equals(sub) && hov.index == i;
                float[] bar = bar(tag, sub);
                int x1 = (int) bar[0];
                int x2 = (int) bar[1];
                switch (sub) {
                    case "Cam" -> {
                        float cx = xOf(tag.getInt("T"));
                        diamond(g, cx, y + 9, sel ? 0xFFFFFFFF : ho ? 0xFF9CC2FF : 0xFF5B9BFF);
                        if (tag.getBoolean("Cut")) {
                            g.fill((int) xOf(tag.getInt("T")), y + 1, (int) xOf(tag.getInt("T")) + 1, y + ROW - 2, 0xFFFFD27F);
                        }
                        if (!tag.getString("Look").isEmpty()) {
                            g.fill((int) xOf(tag.getInt("T")) - 1, y + 15, (int) xOf(tag.getInt("T")) + 2, y + 18, 0xFFFFD27F);
                        }
                    }
                    case "Subs" -> {
                        Panel.round(g, x1, y + 2, x2 - x1, ROW - 5, sel ? 0xFF3E5A80 : ho ? 0xFF2F4A6A : 0xFF263C5A, sel ? 0xFFFFFFFF : 0xFF7FD0FF);
                        String style = tag.getString("Style");
                        String show = (style.equals("title") ? "\u2605 " : style.equals("chapter") ? "\u00A7 " : "")
                                + (tag.getString("Who").isEmpty() ? "" : tag.getString("Who") + ": ") + tag.getString("Text");
                        g.drawString(font, font.plainSubstrByWidth(show, Math.max(0, x2 - x1 - 6)), x1 + 3, y + 6, Panel.TEXT, false);
                        g.fill(x2 - 2, y + 5, x2 - 1, y + ROW - 6, 0x80FFFFFF);
                    }
                    case "Fx" -> {
                        Panel.round(g, x1, y + 2, x2 - x1, ROW - 5, sel ? 0xFF5A3E80 : ho ? 0xFF4A3270 : 0xFF3A2A5A, sel ? 0xFFFFFFFF : 0xFFC07FFF);
                        g.drawString(font, font.plainSubstrByWidth(Component.translatable("gui.forbiddennpc.scene.fx." + tag.getString("Type")).getString(), Math.max(0, x2 - x1 - 6)), x1 + 3, y + 6, Panel.TEXT, false);
                        g.fill(x2 - 2, y + 5, x2 - 1, y + ROW - 6, 0x80FFFFFF);
                    }
                    case "Sounds" -> {
                        Panel.round(g, x1, y + 3, 10, ROW - 7, sel ? 0xFF806030 : 0xFF5A4520, sel ? 0xFFFFFFFF : 0xFFF0A040);
                        g.drawString(font, "\u266A", x1 + 2, y + 5, 0xFFFFD27F, false);
                        String id = tag.getString("Id");
                        g.drawString(font, font.plainSubstrByWidth(id.substring(id.lastIndexOf(':') + 1), 70), x1 + 13, y + 6, 0x90FFD27F, false);
                    }
                    default -> {
                        CompoundTag step = tag.getCompound("Step");
                        String kind = step.getString("Do");
                        boolean rec = step.getBoolean("Rec");
                        int accent = rec ? 0xFFE5534B : ScriptScreen.COLOR.getOrDefault(kind, Panel.MUTED);
                        Panel.round(g, x1, y + 2, x2 - x1, ROW - 5, sel ? 0xFF3A4150 : ho ? 0xFF303644 : 0xFF262B35, sel ? 0xFFFFFFFF : accent);
                        String show = rec ? "\u23FA " + Component.translatable("gui.forbiddennpc.scene.take").getString()
                                : ScriptScreen.ICON.getOrDefault(kind, "?") + " " + StepFields.summary(step);
                        // Falls back to the step's translated name when the summary is too short
                        // to show.
                        if (show.trim().length() < 3) {
                            show = Component.translatable("gui.forbiddennpc.step." + kind).getString();
                        }
                        g.drawString(font, font.plainSubstrByWidth(show, Math.max(0, x2 - x1 - 6)), x1 + 3, y + 6, Panel.TEXT, false);
                    }
                }
            }
        }
        float px = xOf(playhead);
        g.fill((int) px, tlY, (int) px + 1, bottom, 0xFF3FB97F);
        // A small downward triangle on the ruler marks the playhead, one pixel row narrower each
        // line.
        for (int i = 0; i < 4; i++) {
            g.fill((int) px - 3 + i, tlY + i, (int) px + 4 - i, tlY + i + 1, 0xFF3FB97F);
        }
        if (pop == Pop.NONE && mouseX >= tlX && mouseX <= tlX + tlW && mouseY >= tlY && mouseY <= bottom) {
            g.fill(mouseX, tlY, mouseX + 1, bottom, 0x30FFFFFF);
        }
        g.disableScissor();
        if (empty() && pop == Pop.NONE) {
            int gx = tlX + tlW / 2 - 150;
            int gy = tlY + RULER + 10;
            Panel.round(g, gx, gy, 300, 106, 0xF0262B35, Panel.ACCENT);
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.scene.guide_title"), gx + 150, gy + 8, Panel.TITLE);
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.scene.guide_hint"), gx + 150, gy + 20, Panel.MUTED);
        }
        int zy = inspY - 20;
        g.drawString(font, Component.literal("\u25BC " + time(playhead)).withStyle(ChatFormatting.GREEN)
                .append(Component.literal(" / " + time(len())).withStyle(ChatFormatting.GRAY)), tlX, zy, 0xFFFFFFFF, false);
        MutableComponent hint = Component.translatable("gui.forbiddennpc.scene.hint");
        // The hint only shows if more than 40 px are left between the time readout and the zoom
        // buttons.
        int hintW = tlW - 104 - 150;
        if (hintW > 40) {
            g.drawString(font, font.substrByWidth(hint, hintW).getString(), tlX + 144, zy, Panel.DISABLED, false);
        }
        if (mouseX >= tlX && mouseX <= tlX + tlW && mouseY >= tlY && mouseY <= bottom && pop == Pop.NONE) {
            String tip = time(tickAt(mouseX));
            g.drawString(font, tip, Mth.clamp(mouseX + 4, tlX, tlX + tlW - font.width(tip)),
                    Math.max(tlY - 10, top + 44), 0xFFAAAAAA, true);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With a pop-up open, the mouse is passed as -1 to everything behind it, so nothing there
        // shows hover.
        int mx = pop != Pop.NONE ? -1 : mouseX;
        int my = pop != Pop.NONE ? -1 : mouseY;
        // The playhead advances by wall-clock time: 50 ms is one tick. A 70 ms frame adds 1.4, so
        // 1 tick is applied and 0.4 is carried. Play stops at the scene end.
        if (monitor && monPlay) {
            long now = System.currentTimeMillis();
            monFrac += (now - monLast) / 50f;
            monLast = now;
            int adv = (int) monFrac;
            monFrac -= adv;
            playhead += adv;
            if (playhead >= len()) {
                playhead = len();
                monPlay = false;
                rebuildWidgets();
            }
        }
        renderBackground(g, mx, my, partialTick);
        if (monitor) {
            drawMonitor(g);
        }
        // Pop-up widgets are skipped here and drawn after the dimming layer.
        for (Renderable r : renderables) {
            if (r instanceof AbstractWidget w && popW.contains(w)) {
                continue;
            }
            r.render(g, mx, my, partialTick);
        }
        if (pop != Pop.NONE) {
            g.pose().pushPose();
            // The pop-up layer is lifted 200 in depth so it draws above the widgets behind it.
            g.pose().translate(0, 0, 200);
            g.fill(left, top, left + w, top + h, 0x60000000);
            Panel.frame(g, px, py, pw, ph);
            g.drawString(font, Component.translatable("gui.forbiddennpc.scene.pop." + pop.name().toLowerCase(Locale.ROOT)), px + 8, py + 7, Panel.TITLE, false);
            for (Object[] lb : labels) {
                if (inPop((int) lb[0] + 1, (int) lb[1] + 1)) {
                    g.drawString(font, (Component) lb[2], (int) lb[0], (int) lb[1], Panel.MUTED, false);
                }
            }
            for (AbstractWidget w : popW) {
                w.render(g, mouseX, mouseY, partialTick);
            }
            g.pose().popPose();
        }
    }

    @Override
    public void renderTransparentBackground(GuiGraphics g) {
        // With the monitor on, four fills dim everything except the monitor rectangle, which is
        // left unfilled for SceneMonitor.
        if (monitor) {
            int dim = 0xE0101216;
            g.fill(0, 0, width, monY, dim);
            g.fill(0, monY + monH, width, height, dim);
            g.fill(0, monY, monX, monY + monH, dim);
            g.fill(monX + monW, monY, width, monY + monH, dim);
        } else {
            g.fillGradient(0, 0, width, height, 0x60101010, 0x80101010);
        }
    }

    private void drawMonitor(GuiGraphics g) {
        // camera view, letterbox bars, effect overlays and the current subtitle
        if (!SceneMonitor.show(edit, playhead + (monPlay ? monFrac : 0), monX, monY, monW, monH)) {
            // When SceneMonitor.show returns false, a dark box with a note takes its place.
            g.fill(monX, monY, monX + monW, monY + monH, 0xFF0C0E12);
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.scene.mon_nocam"),
                    monX + monW / 2, monY + monH / 2 - 4, Panel.MUTED);
        }
        // Letterbox bars use the scene's BarSize, 0.11 of the height by default.
        if (edit.getBoolean("Bars")) {
            int bar = Math.round(monH * (edit.contains("BarSize") ? edit.getFloat("BarSize") : 0.11f));
            g.fill(monX, monY, monX + monW, monY + bar, 0xFF000000);
            g.fill(monX, monY + monH - bar, monX + monW, monY + monH, 0xFF000000);
        }
        ListTag fxs = L("Fx");
        for (int i = 0; i < fxs.size(); i++) {
            CompoundTag f = fxs.getCompound(i);
            int s = f.getInt("T");
            int d = Math.max(2, f.getInt("Dur"));
            // An effect is active from its start to start plus duration, both inclusive. Overlay
            // alpha fades linearly from 224 to 0. A black effect of 20 ticks, 10 ticks in, gets
            // alpha 0.5 * 224 = 112. White and flash draw white, others black, and vignette uses a
            // fixed alpha of 80; shake draws nothing here.
            if (playhead < s || playhead > s + d) {
                continue;
            }
            float fade = 1 - (playhead - s) / (float) d;
            String type = f.getString("Type");
            int col = type.equals("white") || type.equals("flash") ? 0xFFFFFF : 0;
            if (type.equals("shake")) {
                continue;
            }
            int a = type.equals("vignette") ? 80 : (int) (fade * 224);
            g.fill(monX, monY, monX + monW, monY + monH, a << 24 | col);
        }
        ListTag subs = L("Subs");
        // Only the first active subtitle in list order is shown. '&' becomes the section sign so
        // formatting codes apply, and the wrapped lines sit just above the monitor's bottom edge.
        for (int i = 0; i < subs.size(); i++) {
            CompoundTag s = subs.getCompound(i);
            int st = s.getInt("T");
            int d = Math.max(10, s.contains("Dur") ? s.getInt("Dur") : 60);
            if (playhead < st || playhead > st + d) {
                continue;
            }
            String who = s.getString("Who");
            String show = (who.isEmpty() ? "" : who + ": ") + s.getString("Text").replace('&', '\u00A7');
            List<FormattedCharSequence> lines = font.split(Component.literal(show), monW - 16);
            int y0 = monY + monH - 14 - lines.size() * 10;
            for (FormattedCharSequence line : lines) {
                int lw = font.width(line);
                g.fill(monX + monW / 2 - lw / 2 - 3, y0 - 1, monX + monW / 2 + lw / 2 + 3, y0 + 9, 0x90000000);
                g.drawString(font, line, monX + monW / 2 - lw / 2, y0, 0xFFFFFFFF, true);
                y0 += 10;
            }

            break;
        }
        // timecode and what each actor is currently doing
        Panel.outline(g, monX - 1, monY - 1, monW + 2, monH + 2, Panel.ACCENT);
        String stamp = time(playhead) + " / " + time(len());
        g.fill(monX + 2, monY + 2, monX + 6 + font.width(stamp), monY + 13, 0xA0000000);
        // The timecode turns red while playing.
        g.drawString(font, stamp, monX + 4, monY + 4, monPlay ? 0xFFFF6B6B : 0xFFFFFFFF, false);
        int oy = monY + monH + 28;
        g.drawString(font, Panel.heading(Component.translatable("gui.forbiddennpc.scene.mon_now")), monX, oy, Panel.TITLE, false);
        oy += 12;
        ListTag acts = L("Acts");
        Map<String, CompoundTag> live = new LinkedHashMap<>();
        // For each actor, the latest Acts entry at or before the playhead; on equal ticks the
        // later entry in the list wins.
        for (int i = 0; i < acts.size(); i++) {
            CompoundTag a = acts.getCompound(i);
            if (a.getInt("T") <= playhead) {
                CompoundTag prev = live.get(a.getString("Npc"));
                if (prev == null || prev.getInt("T") <= a.getInt("T")) {
                    live.put(a.getString("Npc"), a);
                }
            }
        }
        for (String actor : actors) {
            CompoundTag a = live.get(actor);
            String doing = a == null ? "\u2013"
                    : Component.translatable("gui.forbiddennpc.step." + a.getCompound("Step").getString("Do").toLowerCase(Locale.ROOT))
                    .getString() + " " + StepFields.summary(a.getCompound("Step"));
            g.drawString(font, font.plainSubstrByWidth("\u263A " + actor + ": " + doing, monW), monX, oy, Panel.MUTED, false);
            oy += 10;
            // Stops listing actors once the next line would reach the bottom 12 px of the screen.
            if (oy > height - 12) {
                break;
            }
        }
        if (actors.isEmpty()) {
            g.drawString(font, Component.translatable("gui.forbiddennpc.scene.mon_noactors"), monX, oy, Panel.DISABLED, false);
        }
    }

    @Override
    public void removed() {
        // Closing the screen hides the monitor view and stops playback; the scene itself stays in
        // the static fields.
        SceneMonitor.hide();
        monPlay = false;
    }

    /**
     * Draws a 9 px tall diamond: five rows widening to 9 px at the centre, then four rows
     * narrowing.
     */
    private static void diamond(GuiGraphics g, float x, int y, int color) {
        int cx = (int) x;
        for (int i = 0; i < 5; i++) {
            g.fill(cx - i, y - 4 + i, cx + i + 1, y - 3 + i, color);
        }
        for (int i = 0; i < 4; i++) {
            g.fill(cx - 3 + i, y + 1 + i, cx + 4 - i, y + 2 + i, color);
        }
    }

    // In-world camera mode: place keys from the player's view, undo, change the gap, draw the HUD.

    public static void camClick(boolean left) {
        // Left click leaves camera mode and reopens the editor. Any other click stores the
        // player's view as a camera key at the playhead, replacing a key at exactly that tick,
        // then moves the playhead on by the gap: 2.0 s gives 40 ticks. The scene length grows to
        // the new playhead plus 20 ticks. Nothing happens without a player or a scene.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || edit == null) {
            return;
        }
        if (left) {
            camMode = false;
            mc.setScreen(new SceneScreen(null));

            return;
        }
        mark();
        CompoundTag key = new CompoundTag();
        key.putInt("T", playhead);
        key.put("Pos", list3(mc.player.getEyePosition()));
        key.putFloat("Yaw", Math.round(mc.player.getYRot() * 10f) / 10f);
        key.putFloat("Pitch", Math.round(mc.player.getXRot() * 10f) / 10f);
        ListTag cams = L("Cam");
        cams.removeIf(entry -> ((CompoundTag) entry).getInt("T") == playhead);
        cams.add(key);
        mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.cam_key",
                time(playhead), cams.size()), true);
        playhead += Math.round(camGap * 20);
        grow(playhead);
    }

    /**
     * Restores the newest snapshot straight from the undo stack and moves the playhead back one
     * gap, not below 0. The message shows the camera key count after and before.
     */
    public static void camUndo() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || edit == null || UNDO.isEmpty()) {
            return;
        }
        int was = L("Cam").size();
        edit = UNDO.pop();
        int gapTicks = Math.round(camGap * 20);
        playhead = Math.max(0, playhead - gapTicks);
        mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.cam_undo",
                L("Cam").size(), was), true);
    }

    /**
     * Each notch changes the gap by 0.5 s, or 0.1 s with Shift, within 0.1..30, then rounds to one
     * decimal so repeated float steps do not drift.
     */
    public static void camScroll(double delta) {
        camGap = Mth.clamp(camGap + (float) Math.signum(delta) * (Screen.hasShiftDown() ? 0.1f : 0.5f), 0.1f, 30f);
        camGap = Math.round(camGap * 10) / 10f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.cam_gap",
                    String.format(Locale.ROOT, "%.1f", camGap)), true);
        }
    }

    /**
     * Draws a HUD panel 4 to 44 px from the top, letterbox bars with the top bar starting below
     * the panel at 48, third lines, and a centre cross. The top bar draws nothing when the bar
     * height is 48 px or less.
     */
    public static void renderCamHud(GuiGraphics g) {
        if (!camMode) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Component a = Component.translatable("hud.forbiddennpc.cam_title",
                time(playhead), L("Cam").size()).withStyle(ChatFormatting.AQUA);
        Component b = Component.translatable("hud.forbiddennpc.cam_help");
        Component c = Component.translatable("hud.forbiddennpc.cam_help2",
                String.format(Locale.ROOT, "%.1f", camGap));
        int bw = Math.max(mc.font.width(a), Math.max(mc.font.width(b), mc.font.width(c))) + 16;
        int x = g.guiWidth() / 2 - bw / 2;
        g.fill(x, 4, x + bw, 44, 0xC0121419);
        g.fill(x, 4, x + bw, 6, 0xFF3BB3B3);
        g.drawCenteredString(mc.font, a, g.guiWidth() / 2, 9, 0xFFFFFFFF);
        g.drawCenteredString(mc.font, b, g.guiWidth() / 2, 20, 0xFFAAAAAA);
        g.drawCenteredString(mc.font, c, g.guiWidth() / 2, 31, 0xFFAAAAAA);
        int gw = g.guiWidth();
        int gh = g.guiHeight();
        if (edit.getBoolean("Bars")) {
            int bar = Math.round(gh * (edit.contains("BarSize") ? edit.getFloat("BarSize") : 0.11f));
            g.fill(0, gh - bar, gw, gh, 0x90000000);
            g.fill(0, 48, gw, Math.max(48, bar), 0x90000000);
        }
        g.fill(gw / 3, 48, gw / 3 + 1, gh - 30, 0x30FFFFFF);
        g.fill(gw * 2 / 3, 48, gw * 2 / 3 + 1, gh - 30, 0x30FFFFFF);
        g.fill(20, gh / 3, gw - 20, gh / 3 + 1, 0x30FFFFFF);
        g.fill(20, gh * 2 / 3, gw - 20, gh * 2 / 3 + 1, 0x30FFFFFF);
        g.fill(gw / 2 - 4, gh / 2, gw / 2 + 5, gh / 2 + 1, 0x80FFFFFF);
        g.fill(gw / 2, gh / 2 - 4, gw / 2 + 1, gh / 2 + 5, 0x80FFFFFF);
    }

    @Override
    public void onClose() {
        // Returns to the screen this editor was opened from; a null parent closes the screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the world running while the editor is open.
        return false;
    }
}
