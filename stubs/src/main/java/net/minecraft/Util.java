// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft;

import java.nio.file.Path;

public final class Util {
    private Util() {}

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;

        /** Would open the path in the desktop's file manager; there is no desktop here, so nothing happens. */
        public void openPath(Path path) {
        }
    }
}
