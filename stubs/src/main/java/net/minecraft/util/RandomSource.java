// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** Random numbers, backed by java.util.Random. */
public interface RandomSource {
    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    long nextLong();

    static RandomSource create() {
        Random r = new Random();
        return new RandomSource() {
            public int nextInt(int bound) { return r.nextInt(bound); }

            public float nextFloat() { return r.nextFloat(); }

            public double nextDouble() { return r.nextDouble(); }

            public boolean nextBoolean() { return r.nextBoolean(); }

            public long nextLong() { return r.nextLong(); }
        };
    }
}
