// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (Math.min(target, 1.0F) - speed) * factor;
        position += speed;
    }
}
