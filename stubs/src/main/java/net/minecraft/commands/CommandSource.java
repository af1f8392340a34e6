// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes (a player, the server console). */
public interface CommandSource {
    CommandSource NULL = message -> { };

    void sendSystemMessage(Component message);
}
