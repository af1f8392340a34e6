package com.veltalio.forbiddennpc.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Previews a scene's camera path inside a region of the screen: the view is
 * moved to an invisible, gravity-off {@link ArmorStand} placed on the path,
 * and the FOV and camera angles are adjusted so the shot is framed by the
 * region instead of the whole window.
 */
public final class SceneMonitor {
    private SceneMonitor() {}

    /**
     * This static state is shared by every preview; only one rig and one region exist at a time.
     */
    private static ArmorStand cam;
    private static boolean on;
    private static boolean hidGui;

    private static float zoom = 1f;
    private static float roll;
    private static int bx, by, bw, bh; // the region on screen, in gui px
    private static CompoundTag lastScene;
    private static int lastHash;
    private static CamPath path;

    public static boolean active() { return on; }

    /** Moves the camera rig to the path at {@code partial} and takes over the
     *  view. Returns false (and restores the view) when there is no level or
     *  player, a scene is already playing, or the path has no shot. */
    public static boolean show(CompoundTag scene, float partial,
                               int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || ScenePlayer.active()) {
            hide();
            return false;
        }
        // Rebuild the path when the scene object or its camera list changes.
        int hash = scene.getList("Cam", 10).hashCode();
        // The identity check alone misses edits made to the same tag, and the hash of the camera
        // list catches those.
        if (scene != lastScene || hash != lastHash || path == null) {
            path = CamPath.of(scene);
            lastScene = scene;
            lastHash = hash;
        }
        if (path.isEmpty()) { hide(); return false; }
        CamPath.Shot shot = path.at(partial);
        if (shot == null) { hide(); return false; }

        // The rig is created once and recreated only when the level changes.
        if (cam == null || cam.level() != mc.level) {
            cam = new ArmorStand(mc.level, shot.pos().x, shot.pos().y, shot.pos().z);
            cam.setInvisible(true);
            cam.setNoGravity(true);
        }
        // The shot position is the eye, so the rig's feet sit one eye height lower.
        Vec3 eye = shot.pos().subtract(0, cam.getEyeHeight(), 0);
        cam.setPos(eye.x, eye.y, eye.z);
        // Previous positions and rotations are set equal to the current ones so partial-tick
        // interpolation does not slide from the last frame.
        cam.xo = eye.x; cam.yo = eye.y; cam.zo = eye.z;
        cam.xOld = eye.x; cam.yOld = eye.y; cam.zOld = eye.z;
        cam.setYRot(shot.yaw());
        cam.yRotO = shot.yaw();
        cam.setXRot(shot.pitch());
        cam.xRotO = shot.pitch();
        // a non-positive zoom falls back to 1 so the FOV division stays valid
        zoom = shot.zoom() <= 0f ? 1f : shot.zoom();
        roll = shot.roll();
        bx = x; by = y; bw = w; bh = h;

        if (mc.getCameraEntity() != cam) mc.setCameraEntity(cam);
        // GUI hiding is recorded only on the first show and only if it was visible. hide() then
        // restores only that.
        if (!on && !mc.options.hideGui) { mc.options.hideGui = true; hidGui = true; }
        on = true;
        return true;
    }

    public static void hide() {
        Minecraft mc = Minecraft.getInstance();
        // The player's view is restored only while the rig still holds it.
        if (on && mc.player != null && mc.getCameraEntity() == cam) {
            mc.setCameraEntity(mc.player);
        }
        // restore ONLY what we hid
        if (hidGui) mc.options.hideGui = false;
        hidGui = false;
        on = false;
    }

    /** Vertical FOV for the whole window such that the region's height shows
     *  {@code fov / zoom} degrees; capped at 170. */
    public static float fov(float fov) {
        // Example: fov 70, zoom 1, gh 240, bh 120 gives tan 35° ≈ 0.700, ×2 = 1.400, atan ≈ 54.5°,
        // so the result is about 109°. bh is raised to at least 20 so tiny regions cannot blow up
        // the FOV.
        float f = fov / zoom;
        int gh = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        return (float) Math.min(170.0,
                Math.toDegrees(Math.atan(Math.tan(Math.toRadians(f / 2.0F)) * gh / Math.max(20, bh))) * 2.0);
    }

    /**
     * Yaw/pitch offsets in degrees that turn the camera so the region's
     * center looks along the rig's direction, plus the shot's roll.
     */
    public static float[] offsets(float fov) {
        Window win = Minecraft.getInstance().getWindow();
        int gw = win.getGuiScaledWidth(), gh = win.getGuiScaledHeight();
        double th = Math.tan(Math.toRadians(fov / 2));
        // th is tan of half the vertical FOV, and th2 is its horizontal counterpart scaled by the
        // gw/gh aspect.
        double th2 = th * gw / (double) gh;
        // These give the offset in gui px of the region's center from the screen center.
        double cox = (bx + bw / 2.0) - (double) gw / 2;
        double coy = (by + bh / 2.0) - (double) gh / 2;
        // A region right of center gives a negative yaw offset, and one below center gives a
        // negative pitch offset.
        float hX = (float) -Math.toDegrees(Math.atan(cox / ((double) gw / 2) * th2));
        float vY = (float) Math.toDegrees(Math.atan(-coy / ((double) gh / 2) * th));
        return new float[] { hX, vY, roll };
    }

    /**
     * onAngles uses the FOV stored by the latest onFov call, which is 70 until one has run.
     */
    private static float lastFov = 70;

    public static void onFov(ViewportEvent.ComputeFov e) {
        if (!on) return;
        lastFov = fov((float) e.getFOV());
        e.setFOV(lastFov);
    }

    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        if (!on) return;
        float[] a = offsets(lastFov);
        e.setYaw(e.getYaw() + a[0]);
        e.setPitch(e.getPitch() + a[1]);
        // Roll is applied only above 0.01°.
        if (Math.abs(a[2]) > 0.01f) e.setRoll(e.getRoll() + a[2]);
    }
}
