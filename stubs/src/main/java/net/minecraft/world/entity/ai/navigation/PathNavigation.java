// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** No path finding: the mob walks straight toward its goal at its speed. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable private Vec3 goal;
    @Nullable private Entity follow;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true here; the host returns false when no path can be made.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        follow = null;
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        follow = entity;
        goal = entity.position();
        speedModifier = speed;
        return true;
    }

    public boolean isDone() { return goal == null; }

    public void stop() {
        goal = null;
        follow = null;
    }

    public void tick() {
        if (follow != null) goal = follow.position();
        if (goal == null) return;
        Vec3 d = goal.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (d.length() <= Math.max(step, 0.5)) {
            if (follow == null) mob.setPos(goal);
            stop();
            return;
        }
        // Sets the position directly, through blocks and without gravity or a move control, unlike
        // the host.
        mob.setPos(mob.position().add(d.normalize().scale(step)));
        float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0F;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
    }
}
