// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client;

/** The frame's partial tick, set by the host. */
public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
