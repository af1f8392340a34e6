// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class RenderPlayerEvent extends PlayerEvent {
    protected RenderPlayerEvent(Player player) {
        super(player);
    }

    /** Before a player is drawn; cancelled, it isn't. */
    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(Player player) {
            super(player);
        }
    }
}
