package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.PathRecorder;
import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.path.NpcPath;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The NPC editor screen. Controls send small NBT patches to the server through ClientNpcState.
 */
public class NpcScreen extends Screen {

    private int cx;
    private int cw;
    private Button walking;
    private String busyValue;
    /** Set after the first click on "clear path"; the second click actually clears. */
    private boolean confirmClear;
    private static final CallMode[] CALL_MODES;
    /** Local copy of the schedule being edited, loaded lazily from the client data. */
    private NpcSchedule scheduleDraft;
    /** Selected schedule row, -1 = none. */
    private static int planSel;
    private boolean rebuildOnData;

    private enum CallMode {
        OFF,
        SPEAK,
        WALK
    }

    // ------------------------------------------------------------ Path

    private void initPath() {
        NpcPath ps = ClientNpcState.path();
        int h = half();
        section("gui.forbiddennpc.sec.path", 0);
        tabClipboard("path");
        add(FlatCycle.builder((NpcPath.Mode m) -> Component.translatable("gui.forbiddennpc.mode." + m.id()))
                .withValues(NpcPath.Mode.values()).withInitialValue(ps.mode())
                .create(cx, y(14), h, 20, Component.translatable("gui.forbiddennpc.mode"), (c, m) -> {
                    CompoundTag t = new CompoundTag();
                    t.putString("Mode", m.name());
                    ClientNpcState.send(t);
                }));
        walking = add(FlatButton.of(walkingLabel(), b -> {
            // The local flag is flipped before sending, so a quick second click toggles from the
            // new value without waiting for the server.
            boolean on = !ClientNpcState.data.getBoolean("Walking");
            ClientNpcState.data.putBoolean("Walking", on);
            edit("Walking", on);
            b.setMessage(walkingLabel());
        }).bounds(x2(), y(14), h, 20).build());
        add(new ValueSlider(cx, y(38), cw, 0.5, 10.0, 0.5, ClientNpcState.speed(),
                v -> Component.translatable("gui.forbiddennpc.speed", String.format(Locale.ROOT, "%.1f", v)),
                v -> {
                    CompoundTag t = new CompoundTag();
                    t.putFloat("Speed", (float) v);
                    // Speed is also written into the local data, so a rebuilt screen starts from
                    // the new value. Smooth below is only sent.
                    ClientNpcState.data.putFloat("Speed", (float) v);
                    ClientNpcState.send(t);
                }));
        // The label shows the fraction as a percentage, so 0.35 reads 35.
        add(new ValueSlider(cx, y(62), cw, 0.0, 1.0, 0.05, ps.smooth(),
                v -> Component.translatable("gui.forbiddennpc.smooth", Math.round(v * 100.0)),
                v -> {
                    CompoundTag t = new CompoundTag();
                    t.putFloat("Smooth", (float) v);
                    ClientNpcState.send(t);
                }));

        section("gui.forbiddennpc.sec.edit", 90);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.edit_path"), b -> {
            // Text fields are saved before the screen closes, because closing would otherwise drop
            // unsent edits.
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.PATH);
            minecraft.setScreen(null);
        }).bounds(cx, y(104), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.edit_path_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.record_path"), b -> {
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            minecraft.setScreen(null);
        }).bounds(x2(), y(104), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.record_path_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.restart"), b -> edit("Restart", true))
                .bounds(cx, y(128), h, 20).build());
        // Two-step clear: the first click only asks for confirmation.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clear_path"), b -> {
            if (!confirmClear) {
                confirmClear = true;
                b.setMessage(Component.translatable("gui.forbiddennpc.remove_confirm"));
                return;
            }
            // The flag is reset so every later clear again needs two clicks.
            confirmClear = false;
            // The undo step is pushed before the clearing edit, so it holds the path as it was.
            ClientNpcState.pushUndo();
            edit("ClearPath", true);
            b.setMessage(Component.translatable("gui.forbiddennpc.clear_path"));
        }).bounds(x2(), y(128), h, 20).style(FlatButton.Style.DANGER).build());
        add(FlatCycle.onOffBuilder(ClientNpcState.ghost)
                .create(cx, y(152), cw, 20, Component.translatable("gui.forbiddennpc.ghost"),
                        (c, v) -> ClientNpcState.ghost = v));
        label(() -> Component.translatable("gui.forbiddennpc.points",
                ClientNpcState.path().size()), cx, 180, Panel.TEXT, 0);
        label(() -> Component.translatable("gui.forbiddennpc.path.hint"), cx, 194, Panel.MUTED, cw);

        section("gui.forbiddennpc.sec.path_tools", 230);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.reverse"), b -> edit("ReversePath", true))
                .bounds(cx, y(244), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.path.reverse_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.ground"), b -> edit("GroundPath", true))
                .bounds(x2(), y(244), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.path.ground_hint"))).build());
        // The slider is only read by Apply, which sends the wait (in ticks) for every waypoint.
        ValueSlider waits = add(new ValueSlider(cx, y(268), cw - 70, 0, 30, 0.5, 0,
                v -> Component.translatable("gui.forbiddennpc.path.all_waits", String.format(Locale.ROOT, "%.1f", v)),
                v -> { }));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.apply"), b -> {
            CompoundTag t = new CompoundTag();
            // The slider is in seconds and the server gets ticks at 20 per second, so 2.5 becomes
            // 50. Math.round keeps 0.05 becomes 1 instead of truncating to 0.
            t.putInt("AllWaits", (int) Math.round(waits.get() * 20.0));
            // The undo step is pushed before the waits are overwritten on every waypoint.
            ClientNpcState.pushUndo();
            ClientNpcState.send(t);
        }).bounds(cx + cw - 66, y(268), 66, 20).style(FlatButton.Style.PRIMARY).build());

        section("gui.forbiddennpc.sec.clip", 300);
        // This is read once when the widgets are built. The active flags below depend on it and
        // stay as they are until the screen is rebuilt.
        int clipFrames = ClientNpcState.data.getInt("ClipFrames");

        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clip.record"), b -> {
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            // Recording starts only after switching to RECORD mode, and the screen is closed so
            // the player can move.
            PathRecorder.start("path", true);
            minecraft.setScreen(null);
        }).bounds(cx, y(314), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.clip.record_hint"))).build());
        // Play, loop and clear only make sense when a clip exists.
        add(FlatCycle.onOffBuilder(ClientNpcState.data.getBoolean("ClipPlay"))
                        .create(x2(), y(314), h, 20, Component.translatable("gui.forbiddennpc.clip.play"),
                                (c, b) -> edit("ClipPlay", b)))
                .active = clipFrames > 0;
        // A missing ClipLoop key counts as on. getBoolean alone would report false.
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("ClipLoop")
                        || ClientNpcState.data.getBoolean("ClipLoop"))
                .create(cx, y(338), h, 20, Component.translatable("gui.forbiddennpc.clip.loop"),
                        (c, b) -> edit("ClipLoop", b))).active = clipFrames > 0;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clip.clear"), b -> {
            edit("ClearClip", true);
            // Clearing changes ClipFrames, and the play, loop and clear buttons were enabled from
            // the old count. Rebuilding after the next data update recomputes them.
            rebuildOnData = true;
        }).bounds(x2(), y(338), h, 20).style(FlatButton.Style.DANGER).build()).active = clipFrames > 0;

        label(() -> {
            // This is read again on every render, unlike clipFrames above, so the text follows the
            // data as it changes.
            int f = ClientNpcState.data.getInt("ClipFrames");
            // The frame count is divided by 10 and shown with one decimal, so 35 frames display as
            // "3.5".
            return f > 0 ? Component.translatable("gui.forbiddennpc.clip.info",
                    String.format(Locale.ROOT, "%.1f", f / 10f))
                    : Component.translatable("gui.forbiddennpc.clip.none");
        }, cx, 364, Panel.MUTED, cw);
    }

    // ------------------------------------------------------------ Behavior

    private void initBehavior() {
        CompoundTag b = behavior();
        int h = half();
        int x2 = x2();
        section("gui.forbiddennpc.sec.look", 0);
        tabClipboard("behavior");
        add(enumCycle(cx, y(14), cw, NpcBehavior.Look.values(), b.getString("Look"),
                NpcBehavior.Look.PLAYERS, "gui.forbiddennpc.look_mode",
                v -> behaviorEdit(t -> t.putString("Look", v.name()))));
        // Each slider falls back to its own default when the key is missing, because getInt would
        // give 0, which lies outside every slider's range.
        add(new ValueSlider(cx, y(38), h, 1, 32, 1, b.contains("Notice") ? b.getInt("Notice") : 8,
                v -> Component.translatable("gui.forbiddennpc.notice", (int) v),
                v -> behaviorEdit(t -> t.putInt("Notice", (int) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.notice_hint")));
        add(new ValueSlider(x2, y(38), h, 2, 32, 1, b.contains("WanderRadius") ? b.getInt("WanderRadius") : 6,
                v -> Component.translatable("gui.forbiddennpc.wander_radius", (int) v),
                v -> behaviorEdit(t -> t.putInt("WanderRadius", (int) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wander_hint")));
        section("gui.forbiddennpc.sec.move", 66);
        add(enumCycle(cx, y(80), h, NpcBehavior.Idle.values(), b.getString("Idle"), NpcBehavior.Idle.STAND,
                "gui.forbiddennpc.idle", v -> behaviorEdit(t -> t.putString("Idle", v.name()))));
        add(enumCycle(x2, y(80), h, NpcBehavior.Walking.values(), b.getString("WhenWalking"), NpcBehavior.Walking.STOP,
                "gui.forbiddennpc.when_walking", v -> behaviorEdit(t -> t.putString("WhenWalking", v.name()))));
        // The busy text lives in busyValue rather than only in the widget, so it survives
        // rebuildWidgets.
        EditBox busy = add(new FlatEdit(font, cx, y(104), cw, 20, Component.translatable("gui.forbiddennpc.busy_text")));
        busy.setMaxLength(128);
        // The value is set before the responder is attached, so filling the box does not feed back
        // into busyValue.
        busy.setValue(busyValue);
        busy.setResponder(v -> busyValue = v);
        busy.setHint(Component.translatable("gui.forbiddennpc.busy_text").withStyle(ChatFormatting.DARK_GRAY));
        busy.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.busy_text")));
        section("gui.forbiddennpc.sec.greet", 132);
        add(FlatCycle.onOffBuilder(b.getBoolean("Greet"))
                .create(cx, y(146), h, 20, Component.translatable("gui.forbiddennpc.greet"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Greet", bv))));
        add(new ValueSlider(x2, y(146), h, 1, 16, 1, b.contains("GreetRange") ? b.getInt("GreetRange") : 4,
                v -> Component.translatable("gui.forbiddennpc.greet_range", (int) v),
                v -> behaviorEdit(t -> t.putInt("GreetRange", (int) v))));
        // getInt returns 0 for a missing key, which selects OFF. Clamping to 0..2 keeps any stored
        // number a valid index, so 7 becomes 2 and -1 becomes 0.
        add(enumCycle(cx, y(170), h, CALL_MODES,
                CALL_MODES[Math.max(0, Math.min(2, b.getInt("CallOut")))].name(), CallMode.OFF,
                "gui.forbiddennpc.call_out",
                v -> behaviorEdit(t -> t.putInt("CallOut", v.ordinal()))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.call_out_hint")));
        add(new ValueSlider(x2, y(170), h, 3, 32, 1, b.contains("CallRange") ? b.getInt("CallRange") : 8,
                v -> Component.translatable("gui.forbiddennpc.call_range", (int) v),
                v -> behaviorEdit(t -> t.putInt("CallRange", (int) v))));
        section("gui.forbiddennpc.sec.combat", 198);
        add(FlatCycle.onOffBuilder(b.getBoolean("AttackMonsters"))
                .create(cx, y(212), h, 20, Component.translatable("gui.forbiddennpc.attack_monsters"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("AttackMonsters", bv))));
        add(FlatCycle.onOffBuilder(b.getBoolean("AttackPlayers"))
                .create(x2, y(212), h, 20, Component.translatable("gui.forbiddennpc.attack_players"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("AttackPlayers", bv))));
        add(FlatCycle.onOffBuilder(b.getBoolean("Retaliate"))
                .create(cx, y(236), h, 20, Component.translatable("gui.forbiddennpc.retaliate"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Retaliate", bv))));
        // Invulnerable defaults to on when the key is absent.
        add(FlatCycle.onOffBuilder(!b.contains("Invulnerable") || b.getBoolean("Invulnerable"))
                .create(x2, y(236), h, 20, Component.translatable("gui.forbiddennpc.invulnerable"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Invulnerable", bv))));
        add(new ValueSlider(cx, y(260), h, 1, 200, 1, b.contains("Health") ? b.getFloat("Health") : 20,
                v -> Component.translatable("gui.forbiddennpc.health", (int) v),
                v -> behaviorEdit(t -> t.putFloat("Health", (float) v))));
        add(new ValueSlider(x2, y(260), h, 0, 40, 0.5, b.contains("Damage") ? b.getFloat("Damage") : 3,
                v -> Component.translatable("gui.forbiddennpc.damage", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("Damage", (float) v))));
        // Respawn also defaults to on when the key is absent.
        add(FlatCycle.onOffBuilder(!b.contains("Respawn") || b.getBoolean("Respawn"))
                .create(cx, y(284), h, 20, Component.translatable("gui.forbiddennpc.respawn"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Respawn", bv))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.respawn_hint")));
        add(enumCycle(x2, y(284), h, NpcBehavior.Click.values(), b.getString("Click"), NpcBehavior.Click.AUTO,
                "gui.forbiddennpc.click", v -> behaviorEdit(t -> t.putString("Click", v.name()))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.click_hint")));

    }

    // --------------------------------------------------------------- Schedule

    private NpcSchedule schedule() {
        // The draft is loaded from the client data once and then kept across widget rebuilds.
        // Edits to it reach the server only through sendSchedule.
        if (scheduleDraft == null) {
            scheduleDraft = new NpcSchedule();
            scheduleDraft.load(ClientNpcState.data.getCompound("Schedule"));
        }
        return scheduleDraft;
    }

    private void sendSchedule() {
        CompoundTag t = new CompoundTag();
        t.put("Schedule", schedule().save());
        // The local data gets the same schedule, so the next load and rebuild see what was sent.
        ClientNpcState.data.put("Schedule", schedule().save());
        ClientNpcState.send(t);
    }

    private static NpcSchedule.Entry entry(int hour, int minute, NpcSchedule.Kind kind, String anim) {
        NpcSchedule.Entry e = new NpcSchedule.Entry();
        e.hour = hour;
        e.minute = minute;
        e.kind = kind;
        e.anim = anim;
        return e;
    }

    private void preset(String name) {
        NpcSchedule s = schedule();
        // A preset replaces the whole schedule rather than merging into it.
        s.entries.clear();
        switch (name) {
            // A default branch placed first is legal in a switch. Any name other than "craftsman"
            // or "guard" gets this plan.
            default -> {
                // Entries are added in time-of-day order.
                s.entries.add(entry(7, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(14, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(19, 0, NpcSchedule.Kind.STAND, ""));
                s.entries.add(entry(22, 0, NpcSchedule.Kind.SLEEP, ""));
            }
            case "craftsman" -> {
                s.entries.add(entry(6, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(7, 0, NpcSchedule.Kind.WORK, "hammer"));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(13, 0, NpcSchedule.Kind.WORK, "hammer"));
                s.entries.add(entry(18, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(21, 30, NpcSchedule.Kind.SLEEP, ""));
            }
            case "guard" -> {
                s.entries.add(entry(6, 0, NpcSchedule.Kind.PATH, ""));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(13, 0, NpcSchedule.Kind.PATH, ""));
                s.entries.add(entry(20, 0, NpcSchedule.Kind.STAND, "guard"));
            }
        }
        // The old row index may not exist in the new list, so the selection is cleared. planSel is
        // static and therefore shared by every open instance.
        planSel = -1;
        sendSchedule();
        // Rebuilding is what makes the schedule rows show the preset's entries.
        rebuildWidgets();
    }

    /** Formats minutes of the day as HH:MM. */
    private static Component timeText(int minutes) {
        // An input of 570 gives "09:30". Nothing wraps here, so 1500 would show as "25:00".
        return Component.literal(String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
    }
}
