// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /** The camera, placed at the camera entity's eyes for this frame. */
    public Camera getMainCamera() {
        Entity viewer = minecraft.getCameraEntity();
        if (viewer != null) mainCamera.setup(viewer, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
        return mainCamera;
    }

    /** No first-person hand is drawn either way. */
    public void setRenderHand(boolean renderHand) {
    }
}
