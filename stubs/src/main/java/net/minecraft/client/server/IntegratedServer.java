// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server running inside this client (single player). */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
    }
}
