// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: follows the camera entity's eyes and rotation. */
public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float eyeHeight;
    private float eyeHeightOld;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * Unlike Minecraft, takes no level or third-person flags, never pulls a detached view back,
     * and places the view at the raw eye position with no eye-height smoothing.
     */
    public void setup(Entity entity, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.eyeHeightOld = eyeHeight;
        this.eyeHeight = entity.getEyeHeight();
        this.position = entity.getEyePosition(partialTick);
        this.xRot = entity.getViewXRot(partialTick);
        this.yRot = entity.getViewYRot(partialTick);
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return new Vector3f(0, 0, -1).rotate(rotation);
    }

    public Vector3f getUpVector() {
        return new Vector3f(0, 1, 0).rotate(rotation);
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1, 0, 0).rotate(rotation);
    }
}
