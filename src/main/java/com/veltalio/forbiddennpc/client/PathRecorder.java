package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcClip;
import com.veltalio.forbiddennpc.entity.NpcErrand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Records the player's movement on the client. Positions are sampled while
 * walking, stops can be marked along the way, and when finished the samples
 * are thinned and the route is sent to the server. In full-body mode the
 * player's pose is recorded as a clip as well.
 */
public final class PathRecorder {

    /** A sample is kept once the player moves at least this far (squared) from the previous one. */
    private static final double STEP_DIST_SQR = 0.09;
    /**
     * Positions kept at least 0.3 blocks apart (0.3 squared is 0.09), plus every marked stop.
     */
    private static final List<Vec3> SAMPLES = new ArrayList<>();
    /**
     * Indexes into SAMPLES, so the two lists must be cleared together.
     */
    private static final List<Integer> STOPS = new ArrayList<>();
    /** What is being recorded: "path", a schedule, a trade row, or a dialog answer. */
    public static String target = "path";
    /** NPC mimics the whole body; recorder takes pose and swing per frame. */
    public static boolean fullBody;
    private static final List<NpcClip.Frame> FRAMES = new ArrayList<>();
    private static int ticks;
    private static int swingTicks;

    private PathRecorder() {
    }

    /** Starts a record session for the given target. */
    public static void start(String target, boolean fullBody) {
        // Samples and stops are left as they are; only clear() empties them.
        PathRecorder.target = target;
        PathRecorder.fullBody = fullBody;
        FRAMES.clear();
        // Starting at zero means the very first tick records a frame.
        ticks = 0;
    }

    public static void swingNow() {
        // Held for four ticks so that at least one frame, taken every other tick, carries the
        // swing bit.
        swingTicks = 4;
    }

    public static List<Vec3> samples() {
        // Hands out the live list, not a copy.
        return SAMPLES;
    }

    public static List<Integer> stops() {
        return STOPS;
    }

    public static void clear() {
        SAMPLES.clear();
        STOPS.clear();
        FRAMES.clear();
        target = "path";
        fullBody = false;
        swingTicks = 0;
    }

    /** Seconds of motion recorded so far (10 frames per second). */
    public static int seconds() {
        // Integer division: 25 frames give 2 seconds.
        return FRAMES.size() / 10; // taken every other tick
    }

    /** Samples the player's position on every client tick while recording. */
    public static void tick(LocalPlayer p) {
        if (fullBody) {
            if (swingTicks > 0) {
                swingTicks--;
            }
            if (ticks++ % 2 == 0) {
                // Bit 1 is crouching, bit 2 is swinging, bit 4 is sprinting.
                int flags = (p.isCrouching() ? NpcClip.FLAG_CROUCH : 0)
                        | ((p.swinging || swingTicks > 0) ? NpcClip.FLAG_SWING : 0)
                        | (p.isSprinting() ? NpcClip.FLAG_SPRINT : 0);
                FRAMES.add(new NpcClip.Frame(p.position(),
                        p.getYHeadRot(), p.yBodyRot, p.getXRot(), flags));
                // 1200 frames at 10 per second is two minutes; at that cap the clip is sent and
                // recording stops.
                if (FRAMES.size() >= NpcClip.MAX_FRAMES) {
                    p.displayClientMessage(Component.translatable(
                            "msg.forbiddennpc.clip_full"), false);
                    finish();
                    ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
                    return;
                }
            }
            // position sampling for the path construction of the points list
            Vec3 posNow = p.position();
            // In full-body mode positions are sampled even in the air.
            if (SAMPLES.isEmpty()
                    || SAMPLES.get(SAMPLES.size() - 1).distanceToSqr(posNow)
                    >= STEP_DIST_SQR) {
                SAMPLES.add(posNow);
            }
            return;
        }
        // On foot, only grounded or flying positions count, so jumps add no samples.
        if (!p.onGround() && !p.getAbilities().flying) {
            return;
        }
        Vec3 pos = p.position();
        if (SAMPLES.isEmpty()
                || SAMPLES.get(SAMPLES.size() - 1).distanceToSqr(pos) >= STEP_DIST_SQR) {
            SAMPLES.add(pos);
        }
    }

    /** Marks the current position as a stop. */
    public static void markStop(LocalPlayer p) {
        // Added without the distance check, so the stop has its own index even when it sits right
        // next to the last sample.
        SAMPLES.add(p.position()); // the stop forces the sampler into the point
        STOPS.add(SAMPLES.size() - 1);
        p.displayClientMessage(Component.translatable(
                "msg.forbiddennpc.stop_marked", STOPS.size()), true);
    }

    /** Thins the samples, sends the route to the server, resets state. */
    public static void finish() {
        if (fullBody) {
            // drop trailing crouching frames at the end of the clip
            while (FRAMES.size() > 3
                    && (FRAMES.get(FRAMES.size() - 1).flags() & NpcClip.FLAG_CROUCH) != 0
                    && FRAMES.size() > 3) {
                FRAMES.remove(FRAMES.size() - 1);
            }
            // Clips of two frames or fewer are dropped without sending.
            if (FRAMES.size() > 2) {
                // clip is always sent as a loop
                Vec3 origin = FRAMES.get(0).pos();
                CompoundTag clip = new CompoundTag();
                clip.putDouble("X", origin.x);
                clip.putDouble("Y", origin.y);
                clip.putDouble("Z", origin.z);
                clip.putByteArray("Data", NpcClip.encode(origin, FRAMES));
                clip.putBoolean("Loop", true);
                CompoundTag tag = new CompoundTag();
                tag.put("Clip", clip);
                ClientNpcState.send(tag);
            }
            clear();
            return;
        }
        // A route needs at least a start and an end; anything shorter is discarded.
        if (SAMPLES.size() < 2) {
            clear();
            return;
        }
        // ramer-douglas-peucker: keep the start, the end, the stops and the
        // places where the route bends
        boolean[] keep = new boolean[SAMPLES.size()];
        keep[0] = true;
        keep[SAMPLES.size() - 1] = true;
        for (int stop : STOPS) {
            keep[stop] = true;
        }
        // Stops are marked before simplifying so the split always happens at them and they
        // survive.
        simplify(0, SAMPLES.size() - 1, keep);
        // each stop point waits newPointWait seconds, 3 by default
        float secs = ClientNpcState.newPointWait > 0
                ? ClientNpcState.newPointWait : 3f;
        ListTag points = new ListTag();
        for (int i = 0; i < SAMPLES.size(); i++) {
            if (!keep[i]) {
                continue;
            }
            Vec3 p = SAMPLES.get(i);
            CompoundTag t = new CompoundTag();
            t.putDouble("X", p.x);
            t.putDouble("Y", p.y);
            t.putDouble("Z", p.z);
            if (STOPS.contains(i)) {
                // Converted to ticks: 3 seconds gives 60, 1.5 seconds gives 30.
                t.putInt("Wait", Math.round(secs * 20));
            }
            points.add(t);
        }
        if (target.startsWith("sched:")) {
            List<Vec3> route = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                CompoundTag t = points.getCompound(i);
                route.add(new Vec3(t.getDouble("X"), t.getDouble("Y"),
                        t.getDouble("Z")));
            }
            // The target must read "sched:" followed by a whole number.
            WorkSpots.scheduleRoute(Integer.parseInt(target.substring(6)), route);
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(
                        "msg.forbiddennpc.route_saved", route.size()), true);
            }
            clear();
            return;
        }
        if (target.startsWith("trade:") || target.startsWith("answer:")) {
            errandRoute(points);
            clear();
            return;
        }
        // Pushed before sending, so the previous point list can be restored.
        ClientNpcState.pushUndo();
        CompoundTag tag = new CompoundTag();
        tag.put("SetPoints", points);
        ClientNpcState.send(tag);
        clear();
    }

    /**
     * Writes the route into the errand of a trade row or dialog answer and
     * sends the updated entry to the server.
     */
    private static void errandRoute(ListTag points) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Expects "trade:<row>" or "answer:<node>:<answer>".
        String[] split = target.split(":");
        try {
            if (split[0].equals("trade")) {
                int idx = Integer.parseInt(split[1]);
                ListTag rows = ClientNpcState.data.getList("TradeRows",
                        Tag.TAG_COMPOUND);
                // A row past the end leaves the errand untouched, with no message.
                if (idx >= rows.size()) {
                    return;
                }
                NpcErrand errand = NpcErrand.of(
                        rows.getCompound(idx).getCompound("Errand"));
                fill(errand, points);
                CompoundTag entry = new CompoundTag();
                entry.putInt("Index", idx);
                entry.put("Errand", errand.save());
                CompoundTag tag = new CompoundTag();
                tag.put("TradeEntry", entry);
                ClientNpcState.send(tag);
            } else {
                int node = Integer.parseInt(split[1]);
                int answer = Integer.parseInt(split[2]);
                NpcDialog dialog = new NpcDialog();
                dialog.load(ClientNpcState.data.getCompound("Dialog"));
                // The same goes for a node or an answer that is out of range.
                if (node >= dialog.nodes.size()
                        || answer >= dialog.nodes.get(node).answers.size()) {
                    return;
                }
                fill(dialog.nodes.get(node).answers.get(answer).errand, points);
                NpcScreen.sendDialog(dialog);
            }
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(
                        "msg.forbiddennpc.route_saved", points.size()), true);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Only the first 64 points are copied into the errand.
     */
    private static void fill(NpcErrand errand, ListTag points) {
        errand.route.clear();
        for (int i = 0; i < Math.min(64, points.size()); i++) {
            CompoundTag t = points.getCompound(i);
            errand.route.add(new Vec3(t.getDouble("X"), t.getDouble("Y"),
                    t.getDouble("Z")));
        }
        errand.place = null; // the route replaces the single place
    }

    /** RDP: marks for the points that stand out by more than 0.35 blocks. */
    private static void simplify(int from, int to, boolean[] keep) {
        // With no points strictly between from and to, there is nothing to drop.
        if (to <= from + 1) {
            return;
        }
        Vec3 a = SAMPLES.get(from);
        Vec3 b = SAMPLES.get(to);
        int worst = -1;
        // Starting at the tolerance means only points more than 0.35 blocks off the chord are
        // kept.
        double worstD = 0.35;
        for (int i = from + 1; i < to; i++) {
            double d = distToSegment(SAMPLES.get(i), a, b);
            if (keep[i]) {
                // a kept point already sits inside this segment: split here
                worst = i;
                worstD = Double.MAX_VALUE;
                break;
            }
            if (d > worstD) {
                worstD = d;
                worst = i;
            }
        }
        if (worst < 0) {
            return;
        }
        keep[worst] = true;
        simplify(from, worst, keep);
        simplify(worst, to, keep);
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A near-zero-length chord, such as a return to the start, falls back to the distance to
        // a.
        if (len2 < 1.0E-9) {
            return p.distanceTo(a);
        }
        // The projection is clamped to the segment, so points beyond an end are measured to that
        // end. For a=(0,0,0), b=(2,0,0) and p=(1,0.5,0): t=0.5 and the distance is 0.5, so p is
        // kept.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    public static boolean active() {
        // Requires a local player, so recording is inactive while no world is loaded.
        return ClientNpcState.mode == ClientNpcState.Mode.RECORD
                && net.minecraft.client.Minecraft.getInstance().player != null;
    }
}
