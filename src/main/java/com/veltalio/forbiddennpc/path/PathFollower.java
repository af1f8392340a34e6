package com.veltalio.forbiddennpc.path;

import net.minecraft.nbt.CompoundTag;

/**
 * Measures how far along a path the body is: which segment, and how many blocks
 * into it.
 *
 * <p>Distance is in <em>blocks</em> along the current segment, not in
 * control-point index.</p>
 */
public class PathFollower {

    /** Called when the follower reaches a waypoint. */
    public interface Arrival {
        /**
         * Fired with the waypoint's index and the waypoint itself.
         */
        void arrive(int index, Waypoint waypoint);
    }

    /**
     * segment is the index of the current segment. distance is blocks into it. direction is 1, or
     * -1 only while a PINGPONG path runs back.
     */
    public int segment;
    public double distance;
    public int direction = 1;

    public int waitTicks;
    /**
     * NaN means no yaw to hold.
     */
    public float waitYaw = Float.NaN;

    public boolean finished;

    public void reset() {
        segment = 0;
        distance = 0.0;
        direction = 1;
        waitTicks = 0;
        waitYaw = Float.NaN;
        finished = false;
    }

    /** Re-anchor the follower onto a path, dropping invalid state. */
    public void clamp(NpcPath path) {
        int segments = path.segmentCount();
        // An out-of-range segment restarts at the path start going forward.
        if (segments == 0 || segment >= segments || segment < 0) {
            segment = 0;
            distance = 0.0;
            direction = 1;
        }
        // Keeps distance inside the segment, for example after an edit shortened it.
        if (segments > 0) {
            distance = Math.max(0.0, Math.min(distance, path.segmentLength(segment)));
        }
    }

    /** The curve position as a fractional point index, for pose blending. */
    public double u(NpcPath path) {
        if (path.segmentCount() == 0) {
            return 0.0;
        }
        double length = path.segmentLength(segment);
        // Segment 2, 1.5 blocks into a 3-block segment, gives u = 2.5. A zero-length segment gives
        // the bare index.
        return segment + (length > 1.0e-6 ? distance / length : 0.0);
    }

    /**
     * Advance the follower by {@code blocks}, firing {@code arrival} as each
     * waypoint is reached. Returns true when a one-shot path has been used up.
     *
     * <p>When the reached waypoint makes the follower wait, the overshoot past
     * it is dropped.</p>
     */
    public boolean advance(NpcPath path, double blocks, Arrival arrival) {
        int segments = path.segmentCount();
        if (segments == 0) {
            return false;
        }
        clamp(path);
        int points = path.size();

        double length = path.segmentLength(segment);
        // Moving backwards subtracts, so the backward branch triggers at 0.
        distance += blocks * direction;

        if (direction > 0 && distance >= length) {
            double carry = distance - length;
            // The index of the waypoint just reached. In a loop the closing segment arrives at 0.
            int next = segment + 1;
            if (path.mode() == NpcPath.Mode.LOOP) {
                next %= points;
            }
            arrive(path, next, arrival);
            // A wait drops the overshoot so the body stops on the waypoint.
            carry = waitTicks > 0 ? 0.0 : carry;

            switch (path.mode()) {
                case LOOP -> {
                    segment = next % segments;
                    distance = Math.min(carry, path.segmentLength(segment));
                }
                case PINGPONG -> {
                    // Reached the last point: turn around and run back along the same segment.
                    if (next >= points - 1) {
                        direction = -1;
                        distance = Math.max(0.0, length - carry);
                    } else {
                        segment = next;
                        distance = carry;
                    }
                }
                case ONCE -> {
                    if (next >= points - 1) {
                        distance = length;
                        finished = true;
                        return true;
                    }
                    segment = next;
                    distance = carry;
                }
            }
        } else if (direction < 0 && distance <= 0.0) {
            double carry = -distance;
            int previous = segment;
            arrive(path, previous, arrival);
            carry = waitTicks > 0 ? 0.0 : carry;

            // Reached point 0: go forward again on segment 0.
            if (previous == 0) {
                direction = 1;
                distance = carry;
            } else {
                segment = previous - 1;
                distance = Math.max(0.0, path.segmentLength(segment) - carry);
            }
        }
        return false;
    }

    private void arrive(NpcPath path, int index, Arrival arrival) {
        Waypoint waypoint = path.get(index);
        // Every arrival overwrites any wait or yaw left from the previous waypoint.
        waitTicks = waypoint.waitTicks;
        waitYaw = waypoint.lookYaw;

        if (arrival != null) {
            arrival.arrive(index, waypoint);
        }
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Segment", segment);
        tag.putDouble("Distance", distance);
        tag.putInt("Direction", direction);
        tag.putInt("WaitTicks", waitTicks);
        if (!Float.isNaN(waitYaw)) tag.putFloat("WaitYaw", waitYaw);
        tag.putBoolean("Finished", finished);
        return tag;
    }

    public void load(CompoundTag tag) {
        segment = tag.getInt("Segment");
        distance = tag.getDouble("Distance");
        // Any negative value reads as -1; anything else, including a missing tag, reads as 1.
        direction = tag.getInt("Direction") < 0 ? -1 : 1;
        waitTicks = tag.getInt("WaitTicks");
        waitYaw = tag.contains("WaitYaw") ? tag.getFloat("WaitYaw") : Float.NaN;
        finished = tag.getBoolean("Finished");
    }
}
