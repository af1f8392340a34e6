/*
 * Builds an editor screen for one NPC conversation script kept in ClientNpcState.data under
 * "Scripts". The constructor either loads the script at the given index or seeds a two-line draft
 * with the nearest NPC as partner. init() then lays out partner chips, trigger controls, behaviour
 * toggles, a scrolling column of per-line widgets and a bottom bar. Every click changes the
 * in-memory fields and calls rebuildWidgets, so init() recreates all widgets from that state,
 * while scrolling only moves the recorded rows through applyScroll. save() turns the lines into a
 * flat list of "Do" step tags plus a "Convo" tag used to reopen the editor, stores the list
 * locally and sends it through ClientNpcState.send.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;

/**
 * Conversation editor: a chat log where each line is a bubble; the avatar
 * button beside it cycles its speaker.
 */
public class ConvoScreen extends Screen {
    /** Triggers a conversation can start from. */
    static final String[] ONS = { "MEET", "NEAR", "POINT", "TIMER", "CLICK", "TIME", "SIGNAL", "NODE", "MANUAL" };
    /** This NPC plus up to three others. */
    static final int MAX_PEOPLE = 4;
    /** Speaker colors (text and bubble border), by speaker slot. */
    static final int[] COLORS = { -1522070, -11553831, -8593284, -3109633 };
    /** Bubble fills, by speaker slot. */
    static final int[] FILLS = { -12964332, -14796214, -14796254, -13426102 };

    /**
     * Screen restored by onClose and by save(true).
     */
    private final Screen parent;
    // index of the script being edited, or -1 for a new one
    private int index;

    private static final class Line {
        /**
         * A slot past the current people list shows as "?" and has no entity, and save clamps it
         * into range, so stale slots never index out of bounds.
         */
        int who; // 0 = this NPC, 1+ = people[who-1]
        String text = "";
        String mood = ""; // "" = none; else expression applied with the line
        String anim = ""; // "" = none; else animation played with the line
        String fx = "";   // text effect for this line: "" none, or an FX entry
        /**
         * Added to gap in save, both for the wait step and for the duration estimate at 20 ticks
         * per second.
         */
        float pause;  // seconds to hold after this line
        Line(int who) { this.who = who; }
    }

    /**
     * The leading "" stands for "no mood", so next() cycling past the last entry wraps back to
     * none; the same holds for ANIMS and FX.
     */
    static final String[] MOODS = { "", "happy", "sad", "angry", "surprised", "sleepy", "wink" };
    static final String[] ANIMS = { "", "wave", "nod", "laugh", "shrug", "point", "think",
            "clap", "angry", "bow", "facepalm", "shake_head", "cheer", "talk" };
    /** Per-line text effects, saved as a "{shout}"-style prefix on the line. */
    public static final String[] FX = { "", "shout", "whisper", "shake", "wave", "rainbow", "slow" };
    /**
     * If a loaded pause matches none of these steps, the cycler treats it as index 0 and its next
     * value is 0.5.
     */
    static final float[] PAUSES = { 0f, 0.5f, 1f, 2f, 3f, 5f };

    /**
     * The chat lines in display and playback order; line widgets capture their Line object, so
     * edits write straight into this list.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Other NPCs within 64 blocks of the selected one, sorted nearest first and gathered once in
     * the constructor; nextNear and find only search this list.
     */
    private final List<NpcEntity> near = new ArrayList<>();
    /**
     * Partner names, at most MAX_PEOPLE - 1 = 3; the name at index i is speaker slot i + 1.
     */
    private final List<String> people = new ArrayList<>();
    private String on = "NEAR", arg = "", cond = ""; // cond = extra gate
    /**
     * every is in seconds but shown and typed in minutes; cooldown is in seconds; chance is a
     * 0..100 percentage where 100 is stored as absent.
     */
    private int every = 300, cooldown, chance = 100;  // trigger knobs
    private int example = -1; // example-conversation cycle counter
    /**
     * gap is read from "Gap" and added to every line's pause in save; no widget on this screen
     * edits it.
     */
    private float range = 6f, gap;
    private boolean face = true, approach, once = true, walk;

    /**
     * Panel bounds and the chat viewport, recomputed by every init().
     */
    private int left, top, w, h, chatTop, chatBottom;
    /**
     * Pixel offset of the chat content from its top, clamped by applyScroll to 0..contentH -
     * viewport height.
     */
    private double scroll;
    private int contentH;
    /** Scrollable chat rows and their y offsets in the chat; rebuilt each init(). */
    private final List<AbstractWidget> rows = new ArrayList<>();
    /**
     * Parallel to rows: rowBase.get(i) is the unscrolled y offset of rows.get(i) inside the chat.
     */
    private final List<Integer> rowBase = new ArrayList<>();

    public ConvoScreen(Screen parent, int index) {
        super(Component.translatable("gui.forbiddennpc.convo.title"));
        this.parent = parent;
        this.index = index;
        // The neighbour list is built only when an NPC is selected and in a level; otherwise it
        // stays empty and partner chips cannot cycle.
        NpcEntity self = ClientNpcState.selected();
        if (self != null && self.level() != null) {
            for (NpcEntity e : self.level().getEntitiesOfClass(NpcEntity.class, self.getBoundingBox().inflate(64))) {
                if (e != self) near.add(e);
            }
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(self)));
        }
        // A missing "Scripts" list yields an empty list, so any index falls through to the
        // new-conversation branch.
        ListTag scripts = ClientNpcState.data.getList("Scripts", Tag.TAG_COMPOUND);
        if (index >= 0 && index < scripts.size()) {
            CompoundTag script = scripts.getCompound(index);
            CompoundTag convo = script.getCompound("Convo");
            // Partner fills slot 1 and the Others entries follow until three people are loaded;
            // extra names are dropped.
            if (!convo.getString("Partner").isEmpty()) people.add(convo.getString("Partner"));
            ListTag others = convo.getList("Others", Tag.TAG_STRING);
            for (int i = 0; i < others.size() && people.size() < MAX_PEOPLE - 1; i++) people.add(others.getString(i));
            // Face defaults to true when the key is absent, unlike the other flags, which default
            // to false.
            face = !convo.contains("Face") || convo.getBoolean("Face");
            approach = convo.getBoolean("Approach");
            walk = convo.getBoolean("Walk");
            gap = convo.getFloat("Gap");
            for (Tag t : convo.getList("Lines", Tag.TAG_COMPOUND)) {
                CompoundTag l = (CompoundTag) t;
                // S = speaker slot (0 = this NPC, 1+ = index into people); legacy
                // boolean B kept for old data (B -> slot 1).
                Line line = new Line(l.contains("S") ? Mth.clamp(l.getInt("S"), 0, MAX_PEOPLE - 1)
                        : (l.getBoolean("B") ? 1 : 0));
                // Missing keys read as "" or 0, which the editor treats as "no mood/anim/fx" and
                // "no pause"; for example, S = 7 was clamped to slot 3 above.
                line.text = l.getString("Text");
                line.mood = l.getString("Mood");
                line.anim = l.getString("Anim");
                line.fx = l.getString("Fx");
                line.pause = l.getFloat("Pause");
                lines.add(line);
            }
            // Each trigger field falls back to the editor default when the script lacks it,
            // mirroring what save writes and removes.
            on = script.getString("On").isEmpty() ? "NEAR" : script.getString("On");
            arg = script.getString("Arg");
            every = script.contains("Every") ? script.getInt("Every") : 300;
            // Without a stored Range, MEET starts at 4 blocks and every other trigger at 6.
            range = script.contains("Range") ? script.getFloat("Range") : (on.equals("MEET") ? 4f : 6f);
            once = script.getBoolean("Once");
            cooldown = script.getInt("Cooldown");
            chance = script.contains("Chance") ? script.getInt("Chance") : 100;
            cond = script.getString("Cond");
        } else {
            // An out-of-range index is also reset here, so save appends rather than overwriting
            // whatever sits at that position.
            this.index = -1; // brand-new conversation -> it'll be appended
            if (!near.isEmpty()) people.add(name(near.get(0)));
            // When the selected NPC has a path with segments, the draft starts as a repeatable
            // MEET at 4 blocks with a 120-second cooldown.
            if (ClientNpcState.path().segmentCount() > 0) {
                on = "MEET";
                range = 4f;
                cooldown = 120;
                once = false;
            }
            // The draft opens with one blank line for this NPC and one for slot 1, which shows "?"
            // when nobody was nearby to add.
            lines.add(new Line(0));
            lines.add(new Line(1));
        }
    }

    static String name(@Nullable NpcEntity e) {
        // Colour codes are stripped so a displayed name compares equal to the plain names stored
        // in the script.
        return e == null ? "?" : StringUtil.stripColor(e.getName().getString());
    }

    @Nullable
    private NpcEntity find(String n) {
        // Case-insensitive match returning the first (nearest) NPC with that name, or null if it
        // is not loaded nearby.
        for (NpcEntity e : near) if (name(e).equalsIgnoreCase(n)) return e;
        return null;
    }

    // "who" is both speaker index and actor: 0 = this NPC, 1+ = people.
    private String who(int i) {
        // With people = [Ann, Bo], who(2) is "Bo" and who(3) is "?".
        return i == 0 ? name(ClientNpcState.selected()) : (i - 1 < people.size() ? people.get(i - 1) : "?");
    }

    @Nullable
    private NpcEntity ent(int i) {
        if (i == 0) return ClientNpcState.selected();
        return i - 1 < people.size() ? find(people.get(i - 1)) : null;
    }

    /** Pixel height of one chat row. */
    private static final int ROW = 26;

    /** Scrollable row: registers the widget and records its y offset in the chat. */
    private <T extends AbstractWidget> T row(T widget, int base) {
        // Registers the widget for rendering and input, and records it with its chat offset so
        // applyScroll can place it.
        addRenderableWidget(widget);
        rows.add(widget);
        rowBase.add(base);
        return widget;
    }

    @Override
    protected void init() {
        // rebuildWidgets re-runs init, so the row lists must be emptied or stale widgets would
        // still be repositioned and drawn.
        rows.clear();
        rowBase.clear();
        // The panel is capped at 600x440, keeps a 5-pixel margin on small windows, and is centred.
        w = Math.min(width - 10, 600);
        h = Math.min(height - 10, 440);
        left = (width - w) / 2;
        top = (height - h) / 2;
        final int pad = 10, inner = w - pad * 2;

        // -- partner row: one chip per person (click cycles near NPCs) + remove buttons --
        int px = left + 130;
        // Chip x positions advance by chip width, remove button and spacing; render repeats the
        // same arithmetic to draw heads inside the chips.
        for (int i = 0; i < people.size(); i++) {
            final int slot = i;
            String nm = people.get(i);
            // Chip width is the name width plus 36 for the head and arrow, capped at 110; render
            // uses the same formula.
            final int pw = Math.min(110, font.width(nm) + 36);
            // Chip colour uses slot + 1 so it matches that person's speaker colour in bubbles and
            // bottom-bar buttons.
            FlatButton face = addRenderableWidget(FlatButton.of(
                            Component.literal("   " + nm)
                                    .withStyle(st -> st.withColor(COLORS[(slot + 1) % COLORS.length] & 0xFFFFFF))
                                    .append(" ▾"),
                            b -> {
                                // Replaces this chip's person with the next nearby NPC not already
                                // in the conversation, then rebuilds.
                                people.set(slot, nextNear(people.get(slot)));
                                rebuildWidgets();
                            })
                    .bounds(px, top + 24, pw, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.with_hint"))).build());
            // Clickable when some nearby NPC is unused, or when this name is not loaded but others
            // are, so it can be swapped for a real one.
            face.active = near.size() > people.size() || find(nm) == null && !near.isEmpty();
            px += pw + 1;
            // Remove buttons appear only with two or more partners, so this control cannot drop
            // the last partner.
            if (people.size() > 1) {
                addRenderableWidget(FlatButton.of(Component.literal("✖"), b -> {
                    people.remove(slot);
                    // lines spoken by this person fall back to this NPC; later slots shift down
                    for (Line ln : lines) {
                        // Removing the first partner (slot 1) with lines spoken by 0, 1, 2, 3
                        // leaves them spoken by 0, 0, 1, 2.
                        if (ln.who == slot + 1) ln.who = 0;
                        else if (ln.who > slot + 1) ln.who--;
                    }
                    rebuildWidgets();
                }).bounds(px, top + 24, 14, 20).style(FlatButton.Style.DANGER).build());
                px += 16;
            }
            px += 3;
        }
        // The add button only exists while fewer than three partners are set.
        if (people.size() < MAX_PEOPLE - 1) {
            FlatButton add = addRenderableWidget(FlatButton.of(Component.literal("+ ")
                            .append(Component.translatable("gui.forbiddennpc.convo.add_person")), b -> {
                        String next = nextNear("");
                        // nextNear("") starts at the nearest NPC; it returns "" when nobody nearby
                        // is free, and then nothing is added.
                        if (!next.isEmpty() && !people.contains(next)) people.add(next);
                        rebuildWidgets();
                    }).bounds(px, top + 24, 90, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.add_person_hint"))).build());
            // Enabled only while more NPCs are nearby than are already in the conversation.
            add.active = near.size() > people.size();
        }

        // -- trigger row --
        int ty = top + 50;
        addRenderableWidget(FlatButton.of(Component.literal("⚡ ")
                        .append(Component.translatable("gui.forbiddennpc.convo.when." + on.toLowerCase(Locale.ROOT)))
                        .append(" ▾"), b -> {
                    // indexOf gives -1 for an unknown trigger, so a plain click then lands on
                    // ONS[0].
                    int i = Arrays.asList(ONS).indexOf(on);
                    // Shift adds length - 1, which steps backwards modulo the array: from MEET
                    // (0), shift-click gives MANUAL (8).
                    on = ONS[(i + (hasShiftDown() ? ONS.length - 1 : 1)) % ONS.length];
                    // Switching to MEET pulls a range above 8 blocks back to 4; smaller ranges are
                    // kept.
                    if (on.equals("MEET") && range > 8f) range = 4f;
                    rebuildWidgets();
                }).bounds(left + pad, ty, 170, 18).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.when." + on.toLowerCase(Locale.ROOT) + "_hint"))).build());
        int ax = left + pad + 174;
        // Picks which field the argument box edits; CLICK and MANUAL get no box, and the following
        // controls shift left by 74 pixels.
        String label = switch (on) {
            case "NEAR" -> "gui.forbiddennpc.convo.range";
            case "MEET" -> "gui.forbiddennpc.convo.meet_range";
            case "POINT" -> "gui.forbiddennpc.convo.point";
            case "TIME" -> "gui.forbiddennpc.script.arg.time";
            case "TIMER" -> "gui.forbiddennpc.convo.every";
            case "SIGNAL" -> "gui.forbiddennpc.script.arg.signal";
            case "NODE" -> "gui.forbiddennpc.script.arg.node";
            default -> null;
        };
        if (label != null) {
            EditBox tip = addRenderableWidget(new FlatEdit(font, ax, ty, 70, 18, Component.translatable(label)));
            // Timer is edited in minutes (stored as seconds).
            tip.setValue(on.equals("TIMER") ? String.valueOf(every / 60f).replaceAll("\\.0$", "")
                    : (on.equals("NEAR") || on.equals("MEET") ? String.valueOf((int) range) : arg));
            tip.setHint(Component.translatable(label).withStyle(ChatFormatting.DARK_GRAY));
            tip.setTooltip(Tooltip.create(Component.translatable(label)));
            // Unparseable text is ignored and the last good value kept; "1,5" in TIMER mode
            // becomes 90 seconds, clamped to 10..86400, and range is clamped to 2..32 blocks.
            tip.setResponder(s -> {
                try {
                    if (on.equals("TIMER")) every = Mth.clamp(Math.round(Float.parseFloat(s.trim()
                            .replace(',', '.')) * 60f), 10, 86400);
                    else if (on.equals("NEAR") || on.equals("MEET")) range = Mth.clamp(Float.parseFloat(s.trim()), 2f, 32f);
                    else arg = s.trim();
                } catch (NumberFormatException ignored) { }
            });
            ax += 74;
        }
        // cooldown seconds + trigger chance %
        EditBox cd = addRenderableWidget(new FlatEdit(font, ax, ty, 64, 18, Component.literal("cd")));
        cd.setValue(cooldown > 0 ? String.valueOf(cooldown) : "");
        cd.setHint(Component.translatable("gui.forbiddennpc.convo.cooldown").withStyle(ChatFormatting.DARK_GRAY));
        cd.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.cooldown_hint")));
        cd.setResponder(s -> {
            // Blank clears the cooldown to 0; a number is clamped to 0..86400 seconds, and other
            // text leaves the value unchanged.
            try { cooldown = s.isBlank() ? 0 : Mth.clamp(Integer.parseInt(s.trim()), 0, 86400); }
            catch (NumberFormatException ignored) { }
        });
        ax += 68;
        EditBox ch = addRenderableWidget(new FlatEdit(font, ax, ty, 48, 18, Component.literal("%")));
        // A chance of 100 shows as an empty box with a "100%" hint.
        ch.setValue(chance < 100 ? String.valueOf(chance) : "");
        ch.setHint(Component.literal("100%").withStyle(ChatFormatting.DARK_GRAY));
        ch.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.chance_hint")));
        ch.setResponder(s -> {
            // A trailing percent sign is accepted, so "50%" sets 50; blank restores 100.
            try { chance = s.isBlank() ? 100 : Mth.clamp(Integer.parseInt(s.replace("%", "").trim()), 0, 100); }
            catch (NumberFormatException ignored) { }
        });
        ax += 52;
        // Cond: extra condition gating the trigger
        EditBox cond = addRenderableWidget(new FlatEdit(font, ax, ty,
                left + w - pad - ax, 18, Component.literal("cond")));
        cond.setMaxLength(256);
        cond.setValue(this.cond);
        cond.setHint(Component.translatable("gui.forbiddennpc.convo.cond").withStyle(ChatFormatting.DARK_GRAY));
        cond.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
        // Saved only when non-empty after trimming.
        cond.setResponder(s -> this.cond = s.trim());
        ty += 22;
        // -- behavior toggles: explicit ON/OFF chips, evenly spaced (5
        // columns incl. Example) --
        int tw = (inner - 12) / 5, tx = left + pad;
        // While walk is on, face and approach show as off and are disabled, but their stored flags
        // survive; save ignores them in that mode.
        toggle(tx, ty, tw, "face", face && !walk, () -> face = !face).active = !walk;
        toggle(tx += tw + 3, ty, tw, "approach", approach && !walk, () -> approach = !approach).active = !walk;
        toggle(tx += tw + 3, ty, tw, "walk", walk, () -> walk = !walk);
        // Disabled for MEET because save never writes Once for that trigger.
        toggle(tx += tw + 3, ty, tw, "once", once, () -> once = !once).active = !on.equals("MEET");
        // cycle through example conversations (replaces the current lines)
        addRenderableWidget(FlatButton.of(Component.literal("✦ ")
                        .append(Component.translatable("gui.forbiddennpc.convo.example")), b -> {
                    // The counter starts at -1, so the first press loads example 0 and later
                    // presses cycle through 0..3.
                    example = (example + 1) % 4;
                    lines.clear();
                    // Each example is one translated string with lines separated by '|'.
                    String[] exampleLines = Component.translatable("gui.forbiddennpc.convo.ex" + example).getString().split("\\|");
                    for (int i = 0; i < exampleLines.length; i++) {
                        // speakers alternate between this NPC and the first partner
                        Line line = new Line(i % 2 == 0 ? 0 : Math.min(1, people.size()));
                        line.text = exampleLines[i].trim();
                        // A recognised effect prefix moves into fx: "{shout}Hey" becomes fx
                        // "shout" and text "Hey".
                        for (String fx : FX) if (!fx.isEmpty() && line.text.startsWith("{" + fx + "}")) {
                            line.fx = fx;
                            line.text = line.text.substring(fx.length() + 2);
                        }
                        lines.add(line);
                    }
                    rebuildWidgets();
                }).bounds(tx + tw + 3, ty, tw, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.example_hint"))).build());

        // -- chat log --
        chatTop = ty + 34;
        chatBottom = top + h - 34;
        // Bubbles take 56% of the inner width; bubbleTop advances one ROW per line and ends as the
        // content height.
        int textW = (int) (inner * 0.56f), bubbleTop = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            final int idx = i;
            // Lines by any partner sit on the right with their tools to the left of the bubble;
            // this NPC's lines sit on the left.
            boolean npc = line.who > 0;
            int avatarX = npc ? left + w - pad - 20 : left + pad;
            // speaker swap — left click cycles, shift+click jumps backwards
            row(FlatButton.of(Component.empty(), b -> {
                        // Shift adds people.size(), i.e. one step back modulo people.size() + 1:
                        // with two partners, speaker 0 goes to 2.
                        line.who = (line.who + (hasShiftDown() ? people.size() : 1)) % (people.size() + 1);
                        rebuildWidgets();
                    }).bounds(avatarX, 0, 20, 20).style(FlatButton.Style.GHOST)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.swap"))).build(), bubbleTop);
            int bx = npc ? avatarX - 4 - textW : left + pad + 24;
            // The text box is inset 4 pixels inside the bubble drawn by render, which has the same
            // x and width.
            EditBox box = row(new FlatEdit(font, bx + 4, 0, textW - 8, 18, Component.literal("line")), bubbleTop + 1);
            box.setMaxLength(256);
            box.setValue(line.text);
            box.setHint(Component.translatable("gui.forbiddennpc.convo.line").withStyle(ChatFormatting.DARK_GRAY));
            // Typing writes into the Line without rebuilding, so the box keeps focus while the
            // user types.
            box.setResponder(s -> line.text = s);
            // The tool strip is 114 pixels wide: six 18-pixel buttons at 19-pixel steps, placed on
            // the side away from the avatar.
            int tools = npc ? bx - 4 - 114 : bx + textW + 4;
            // mood / anim / fx / pause cyclers — click to step, icon reflects state
            row(tool(tools, moodIcon(line.mood), !line.mood.isEmpty(),
                    Component.translatable("gui.forbiddennpc.convo.mood",
                            Component.translatable(line.mood.isEmpty() ? "gui.forbiddennpc.convo.none" : "gui.forbiddennpc.mood." + line.mood)),
                    () -> line.mood = next(MOODS, line.mood)), bubbleTop + 1);
            row(tool(tools + 19, line.anim.isEmpty() ? "✋" : "★", !line.anim.isEmpty(),
                    Component.translatable("gui.forbiddennpc.convo.anim",
                            line.anim.isEmpty() ? Component.translatable("gui.forbiddennpc.convo.none") : Component.literal(line.anim)),
                    () -> line.anim = next(ANIMS, line.anim)), bubbleTop + 1);
            row(tool(tools + 38, fxIcon(line.fx), !line.fx.isEmpty(),
                    Component.translatable("gui.forbiddennpc.convo.fx",
                            Component.translatable("gui.forbiddennpc.fx." + (line.fx.isEmpty() ? "none" : line.fx))),
                    () -> line.fx = next(FX, line.fx)), bubbleTop + 1);
            // With a pause set, the button shows its seconds through fmt instead of the clock
            // glyph.
            row(tool(tools + 57, line.pause <= 0 ? "⏱" : fmt(line.pause), line.pause > 0,
                    Component.translatable("gui.forbiddennpc.convo.pause", fmt(line.pause)),
                    () -> { int pi = 0; for (int j = 0; j < PAUSES.length; j++) if (Math.abs(PAUSES[j] - line.pause) < 0.01f) pi = j;
                        line.pause = PAUSES[(pi + 1) % PAUSES.length]; }), bubbleTop + 1);
            // move the line up one place
            row(tool(tools + 76, "↑", false, Component.translatable("gui.forbiddennpc.convo.up"),
                    () -> { if (idx > 0) lines.add(idx - 1, lines.remove(idx)); }), bubbleTop + 1)
                    .active = idx > 0;
            // Deletes by captured index and rebuilds at once, so no widget keeps a stale position.
            row(FlatButton.of(Component.literal("✖"), b -> { lines.remove(idx); rebuildWidgets(); })
                    .bounds(tools + 95, 0, 18, 18).style(FlatButton.Style.DANGER).build(), bubbleTop + 1);
            bubbleTop += ROW;
        }
        // contentH bounds how far applyScroll lets the chat scroll.
        contentH = bubbleTop;
        applyScroll();

        // -- bottom bar (fixed, never scrolls) --
        int by = top + h - 28;
        // One "+ speaker" button per slot, at least 60 wide, sharing the space left of the play
        // and save buttons: inner 580 with two slots gives 182 each.
        int n = people.size() + 1, aw = Math.max(60, (inner - 208 - n * 4) / n), x = left + pad;
        for (int i = 0; i < n; i++) {
            final int s = i;
            addRenderableWidget(FlatButton.of(Component.literal("+ " + who(s))
                            .withStyle(st -> st.withColor(COLORS[s % COLORS.length] & 0xFFFFFF)),
                    b -> addLine(s)).bounds(x, by, aw, 20).build());
            x += aw + 4;
        }
        // Play and save need the first partner loaded nearby, since the saved steps address
        // partners by name.
        boolean ready = !people.isEmpty() && find(people.get(0)) != null;
        FlatButton play = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.play"),
                        b -> save(false)).bounds(left + w - pad - 204, by, 100, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.play_hint"))).build());
        play.active = ready;
        FlatButton done = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.save"),
                        b -> save(true)).bounds(left + w - pad - 100, by, 100, 20).style(FlatButton.Style.PRIMARY).build());
        done.active = ready;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.cancel"),
                b -> onClose()).bounds(left + w - 66, top + 4, 60, 16).build());
    }

    /** Next loaded NPC after {@code current}, skipping ones already in the
     *  conversation. */
    private String nextNear(String current) {
        // With nobody nearby the current name is returned unchanged.
        if (near.isEmpty()) return current;
        int i = -1;
        // Keeps the last case-insensitive match; -1 if none, so the first step below lands on the
        // nearest NPC.
        for (int j = 0; j < near.size(); j++) if (name(near.get(j)).equalsIgnoreCase(current)) i = j;
        // Tries every nearby NPC once, starting after the current one and wrapping around.
        for (int step = 1; step <= near.size(); step++) {
            String cand = name(near.get((i + step + near.size()) % near.size()));
            // Accepting the current name lets a chip keep its person when every other nearby NPC
            // is already taken.
            if (cand.equalsIgnoreCase(current) || !people.contains(cand)) return cand;
        }
        return current;
    }

    /** Small glyph toggle; highlight mirrors its state. */
    private FlatButton tool(int x, String icon, boolean on, Component tip, Runnable click) {
        // Runs the state change and then rebuilds, so the icon and highlight are recomputed from
        // the new state.
        FlatButton b = FlatButton.of(Component.literal(icon), w -> { click.run(); rebuildWidgets(); })
                .bounds(x, 0, 18, 18).tooltip(Tooltip.create(tip)).build();
        b.setSelected(on);
        return b;
    }

    /** Registered ON/OFF behavior chip — check mark when active, cross
     *  when off. */
    private FlatButton toggle(int x, int y, int bw, String key, boolean on, Runnable click) {
        // Unlike tool(), the chip is registered directly as a fixed widget, not as a scrolling
        // row.
        FlatButton b = addRenderableWidget(FlatButton.of(
                        Component.literal(on ? "✔ " : "✖ ")
                                .append(Component.translatable("gui.forbiddennpc.convo." + key)),
                        w -> { click.run(); rebuildWidgets(); })
                .bounds(x, y, bw, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo." + key + "_hint"))).build());
        b.setSelected(on);
        return b;
    }

    private static String fmt(float s) {
        // Whole numbers print without a decimal (2.0 -> "2"); others keep it (0.5 -> "0.5").
        return s == Math.round(s) ? String.valueOf(Math.round(s)) : String.valueOf(s);
    }

    private static String next(String[] options, String current) {
        // An unknown value gives index -1, so the result is options[0], the "none" entry.
        int i = Arrays.asList(options).indexOf(current);
        return options[(i + 1) % options.length];
    }

    /** Button glyph for a mood. */
    private static String moodIcon(String mood) {
        return switch (mood) {
            case "happy" -> "☺";
            case "sad" -> "☹";
            case "angry" -> "☠";
            case "surprised" -> "!";
            case "sleepy" -> "z";
            case "wink" -> ";)";
            default -> "○";
        };
    }

    /** Glyph for a per-line text effect. */
    static String fxIcon(String fx) {
        return switch (fx) {
            case "shout" -> "‼";
            case "whisper" -> "…";
            case "shake" -> "⌇";
            case "wave" -> "∿";
            case "rainbow" -> "❀";
            case "slow" -> "⌛";
            default -> "A"; // no effect (reads as plain text)
        };
    }

    private void addLine(int who) {
        Line line = new Line(who);
        lines.add(line);
        // The huge value is clamped by applyScroll during the rebuild to the largest valid offset,
        // i.e. the bottom of the chat.
        scroll = 1.0E9; // jump to the newest bubble
        rebuildWidgets();
    }

    /** Clamps the scroll, moves the scrollable rows and hides those outside
     *  the chat area. */
    private void applyScroll() {
        int viewH = chatBottom - chatTop;
        // With a 300-pixel view and 10 lines (260 pixels of content), the maximum is 0, so short
        // chats never scroll.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - viewH));
        for (int i = 0; i < rows.size(); i++) {
            AbstractWidget r = rows.get(i);
            int y = chatTop + rowBase.get(i) - (int) scroll;
            r.setY(y);
            // Only rows lying fully inside the view (1-pixel tolerance) are shown; hidden widgets
            // are neither drawn nor clickable.
            r.visible = y >= chatTop - 1 && y + r.getHeight() <= chatBottom + 1;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row; scrolling up (positive dy) lowers the offset toward the
        // top.
        scroll -= dy * ROW;
        applyScroll();
        return true;
    }

    private void save(boolean close) {
        NpcEntity self = ClientNpcState.selected();
        // Does nothing without a selected NPC or at least one partner.
        if (self == null || people.isEmpty()) return;
        String mine = name(self);
        List<String> everyone = new ArrayList<>();
        everyone.add(mine);
        // everyone.get(slot) resolves any speaker slot to a name; slot 0 is this NPC.
        everyone.addAll(people); // index = speaker slot

        ListTag steps = new ListTag();
        // estimated length of the conversation in ticks
        int dur = 40;
        // Base 40 ticks plus, per line, 50 + 2 per character + (pause + gap) * 20: "Hi there" with
        // a 1 s pause and no gap adds 50 + 16 + 20 = 86, giving 126.
        for (Line l : lines) dur += 50 + l.text.length() * 2 + Math.round((l.pause + gap) * 20f);
        // walk up to the first partner before talking
        if (approach && !walk) {
            // The approach step is first in the list, so it runs before any facing or dialogue.
            CompoundTag walkStep = step("walk");
            walkStep.putString("To", "npc:" + people.get(0));
            walkStep.putFloat("Max", 15f);
            steps.add(walkStep);
        }
        // everyone faces the conversation while talking
        if (face && !walk) for (int i = 0; i < everyone.size(); i++) {
            // This NPC faces the first partner and every partner faces this NPC, each for the
            // estimated duration in seconds.
            CompoundTag look = step("face");
            look.putString("Target", everyone.get(i == 0 ? 1 : 0));
            look.putFloat("Sec", dur / 20f);
            if (i > 0) look.putString("Npc", everyone.get(i));
            steps.add(look);
        }
        // Mood/anim steps are only written for lines that set them.
        boolean[] posed = new boolean[everyone.size()];
        // Steps follow line order: an optional mood, an optional animation, the say step, then an
        // optional wait.
        for (Line line : lines) {
            // Blank lines produce no steps but are still saved in the Convo lines below, so they
            // reappear in the editor.
            if (line.text.isBlank()) continue;
            int me = Mth.clamp(line.who, 0, everyone.size() - 1);
            // A null actor means the step applies to this NPC, so no "Npc" key is written.
            String actor = me == 0 ? null : everyone.get(me);
            if (!line.mood.isEmpty()) {
                CompoundTag m = step("mood");
                m.putString("Mood", line.mood);
                if (actor != null) m.putString("Npc", actor);
                steps.add(m);
                // Only moods mark a speaker as posed; animations are not reset afterwards.
                posed[me] = true;
            }
            if (!line.anim.isEmpty()) {
                CompoundTag a = step("anim");
                a.putString("Name", line.anim);
                if (actor != null) a.putString("Npc", actor);
                steps.add(a);
            }
            CompoundTag say = step("say");
            // per-line text effect as a {fx} prefix
            say.putString("Text", (line.fx.isEmpty() ? "" : "{" + line.fx + "}") + line.text.trim());
            if (actor != null) say.putString("Npc", actor);
            say.putBoolean("Wait", true); // line finishes before the next starts
            steps.add(say);
            // The global gap is added to each line's own pause, and a wait step is written only
            // when the sum is positive.
            float line_pause = line.pause + gap;
            if (line_pause > 0) {
                CompoundTag wait = step("wait");
                wait.putFloat("Sec", line_pause);
                steps.add(wait);
            }
        }
        // After the last line, the mood is cleared for each speaker whose mood was changed,
        // leaving the others alone.
        for (int i = 0; i < posed.length; i++) {
            if (!posed[i]) continue;
            CompoundTag m = step("mood"); // only clear expressions we set
            m.putString("Mood", "");
            if (i > 0) m.putString("Npc", everyone.get(i));
            steps.add(m);
        }

        CompoundTag convo = new CompoundTag();
        // The Convo tag mirrors what the constructor reads back: Partner, Others, Face, Approach,
        // Walk, Gap and Lines.
        convo.putString("Partner", people.get(0));
        if (people.size() > 1) {
            ListTag others = new ListTag();
            for (int i = 1; i < people.size(); i++) others.add(StringTag.valueOf(people.get(i)));
            convo.put("Others", others);
        }
        convo.putBoolean("Face", face);
        convo.putBoolean("Approach", approach);
        if (walk) convo.putBoolean("Walk", true);
        if (gap > 0) convo.putFloat("Gap", gap);
        ListTag dialogue = new ListTag();
        for (Line line : lines) {
            CompoundTag l = new CompoundTag();
            // Slot 1 writes both the legacy flag and S; on load S takes precedence, and slot 0
            // writes neither, which reads back as 0.
            if (line.who == 1) l.putBoolean("B", true); // legacy speaker flag
            if (line.who > 0) l.putInt("S", line.who); // speaker slot
            l.putString("Text", line.text);
            if (!line.mood.isEmpty()) l.putString("Mood", line.mood);
            if (!line.anim.isEmpty()) l.putString("Anim", line.anim);
            if (!line.fx.isEmpty()) l.putString("Fx", line.fx);
            if (line.pause > 0) l.putFloat("Pause", line.pause);
            dialogue.add(l);
        }
        convo.put("Lines", dialogue);

        // Works on a copy so the shared data changes only when the result is put back below.
        ListTag scripts = ClientNpcState.data.getList("Scripts", Tag.TAG_COMPOUND).copy();
        // edit in place; new conversations are appended
        CompoundTag s = index >= 0 && index < scripts.size() ? scripts.getCompound(index) : new CompoundTag();
        if (!s.contains("Name")) {
            // The name comes from the first partner, lowercased with other characters dropped:
            // "Bob Smith" gives "talk_bobsmith", then "talk_bobsmith2", "talk_bobsmith3" if taken.
            String base = "talk_" + people.get(0).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            String nm = base;
            int n = 2;
            Set<String> taken = new HashSet<>();
            for (int i = 0; i < scripts.size(); i++) taken.add(scripts.getCompound(i).getString("Name"));
            while (taken.contains(nm)) nm = base + (n++);
            s.putString("Name", nm);
        }
        s.putString("On", on);
        // Wipe every trigger field first, then write only the chosen On's.
        for (String k : new String[] { "Arg", "Every", "Range", "Once", "Override", "Cooldown", "Chance", "Cond", "Hold" }) s.remove(k);
        if (on.equals("TIMER")) s.putInt("Every", every);
        if (on.equals("NEAR") || on.equals("MEET")) s.putFloat("Range", range);
        // The text argument is kept only for triggers that use one, and only when non-empty.
        if ((on.equals("TIME") || on.equals("SIGNAL") || on.equals("NODE") || on.equals("POINT"))
                && !arg.isEmpty()) s.putString("Arg", arg);
        // Once is stored for every trigger except MEET, which ignores the toggle.
        if (once && !on.equals("MEET")) s.putBoolean("Once", true);
        // Click-triggered conversations are saved with Override set.
        if (on.equals("CLICK")) s.putBoolean("Override", true);
        if (cooldown > 0) s.putInt("Cooldown", cooldown);
        if (chance < 100) s.putInt("Chance", chance);
        if (!cond.isEmpty()) s.putString("Cond", cond);
        // Walking conversations are saved with Hold explicitly false.
        if (walk) s.putBoolean("Hold", false);
        s.put("Steps", steps);
        s.put("Convo", convo);
        // When the list is full, the method returns before storing or sending anything, and the
        // screen stays open.
        if (index < 0) {
            // New conversation: append, capped at 32 scripts.
            if (scripts.size() >= NpcScripts.MAX) return;
            scripts.add(s);
            // Remembering the new position makes a later play or save update this entry instead of
            // appending a duplicate.
            index = scripts.size() - 1;
        }
        // The local state and the payload each get their own list, so neither change affects the
        // other.
        ClientNpcState.data.put("Scripts", scripts.copy()); // instant local apply

        CompoundTag payload = new CompoundTag();
        payload.put("Scripts", scripts);
        // Play keeps the screen open and asks for the script to run by name right after saving.
        if (!close) payload.putString("RunScript", s.getString("Name")); // play it right away
        ClientNpcState.send(payload);
        if (close) minecraft.setScreen(parent);
    }

    /**
     * Creates a step tag whose "Do" value names the action; callers add the action's parameters.
     */
    private static CompoundTag step(String flag) {
        CompoundTag c = new CompoundTag();
        c.putString("Do", flag);
        return c;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        renderTransparentBackground(g);
        // Dims the world behind, then draws the panel frame at the bounds computed in init.
        Panel.frame(g, left, top, w, h);
    }

    /**
     * Draws a framed square holding an NPC's face from its 64x64 skin: the 8x8 face at (8,8), then
     * the blended hat layer at (40,8) on top; a missing entity shows "?".
     */
    private void head(GuiGraphics g, @Nullable NpcEntity e, int x, int y, int size) {
        Panel.round(g, x - 1, y - 1, size + 2, size + 2, 0xFF1A1D24, Panel.LINE);
        if (e == null) {
            g.drawCenteredString(font, "?", x + size / 2, y + size / 2 - 4, Panel.MUTED);
            return;
        }
        ResourceLocation skin = NpcSkins.skinFor(e);
        RenderSystem.enableBlend();
        g.blit(skin, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        g.blit(skin, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
        RenderSystem.disableBlend();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Background and the chat bubbles are drawn before the widgets, so text boxes appear on
        // top of their bubbles.
        renderBackground(g, mx, my, partial);
        NpcEntity self = ClientNpcState.selected();
        // header
        g.drawString(font, Component.literal("❝ ").append(title), left + 10, top + 8, Panel.TITLE, false);

        head(g, self, left + 10, top + 25, 18); // this NPC's head
        g.drawString(font, font.plainSubstrByWidth(name(self), 86), left + 32, top + 30, COLORS[0], false);
        // Head positions repeat init's chip layout (width, remove button, spacing) so each head
        // lands inside its chip.
        int hx = left + 130;
        for (int i = 0; i < people.size(); i++) {
            int pw = Math.min(110, font.width(people.get(i)) + 36);
            head(g, find(people.get(i)), hx + 3, top + 26, 16);
            hx += pw + 1 + (people.size() > 1 ? 16 : 0) + 3;
        }

        // chat area
        g.enableScissor(left + 4, chatTop - 2, left + w - 4, chatBottom + 2);
        // Equals textW from init, since inner there is w - 20, keeping bubbles and text boxes
        // aligned.
        int bubbleW = (int) ((w - 20) * 0.56f);
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // Uses the same offset as the row widgets: line i sits at i * ROW minus the scroll.
            int y = chatTop + i * ROW - (int) scroll;
            // Lines fully outside the view are skipped; partly visible ones are cut off by the
            // scissor.
            if (y > chatBottom || y < chatTop - ROW) continue;
            boolean npc = line.who > 0;
            int ax = npc ? left + w - 10 - 20 : left + 10;
            head(g, ent(line.who), ax + 2, y + 2, 16);
            int bx = npc ? ax - 4 - bubbleW : left + 10 + 24;
            // bubble tinted by speaker color
            int s = line.who % COLORS.length;
            // The colour comes from the speaker slot modulo the palette size, matching the chip
            // and bottom-bar colours.
            Panel.round(g, bx, y - 1, bubbleW, 22, FILLS[s], COLORS[s]);
            int tailX = npc ? bx + bubbleW : bx - 3;
            g.fill(tailX, y + 7, tailX + 3, y + 9, COLORS[s]); // bubble tail
            // A faint divider under the bubble marks lines that hold a pause.
            if (line.pause > 0) g.fill(left + w / 2 - 10, y + 22, left + w / 2 + 10, y + 23, 0x40FFFFFF);
        }
        if (lines.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.convo.empty"),
                    left + w / 2, chatTop + 30, Panel.MUTED);
        }
        g.disableScissor();

        // Warns when no other NPC was found nearby, since a partner is then impossible to pick and
        // saving stays disabled.
        if (near.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.convo.nobody"),
                    left + w / 2, chatTop + 50, 0xFFFF8080);
        }
        // trigger / walk explanation above the chat
        if (on.equals("MEET") || on.equals("POINT") || walk) {
            Component info = Component.translatable(walk ? "gui.forbiddennpc.convo.walk_info"
                    : on.equals("MEET") ? "gui.forbiddennpc.convo.meet_info" : "gui.forbiddennpc.convo.point_info");
            g.drawString(font, font.plainSubstrByWidth(info.getString(), w - 20), left + 10,
                    chatTop - 12, 0xFF7CE0A8, false);
        }
        // Paint order: fixed widgets first, then the scrollable rows clipped
        // to the chat area.
        for (var widget : renderables) {
            // Fixed widgets are drawn unclipped; scrolling rows are skipped here and drawn clipped
            // below.
            if (widget instanceof AbstractWidget aw && rows.contains(aw)) continue;
            widget.render(g, mx, my, partial);
        }
        g.enableScissor(left + 4, chatTop - 2, left + w - 4, chatBottom + 2);
        // Rows hidden by applyScroll are not drawn; partly visible ones are clipped to the chat
        // area.
        for (AbstractWidget row : rows) row.render(g, mx, my, partial);
        g.disableScissor();
    }

    @Override
    public void onClose() {
        // Leaves without saving; edits made since the last save are discarded.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }
}
