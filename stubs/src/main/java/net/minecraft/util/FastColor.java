// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    /** Colours packed as 0xAARRGGBB. */
    public static final class ARGB32 {
        private ARGB32() {}

        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c >> 16 & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c & 0xFF; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
    }
}
