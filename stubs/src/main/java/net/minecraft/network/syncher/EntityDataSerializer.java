// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of value a synced field holds. */
public record EntityDataSerializer<T>(String name) {
}
