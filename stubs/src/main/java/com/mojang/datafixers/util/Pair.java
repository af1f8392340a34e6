// Stand-in for DataFixerUpper (used by Minecraft 1.21.1), not part of the mod: only what the mod calls.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
