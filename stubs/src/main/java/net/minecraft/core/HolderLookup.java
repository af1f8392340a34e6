// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** Access to the game's registries while reading and writing saved data. */
    interface Provider {
    }
}
