/*
 * Edits a working copy of one script compound taken from a shared list of scripts: trigger
 * settings sit in a header, and below them is a scrollable, nested list of steps. Every widget is
 * rebuilt from the tag each time init runs. Widget responders and button callbacks write into the
 * copy and set dirty; changes that alter the layout call rebuildWidgets. Saving writes the copy
 * back into the list, into ClientNpcState.data and to the server. Row widgets keep an unscrolled y
 * that applyScroll turns into a screen y, while render paints the step strips and labels at the
 * same offsets and highlights the step named by recent debug data.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.code.CodeSchema;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Editor for one NPC script: trigger settings on top, a scrollable and
 * nestable step list below, with the step a live run is on highlighted.
 */
public class ScriptScreen extends Screen {

    // --- per-step field schema -----------------------------------------------
    enum FieldKind {TEXT, NUM, INT, POS, BOOL, SNBT, ENUM}

    /**
     * key is both the NBT key inside the step compound and the suffix of the field's translation
     * key. weight sets the field's share of the free row width. values is read only by ENUM
     * fields, which cycle through it in order, and an empty entry means the key is removed.
     */
    record Field(String key, FieldKind kind, int weight, String[] values) {
        /**
         * Shorthand for non-ENUM fields, which get an empty values array.
         */
        Field(String key, FieldKind kind, int weight) {this(key, kind, weight, new String[0]);}
    }

    /**
     * Maps a lowercase step type (the step's "Do") to its fields in left-to-right row order. A
     * type with no entry, or with an empty array, shows its hint text instead of fields.
     */
    static final Map<String, Field[]> FIELDS = new HashMap<>();

    /**
     * A second definition for the same key replaces the first.
     */
    private static void define(String key, Field... fields) {
        FIELDS.put(key, fields);
    }

    static {
        // Weights split the row between fields. For say, Text gets 5/7 of the free width and Npc
        // and Wait get 1/7 each.
        define("say", new Field("Text", FieldKind.TEXT, 5), new Field("Npc", FieldKind.TEXT, 1), new Field("Wait", FieldKind.BOOL, 1));
        define("lines", new Field("Text", FieldKind.TEXT, 6), new Field("Npc", FieldKind.TEXT, 1), new Field("Sec", FieldKind.NUM, 1));
        define("chat", new Field("Text", FieldKind.TEXT, 4), new Field("All", FieldKind.BOOL, 1));
        define("actionbar", new Field("Text", FieldKind.TEXT, 1));
        define("title", new Field("Text", FieldKind.TEXT, 2), new Field("Sub", FieldKind.TEXT, 2));
        define("wait", new Field("Sec", FieldKind.NUM, 1));
        define("anim", new Field("Name", FieldKind.TEXT, 3), new Field("Npc", FieldKind.TEXT, 1));
        define("stopanim");
        // The first value of To is empty, so cycling through it comes back to the unset state.
        // Wait on walk counts as on while unset; see the BOOL case in field.
        define("walk", new Field("Pos", FieldKind.POS, 3), new Field("To", FieldKind.ENUM, 1, new String[]{"", "player", "home"}),
                new Field("Npc", FieldKind.TEXT, 1), new Field("Speed", FieldKind.NUM, 1), new Field("Wait", FieldKind.BOOL, 1));
        define("tp", new Field("Pos", FieldKind.POS, 1));
        define("face", new Field("Pos", FieldKind.POS, 3), new Field("Target", FieldKind.TEXT, 1), new Field("Npc", FieldKind.TEXT, 1), new Field("Sec", FieldKind.NUM, 1));
        define("swing");
        define("style", new Field("Look", FieldKind.SNBT, 1));
        define("skin", new Field("Skin", FieldKind.TEXT, 3), new Field("Slim", FieldKind.BOOL, 1));
        define("mood", new Field("Mood", FieldKind.ENUM, 2, new String[]{"", "happy", "sad", "angry", "surprised", "sleepy", "wink"}), new Field("Npc", FieldKind.TEXT, 1));
        define("sound", new Field("Id", FieldKind.TEXT, 3), new Field("Volume", FieldKind.NUM, 1), new Field("Pitch", FieldKind.NUM, 1));
        define("particle", new Field("Id", FieldKind.TEXT, 3), new Field("Count", FieldKind.INT, 1));
        define("flag", new Field("Flags", FieldKind.TEXT, 1));
        define("var", new Field("Name", FieldKind.TEXT, 2), new Field("Set", FieldKind.TEXT, 2), new Field("Add", FieldKind.NUM, 1));
        define("take", new Field("Item", FieldKind.TEXT, 3), new Field("Count", FieldKind.INT, 1), new Field("Need", FieldKind.BOOL, 1));
        define("give", new Field("Item", FieldKind.TEXT, 3), new Field("Count", FieldKind.INT, 1));
        define("cmd", new Field("Cmd", FieldKind.TEXT, 1));
        define("dialog");
        define("quest", new Field("Quest", FieldKind.TEXT, 2));
        define("ask", new Field("Text", FieldKind.TEXT, 4), new Field("Sec", FieldKind.NUM, 1));
        define("trade");
        // This enum has no empty value, so cycling never removes State. newStep starts it at
        // "start".
        define("path", new Field("State", FieldKind.ENUM, 1, new String[]{"start", "stop", "restart"}));
        define("signal", new Field("Name", FieldKind.TEXT, 3), new Field("Group", FieldKind.TEXT, 2), new Field("Range", FieldKind.NUM, 1));
        define("run", new Field("Name", FieldKind.TEXT, 1));
        define("stop");
        define("if", new Field("Cond", FieldKind.TEXT, 1));
        define("repeat", new Field("Times", FieldKind.INT, 1));
        define("random");
        define("group");
        define("equip", new Field("Slot", FieldKind.ENUM, 1, new String[]{"MAINHAND", "OFFHAND", "HEAD", "CHEST", "LEGS", "FEET"}), new Field("Item", FieldKind.TEXT, 3));
        define("rename", new Field("Name", FieldKind.TEXT, 1));
        define("glow", new Field("On", FieldKind.BOOL, 1));
        define("hold", new Field("On", FieldKind.BOOL, 1));
        define("scene", new Field("Name", FieldKind.TEXT, 3), new Field("All", FieldKind.BOOL, 1));
    }

    // --- group/color metadata for the per-step left stripe ------------------
    static final String[][] GROUPS = {
            {"talk", "say", "lines", "chat", "actionbar", "title"},
            {"move", "walk", "tp", "face", "anim", "stopanim", "swing", "path"},
            {"looks", "style", "skin", "mood", "equip", "rename", "glow"},
            {"logic", "wait", "if", "repeat", "random", "group", "var", "run", "signal", "hold", "stop"},
            {"player", "ask", "dialog", "trade", "quest", "flag", "take", "give"},
            {"world", "sound", "particle", "scene", "cmd"}};
    /**
     * Indexed in parallel with GROUPS and GROUP_ICON, so all three need the same length. Each
     * value is ARGB with full alpha.
     */
    static final int[] GROUP_COLOR = {0xFF5B9BFF, 0xFF55D27F, 0xFFC07FFF, 0xFFF0A040, 0xFFFFD27F, 0xFFFF7A7A};
    static final String[] GROUP_ICON = {"❝", "➜", "✦", "⚙", "☺", "☀"};
    /**
     * Filled from GROUPS below. Types not listed there fall back to Panel.MUTED and "?" in
     * addRows.
     */
    static final Map<String, Integer> COLOR = new HashMap<>();
    static final Map<String, String> ICON = new HashMap<>();

    static {
        // The inner loop starts at 1 because element 0 of each group is the group's name, not a
        // step type. A type listed in two groups keeps the color and icon of the later group.
        for (int g = 0; g < GROUPS.length; g++)
            for (int i = 1; i < GROUPS[g].length; i++) {
                COLOR.put(GROUPS[g][i], GROUP_COLOR[g]);
                ICON.put(GROUPS[g][i], GROUP_ICON[g]);
            }
    }

    /**
     * Screen that Cancel, Save and the map button return to.
     */
    private final Screen parent;
    /**
     * Shared list of all scripts. Only save and the map button write into it.
     */
    private final ListTag all;
    private final int index;
    /**
     * Working copy of the edited script. Edits stay here until save copies it back, so Cancel
     * discards them.
     */
    private final CompoundTag script;

    /**
     * Panel rectangle, recomputed in init from the current screen size.
     */
    private int left, top, w, h;
    /**
     * Screen y range of the clipped step list.
     */
    private int listTop, listBottom;
    /**
     * Pixel offset of the step list. applyScroll clamps it, so a huge value simply means "scroll
     * to the bottom".
     */
    private double scroll;
    /**
     * Unscrolled height of all step rows, taken from the y cursor after addRows.
     */
    private int contentH;

    /**
     * Widgets inside the scrolled list. render draws them in a separate clipped pass.
     */
    private final List<AbstractWidget> rows = new ArrayList<>();
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>(); // unscrolled y

    // static paint, rebuilt on init(): {y, x, text, color}
    private record Mark(int rel, int x, Component text, int color) {}

    /**
     * Text labels painted in the list, such as branch titles and hints for steps with no fields.
     */
    private final List<Mark> marks = new ArrayList<>();
    /**
     * Vertical pitch of one step row; the row widgets themselves are 18 pixels high.
     */
    private static final int ROW = 22;
    /**
     * Counts ticks so tick only sends its watch request every 40th tick.
     */
    private int ticks;

    public ScriptScreen(Screen parent, ListTag all, int index) {
        super(Component.translatable("gui.forbiddennpc.script.title"));
        this.parent = parent;
        this.all = all;
        this.index = index;
        // Copied so that leaving without saving leaves the shared list untouched.
        this.script = all.getCompound(index).copy();
        // getList hands back a fresh, detached list when the key is missing, so Steps must exist
        // for steps() edits to land in the script.
        if (!script.contains("Steps")) script.put("Steps", new ListTag());
    }

    /**
     * Returns the list stored inside script, so adding to it or swapping in it edits the working
     * copy directly.
     */
    private ListTag steps() {
        return script.getList("Steps", Tag.TAG_COMPOUND);
    }

    /**
     * An empty or missing "On" is treated as the CLICK trigger.
     */
    private String on() {
        return script.getString("On").isEmpty() ? "CLICK" : script.getString("On");
    }

    /**
     * Set by every edit and cleared only by save. While set, render shows the unsaved label.
     */
    private boolean dirty;

    @Override
    protected void init() {
        // rebuildWidgets runs init again. Without clearing, stale rows, strips and marks from the
        // old layout would still be positioned and drawn.
        rows.clear();
        baseY.clear();
        marks.clear();
        strips.clear();
        // The panel is at most 720x440 with a 4-pixel margin on each side. On a 1000-wide screen,
        // w is 720 and left is 140.
        w = Math.min(width - 8, 720);
        h = Math.min(height - 8, 440);
        left = (width - w) / 2;
        top = (height - h) / 2;
        int x = left + 10, innerW = w - 20;

        // header: title + buttons
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.save"), b -> save(true))
                .bounds(left + w - 76, top + 4, 70, 16).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.literal("Ctrl+S"))).build());
        // Leaves without writing the working copy back into the list.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.cancel"), b -> minecraft.setScreen(parent))
                .bounds(left + w - 150, top + 4, 70, 16).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.test"), b -> {
            // Saves without closing, so the server runs the current version, and then asks for the
            // run by name. save has already filled in a blank name.
            save(false);
            CompoundTag run = new CompoundTag();
            run.putString("RunScript", script.getString("Name"));
            ClientNpcState.send(run);
        }).bounds(left + w - 224, top + 4, 70, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.test_hint"))).build());
        // open this script in the map view
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.blueprint.open"), b -> {
            // Carries unsaved edits into the map view through the shared list without sending
            // them. The map screen gets the same parent, list and index.
            all.set(index, script.copy());
            minecraft.setScreen(new ScriptMapScreen(parent, all, index));
        }).bounds(left + w - 310, top + 4, 82, 16).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.blueprint.open_hint"))).build());

        // name + ON
        int ty = top + 26;
        EditBox name = addRenderableWidget(new FlatEdit(font, x, ty, 130, 18, Component.translatable("gui.forbiddennpc.script.name")));
        name.setMaxLength(40);
        name.setValue(script.getString("Name"));
        name.setHint(Component.translatable("gui.forbiddennpc.script.name").withStyle(ChatFormatting.DARK_GRAY));
        name.setResponder(v -> {
            // The name is stored trimmed; the run request and live() look scripts up by this name.
            script.putString("Name", v.trim());
            dirty = true;
        });
        addRenderableWidget(FlatButton.of(Component.literal("⚡ ")
                .append(Component.translatable("gui.forbiddennpc.script.on." + on().toLowerCase(Locale.ROOT))).append(" ▾"),
                b -> {
                    // This local array shadows the field all inside the lambda.
                    String[] all = CodeSchema.ON;
                    // Shift steps backwards through the trigger list. With 5 triggers and the
                    // current one at index 0, Shift gives (0+4)%5 = 4, the last one. A value not
                    // in the list gives index -1, so a plain click goes to the first entry.
                    int i0 = java.util.Arrays.asList(all).indexOf(on());
                    script.putString("On", all[(i0 + (hasShiftDown() ? all.length - 1 : 1)) % all.length]);
                    dirty = true;
                    // Rebuilds so the header shows the Arg, Range or Every boxes that the new
                    // trigger uses.
                    rebuildWidgets();
                }).bounds(x + 134, ty, 140, 18).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.on." + on().toLowerCase(Locale.ROOT) + "_hint")))
                .build());
        // Arg = NODE/SIGNAL/TIME/POINT/MEET argument (stored as a string), Range/Every — shown only when used
        int cx = x + 278;
        // Only these triggers get an Arg box; every other trigger returns null and skips it.
        String argKey = switch (on()) {
            case "NODE" -> "gui.forbiddennpc.script.arg.node";
            case "SIGNAL" -> "gui.forbiddennpc.script.arg.signal";
            case "TIME" -> "gui.forbiddennpc.script.arg.time";
            case "POINT" -> "gui.forbiddennpc.script.arg.point";
            case "MEET" -> "gui.forbiddennpc.script.arg.meet";
            default -> null;
        };
        if (argKey != null) {
            EditBox argBox = addRenderableWidget(new FlatEdit(font, cx, ty, 110, 18, Component.translatable(argKey)));
            argBox.setMaxLength(64);
            argBox.setValue(script.getString("Arg"));
            argBox.setHint(Component.translatable(argKey).withStyle(ChatFormatting.DARK_GRAY));
            argBox.setTooltip(Tooltip.create(Component.translatable(argKey + "_hint")));
            argBox.setResponder(v -> {
                // A blank box removes Arg, so the script stores no empty argument.
                if (v.isBlank()) script.remove("Arg");
                else script.putString("Arg", v.trim());
                dirty = true;
            });
            // Moves the cursor so the next header box starts after this one.
            cx += 114;
        }
        // Only these triggers use a Range or Every value.
        if (on().equals("NEAR") || on().equals("LEAVE") || on().equals("TIMER") || on().equals("MEET")) {
            String rk = on().equals("TIMER") ? "Every" : "Range"; // Every = timer interval, Range = distance
            EditBox rbox = addRenderableWidget(new FlatEdit(font, cx, ty, 70, 18, Component.translatable("gui.forbiddennpc.script." + rk.toLowerCase(Locale.ROOT))));
            // The default 10 or 5 is only displayed. Nothing is stored until the box is edited.
            rbox.setValue(script.contains(rk) ? fmt(script.get(rk)) : rk.equals("Every") ? "10" : "5");
            rbox.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script." + rk.toLowerCase(Locale.ROOT))));
            rbox.setResponder(v -> {
                try {
                    // Every is a whole number clamped to 1..86400, and Range is a float clamped to
                    // 1..64. Typing 100 for Range stores 64 while the box still shows 100. Text
                    // that does not parse leaves the stored value and dirty unchanged.
                    if (rk.equals("Every")) script.putInt(rk, net.minecraft.util.Mth.clamp(Integer.parseInt(v.trim()), 1, 86400));
                    else script.putFloat(rk, net.minecraft.util.Mth.clamp(Float.parseFloat(v.trim()), 1F, 64F));
                    dirty = true;
                } catch (NumberFormatException ignored) {
                }
            });
            cx += 74;
        }
        EditBox cd = addRenderableWidget(new FlatEdit(font, cx, ty, 56, 18, Component.translatable("gui.forbiddennpc.script.cooldown")));
        // A zero or missing cooldown shows as an empty box with a hint.
        cd.setValue(script.getInt("Cooldown") > 0 ? String.valueOf(script.getInt("Cooldown")) : "");
        cd.setHint(Component.translatable("gui.forbiddennpc.script.cooldown").withStyle(ChatFormatting.DARK_GRAY));
        cd.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.cooldown_hint")));
        cd.setResponder(v -> {
            try {
                // A blank box removes Cooldown; otherwise the value is clamped to 0..86400. Text
                // that does not parse is ignored.
                if (v.isBlank()) script.remove("Cooldown");
                else script.putInt("Cooldown", net.minecraft.util.Mth.clamp(Integer.parseInt(v.trim()), 0, 86400));
                dirty = true;
            } catch (NumberFormatException ignored) {
            }
        });
        // Cond + Enabled/Once/Hold toggles
        ty += 22;
        // 312 pixels are kept for the toggles: a 4-pixel gap, three 78-pixel steps and the last
        // 74-pixel toggle.
        EditBox cond = addRenderableWidget(new FlatEdit(font, x, ty, innerW - 312, 18, Component.translatable("gui.forbiddennpc.script.cond")));
        cond.setMaxLength(256);
        cond.setValue(script.getString("Cond"));
        cond.setHint(Component.translatable("gui.forbiddennpc.script.cond").withStyle(ChatFormatting.DARK_GRAY));
        cond.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.cond_hint")));
        cond.setResponder(v -> {
            if (v.isBlank()) script.remove("Cond");
            else script.putString("Cond", v.trim());
            dirty = true;
        });
        int tx = x + innerW - 312 + 4;
        // Enabled and Hold count as on while their keys are missing; Once and Override count as
        // off.
        toggle(tx, ty, "Enabled", true);
        toggle(tx + 78, ty, "Once", false);
        toggle(tx + 156, ty, "Hold", true);
        // Override is offered only for the CLICK trigger.
        if (on().equals("CLICK")) toggle(tx + 234, ty, "Override", false);

        // step list (scrollable)
        listTop = ty + 26;
        // Leaves room for the footer buttons below the list.
        listBottom = top + h - 30;
        // A one-element array used as a mutable y cursor, shared by the recursive addRows and
        // branch calls.
        int[] yy = {0};
        addRows(steps(), 0, yy, "");
        contentH = yy[0];
        // Appends to the top level. scroll is set huge so the next applyScroll clamps it to the
        // bottom, where the new step sits. No rebuild happens here, so the step only appears once
        // init runs again.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.add_step"), b -> pick(t -> {
            steps().add(newStep(t));
            dirty = true;
            scroll = 1e9;
        })).bounds(x, top + h - 24, 130, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.book"),
                b -> minecraft.setScreen(CodeBookScreen.at(this, "scripts")))
                .bounds(x + 134, top + h - 24, 100, 18).build());
        // Rows are built at y 0, and this gives them their real positions.
        applyScroll();
    }

    private void toggle(int x, int y, String key, boolean def) {
        // A missing key uses the default. A click writes the inverse explicitly, so after one
        // click the key exists even if it matches the default.
        boolean on = script.contains(key) ? script.getBoolean(key) : def;
        FlatButton b = FlatButton.of(Component.literal(on ? "✔ " : "✖ ")
                        .append(Component.translatable("gui.forbiddennpc.script." + key.toLowerCase(Locale.ROOT))),
                v -> {
                    script.putBoolean(key, !on);
                    dirty = true;
                    // on is captured when the button is built, so a rebuild is needed to show the
                    // flipped state.
                    rebuildWidgets();
                }).bounds(x, y, 74, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script." + key.toLowerCase(Locale.ROOT) + "_hint")))
                .build();
        addRenderableWidget(b).setSelected(on);
    }

    /** New step of the given type with its default values. */
    static CompoundTag newStep(String type) {
        // Types without a case in the switch get only their "Do" key.
        CompoundTag s = new CompoundTag();
        s.putString("Do", type);
        switch (type) {
            case "say", "chat", "actionbar", "title" -> s.putString("Text", "");
            case "wait" -> s.putFloat("Sec", 1f);
            case "if" -> {
                s.putString("Cond", "");
                s.put("Then", new ListTag());
                s.put("Else", new ListTag());
            }
            case "repeat" -> {
                s.putInt("Times", 2);
                s.put("Steps", new ListTag());
            }
            case "random", "group" -> s.put("Steps", new ListTag());
            case "ask" -> {
                s.putString("Text", "");
                ListTag btns = new ListTag();
                // A new ask step starts with two answers that have preset texts and empty step
                // lists.
                for (String b : new String[]{"Tak", "Nie"}) {
                    CompoundTag bc = new CompoundTag();
                    bc.putString("Text", b);
                    bc.put("Steps", new ListTag());
                    btns.add(bc);
                }
                s.put("Answers", btns);
                // None is the step list for the case where no answer is chosen.
                s.put("None", new ListTag());
            }
            case "path" -> s.putString("State", "start");
            case "glow", "hold" -> s.putBoolean("On", true);
        }
        return s;
    }

    private void pick(java.util.function.Consumer<String> onPick) {
        // The callback receives the chosen step type; each caller decides where the step goes.
        minecraft.setScreen(new StepPickScreen(this, onPick));
    }

    // --- step rendering ------------------------------------------------------

    private <T extends AbstractWidget> T row(T w0, int rel) {
        // The row is built at y 0 and rel is remembered, so applyScroll can place it for any
        // scroll offset.
        addRenderableWidget(w0);
        rows.add(w0);
        baseY.put(w0, rel);
        return w0;
    }

    /**
     * Lays out each step of list as a row and recurses into nested bodies, advancing yy. path
     * identifies each step for the live highlight. Top-level step 2 gets "2"; its first Then step
     * gets "2/Then/0", built by branch passing "2/Then/" down.
     */
    private void addRows(ListTag list, int depth, int[] yy, String path) {
        // Each nesting level indents 16 pixels; rx is the right edge shared by every depth.
        int x = left + 10 + depth * 16, rx = left + w - 14;
        for (int i = 0; i < list.size(); i++) {
            // Final copy of the index for use in the button lambdas.
            int idx = i;
            CompoundTag st = list.getCompound(i);
            // Lowercased so that the FIELDS, COLOR and ICON lookups match.
            String type = st.getString("Do").toLowerCase(Locale.ROOT);
            int color = COLOR.getOrDefault(type, Panel.MUTED);
            int y = yy[0];
            // Strips are painted in render beneath the row widgets, using the same unscrolled y.
            strips.add(new Strip(y, x, rx - x, color, path + idx));
            // move up / move down
            row(FlatButton.of(Component.literal("▲"), b -> move(list, idx, -1)).bounds(x + 4, 0, 12, 9).style(FlatButton.Style.GHOST).build(), y).active = i > 0;
            // Down sits in the lower 9 pixels under the up arrow. The first row cannot move up and
            // the last cannot move down.
            row(FlatButton.of(Component.literal("▼"), b -> move(list, idx, 1)).bounds(x + 4, 0, 12, 9).style(FlatButton.Style.GHOST).build(), y + 9).active = i < list.size() - 1;
            // type chooser
            row(FlatButton.of(Component.literal(ICON.getOrDefault(type, "?") + " ").append(Component.translatable("gui.forbiddennpc.step." + type)),
                            b -> pick(t -> {
                                // Changing the type keeps every existing key and adds only the
                                // missing defaults for the new type. Keys left over from the old
                                // type stay in the compound.
                                st.putString("Do", t);
                                CompoundTag fresh = newStep(t);
                                for (String k : fresh.getAllKeys()) if (!st.contains(k)) st.put(k, fresh.get(k));
                                dirty = true;
                            }))
                    .bounds(x + 18, 0, 84, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.step." + type + "_hint")))
                    .build(), y);
            // fields, widths weighted over the free row space
            Field[] defs = FIELDS.getOrDefault(type, new Field[0]);
            // Fields fill from 106 pixels past the indent up to 38 pixels before rx, which leaves
            // space for the copy and delete buttons.
            int fx = x + 106, fend = rx - 38, totalW = 0;
            for (Field f0 : defs) totalW += f0.weight;
            // With w 720 at depth 0, the span is 552 pixels. A say step loses 6 to gaps, leaving
            // room 546: Text gets 546*5/7 = 390 and Npc and Wait get 78 each.
            int room = fend - fx - (defs.length - 1) * 3;
            for (Field f0 : defs) {
                // Each field is at least 30 pixels wide, so deep or crowded rows can run past
                // fend. totalW is 0 only when there are no fields.
                int fw = totalW == 0 ? 0 : Math.max(30, room * f0.weight / totalW);
                field(st, f0, fx, fw, y);
                fx += fw + 3;
            }
            // Steps with no fields show their hint text in place of fields.
            if (defs.length == 0)
                marks.add(new Mark(y + 5, x + 108, Component.translatable("gui.forbiddennpc.step." + type + "_hint"), Panel.DISABLED));
            // copy + delete
            row(FlatButton.of(Component.literal("⧉"), b -> {
                // A deep copy is inserted right after the original, so editing one does not change
                // the other.
                list.add(idx + 1, st.copy());
                dirty = true;
                rebuildWidgets();
            }).bounds(rx - 34, 0, 16, 18).style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.copy_step"))).build(), y);
            row(FlatButton.of(Component.literal("✖"), b -> {
                list.remove(idx);
                dirty = true;
                rebuildWidgets();
            }).bounds(rx - 16, 0, 16, 18).style(FlatButton.Style.DANGER).build(), y);
            // The row's nested bodies start below it.
            yy[0] += ROW;
            // nested bodies
            if (type.equals("if")) {
                branch(st, "Then", depth, yy, "gui.forbiddennpc.script.then", 0xFF55D27F, path + idx);
                branch(st, "Else", depth, yy, "gui.forbiddennpc.script.else", 0xFFFF7A7A, path + idx);
            } else if (NpcScripts.BLOCKS.contains(type)) {
                String title = type.equals("random") ? "gui.forbiddennpc.script.one_of" : "gui.forbiddennpc.script.inside";
                branch(st, "Steps", depth, yy, title, color, path + idx);
            }
        }
    }

    private void branch(CompoundTag st, String key, int depth, int[] yy, String label, int color, String path) {
        // Ensures the body list exists inside the step; otherwise getList would return a detached
        // list and added steps would be lost.
        if (!st.contains(key)) st.put(key, new ListTag());
        ListTag inner = st.getList(key, Tag.TAG_COMPOUND);
        int x = left + 10 + (depth + 1) * 16;
        // The label goes one indent deeper than the owning step, where its body rows start.
        marks.add(new Mark(yy[0] + 3, x + 4, Component.translatable(label), color));
        // The + button is placed just after the drawn label, using the label's font width.
        row(FlatButton.of(Component.literal("+"), b -> pick(t -> {
                    inner.add(newStep(t));
                    dirty = true;
                }))
                .bounds(x + 4 + font.width(Component.translatable(label)) + 6, 0, 14, 13).style(FlatButton.Style.GHOST)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.add_inside"))).build(), yy[0]);
        // A branch header takes 16 pixels, 6 less than a step row.
        yy[0] += ROW - 6;
        // Rows are built only down to depth 7. Deeper steps stay in the tag but get no widgets.
        if (depth + 1 < 8) addRows(inner, depth + 1, yy, path + "/" + key + "/");
    }

    /** One parameter widget for a step row at unscrolled y {@code rel}. */
    private void field(CompoundTag st, Field f, int x, int fw, int rel) {
        // Each field's label and tooltip come from its key, lowercased.
        String nk = "gui.forbiddennpc.field." + f.key.toLowerCase(Locale.ROOT);
        switch (f.kind) {
            case POS -> {
                // 18 pixels are left for the button that fills in the player's position.
                EditBox box = row(new FlatEdit(font, x, 0, fw - 16 - 2, 18, Component.translatable(nk)), rel);
                box.setMaxLength(64);
                box.setValue(posText(st.get(f.key)));
                box.setHint(Component.translatable(nk).withStyle(ChatFormatting.DARK_GRAY));
                box.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.field.pos_hint")));
                box.setResponder(v -> {
                    // A valid position stores three doubles. A blank box removes the key. Any
                    // other text leaves the old value in place and turns the box red, though it
                    // still marks the script dirty.
                    ListTag p = parsePos(v);
                    if (p != null) st.put(f.key, p);
                    else if (v.isBlank()) st.remove(f.key);
                    box.setTextColor(p != null || v.isBlank() ? 0xFFEEF1F6 : 0xFFFF6B6B);
                    dirty = true;
                });
                row(FlatButton.of(Component.literal("⌖"), b -> {
                    if (minecraft.player == null) return;
                    var pos = minecraft.player.position();
                    // block centre XZ, half-step Y
                    box.setValue(String.format(Locale.ROOT, "%.1f %.1f %.1f", Math.floor(pos.x) + 0.5, Math.floor(pos.y * 2) / 2.0, Math.floor(pos.z) + 0.5));
                }).bounds(x + fw - 16, 0, 16, 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.field.here"))).build(), rel);
            }
            case BOOL -> {
                // walk steps wait by default while the field is unset
                boolean def = !st.contains(f.key) && f.key.equals("Wait") && st.getString("Do").equals("walk");
                // getBoolean yields false for a missing key, so def decides the unset case.
                boolean on = st.getBoolean(f.key) || def;
                FlatButton b = row(FlatButton.of(Component.literal(on ? "✔ " : "✖ ").append(Component.translatable(nk)),
                        v -> {
                            // Writes the flipped value explicitly, so the walk default no longer
                            // applies afterwards.
                            st.putBoolean(f.key, !on);
                            dirty = true;
                            rebuildWidgets();
                        }).bounds(x, 0, fw, 18).build(), rel);
                b.setSelected(on);
            }
            case ENUM -> {
                // An empty or missing value shows the field's name in grey.
                String cur = st.getString(f.key);
                row(FlatButton.of((cur.isEmpty() ? Component.translatable(nk).withStyle(ChatFormatting.DARK_GRAY) : Component.literal(cur)).copy()
                        .append(" ▾"), b -> {
                    // A click moves to the next value and wraps around. For mood, "sad" at index 2
                    // becomes "angry", and "wink" wraps to "", which removes the key. A value not
                    // in the list gives index -1 and moves to the first entry.
                    int i0 = java.util.Arrays.asList(f.values).indexOf(cur);
                    String next = f.values[(i0 + 1) % f.values.length];
                    if (next.isEmpty()) st.remove(f.key);
                    else st.putString(f.key, next);
                    dirty = true;
                    rebuildWidgets();
                }).bounds(x, 0, fw, 18).tooltip(Tooltip.create(Component.translatable(nk))).build(), rel);
            }
            default -> {
                EditBox box = row(new FlatEdit(font, x, 0, fw, 18, Component.translatable(nk)), rel);
                // SNBT fields accept up to 1024 characters and all other text fields up to 512.
                box.setMaxLength(f.kind == FieldKind.SNBT ? 1024 : 512);
                Tag v = st.get(f.key);
                // SNBT fields show the tag's SNBT form, and other fields use fmt.
                box.setValue(v == null ? "" : f.kind == FieldKind.SNBT ? v.toString() : fmt(v));
                box.setHint(Component.translatable(nk).withStyle(ChatFormatting.DARK_GRAY));
                box.setTooltip(Tooltip.create(Component.translatable(nk + "_hint")));
                box.setResponder(s -> {
                    boolean ok = true;
                    String trim = s.trim();
                    // Clearing the box removes the key, whatever the field's kind.
                    if (trim.isEmpty()) st.remove(f.key);
                    else switch (f.kind) {
                        case NUM -> {
                            try {
                                // A comma is accepted as the decimal point, so "1,5" is stored as
                                // 1.5.
                                st.putFloat(f.key, Float.parseFloat(trim.replace(',', '.')));
                            } catch (NumberFormatException e) {
                                ok = false;
                            }
                        }
                        case INT -> {
                            try {
                                st.putInt(f.key, Integer.parseInt(trim));
                            } catch (NumberFormatException e) {
                                ok = false;
                            }
                        }
                        case SNBT -> {
                            try {
                                // Braces are added when missing, so "a:1b" is parsed as "{a:1b}".
                                // Any parse failure leaves the old tag in place.
                                st.put(f.key, net.minecraft.nbt.TagParser.parseTag(trim.startsWith("{") ? trim : "{" + trim + "}"));
                            } catch (Exception e) {
                                ok = false;
                            }
                        }
                        // TEXT values are stored as typed, without trimming; only the emptiness
                        // check uses the trimmed text.
                        default -> st.putString(f.key, s);
                    }
                    // The box turns red when parsing failed, and the previous value stays stored.
                    box.setTextColor(ok ? 0xFFEEF1F6 : 0xFFFF6B6B);
                    dirty = true;
                });
            }
        }
    }

    /**
     * Whole numbers lose their fraction, so 2.0 shows as "2" and 1.5 as "1.5". Tags that are not
     * numbers show their plain string.
     */
    private static String fmt(Tag v) {
        if (v instanceof net.minecraft.nbt.NumericTag n) {
            double d = n.getAsDouble();
            return d == Math.rint(d) ? Long.toString((long) d) : String.format(Locale.ROOT, "%s", (float) d);
        }
        return v.getAsString();
    }

    private static String posText(Tag v) {
        // Only a list of exactly three entries is shown; anything else gives an empty box.
        if (v instanceof ListTag l && l.size() == 3) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                if (i > 0) sb.append(' ');
                sb.append(fmt(l.get(i)));
            }
            return sb.toString();
        }
        return "";
    }

    /** "x y z" or "x,y,z" -> 3 doubles, else null. */
    static ListTag parsePos(String s) {
        // Commas become spaces, so "1, 2, 3" splits into three parts. A blank string splits into
        // one empty part and returns null.
        String[] p = s.trim().replace(',', ' ').split("\\s+");
        if (p.length != 3) return null;
        ListTag l = new ListTag();
        try {
            for (String e : p) l.add(net.minecraft.nbt.DoubleTag.valueOf(Double.parseDouble(e)));
            return l;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void move(ListTag list, int i, int dir) {
        int j = i + dir;
        // Moving past either end of the list does nothing.
        if (j < 0 || j >= list.size()) return;
        Tag a = list.get(i);
        list.set(i, list.get(j));
        list.set(j, a);
        dirty = true;
        rebuildWidgets();
    }

    private void save(boolean close) {
        // A blank name falls back to "script" plus the one-based index, so index 0 becomes
        // "script1".
        if (script.getString("Name").isBlank()) script.putString("Name", "script" + (index + 1));
        all.set(index, script.copy());
        // The whole list goes out, with separate copies for the client cache and the server
        // message.
        ClientNpcState.data.put("Scripts", all.copy());
        CompoundTag set = new CompoundTag();
        set.put("Scripts", all.copy());
        ClientNpcState.send(set);
        dirty = false;
        if (close) minecraft.setScreen(parent);
    }

    // --- scrolling + paint ---------------------------------------------------

    private void applyScroll() {
        // The largest scroll is contentH - view + 6. With 500 pixels of content and a 300-pixel
        // view, scroll stays within 0..206.
        int view = listBottom - listTop;
        scroll = net.minecraft.util.Mth.clamp(scroll, 0, Math.max(0, contentH - view + 6));
        int off = (int) scroll;
        for (AbstractWidget wdg : rows) {
            int rel = baseY.get(wdg);
            int y = listTop + rel - off;
            wdg.setY(y);
            // Only rows fully inside the list, with 1 pixel of slack, stay visible, so partly
            // clipped rows cannot be clicked outside the list.
            wdg.visible = y >= listTop - 1 && y + wdg.getHeight() <= listBottom + 1;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel scrolls the list only while the pointer is over it, 24 pixels per notch.
        if (my >= listTop && my < listBottom) {
            scroll -= sy * 24;
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        if (hasControlDown() && key == InputConstants.KEY_S) {
            save(true);
            return true;
        }
        // Escape saves and closes rather than discarding the edits.
        if (key == InputConstants.KEY_ESCAPE) {
            save(true);
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    // background stripe of one step row, keyed by the step's path in the step tree
    private record Strip(int rel, int x, int w, int color, String path) {}

    /**
     * Rebuilt in init together with marks.
     */
    private final List<Strip> strips = new ArrayList<>();

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render is not called; the non-list widgets and the list rows are drawn in two
        // separate passes below.
        renderBackground(g, mx, my, pt);
        g.drawString(font, Component.literal("⚙ ").append(title), left + 10, top + 8, Panel.TITLE, false);
        if (dirty)
            g.drawString(font, Component.translatable("gui.forbiddennpc.script.unsaved"),
                    left + 14 + font.width(title) + 12, top + 8, 0xFFF0A040, false);

        // step list: clipped scroll region
        int off = (int) scroll;
        // Clips strips and labels to the list area with a little margin.
        g.enableScissor(left + 4, listTop - 2, left + w - 4, listBottom + 2);
        CompoundTag live = live();
        for (Strip s : strips) {
            int y = listTop + s.rel - off;
            // Skips strips that are fully out of view; y is the top of the 18-pixel row.
            if (y > listBottom || y < listTop - 24) continue;
            g.fill(s.x, y - 1, s.x + s.w, y + 19, 0x14FFFFFF);
            g.fill(s.x, y - 1, s.x + 2, y + 19, s.color);
            // the step this script's live run is on: pulsing green, plus its wait state
            if (live != null && s.path.equals(live.getString("Path"))) {
                // Alpha pulses between 32 and 128 with a period of about 0.94 seconds.
                int pulse = (int) (80 + 48 * Math.sin(System.currentTimeMillis() / 150.0));
                g.fill(s.x, y - 1, s.x + s.w, y + 19, (pulse << 24) | 0x3FB97F);
                Panel.outline(g, s.x - 1, y - 2, s.w + 2, ROW, 0xFF3FB97F);
                // A negative wait shows the walking label, a positive wait is ticks shown as
                // seconds (30 shows "1.5s"), and zero shows a play mark.
                int wait = live.getInt("Wait");
                String pos = wait < 0 ? "⏵ " + I18n.get("gui.forbiddennpc.script.live_walk")
                        : wait > 0 ? "⏳ " + String.format(Locale.ROOT, "%.1fs", wait / 20f) : "▶";
                g.drawString(font, pos, s.x + s.w - 40 - font.width(pos), y - 9, 0xFF7CE0A8, true);
            }
        }
        for (Mark m : marks) {
            int y = listTop + m.rel - off;
            if (y > listBottom || y < listTop - 12) continue;
            // Labels are cut to the panel width so they do not run under the scrollbar.
            g.drawString(font, font.substrByWidth(m.text, left + w - 60 - m.x).getString(), m.x, y, m.color, false);
        }
        if (steps().isEmpty())
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.script.empty"), left + w / 2, listTop + 30, Panel.MUTED);
        g.disableScissor();
        // other widgets first, then the step rows clipped to the list area
        for (Renderable r : renderables)
            if (!(r instanceof AbstractWidget wdg && rows.contains(wdg))) r.render(g, mx, my, pt);
        // The list rows are drawn last, under their own clip, so they sit on top of the strips.
        g.enableScissor(left + 4, listTop - 2, left + w - 4, listBottom + 2);
        for (AbstractWidget wdg : rows) wdg.render(g, mx, my, pt);
        g.disableScissor();
        // Divider between the header and the step list.
        g.fill(left + 8, listTop - 5, left + w - 8, listTop - 4, Panel.LINE);
        CompoundTag sd = ClientNpcState.scriptDebug;
        // Debug data older than 1.5 seconds counts as stale, the same limit live() uses.
        boolean fresh = System.currentTimeMillis() - ClientNpcState.scriptDebugAt < 1500;
        Component msg;
        if (!fresh) {
            msg = Component.translatable("gui.forbiddennpc.script.hint");
        } else {
            CompoundTag vars = sd.getCompound("Vars");
            StringBuilder varText = new StringBuilder();
            // The variables are listed sorted by name.
            for (String k : new java.util.TreeSet<>(vars.getAllKeys())) {
                if (varText.length() > 0) varText.append("  ");
                varText.append(k).append('=').append(vars.getString(k));
            }
            msg = Component.literal(live != null ? "● " : "○ ").withColor(live != null ? 0x3FB97F : 0x888888)
                    .append(Component.translatable(live != null ? "gui.forbiddennpc.script.live_on" : "gui.forbiddennpc.script.live_off").withColor(0xAAAAAA))
                    .append(Component.literal(varText.length() > 0 ? "   " + varText : "").withColor(0x9CDCFE));
        }
        // The status line is cut to fit beside the footer buttons.
        g.drawString(font, net.minecraft.locale.Language.getInstance().getVisualOrder(font.substrByWidth(msg, w - 250)),
                left + 240, top + h - 19, Panel.DISABLED, false);
        // minimal vertical scrollbar
        int view = listBottom - listTop;
        if (contentH > view) {
            int bx = left + w - 8;
            // The thumb is proportional to the visible part and at least 16 pixels. With a
            // 300-pixel view and 500 pixels of content, it is 90000/506 = 177 pixels.
            int barH = Math.max(16, view * view / (contentH + 6));
            // The thumb's offset follows scroll as a fraction of the largest scroll.
            int barY = listTop + (int) ((view - barH) * (scroll / Math.max(1, contentH - view + 6)));
            g.fill(bx, listTop, bx + 3, listBottom, 0xFF1A1D24);
            g.fill(bx, barY, bx + 3, barY + barH, Panel.ACCENT_DIM);
        }
    }

    /** This script's live run on the selected NPC from recent script debug data, or null. */
    private CompoundTag live() {
        CompoundTag sd = ClientNpcState.scriptDebug;
        // No debug data in the last 1.5 seconds means no live run is shown.
        if (System.currentTimeMillis() - ClientNpcState.scriptDebugAt > 1500) return null;
        NpcEntity npc = ClientNpcState.selected();
        // The data must come from the currently selected NPC.
        if (npc == null || sd.getInt("Npc") != npc.getId()) return null;
        ListTag runs = sd.getList("Runs", Tag.TAG_COMPOUND);
        for (int i = 0; i < runs.size(); i++)
            if (runs.getCompound(i).getString("Name").equals(script.getString("Name")))
                return runs.getCompound(i);
        return null;
    }

    @Override
    public void tick() {
        // keep asking the server for script debug data while editing
        if (ticks++ % 40 == 0) {
            CompoundTag watch = new CompoundTag();
            watch.putBoolean("WatchScripts", true);
            ClientNpcState.send(watch);
        }
    }

    @Override
    public void onClose() {
        // Closing through onClose saves as well.
        save(true);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor, so live runs continue while the script is
        // edited.
        return false;
    }
}
