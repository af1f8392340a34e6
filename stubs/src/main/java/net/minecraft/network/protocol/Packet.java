// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.protocol;

/** A vanilla packet, handed to a connection's send. */
public interface Packet<T> {
}
