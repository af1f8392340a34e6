package com.veltalio.forbiddennpc.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A smooth waypoint path shared between an NPC and its editor.
 *
 * <p>Segments are centripetal Catmull-Rom curves, blended with straight lines
 * by {@link #smooth()}. Each segment is sampled once into an arc-length table,
 * so a position at any distance along it is read by walking that table.</p>
 *
 * <p>Waypoints may carry {@link NpcPose} keys, which {@link #poseAt} blends
 * along the path.</p>
 */
public class NpcPath {

    /**
     * LOOP adds a closing segment from the last point back to the first. PINGPONG turns back at
     * either end. ONCE stops at the last point.
     */
    public enum Mode {
        LOOP, PINGPONG, ONCE;

        /**
         * Locale.ROOT keeps the lower-casing the same under any default locale. save() stores
         * name(), not this id, because load() reads it back with valueOf.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Samples baked per segment. */
    private static final int SAMPLES = 24;

    private final List<Waypoint> points = new ArrayList<>();
    private Mode mode = Mode.LOOP;
    private float smooth = 1.0F;
    /**
     * samples[seg][i] is the curve at t = i / SAMPLES, so each segment holds SAMPLES + 1 points
     * including both ends.
     */
    private Vec3[][] samples = new Vec3[0][];
    /**
     * Cumulative arc length up to each sample, so lengths[seg][SAMPLES] is the whole segment
     * length.
     */
    private double[][] lengths = new double[0][];
    /**
     * Starts dirty so the first geometry query builds the tables.
     */
    private boolean dirty = true;

    public int size() {
        return points.size();
    }

    public Waypoint get(int index) {
        return points.get(index);
    }

    public List<Waypoint> points() {
        return Collections.unmodifiableList(points);
    }

    public Mode mode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        dirty = true;
    }

    public float smooth() {
        return smooth;
    }

    public void setSmooth(float smooth) {
        // Kept in 0..1 so evaluate() blends between the straight chord (0) and the full curve (1).
        this.smooth = Mth.clamp(smooth, 0.0F, 1.0F);
        dirty = true;
    }

    // ------------------------------------------------------------------
    // Editing. Every mutation marks the curve dirty; the table is rebuilt
    // lazily the next time a position is asked for.
    // ------------------------------------------------------------------

    public int add(Waypoint waypoint) {
        points.add(waypoint);
        dirty = true;
        return points.size() - 1;
    }

    public void insert(int index, Waypoint waypoint) {
        // An out-of-range index is clamped, so it prepends or appends instead of throwing.
        points.add(Mth.clamp(index, 0, points.size()), waypoint);
        dirty = true;
    }

    public void remove(int index) {
        points.remove(index);
        dirty = true;
    }

    public void setPoints(List<Waypoint> replacement) {
        points.clear();
        points.addAll(replacement);
        dirty = true;
    }

    public void clear() {
        points.clear();
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    /** The number of segments: {@code points - 1}, or {@code points} in loop mode. */
    public int segmentCount() {
        // With 4 points there are 3 segments, or 4 in loop mode, the last running from point 3
        // back to point 0. Below 2 points there are none and no curve is built.
        int n = points.size();
        if (n < 2) {
            return 0;
        }
        return mode == Mode.LOOP ? n : n - 1;
    }

    public double segmentLength(int segment) {
        // segment must lie in [0, segmentCount()), or the array access throws.
        rebuild();
        return lengths[segment][SAMPLES];
    }

    /** World position {@code distance} blocks into {@code segment}. */
    public Vec3 positionAt(int segment, double distance) {
        rebuild();
        double[] len = lengths[segment];
        Vec3[] pos = samples[segment];

        if (distance <= 0.0) {
            return pos[0];
        }
        if (distance >= len[SAMPLES]) {
            return pos[SAMPLES];
        }

        // Linear scan for the first sample whose cumulative length reaches distance. With len[i-1]
        // = 2.0, len[i] = 2.5 and distance 2.2, t = 0.4. The span guard covers coincident samples.
        int i = 1;
        while (i < SAMPLES && len[i] < distance) {
            i++;
        }
        double span = len[i] - len[i - 1];
        double t = span < 1.0e-9 ? 0.0 : (distance - len[i - 1]) / span;
        return pos[i - 1].lerp(pos[i], t);
    }

    /**
     * Index of the nearest control point to {@code point} within {@code maxDist},
     * or {@code -1}.
     */
    public int nearest(Vec3 point, double maxDist) {
        int best = -1;
        // Compares squared distances. With <=, a point exactly at maxDist counts and ties go to
        // the later index.
        double bestDist = maxDist * maxDist;
        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).pos.distanceToSqr(point);
            if (d <= bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    public float speedAt(int segment) {
        // Speed comes from the waypoint that starts the segment, limited to 0.1..5. An
        // out-of-range segment gives 1.
        if (segment < 0 || segment >= points.size()) {
            return 1.0F;
        }
        return Mth.clamp(points.get(segment).speed, 0.1F, 5.0F);
    }

    /** True when any control point carries a pose key. */
    public boolean hasKeys() {
        for (Waypoint waypoint : points) {
            if (waypoint.key != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pose the body should be in at path position {@code u} (control point
     * indices, with fractions between waypoints).
     *
     * <p>Keys blend with smoothstep so a pose begins and ends flat.</p>
     */
    public NpcPose poseAt(double u, NpcPose fallback) {
        int n = points.size();
        if (segmentCount() == 0 || !hasKeys()) {
            return fallback;
        }

        // In a loop the neighbour of the last key wraps around to the first.
        int[] offsets = mode == Mode.LOOP ? new int[] {-n, 0, n} : new int[] {0};

        // With n = 4 in a loop, a key at index 0 is also tried at 4, so from u = 3.5 it is the
        // next key.
        double prevU = Double.NEGATIVE_INFINITY;
        double nextU = Double.POSITIVE_INFINITY;
        NpcPose prev = null;
        NpcPose next = null;
        int nearestKey = -1;
        // Snapping keys act only within 1.2 blocks. The fade below is full at 0.2 blocks or
        // closer.
        double nearestDistance = 1.2;

        for (int i = 0; i < n; i++) {
            Waypoint waypoint = points.get(i);
            if (waypoint.key == null) {
                continue;
            }
            for (int offset : offsets) {
                double keyU = i + offset;

                if (waypoint.keyBlend) {
                    // The epsilon makes a key lying exactly at u count as the previous key, not
                    // the next.
                    if (keyU <= u + 1.0e-6 && keyU > prevU) {
                        prev = waypoint.key;
                        prevU = keyU;
                    }
                    if (keyU > u + 1.0e-6 && keyU < nextU) {
                        next = waypoint.key;
                        nextU = keyU;
                    }
                } else {
                    double d = blocksBetween(u, keyU);
                    if (d < nearestDistance) {
                        nearestDistance = d;
                        nearestKey = i;
                    }
                }
            }
        }

        NpcPose pose;
        // Before the first blend key the next one is held. After the last, or when both sit at the
        // same u, the previous one is held.
        if (prev == null && next == null) {
            pose = fallback;
        } else if (prev == null) {
            pose = next;
        } else if (next == null || nextU - prevU < 1.0e-6) {
            pose = prev;
        } else {
            float t = Mth.clamp((float) ((u - prevU) / (nextU - prevU)), 0.0F, 1.0F);
            // Smoothstep: t = 0.25 becomes 0.15625, and the slope is zero at both ends.
            t = t * t * (3.0F - 2.0F * t);
            pose = NpcPose.lerp(prev, next, t);
        }

        if (nearestKey < 0) {
            return pose;
        }

        // A key only fixes a rotation while the body is near it, and only partly
        // in the last of that range, so it fades smoothly across one block.
        float t = Mth.clamp((float) ((1.2 - nearestDistance) / 1.0), 0.0F, 1.0F);
        // At 0.7 blocks the raw weight is 0.5 and smoothstep keeps it 0.5. At 0.2 blocks or closer
        // the weight is 1 and the key is returned as is.
        t = t * t * (3.0F - 2.0F * t);
        return t >= 0.999F ? points.get(nearestKey).key : NpcPose.lerp(pose, points.get(nearestKey).key, t);
    }

    /** Blocks between {@code u} and a key, measured along the segment it borders. */
    private double blocksBetween(double u, double keyU) {
        // Returns MAX_VALUE when there is no curve or u is a whole point or more from the key, so
        // such keys never snap.
        int segments = segmentCount();
        if (segments == 0) {
            return Double.MAX_VALUE;
        }
        // Negative when u lies before the key, so the segment leading into the key is used.
        // Otherwise the one leaving it is used.
        double triggerU = u - keyU;
        if (Math.abs(triggerU) >= 1.0) {
            return Double.MAX_VALUE;
        }
        // A key at 2 with u = 1.6 uses segment 1 and gives 0.4 * its length. floorMod wraps the
        // shifted loop keys (i ± n) back into range.
        int segment = Math.floorMod((int) Math.floor(triggerU >= 0.0 ? keyU : keyU - 1.0), segments);
        return Math.abs(triggerU) * segmentLength(segment);
    }

    /**
     * Nearest segment hit along a view ray, used to show which path a click
     * would target. Only samples up to {@code maxDistance} blocks along the ray
     * count. Returns {@code -1} when no sample lies within {@code radius} blocks
     * of the ray.
     */
    public int hoveredSegment(Vec3 origin, Vec3 look, double radius, double maxDistance) {
        int best = -1;
        double bestDist = radius;
        for (int seg = 0; seg < segmentCount(); seg++) {
            double length = segmentLength(seg);
            // About one sample per 0.25 blocks, at least 2 steps. A 3-block segment gives 12
            // steps, 13 points.
            int steps = Math.max(2, (int) (length / 0.25));
            for (int s = 0; s <= steps; s++) {
                Vec3 point = positionAt(seg, length * s / steps).add(0.0, 0.05, 0.0);
                Vec3 toPoint = point.subtract(origin);
                // Distances along and off the ray are in blocks only when look is unit length.
                double along = toPoint.dot(look);
                if (along < 0 || along > maxDistance) {
                    continue;
                }
                double dist = toPoint.subtract(look.scale(along)).length();
                if (dist < bestDist) {
                    bestDist = dist;
                    best = seg;
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Curve construction
    // ------------------------------------------------------------------

    private void rebuild() {
        // Cleared first. positionAt and segmentLength read the tables only through this method.
        if (!dirty) {
            return;
        }
        dirty = false;

        int segments = segmentCount();
        // Rebuilt at the current segment count, so edits that change the count cannot leave stale
        // rows.
        samples = new Vec3[segments][SAMPLES + 1];
        lengths = new double[segments][SAMPLES + 1];

        for (int seg = 0; seg < segments; seg++) {
            double length = 0.0;
            Vec3 previous = null;
            for (int i = 0; i <= SAMPLES; i++) {
                Vec3 point = evaluate(seg, i / (double) SAMPLES);
                if (previous != null) {
                    length += point.distanceTo(previous);
                }
                samples[seg][i] = point;
                lengths[seg][i] = length;
                previous = point;
            }
        }
    }

    /**
     * Control point at {@code index}. A loop wraps around; a path that simply
     * ends mirrors the neighbouring point across each endpoint.
     */
    private Vec3 control(int index) {
        int n = points.size();
        if (mode == Mode.LOOP) {
            return points.get(Math.floorMod(index, n)).pos;
        }
        if (index < 0) {
            // Mirrors the neighbour across the endpoint: p0 = (0,0,0) and p1 = (1,0,0) give
            // (-1,0,0), so the end tangent follows the end segment. Needs at least 2 points, which
            // segmentCount() guarantees before any segment is evaluated.
            return points.get(0).pos.scale(2.0).subtract(points.get(1).pos);
        }
        if (index >= n) {
            return points.get(n - 1).pos.scale(2.0).subtract(points.get(n - 2).pos);
        }
        return points.get(index).pos;
    }

    private Vec3 evaluate(int segment, double t) {
        Vec3 p0 = control(segment - 1);
        Vec3 p1 = control(segment);
        Vec3 p2 = control(segment + 1);
        Vec3 p3 = control(segment + 2);

        // smooth 0.5 lands halfway between the straight chord and the curve point.
        Vec3 linear = p1.lerp(p2, t);
        if (smooth <= 0.0F) {
            return linear;
        }
        return linear.lerp(catmullRom(p0, p1, p2, p3, t), smooth);
    }

    /**
     * Centripetal Catmull-Rom point between the two interior control points,
     * evaluated with nested linear blends over the knot spacing.
     */
    private static Vec3 catmullRom(Vec3 m0, Vec3 m1, Vec3 m2, Vec3 m3, double u) {
        double t0 = 0.0;
        // The knot step is the square root of the distance, so points 4 blocks apart are 2 apart
        // in t. The 0.0001 floor keeps steps positive for duplicate points.
        double t1 = t0 + knot(m0, m1);
        double t2 = t1 + knot(m1, m2);
        double t3 = t2 + knot(m2, m3);
        double t = Mth.lerp(u, t1, t2);

        Vec3 a1 = mix(m0, m1, t0, t1, t);
        Vec3 a2 = mix(m1, m2, t1, t2, t);
        Vec3 a3 = mix(m2, m3, t2, t3, t);

        Vec3 b1 = mix(a1, a2, t0, t2, t);
        Vec3 b2 = mix(a2, a3, t1, t3, t);

        return mix(b1, b2, t1, t2, t);
    }

    private static double knot(Vec3 a, Vec3 b) {
        // distanceToSqr^0.25 equals distance^0.5 without taking a square root first.
        return Math.max(Math.pow(a.distanceToSqr(b), 0.25), 0.0001);
    }

    private static Vec3 mix(Vec3 a, Vec3 b, double ta, double tb, double t) {
        double span = tb - ta;
        // Zero-width spans return the first point instead of dividing by zero.
        if (span < 1.0e-9) {
            return a;
        }
        return a.lerp(b, (t - ta) / span);
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // name() is upper case, as Mode.valueOf in load() requires.
        tag.putString("Mode", mode.name());
        tag.putFloat("Smooth", smooth);
        ListTag list = new ListTag();
        for (Waypoint waypoint : points) {
            list.add(waypoint.save());
        }
        tag.put("Points", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Points are replaced, not appended to. A missing Mode or Smooth keeps the current value,
        // and an unknown mode falls back to LOOP.
        points.clear();
        if (tag.contains("Mode")) {
            try {
                mode = Mode.valueOf(tag.getString("Mode"));
            } catch (IllegalArgumentException ignored) {
                mode = Mode.LOOP;
            }
        }
        if (tag.contains("Smooth")) {
            smooth = tag.getFloat("Smooth");
        }
        ListTag list = tag.getList("Points", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            points.add(Waypoint.load(list.getCompound(i)));
        }
        dirty = true;
    }
}
