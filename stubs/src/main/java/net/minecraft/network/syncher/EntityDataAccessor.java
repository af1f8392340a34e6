// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.syncher;

/** One synced field of an entity class: its index and serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
