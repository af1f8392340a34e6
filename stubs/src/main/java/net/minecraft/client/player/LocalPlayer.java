// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The player at this client; the host moves it and fills its input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the open menu: the server's player of the same UUID closes it too (the loopback of the close packet). */
    public void closeContainer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer self = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (self != null) self.doCloseContainer();
    }
}
