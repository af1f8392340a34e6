// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;

/** The running server, set by the host when it starts one; its start loads the server configs from the world. */
public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() {
        return current;
    }

    public static void setCurrentServer(MinecraftServer server) {
        current = server;
        if (server == null) return;
        Path folder = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        ModList.get().forEachModContainer((id, container) -> {
            for (ModConfig config : container.getConfigs()) if (config.getType() == ModConfig.Type.SERVER) config.load(folder);
        });
    }
}
