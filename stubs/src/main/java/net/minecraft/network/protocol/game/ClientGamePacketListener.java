// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.protocol.game;

/** The client side that game packets are sent to. */
public interface ClientGamePacketListener {
}
