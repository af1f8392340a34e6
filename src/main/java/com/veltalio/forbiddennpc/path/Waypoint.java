package com.veltalio.forbiddennpc.path;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * One control point of a path: where to be, plus what to do on arrival.
 *
 * <p>Everything beyond the position is optional. A bare position is a corner
 * through which the curve bends.</p>
 */
public class Waypoint {

    /**
     * NpcPath caches its curve, so after moving pos, call markDirty() on any path holding this
     * point.
     */
    public Vec3 pos;

    /** Ticks to stand still once reached. */
    public int waitTicks;

    /** Body yaw to hold while waiting, or {@code NaN} for none. */
    public float lookYaw = Float.NaN;

    /** Action to fire on arrival. Empty for none. */
    public String action = "";

    /** Named animation. Empty for none. */
    public String anim = "";

    /** Speed multiplier for the segment leaving this waypoint. */
    public float speed = 1.0F;

    /** A pose to hold at this waypoint, or {@code null}. */
    @Nullable
    public NpcPose key;

    /** Blend between pose keys instead of snapping. */
    public boolean keyBlend;

    /** A block to face, or {@code null}. */
    @Nullable
    public BlockPos face;

    public Waypoint(Vec3 pos) {
        this.pos = pos;
    }

    /**
     * NaN never equals itself, so an isNaN test is the only way to detect "no yaw".
     */
    public boolean hasLook() {
        return !Float.isNaN(lookYaw);
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", pos.x);
        tag.putDouble("Y", pos.y);
        tag.putDouble("Z", pos.z);
        // Default values are not written. load() restores the same defaults: Wait 0, Action and
        // Anim empty, Speed 1, no Look, Key or Face.
        if (waitTicks > 0) {
            tag.putInt("Wait", waitTicks);
        }
        if (hasLook()) {
            tag.putFloat("Look", lookYaw);
        }
        if (!action.isEmpty()) {
            tag.putString("Action", action);
        }
        if (!anim.isEmpty()) {
            tag.putString("Anim", anim);
        }
        if (speed != 1.0F) {
            tag.putFloat("Speed", speed);
        }
        if (key != null) {
            tag.put("Key", key.save());
        }
        if (keyBlend) {
            tag.putBoolean("KeyBlend", true);
        }
        if (face != null) {
            // Packed with BlockPos.asLong and read back with BlockPos.of.
            tag.putLong("Face", face.asLong());
        }
        return tag;
    }

    public static Waypoint load(CompoundTag tag) {
        // Missing coordinates read as 0.
        Waypoint point = new Waypoint(new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")));
        point.waitTicks = tag.getInt("Wait");
        if (tag.contains("Look")) {
            point.lookYaw = tag.getFloat("Look");
        }
        point.action = tag.getString("Action");
        point.anim = tag.getString("Anim");
        if (tag.contains("Speed")) {
            point.speed = tag.getFloat("Speed");
        }
        if (tag.contains("Key")) {
            point.key = NpcPose.load(tag.getCompound("Key"));
        }
        point.keyBlend = tag.getBoolean("KeyBlend");
        if (tag.contains("Face")) {
            point.face = BlockPos.of(tag.getLong("Face"));
        }
        return point;
    }
}
