// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of(20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of(0.7);
    public static final Holder<Attribute> FOLLOW_RANGE = of(32.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of(2.0);
    public static final Holder<Attribute> STEP_HEIGHT = of(0.6);
    public static final Holder<Attribute> SCALE = of(1.0);

    private static Holder<Attribute> of(double defaultValue) {
        return Holder.direct(new Attribute(defaultValue));
    }
}
