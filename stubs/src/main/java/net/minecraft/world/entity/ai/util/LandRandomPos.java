// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random spot on the mob's level, within the given horizontal range (no terrain check). */
public class LandRandomPos {
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return mob.position().add(offset(mob, horizontal), 0, offset(mob, horizontal));
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        Vec3 d = towards.subtract(mob.position());
        Vec3 step = d.length() > horizontal ? d.normalize().scale(horizontal) : d;
        return mob.position().add(step).add(offset(mob, 2), 0, offset(mob, 2));
    }

    private static int offset(PathfinderMob mob, int range) { return mob.getRandom().nextInt(2 * range + 1) - range; }
}
