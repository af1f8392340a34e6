// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;

/** A player's connection; titles show on standard output, other packets have no client to go to. */
public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) System.out.println("[title] " + p.text().getString());
        if (packet instanceof ClientboundSetSubtitleTextPacket p) System.out.println("[subtitle] " + p.text().getString());
    }
}
