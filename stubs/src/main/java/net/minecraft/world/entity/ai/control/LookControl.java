// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the head (and pitch) straight at the point asked for this tick. */
public class LookControl {
    protected final Mob mob;
    @Nullable private Vec3 wanted;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity e, float maxYaw, float maxPitch) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }

    public void setLookAt(double x, double y, double z, float maxYaw, float maxPitch) { setLookAt(x, y, z); }

    public void setLookAt(double x, double y, double z) { wanted = new Vec3(x, y, z); }

    public void tick() {
        if (wanted == null) return;
        double dx = wanted.x - mob.getX(), dy = wanted.y - mob.getEyeY(), dz = wanted.z - mob.getZ();
        mob.setYHeadRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        mob.setXRot((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
        wanted = null;
    }
}
