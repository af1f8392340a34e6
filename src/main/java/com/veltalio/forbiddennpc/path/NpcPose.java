/*
 * Holds one body pose as a flat array of per-part, per-axis rotations in degrees, plus arm and leg
 * swing scales and a crouch flag. Poses come from named presets or from a compound tag, are edited
 * through get and set, and are mixed with lerp. Each NpcPart constant owns three consecutive
 * slots, at its ordinal times three plus the axis, and get, set, save and load all share that
 * layout. Because set wraps every angle, edited rotations stay between -180 and 180 degrees.
 */
package com.veltalio.forbiddennpc.path;

import com.veltalio.forbiddennpc.entity.NpcPart;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * A pose for the body, stored in axis space so it is readable, editable, and
 * safe to interpolate.
 *
 * <p>Rotations live as plain per-axis degrees per part. Blending two poses is a
 * per-axis angle lerp.</p>
 */
public final class NpcPose {

    /**
     * Neutral pose with every rotation at zero, both swing scales at one and no crouch, which is
     * exactly what isDefault tests for.
     */
    public static final NpcPose DEFAULT = new NpcPose();

    /** {@code [part][0=x,1=y,2=z]} in degrees. */
    public final float[] rot = new float[NpcPart.values().length * 3];

    /** Scale applied to the arm swing. */
    public float arms = 1.0F;

    /** Scale applied to the leg swing. */
    public float legs = 1.0F;

    /** Whether the body is crouched. */
    public boolean crouch;

    public float get(NpcPart part, int axis) {
        // Axis must be 0, 1 or 2. For example, part ordinal 2 with axis 1 reads index 7.
        return rot[part.ordinal() * 3 + axis];
    }

    public void set(NpcPart part, int axis, float degrees) {
        // Wrapping keeps equivalent angles equal, so setting 270 stores -90.
        rot[part.ordinal() * 3 + axis] = Mth.wrapDegrees(degrees);
    }

    public NpcPose copy() {
        NpcPose out = new NpcPose();
        // rot is final, so the copy fills the new pose's own array instead of sharing this one.
        System.arraycopy(rot, 0, out.rot, 0, rot.length);
        out.arms = arms;
        out.legs = legs;
        out.crouch = crouch;
        return out;
    }

    public boolean isDefault() {
        for (float r : rot) {
            // Compares exactly, so even a tiny leftover rotation makes the pose non-default.
            if (r != 0.0F) {
                return false;
            }
        }
        return arms == 1.0F && legs == 1.0F && !crouch;
    }

    /** Blend along the shortest path on each axis. */
    public static NpcPose lerp(NpcPose a, NpcPose b, float t) {
        NpcPose out = new NpcPose();
        for (int i = 0; i < out.rot.length; i++) {
            // Going from 170 to -170 at t 0.5 gives 180 rather than 0, because the difference is
            // wrapped before scaling.
            out.rot[i] = Mth.rotLerp(t, a.rot[i], b.rot[i]);
        }
        // Swing scales are plain numbers, so they blend linearly without any wrapping.
        out.arms = Mth.lerp(t, a.arms, b.arms);
        out.legs = Mth.lerp(t, a.legs, b.legs);
        // A boolean cannot blend, so it switches at the midpoint; t of exactly 0.5 already takes
        // b.
        out.crouch = t < 0.5F ? a.crouch : b.crouch;
        return out;
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (float r : rot) {
            // Angles are written in array order so load can restore them by position.
            list.add(FloatTag.valueOf(r));
        }
        tag.put("Rot", list);
        tag.putFloat("Arms", arms);
        tag.putFloat("Legs", legs);
        tag.putBoolean("Crouch", crouch);
        return tag;
    }

    public static NpcPose load(CompoundTag tag) {
        NpcPose out = new NpcPose();
        ListTag list = tag.getList("Rot", Tag.TAG_FLOAT);
        // Taking the minimum tolerates short or long lists: missing slots stay zero and extra
        // entries are ignored.
        for (int i = 0; i < Math.min(list.size(), out.rot.length); i++) {
            out.rot[i] = list.getFloat(i);
        }
        // The checks keep the 1.0 defaults when the key is absent, rather than the zero a missing
        // float reads as.
        if (tag.contains("Arms")) {
            out.arms = tag.getFloat("Arms");
        }
        if (tag.contains("Legs")) {
            out.legs = tag.getFloat("Legs");
        }
        out.crouch = tag.getBoolean("Crouch");
        return out;
    }

    // ------------------------------------------------------------------
    // Presets
    //
    // Named starting poses; unknown names give the neutral stance.
    // ------------------------------------------------------------------

    public static final String[] PRESETS = {
        "stand", "wave", "behind_back", "crossed", "lean", "point", "look_down", "thinking", "sneak", "march"
    };

    public static NpcPose preset(String name) {
        NpcPose pose = new NpcPose();
        // The name must not be null, since a string switch dereferences it; each case starts from
        // a neutral pose and changes only a few fields.
        switch (name) {
            case "wave" -> {
                pose.set(NpcPart.RIGHT_ARM, 0, -160);
                pose.set(NpcPart.RIGHT_ARM, 2, 15);
                pose.arms = 0.3F;
            }
            case "behind_back" -> {
                pose.set(NpcPart.RIGHT_ARM, 0, 25);
                pose.set(NpcPart.RIGHT_ARM, 2, 20);
                pose.set(NpcPart.LEFT_ARM, 0, 25);
                pose.set(NpcPart.LEFT_ARM, 2, -20);
                pose.arms = 0.1F;
            }
            case "crossed" -> {
                pose.set(NpcPart.RIGHT_ARM, 0, -60);
                pose.set(NpcPart.RIGHT_ARM, 1, -35);
                pose.set(NpcPart.LEFT_ARM, 0, -60);
                pose.set(NpcPart.LEFT_ARM, 1, 35);
                pose.arms = 0.1F;
            }
            case "lean" -> {
                pose.set(NpcPart.BODY, 2, 8);
                pose.set(NpcPart.HEAD, 2, 6);
                pose.set(NpcPart.RIGHT_ARM, 2, 25);
                pose.set(NpcPart.LEFT_LEG, 2, -6);
                pose.arms = 0.2F;
            }
            case "point" -> {
                pose.set(NpcPart.RIGHT_ARM, 0, -90);
                pose.set(NpcPart.HEAD, 1, -10);
            }
            case "look_down" -> pose.set(NpcPart.HEAD, 0, 35);
            case "thinking" -> {
                pose.set(NpcPart.RIGHT_ARM, 0, -110);
                pose.set(NpcPart.RIGHT_ARM, 1, -40);
                pose.set(NpcPart.HEAD, 0, 15);
                pose.arms = 0.1F;
            }
            case "sneak" -> {
                pose.crouch = true;
                pose.legs = 0.6F;
            }
            case "march" -> {
                pose.arms = 1.6F;
                pose.legs = 1.3F;
            }
            default -> {}
        }
        return pose;
    }
}
