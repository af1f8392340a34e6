// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Asks whether an entity's name tag is drawn: TRUE / FALSE force it, DEFAULT leaves the game's rule. */
public class RenderNameTagEvent extends EntityEvent {
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity) {
        super(entity);
    }

    public TriState canRender() {
        return canRender;
    }

    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }
}
