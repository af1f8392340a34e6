// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.util;

/**
 * Float and double math helpers for angle wrapping to [-180, 180), clamping, linear interpolation
 * and packing HSV colours into 0xRRGGBB.
 */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;

    private Mth() {}

    /**
     * Exact Math.sin here, and Math.cos in cos below; Minecraft's Mth.sin and cos read a
     * precomputed lookup table, so real results can differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }

    public static float cos(float a) { return (float) Math.cos(a); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** The angle in [-180, 180). */
    public static int wrapDegrees(int a) {
        int w = a % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }

    public static float wrapDegrees(float a) {
        float w = a % 360f;
        if (w >= 180f) w -= 360f;
        if (w < -180f) w += 360f;
        return w;
    }

    public static double wrapDegrees(double a) {
        double w = a % 360d;
        if (w >= 180d) w -= 360d;
        if (w < -180d) w += 360d;
        return w;
    }

    /** Lerp along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }

    /** Steps current toward target by at most maxStep degrees, the shorter way round. */
    public static float approachDegrees(float current, float target, float maxStep) {
        float diff = wrapDegrees(target - current);
        float step = Math.abs(maxStep);
        return current + clamp(diff, -step, step);
    }

    /** HSV in [0,1] to 0xRRGGBB. */
    public static int hsvToRgb(float h, float s, float v) {
        float h6 = (h - (float) Math.floor(h)) * 6f;
        int i = (int) h6 % 6;
        float f = h6 - (int) h6;
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return clamp((int) (r * 255), 0, 255) << 16 | clamp((int) (g * 255), 0, 255) << 8 | clamp((int) (b * 255), 0, 255);
    }
}
