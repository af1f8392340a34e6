// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.multiplayer;

/** The client's connection to the server (loopback here); it only marks that the client is connected. */
public class ClientPacketListener {
}
