// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public void start() {}

    public void stop() {}

    public void tick() {}

    public boolean requiresUpdateEveryTick() { return false; }

    public void setFlags(EnumSet<Flag> set) {
        flags.clear();
        flags.addAll(set);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    // goals here are ticked every tick, so delays need no adjusting
    protected int adjustedTickDelay(int ticks) { return ticks; }

    protected static int reducedTickDelay(int ticks) { return ticks; }
}
