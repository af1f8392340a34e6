/*
 * Runs a single path-editing session held in static state. start loads the target's saved
 * waypoints into the shared NpcPath, switches the client into path mode with the add tool, and
 * closes the screen. While the session is open, apply changes that path from edit tags, and
 * pushUndo and undo snapshot and restore it. finish copies the points back into the errand or
 * schedule entry and sends the updated owner data when the target still resolves. It then clears
 * the session and reopens the screen on the remembered tab. Only one target can be edited at a
 * time because PATH, UNDO, target and tab are shared.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.Waypoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Path editing for errands and schedule entries, using the path tools. An errand belongs to
 * either a dialog answer ({@code "dialog:node:answer"}) or a trading-table row
 * ({@code "trade:index"}); schedule entries use {@code "sched:index"}. The target prefix picks
 * the packet that saves the edited path.
 */
public final class ErrandEdit {
    /**
     * Checked only by the add and insert branch of apply; points loaded in start are added without
     * this cap.
     */
    public static final int MAX_POINTS = 64;

    /** Target being edited, or null. */
    @Nullable
    public static String target;
    /** Tab to return to when leaving. */
    private static int tab;

    private ErrandEdit() {}

    /**
     * One path shared by every session; start and cancel clear it instead of replacing it, so
     * callers of path() keep seeing the same object.
     */
    private static final NpcPath PATH = new NpcPath();
    /**
     * Serialized snapshots, newest first (push and pop at the head); pushUndo trims the tail so at
     * most 40 remain.
     */
    private static final Deque<CompoundTag> UNDO = new ArrayDeque<>();

    public static boolean active() {
        return target != null;
    }

    public static NpcPath path() {
        return PATH;
    }

    /** Errand of the target, or null ("node:answer" or "trade:index"). */
    @Nullable
    private static NpcErrand errand(String target, @Nullable NpcDialog[] fill) {
        // Splits on ':' so "trade:3" gives ["trade","3"]; any other prefix is read as a dialog
        // target with fields 1 and 2 as node and answer, so "dialog:2:0" picks node 2, answer 0.
        String[] f = target.split(":");
        // Missing fields and non-numeric indices throw and end in the catch, which returns null.
        try {
            if (f[0].equals("trade")) {
                ListTag rows = ClientNpcState.data.getList("TradeRows", Tag.TAG_COMPOUND);
                int row = Integer.parseInt(f[1]);
                return row < rows.size() ? NpcErrand.of(rows.getCompound(row).getCompound("Errand")) : null;
            }
            int nodeIndex = Integer.parseInt(f[1]);
            int answerIndex = Integer.parseInt(f[2]);
            NpcDialog dialog = new NpcDialog();
            // Loads a fresh dialog on each call, so the returned errand lives inside that copy;
            // finish edits it and then sends the whole copy.
            dialog.load(ClientNpcState.data.getCompound("Dialog"));
            if (nodeIndex >= dialog.nodes.size()
                    || answerIndex >= dialog.nodes.get(nodeIndex).answers.size()) return null;
            // Hands the loaded dialog back so the edited errand can be saved through its owner;
            // trade targets leave fill untouched.
            if (fill != null) fill[0] = dialog;
            return dialog.nodes.get(nodeIndex).answers.get(answerIndex).errand;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Schedule target: {@code "sched:<index>"}. */
    public static boolean sched() {
        return target != null && target.startsWith("sched:");
    }

    @Nullable
    private static NpcSchedule.Entry entry(String target, NpcSchedule schedule) {
        try {
            // Loads into the caller's schedule so finishSched can edit the returned entry and send
            // that same schedule.
            schedule.load(ClientNpcState.data.getCompound("Schedule"));
            // substring(6) skips "sched:", so "sched:4" gives index 4; a non-number throws and
            // yields null.
            int index = Integer.parseInt(target.substring(6));
            return index < schedule.entries.size() ? schedule.entries.get(index) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void startSched(String target, int tab) {
        NpcSchedule.Entry entry = entry(target, new NpcSchedule());
        // Unknown or out-of-range entry: nothing changes and the client stays in its current mode.
        if (entry == null) return;
        ClientNpcState.setMode(ClientNpcState.Mode.PATH);
        ErrandEdit.target = target;
        ErrandEdit.tab = tab;
        UNDO.clear();
        PATH.clear();
        // walk 2 loops, walk 1 ping-pongs, and any other value runs the path once.
        PATH.setMode(entry.walk == 2 ? NpcPath.Mode.LOOP
                : entry.walk == 1 ? NpcPath.Mode.PINGPONG : NpcPath.Mode.ONCE);
        for (Waypoint w : entry.editPoints()) PATH.add(w);
        ClientNpcState.tool = ClientNpcState.Tool.ADD;
        Minecraft mc = Minecraft.getInstance();
        // Closing the screen frees the world view for the path tools; the stored tab is used later
        // to reopen it.
        mc.setScreen(null);
        if (mc.player != null) mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.sched_edit_start"), true);
    }

    private static void finishSched(String target) {
        NpcSchedule schedule = new NpcSchedule();
        NpcSchedule.Entry entry = entry(target, schedule);
        // Copied before cancel() empties PATH, so way.size() still counts the saved points in the
        // message.
        List<Waypoint> way = new ArrayList<>(PATH.points());
        if (entry != null) {
            entry.setWay(way);
            // A sitting/sleeping entry with a facing block and no walk mode takes that spot
            // as its place (see {@link WorkSpots#seat}); sleep drops the facing.
            boolean seated = entry.kind == NpcSchedule.Kind.SLEEP
                    || entry.kind == NpcSchedule.Kind.SIT;
            if (seated && entry.face != null && entry.walk == 0) {
                entry.place = WorkSpots.seat(entry.face);
                if (entry.kind == NpcSchedule.Kind.SLEEP) entry.face = null;
            }
            ErrandEdit.target = null;
            WorkSpots.sendSchedule(schedule);
        }
        int backTo = tab;
        // Runs even when the entry no longer resolves: nothing is sent, but the client still
        // returns to normal mode and the screen reopens.
        cancel();
        ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player
                .displayClientMessage(Component.translatable("msg.forbiddennpc.errand_edit_saved", way.size()), true);
        ClientNpcState.pickTab = backTo;
        ClientEvents.reopen();
    }

    public static void start(String target, int tab) {
        // Schedule targets take their path mode from the entry's walk value; errands always edit
        // as ONCE.
        if (target.startsWith("sched:")) { startSched(target, tab); return; }
        NpcErrand errand = errand(target, null);
        // Unresolvable target: no session starts.
        if (errand == null) return;
        ClientNpcState.setMode(ClientNpcState.Mode.PATH);
        ErrandEdit.target = target;
        ErrandEdit.tab = tab;
        // Clearing the history first keeps snapshots from an earlier session from being restored
        // onto this path.
        UNDO.clear();
        PATH.clear();
        PATH.setMode(NpcPath.Mode.ONCE);
        for (Waypoint waypoint : errand.editPoints()) PATH.add(waypoint);
        ClientNpcState.tool = ClientNpcState.Tool.ADD;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        if (mc.player != null) mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.errand_edit_start"), true);
    }

    /**
     * Ends the session without saving; mode and screen are left for the caller to reset, as finish
     * does.
     */
    public static void cancel() {
        target = null;
        UNDO.clear();
        PATH.clear();
    }

    /** Saves the edited path into the target and returns to the screen. */
    public static void finish() {
        // Copied to a local because the branches below null the static field before sending.
        String target = ErrandEdit.target;
        if (target == null) return;
        if (target.startsWith("sched:")) { finishSched(target); return; }
        List<Waypoint> way = new ArrayList<>(PATH.points());
        NpcDialog[] dialog = new NpcDialog[1];
        // Resolves again from the current client data, so a target that went out of range after
        // start saves nothing.
        NpcErrand errand = errand(target, dialog);
        if (errand != null) {
            errand.setWay(way);
            if (target.startsWith("trade:")) {
                // Cannot throw here because errand() already parsed this same field without
                // failing.
                int row = Integer.parseInt(target.split(":")[1]);
                // Updates the client's own copy of the row and sends a TradeEntry with the row
                // index, so both hold the same errand.
                ClientNpcState.data.getList("TradeRows", Tag.TAG_COMPOUND).getCompound(row)
                        .put("Errand", errand.save());
                CompoundTag upd = new CompoundTag();
                CompoundTag pick = new CompoundTag();
                pick.putInt("Index", row);
                pick.put("Errand", errand.save());
                upd.put("TradeEntry", pick);
                ErrandEdit.target = null;
                ClientNpcState.send(upd);
            } else if (dialog[0] != null) {
                ErrandEdit.target = null;
                NpcScreen.sendDialog(dialog[0]);
            }
        }
        int backTo = tab;
        cancel();
        ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player
                .displayClientMessage(Component.translatable("msg.forbiddennpc.errand_edit_saved", way.size()), true);
        // The stored tab becomes pickTab so the reopened screen shows the tab the edit started
        // from.
        ClientNpcState.pickTab = backTo;
        ClientEvents.reopen();
    }

    /**
     * Callers push before an edit; once a 41st snapshot arrives, the oldest is dropped from the
     * tail.
     */
    public static void pushUndo() {
        UNDO.push(PATH.save());
        while (UNDO.size() > 40) UNDO.removeLast();
    }

    /**
     * Returns false and leaves the path as it is when there is no snapshot; undo itself is not
     * recorded, so there is no redo.
     */
    public static boolean undo() {
        if (UNDO.isEmpty()) return false;
        PATH.load(UNDO.pop());
        return true;
    }

    /**
     * Missing keys read as 0.
     */
    private static Vec3 pos(CompoundTag tag) {
        return new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    /** Applies an edit tag to the path; true when the tag held any edit. */
    public static boolean apply(CompoundTag tag) {
        NpcPath path = PATH;
        boolean changed = false;
        // Every recognised key sets changed even when its index is out of range or the path is
        // full, so the result means the tag held an edit, not that the path changed.
        if (tag.contains("AddPoint") || tag.contains("InsertPoint")) {
            changed = true;
            boolean ins = tag.contains("InsertPoint");
            CompoundTag p = tag.getCompound(ins ? "InsertPoint" : "AddPoint");
            // At MAX_POINTS the point is dropped, but the tag still counts as an edit.
            if (path.size() < MAX_POINTS) {
                Waypoint w = new Waypoint(pos(p));
                // 72000 ticks is one hour at the 20 ticks per second used in the wait message
                // below.
                w.waitTicks = Mth.clamp(p.getInt("Wait"), 0, 72000);
                if (p.contains("Face")) w.face = BlockPos.of(p.getLong("Face"));
                if (ins) path.insert(Mth.clamp(p.getInt("I"), 0, path.size()), w);
                else path.add(w);
            }
        }
        if (tag.contains("RemovePoint")) {
            changed = true;
            int i = tag.getInt("RemovePoint");
            // Out-of-range indices are ignored.
            if (i >= 0 && i < path.size()) path.remove(i);
        }
        if (tag.contains("MovePoint")) {
            changed = true;
            CompoundTag p = tag.getCompound("MovePoint");
            int i = p.getInt("I");
            if (i >= 0 && i < path.size()) path.get(i).pos = pos(p);
        }
        // Wait and look are overwritten on every call; anim, speed, key and face change only when
        // their keys are present.
        if (tag.contains("Point")) {
            changed = true;
            CompoundTag p = tag.getCompound("Point");
            int i = p.getInt("I");
            if (i >= 0 && i < path.size()) {
                Waypoint w = path.get(i);
                w.waitTicks = Mth.clamp(p.getInt("Wait"), 0, 72000);
                // Without HasLook the yaw becomes NaN, the same value SetLook's Clear stores.
                w.lookYaw = p.getBoolean("HasLook") ? Mth.wrapDegrees(p.getFloat("Look")) : Float.NaN;
                if (p.contains("Anim")) w.anim = p.getString("Anim");
                if (p.contains("Speed")) w.speed = Mth.clamp(p.getFloat("Speed"), 0.1f, 5f);
                // HasKey present but false removes the key; an absent HasKey leaves it.
                if (p.contains("HasKey")) w.key = p.getBoolean("HasKey") ? NpcPose.load(p.getCompound("Key")) : null;
                if (p.contains("ClearFace")) w.face = null;
            }
        }
        if (tag.contains("PointFace")) {
            changed = true;
            CompoundTag p = tag.getCompound("PointFace");
            int i = p.getInt("I");
            if (i >= 0 && i < path.size()) path.get(i).face = BlockPos.of(p.getLong("Face"));
        }
        if (tag.contains("SetLook")) {
            changed = true;
            CompoundTag p = tag.getCompound("SetLook");
            int i = p.getInt("I");
            // Snaps to 15-degree steps, then wraps: Yaw 200 gives round(13.33)=13, so 195, wrapped
            // to -165.
            if (i >= 0 && i < path.size())
                path.get(i).lookYaw = p.getBoolean("Clear") ? Float.NaN
                        : Mth.wrapDegrees(Math.round(p.getFloat("Yaw") / 15f) * 15f);
        }
        if (tag.contains("WaitDelta")) {
            changed = true;
            CompoundTag p = tag.getCompound("WaitDelta");
            int i = p.getInt("I");
            if (i >= 0 && i < path.size()) {
                Waypoint w = path.get(i);
                // Delta may be negative; 30 ticks with Delta -40 clamps to 0.
                w.waitTicks = Mth.clamp(w.waitTicks + p.getInt("Delta"), 0, 72000);
                Minecraft mc = Minecraft.getInstance();
                // Shows the point 1-based and the wait in seconds, so 50 ticks reads as 2.5.
                if (mc.player != null) mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.wait_set",
                        i + 1, String.format(Locale.ROOT, "%.1f", w.waitTicks / 20f)), true);
            }
        }
        if (tag.contains("LookDelta")) {
            changed = true;
            CompoundTag p = tag.getCompound("LookDelta");
            int i = p.getInt("I");
            if (i >= 0 && i < path.size()) {
                Waypoint w = path.get(i);
                // Without a current look the Base yaw is the starting point: Base 170 plus Delta
                // 20 gives 190, wrapped to -170.
                w.lookYaw = Mth.wrapDegrees((w.hasLook() ? w.lookYaw : p.getFloat("Base")) + p.getFloat("Delta"));
            }
        }
        // A single markDirty for the whole tag, however many edits it held.
        if (changed) path.markDirty();
        return changed;
    }
}
