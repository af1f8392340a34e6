package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.FnpcClientConfig;

/**
 * UI animation primitives: frame-dt exponential smoothing; everything snaps
 * to its target when {@code UI animations} is off.
 */
public final class Smooth {
    private float v;
    private long last;
    private final float speed;

    public Smooth(float speed) {
        this.speed = speed;
    }

    public Smooth(float speed, float initial) {
        this.speed = speed;
        this.v = initial;
    }

    public float to(float target) {
        // With animations off, the value snaps and last is left unchanged. When they are
        // re-enabled, the first dt is therefore capped at 0.1.
        if (!FnpcClientConfig.uiAnimations()) return v = target;
        long now = System.nanoTime();
        // The first call uses dt 1, which with speed 10 moves the value about 99.995% of the way.
        // Later frames are capped at 0.1 s, so a hitch can't cause a big jump.
        float dt = last == 0 ? 1f : Math.min(0.1f, (now - last) / 1e9f);
        last = now;
        v += (target - v) * (1f - (float) Math.exp(-dt * speed));
        // Snapping within 0.002 lets the value settle exactly on the target instead of approaching
        // it forever.
        if (Math.abs(target - v) < 0.002f) v = target;
        return v;
    }

    public float get() {
        return v;
    }

    public void set(float value) {
        v = value;
    }

    /** ARGB linear blend; {@code t} in [0, 1]. */
    public static int mix(int a, int b, float t) {
        if (t <= 0) return a;
        if (t >= 1) return b;
        // Alpha uses >>> so it stays in 0..255 for colours with the top bit set.
        int aa = a >>> 24, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /** Same RGB with a scaled alpha; {@code alpha} in [0, 1]. */
    public static int alpha(int argb, float alpha) {
        // The original alpha byte is discarded, not multiplied. For example, 0.5 gives
        // round(127.5) = 128.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | (argb & 0x00FFFFFF);
    }
}
