/*
 * Draws the camera path of the scene open in the scene editor as world-space lines, but only while
 * the editor or its camera mode is up and no cinematic is playing. render reads the edited scene
 * and its path, then draws three things: a sampled curve, one small frustum per keyframe, and a
 * marker at the editor playhead. frustum turns a position plus yaw and pitch into a pyramid of
 * edges, and line writes each edge as two vertices relative to the camera. Everything goes into
 * the shared lines buffer, which is flushed once at the end of render.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Path visualisation in the world during camera editing: the path curve plus each keyframe drawn as a small frustum. */
public final class SceneOverlay {
    private SceneOverlay() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Playback hides the overlay, so the path never shows up inside the cinematic itself.
        if (mc.player == null || ScenePlayer.active()) return;
        if (!SceneScreen.camMode && !(mc.screen instanceof SceneScreen)) return; // the path only belongs to the editor view
        CompoundTag scene = SceneScreen.editing();
        if (scene == null) return;
        CamPath path = CamPath.of(scene);
        if (path.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        // A fresh identity pose is enough because line() subtracts the camera position from every
        // vertex itself.
        PoseStack pose = new PoseStack();
        var last = pose.last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());

        // Curve: sample every 2 ticks, connect only nearby points (cuts leave a gap)
        int from = path.keys.get(0).t(), to = path.keys.get(path.keys.size() - 1).t();
        Vec3 prev = null;
        // Stepping by 2 ticks means an odd span ends one tick early; with keys at 0 and 7, the
        // samples are 0, 2, 4 and 6.
        for (int i = from; i <= to; i += 2) {
            CamPath.Shot s = path.at(i);
            if (s == null) continue;
            // The limit is a squared distance, so two samples more than 3 blocks apart count as a
            // cut and are not joined; prev still moves on, so the curve resumes after the gap.
            if (prev != null && prev.distanceToSqr(s.pos()) < 9)
                line(vc, last, prev, s.pos(), cam, 0.36f, 0.75f, 1f, 0.9f);
            prev = s.pos();
        }

        // Keyframes: small frustum (orientation of the shot), coloured by selection / cut
        ListTag cams = scene.getList("Cam", 10);
        int sel = SceneScreen.selectedCam();
        // If the selected index is out of range, no keyframe is highlighted.
        CompoundTag selCam = sel >= 0 && sel < cams.size() ? cams.getCompound(sel) : null;
        for (CamPath.Key k : path.keys) {
            // Keys are matched to the selection by their "T" tick, so every key on that tick is
            // highlighted.
            boolean selected = selCam != null && selCam.getInt("T") == k.t();
            CamPath.Shot s = path.at(k.t());
            if (s == null) continue;
            // Selection beats cut in the colouring: selected keys are yellow (1, 0.85, 0.2), cuts
            // are orange (1, 0.8, 0.3) and all other keys are light blue (0.5, 0.7, 1).
            float r = selected ? 1f : k.cut() ? 1f : 0.5f;
            float g = selected ? 0.85f : k.cut() ? 0.8f : 0.7f;
            float b = selected ? 0.2f : k.cut() ? 0.3f : 1f;
            frustum(vc, last, s.pos(), s.yaw(), s.pitch(), cam, r, g, b, 0.55f);
        }

        // Playhead marker on the path (where interpolation is right now)
        CamPath.Shot ph = path.at(SceneScreen.playhead());
        if (ph != null) frustum(vc, last, ph.pos(), ph.yaw(), ph.pitch(), cam, 0.25f, 1f, 0.5f, 0.9f);

        buffers.endBatch(RenderType.lines());
    }

    /** Small pyramid (apex = camera position) oriented along the line of sight. */
    static void frustum(VertexConsumer vc, PoseStack.Pose e, Vec3 apex, float yaw, float pitch, Vec3 cam,
                        float r, float g, float b, float length) {
        Vec3 look = Vec3.directionFromRotation(pitch, yaw);
        // The right vector depends on yaw alone, so it stays horizontal and the cross product
        // below never collapses, even at pitch ±90. At yaw 0 it is (-1, 0, 0), look is (0, 0, 1),
        // and up comes out as (0, 1, 0).
        Vec3 right = new Vec3(-Mth.cos(yaw * ((float) Math.PI / 180f)), 0, -Mth.sin(yaw * ((float) Math.PI / 180f)));
        Vec3 up = right.cross(look).normalize();
        Vec3 c = apex.add(look.scale(length));
        // The base rectangle has a half-width of 0.55 × length and a half-height of 0.32 × length,
        // so a length of 0.55 gives a base of about 0.6 by 0.35 blocks.
        Vec3 hr = right.scale(length * 0.55), hu = up.scale(length * 0.32);
        // The corners run top-right, top-left, bottom-left, bottom-right, so p[0] and p[1] form
        // the top edge that the up indicator uses.
        Vec3[] p = {c.add(hr).add(hu), c.subtract(hr).add(hu), c.subtract(hr).subtract(hu), c.add(hr).subtract(hu)};
        for (int i = 0; i < 4; i++) {
            line(vc, e, apex, p[i], cam, r, g, b, 1f);
            // Each corner gets an edge from the apex and a rim edge to the next corner, and the
            // modulo closes the rim from corner 3 back to 0.
            line(vc, e, p[i], p[(i + 1) % 4], cam, r, g, b, 1f);
        }
        // up indicator (a short line above the top edge) → shows the orientation at a glance
        line(vc, e, p[0].add(p[1]).scale(0.5), p[0].add(p[1]).scale(0.5).add(up.scale(length * 0.15)), cam, r, g, b, 1f);
    }

    static void line(VertexConsumer vc, PoseStack.Pose e, Vec3 a, Vec3 b, Vec3 cam,
                     float r, float g, float bl, float al) {
        // Subtracting in double before the cast to float keeps precision at large world
        // coordinates.
        float ax = (float) (a.x - cam.x), ay = (float) (a.y - cam.y), az = (float) (a.z - cam.z);
        float bx = (float) (b.x - cam.x), by = (float) (b.y - cam.y), bz = (float) (b.z - cam.z);
        float nx = bx - ax, ny = by - ay, nz = bz - az;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A segment shorter than this has no usable direction to normalise, so it is skipped.
        if (len < 1.0E-5f) return;
        nx /= len; ny /= len; nz /= len;
        // The lines render type takes the unit segment direction as the vertex normal, and both
        // ends get the same one.
        vc.addVertex(e, ax, ay, az).setColor(r, g, bl, al).setNormal(e, nx, ny, nz);
        vc.addVertex(e, bx, by, bz).setColor(r, g, bl, al).setNormal(e, nx, ny, nz);
    }
}
