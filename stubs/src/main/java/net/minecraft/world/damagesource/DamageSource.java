// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    @Nullable private final Entity entity;

    public DamageSource(@Nullable Entity entity) { this.entity = entity; }

    @Nullable
    public Entity getEntity() { return entity; }
}
