package com.veltalio.forbiddennpc.entity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A recorded movement clip: a sequence of key-frames stored relative to an
 * origin.
 * <p>
 * Each frame is {@link #BYTES} bytes: position offset from the origin in
 * 1/100 block, head yaw, body yaw and pitch in 1/10 degree (all as shorts),
 * and one flags byte.
 */
public class NpcClip {
    /** Quantised frame size in bytes. */
    public static final int BYTES = 13;
    /** Hard cap on stored frames. */
    public static final int MAX_FRAMES = 1200;

    /** Frame flags. */
    public static final int FLAG_CROUCH = 1;
    /**
     * Flags are bits and may be combined, e.g. crouch plus swing is 3.
     */
    public static final int FLAG_SWING = 2;
    public static final int FLAG_SPRINT = 4;

    public Vec3 origin = Vec3.ZERO;
    public byte[] data = new byte[0];
    public boolean loop = true;

    /**
     * Trailing bytes that do not fill a whole frame are ignored.
     */
    public int frames() { return data.length / BYTES; }

    /** A decoded frame, world-space. */
    public record Frame(Vec3 pos, float headYaw, float bodyYaw, float pitch, int flags) {}

    /**
     * i must be in 0..frames()-1; otherwise wrapping the buffer throws.
     */
    public Frame frame(int i) {
        ByteBuffer b = ByteBuffer.wrap(data, i * BYTES, BYTES);
        // The stored short is in 1/100 block, so 250 decodes to 2.5 blocks.
        double x = b.getShort() / 100.0;
        double y = b.getShort() / 100.0;
        double z = b.getShort() / 100.0;
        float head = b.getShort() / 10f;
        float body = b.getShort() / 10f;
        float pitch = b.getShort() / 10f;
        // The flags byte is read signed, so only bits 0-6 decode as positive flags.
        int flags = b.get();
        return new Frame(origin.add(x, y, z), head, body, pitch, flags);
    }

    public static byte[] encode(Vec3 origin, List<Frame> frames) {
        // At most MAX_FRAMES frames are encoded; any extra frames are dropped.
        ByteBuffer b = ByteBuffer.allocate(Math.min(frames.size(), MAX_FRAMES) * BYTES);
        for (int i = 0; i < Math.min(frames.size(), MAX_FRAMES); i++) {
            Frame f = frames.get(i);
            Vec3 o = f.pos().subtract(origin);
            // An offset beyond ±327.67 blocks saturates, e.g. 400 blocks is stored as 32767 =
            // 327.67.
            b.putShort(clampShort(o.x * 100));
            b.putShort(clampShort(o.y * 100));
            b.putShort(clampShort(o.z * 100));
            // Yaw is wrapped first, so ±180 degrees × 10 always fits a short. Pitch is not
            // wrapped.
            b.putShort(clampShort(Mth.wrapDegrees(f.headYaw()) * 10));
            b.putShort(clampShort(Mth.wrapDegrees(f.bodyYaw()) * 10));
            b.putShort(clampShort(f.pitch() * 10));
            b.put((byte) f.flags());
        }
        return b.array();
    }

    /**
     * Rounds to the nearest unit, then saturates at the short range instead of overflowing.
     */
    private static short clampShort(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putDouble("X", origin.x);
        t.putDouble("Y", origin.y);
        t.putDouble("Z", origin.z);
        t.putByteArray("Data", data);
        t.putBoolean("Loop", loop);
        return t;
    }

    public static NpcClip load(CompoundTag t) {
        NpcClip c = new NpcClip();
        c.origin = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
        byte[] bytes = t.getByteArray("Data");
        // Trims to whole frames and at most MAX_FRAMES, e.g. 30 bytes become 2 frames of 26 bytes.
        c.data = Arrays.copyOf(bytes, Math.min(bytes.length / BYTES, MAX_FRAMES) * BYTES);
        // Looping defaults to true when the key is absent.
        c.loop = !t.contains("Loop") || t.getBoolean("Loop");
        return c;
    }
}
