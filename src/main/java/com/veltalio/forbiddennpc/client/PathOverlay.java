/*
 * Draws the line-based overlays of the NPC path editor during a level render stage event. render
 * first hands the event to the scene, camera-recording and stall overlays. It then either draws
 * the code-window preview and stops, or, while the wand is held, draws the ghost NPC, the guides
 * for the current mode, and the selected NPC's path. Every vertex is offset by the camera position
 * onto identity pose stacks and goes into one shared lines buffer from the client buffer source.
 * That buffer is flushed at line width 3 and then reset to 1, and labels are flushed after it. All
 * state is read from ClientNpcState, CodePreview, PathRecorder and GhostPreview; the class keeps
 * none of its own.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.code.CodePreview;
import com.veltalio.forbiddennpc.client.screen.CodeScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the world-space path visuals: the ghost NPC, the recorded route, pick and move guides, the
 * selected NPC's path with its waypoints and edit previews, and the code-window preview.
 */
public final class PathOverlay {
    /**
     * Only static helpers live here, so the constructor is private.
     */
    private PathOverlay() {}

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // scene, camera-recording and stall overlays draw first
        SceneOverlay.render(event);
        CineRec.renderWorld(event);
        StallRec.renderWorld(event);

        // the code-window preview draws without the wand being held
        if (player != null && CodePreview.on && mc.screen instanceof CodeScreen) {
            // Returning here means no wand overlays are drawn while the code screen is open with
            // the preview on, even if the wand is held.
            renderCode(event, mc);
            return;
        }
        // Ghost + path/markers: only while the wand is held.
        if (player == null || !WandItem.holding(player)) {
            return;
        }
        try {
            // This fraction of a tick drives every interpolated position below: the ghost, the
            // selected NPC's hitbox, and the recorder's connector to the player.
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            Camera cam = event.getCamera();
            Vec3 camPos = cam.getPosition();
            // A fresh stack with no transforms, because each coordinate is already made
            // camera-relative by subtracting camPos.
            PoseStack pose = new PoseStack();
            PoseStack.Pose last = pose.last();
            MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();

            // ghost NPC rendered at its interpolated position, full brightness
            NpcEntity npc = GhostPreview.entity();
            if (npc != null) {
                double ex = Mth.lerp(pt, npc.xo, npc.getX()) - camPos.x;
                double ey = Mth.lerp(pt, npc.yo, npc.getY()) - camPos.y;
                double ez = Mth.lerp(pt, npc.zo, npc.getZ()) - camPos.z;
                // The ghost is drawn into its own translated stack. The buffer is flushed before
                // the lines buffer is requested, so this full endBatch cannot end that buffer
                // while it is in use.
                mc.getEntityRenderDispatcher().getRenderer(npc).render(npc, npc.getYRot(), pt,
                        translated(ex, ey, ez), buf, 0xF000F0);
                buf.endBatch();
            }

            VertexConsumer lines = buf.getBuffer(RenderType.lines());

            // record mode: sampled route, a line to the player, and boxes on the stop samples
            if (ClientNpcState.mode == ClientNpcState.Mode.RECORD) {
                drawRecording(lines, last, camPos, player, pt);
            }

            if (ClientNpcState.mode == ClientNpcState.Mode.MOVE || ClientNpcState.mode == ClientNpcState.Mode.COPY) {
                // candidate position under the crosshair
                BlockHitResult hb = WandTools.blockHit(player, pt);
                if (hb != null) {
                    Vec3 c = WandTools.candidate(hb);
                    // A 0.6 by 1.8 box standing on the candidate point, shown at the spot the NPC
                    // would take.
                    LevelRenderer.renderLineBox(pose, lines,
                            new AABB(c.x - 0.3, c.y, c.z - 0.3, c.x + 0.3,
                                    c.y + 1.8, c.z + 0.3).move(camPos.scale(-1)), 1f, 0.85f, 0.2f, 1f);
                }
            }
            if (ClientNpcState.mode == ClientNpcState.Mode.PICK) {
                Vec3 prev = null;
                // the picked route so far
                for (Vec3 p : ClientNpcState.pickRoute) {
                    box(pose, lines, p, 0.25, camPos, 0.3f, 0.9f, 1f, 1f);
                    if (prev != null) line(lines, last, prev.add(0, 0.1, 0), p.add(0, 0.1, 0), camPos, 0.3f, 0.9f, 1f, 1f);
                    prev = p;
                }
                // live: current route → pending stand spot → clicked face
                BlockHitResult hb = WandTools.blockHit(player, pt);
                if (hb != null) {
                    // The spot gives a stand position and an optional face block. The stand box
                    // follows the same 0.6 by 1.8 footprint as the move candidate.
                    WorkSpots.Spot sp = WorkSpots.spot(player, hb);
                    if (prev != null) line(lines, last, prev.add(0, 0.1, 0), sp.stand().add(0, 0.1, 0), camPos,
                            0.6f, 1f, 1f, 0.6f);
                    LevelRenderer.renderLineBox(pose, lines,
                            new AABB(sp.stand().x - 0.3, sp.stand().y,
                                    sp.stand().z - 0.3, sp.stand().x + 0.3, sp.stand().y + 1.8,
                                    sp.stand().z + 0.3).move(camPos.scale(-1)), 0.3f, 0.9f, 1f, 1f);
                    if (sp.face() != null) LevelRenderer.renderLineBox(pose, lines,
                            new AABB(sp.face()).inflate(0.01).move(camPos.scale(-1)),
                            1f, 0.85f, 0.2f, 1f);
                }
            }

            NpcEntity entity = ClientNpcState.selected();
            if (entity != null) {
                boolean editing = ClientNpcState.mode == ClientNpcState.Mode.PATH;
                NpcPath path = ClientNpcState.path();
                // Both indices use -1 for none. A segment is only looked for when no point is
                // hovered and no drag is running, so a point and a segment are never highlighted
                // together.
                int hotPoint = editing ? WandTools.hoveredPoint(player, pt) : -1;
                int hotSeg = editing && hotPoint < 0 && ClientNpcState.dragIndex < 0
                        ? WandTools.hoveredSegment(player, pt) : -1;
                boolean guides = editing
                        && (ClientNpcState.tool == ClientNpcState.Tool.MOVE
                                || ClientNpcState.tool == ClientNpcState.Tool.ADD);
                // Alpha for most of the path: solid while editing, faded to 0.45 when the NPC is
                // only selected.
                float segA = editing ? 1f : 0.45f;

                // path segments: the hovered one highlighted, all dimmed when not editing
                for (int i = 0; i < path.segmentCount(); i++) {
                    if (i == hotSeg) {
                        drawSegment(lines, last, path, i, camPos, 1f, 1f, 0.4f, 1f);
                    } else {
                        drawSegment(lines, last, path, i, camPos, 0.25f, 1f, 0.35f, segA);
                    }
                }

                // waypoints: start = white, waiting = blue, keyed = violet, multi-selected = cyan,
                // hovered/dragged/linked = yellow; keyed points are drawn larger
                for (int i = 0; i < path.size(); i++) {
                    Waypoint wp = path.get(i);
                    // Each later test overwrites the colour, so the last true test wins. For
                    // example, a keyed start point that is also in the multi-selection comes out
                    // cyan, and hovering turns it yellow.
                    float cr = 0.2f, cg = 1f, cb = 0.3f;
                    if (i == 0) { cr = 1f; cg = 1f; cb = 1f; }
                    if (wp.waitTicks > 0) { cr = 0.3f; cg = 0.85f; cb = 1f; }
                    if (wp.key != null) { cr = 0.85f; cg = 0.45f; cb = 1f; }
                    if (ClientNpcState.multi.contains(i)) { cr = 0.2f; cg = 0.95f; cb = 1f; }
                    if (i == hotPoint || i == ClientNpcState.dragIndex || i == ClientNpcState.linkIndex) {
                        cr = 1f; cg = 0.9f; cb = 0.1f;
                    }
                    // Size is the box half-width. A plain point is 0.56 wide and 0.7 tall. A
                    // hovered keyed point grows to 0.34 * 1.3 = 0.442.
                    double side = wp.key != null ? 0.34 : 0.28;
                    if (i == hotPoint || i == ClientNpcState.dragIndex) side *= 1.3;
                    box(pose, lines, wp.pos, side, camPos, cr, cg, cb, segA);
                    if (wp.hasLook()) {
                        arrow(lines, last, wp.pos.add(0, 0.25, 0), wp.lookYaw, camPos, segA);
                    }
                    // face block: frame plus a line from the waypoint to its centre
                    if (wp.face != null) {
                        LevelRenderer.renderLineBox(pose, lines,
                                new AABB(wp.face).inflate(0.01)
                                        .move(camPos.scale(-1)), 1f, 0.85f, 0.2f, segA);
                        line(lines, last, wp.pos.add(0, 1.2, 0), Vec3.atCenterOf(wp.face), camPos,
                                1f, 0.85f, 0.2f, segA);
                    }
                }

                // segment midpoint handles (hovered = larger, brighter)
                if (guides && ClientNpcState.dragIndex < 0) {
                    for (int i = 0; i < path.segmentCount() && path.size() > 1; i++) {
                        // The handle sits at the straight average of the two waypoints, not on the
                        // drawn curve. The modulo pairs any segment past the last point with point
                        // 0.
                        Vec3 mid = path.get(i).pos.add(path.get((i + 1) % path.size()).pos).scale(0.5);
                        boolean hot = i == hotSeg;
                        box(pose, lines, mid, hot ? 0.18 : 0.11, camPos, 0.3f, hot ? 1f : 0.8f,
                                1f, hot ? 1f : 0.6f * segA);
                    }
                }

                // selected NPC hitbox at its interpolated position
                LevelRenderer.renderLineBox(pose, lines,
                        entity.getBoundingBox().move(entity.getPosition(pt).subtract(entity.position()))
                                .inflate(0.05).move(camPos.scale(-1)), 1f, 0.55f, 0.1f, segA);

                // link tool: highlight the aimed block and a line to it from the link point
                if (editing && ClientNpcState.tool == ClientNpcState.Tool.LINK
                        && ClientNpcState.linkIndex >= 0 && ClientNpcState.linkIndex < path.size()
                        && hotPoint < 0) {
                    BlockHitResult hb = WandTools.blockHit(player, pt);
                    if (hb != null) {
                        LevelRenderer.renderLineBox(pose, lines,
                                new AABB(hb.getBlockPos()).inflate(0.02)
                                        .move(camPos.scale(-1)), 1f, 0.85f, 0.2f, 1f);
                        line(lines, last, path.get(ClientNpcState.linkIndex).pos.add(0, 1.2, 0),
                                Vec3.atCenterOf(hb.getBlockPos()), camPos, 1f, 0.85f, 0.2f, 1f);
                    }
                }

                // preview of the candidate point and the segments it would change
                if (editing && ClientNpcState.tool != ClientNpcState.Tool.LINK) {
                    // No candidate is shown while a waypoint is hovered, since that point is the
                    // target instead.
                    BlockHitResult hb = hotPoint < 0 ? WandTools.blockHit(player, pt) : null;
                    if (hb != null) {
                        Vec3 c = WandTools.candidate(hb);
                        box(pose, lines, c, 0.2, camPos, 0.6f, 1f, 0.6f, 0.8f);
                        // The copy is made through save and load, so the trial edits below never
                        // touch the real path.
                        NpcPath sim = new NpcPath();
                        sim.load(path.save());
                        // first segment affected by the drag or insert
                        int from;
                        // Each case picks the first of at most four segments to redraw around the
                        // changed point. A drag of point 5 redraws segments 3 to 6. An insert into
                        // segment 2 places the point at index 3 and redraws 1 to 4. Appending to 6
                        // points gives 7 and redraws from 4. The loop clamps the range to 0 and to
                        // segCount.
                        if (ClientNpcState.dragIndex >= 0 && ClientNpcState.dragIndex < sim.size()) {
                            sim.get(ClientNpcState.dragIndex).pos = c;
                            sim.markDirty();
                            from = ClientNpcState.dragIndex - 2;
                        } else if (hotSeg >= 0) {
                            sim.insert(hotSeg + 1, new Waypoint(c));
                            from = hotSeg - 1;
                        } else {
                            sim.add(new Waypoint(c));
                            from = sim.size() - 3;
                        }
                        int segCount = sim.segmentCount();
                        for (int i = Math.max(0, from); i < Math.min(segCount, from + 4); i++) {
                            drawSegment(lines, last, sim, i, camPos, 0.65f, 1f, 0.65f, 0.55f);
                        }
                    }
                }

                // Width is raised only for this flush of the lines type and then put back to 1 for
                // later rendering.
                RenderSystem.lineWidth(3f);
                buf.endBatch(RenderType.lines());
                RenderSystem.lineWidth(1f);

                if (editing) {
                    // Labels come after the lines flush and end their own batch.
                    labels(mc, cam, camPos, pose, buf, path, hotPoint);
                }
            } else {
                // With nothing selected, the lines from the record, move and pick guides still
                // need the same flush.
                RenderSystem.lineWidth(3f);
                buf.endBatch(RenderType.lines());
                RenderSystem.lineWidth(1f);
            }
        } catch (Exception e) {
            // A failure drops the rest of this frame's overlay and is logged through warnOnce
            // instead of leaving the render event.
            ForbiddenNPCClientLog.warnOnce(e);
        }
    }

    /**
     * Code-window world view: the preview path, detour routes, places, blocks, the NPC origin and the
     * highlighted point, position and block.
     */
    private static void renderCode(RenderLevelStageEvent event, Minecraft mc) {
        try {
            Camera cam = event.getCamera();
            Vec3 cp = cam.getPosition();
            PoseStack pose = new PoseStack();
            PoseStack.Pose last = pose.last();
            MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
            VertexConsumer lines = buf.getBuffer(RenderType.lines());
            // The preview path is used without a null check. hot is compared with each index, so a
            // value that matches no index highlights nothing.
            NpcPath path = CodePreview.path;
            int hot = CodePreview.hotPoint;
            for (int i = 0; i < path.segmentCount(); i++) {
                drawSegment(lines, last, path, i, cp, 0.35f, 1f, 0.55f, 0.9f);
            }
            for (int i = 0; i < path.size(); i++) {
                Vec3 p = path.get(i).pos;
                if (i == hot) {
                    box(pose, lines, p, 0.3, cp, 1f, 0.88f, 0.1f, 1f);
                } else {
                    box(pose, lines, p, 0.2, cp, 0.35f, 1f, 0.55f, 1f);
                }
                if (path.get(i).hasLook()) {
                    arrow(lines, last, p.add(0, 0.1, 0), path.get(i).lookYaw, cp, 0.9f);
                }
            }
            // detour routes (violet)
            for (List<Vec3> way : CodePreview.ways) {
                for (int i = 0; i < way.size(); i++) {
                    box(pose, lines, way.get(i), 0.15, cp, 0.85f, 0.5f, 1f, 1f);
                    if (i > 0) {
                        line(lines, last, way.get(i - 1).add(0, 0.1, 0), way.get(i).add(0, 0.1, 0), cp,
                                0.85f, 0.5f, 1f, 0.8f);
                    }
                }
            }
            for (Vec3 place : CodePreview.places) {
                box(pose, lines, place, 0.3, cp, 0.85f, 0.5f, 1f, 1f);
            }
            // The small inflate keeps each frame just outside the block faces, so the lines are
            // not hidden in them.
            for (BlockPos b : CodePreview.blocks) {
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(b).inflate(0.01).move(cp.scale(-1)),
                        1f, 0.55f, 0.1f, 1f);
            }
            Vec3 n = CodePreview.npc;
            if (n != null) {
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(n.x - 0.3, n.y, n.z - 0.3, n.x + 0.3, n.y + 1.8,
                                n.z + 0.3).move(cp.scale(-1)), 0.36f, 0.6f, 1f, 1f);
            }
            Vec3 h = CodePreview.hotPos;
            if (h != null) {
                // This box is slightly larger than the NPC origin box (0.7 by 1.9 against 0.6 by
                // 1.8), so both stay visible where they overlap.
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(h.x - 0.35, h.y, h.z - 0.35, h.x + 0.35, h.y + 1.9,
                                h.z + 0.35).move(cp.scale(-1)), 1f, 0.88f, 0.1f, 1f);
            }
            BlockPos hotBlock = CodePreview.hotBlock;
            if (hotBlock != null) {
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(hotBlock).inflate(0.03).move(cp.scale(-1)),
                        1f, 0.88f, 0.1f, 1f);
            }
            RenderSystem.lineWidth(3f);
            buf.endBatch(RenderType.lines());
            RenderSystem.lineWidth(1f);
            // The labels get the preview's hot index, so that point is tagged at any distance and
            // drawn yellow.
            labels(mc, cam, cp, pose, buf, path, hot);
        } catch (Exception e) {
            ForbiddenNPCClientLog.warnOnce(e);
        }
    }

    /**
     * Builds a stack holding only the camera-relative offset, used to place the entity renderer.
     */
    private static PoseStack translated(double x, double y, double z) {
        PoseStack m = new PoseStack();
        m.translate(x, y, z);
        return m;
    }

    /** Recording preview: the sampled route, a connector to the live player, and a box on every stop sample. */
    private static void drawRecording(VertexConsumer lines, PoseStack.Pose last, Vec3 camPos,
            LocalPlayer player, float pt) {
        List<Vec3> samples = PathRecorder.samples();
        // Consecutive samples are joined 0.05 above their positions. The last one is then linked
        // to the player's interpolated position.
        for (int i = 1; i < samples.size(); i++) {
            line(lines, last, samples.get(i - 1).add(0, 0.05, 0), samples.get(i).add(0, 0.05, 0),
                    camPos, 1f, 0.25f, 0.2f, 1f);
        }
        if (!samples.isEmpty()) {
            line(lines, last, samples.get(samples.size() - 1).add(0, 0.05, 0),
                    player.getPosition(pt).add(0, 0.05, 0), camPos, 1f, 0.5f, 0.4f, 0.8f);
        }
        // stop markers
        for (int idx : PathRecorder.stops()) {
            // Stop indices past the current sample list are skipped rather than read.
            if (idx >= samples.size()) {
                continue;
            }
            Vec3 s = samples.get(idx);
            AABB ring = new AABB(
                    s.x - 0.2, s.y, s.z - 0.2, s.x + 0.2, s.y + 0.5, s.z + 0.2).move(camPos.scale(-1));
            // The ring is 0.4 wide and 0.5 tall, already moved by -camPos, so a blank stack is
            // enough.
            LevelRenderer.renderLineBox(new PoseStack(), lines, ring,
                    0.3f, 0.85f, 1f, 1f);
        }
    }

    /** Number and status tags over each waypoint within 28 blocks (the highlighted one always), drawn see-through. */
    private static void labels(Minecraft mc, Camera cam, Vec3 camPos, PoseStack pose,
            MultiBufferSource.BufferSource buf, NpcPath path, int hot) {
        Font font = mc.font;
        for (int i = 0; i < path.size(); i++) {
            Waypoint wp = path.get(i);
            // Squared distances are compared, so the limit is 28 * 28 = 784.
            if (wp.pos.distanceToSqr(camPos) > 28.0 * 28.0 && i != hot) {
                continue;
            }
            StringBuilder tag = new StringBuilder("#").append(i + 1);
            if (wp.waitTicks > 0) {
                // waitTicks is shown in seconds at 20 ticks each, so 30 ticks reads "1.5s".
                tag.append("  ◷").append(String.format(Locale.ROOT,
                        "%.1fs", wp.waitTicks / 20.0f));
            }
            if (!wp.anim.isEmpty()) {
                // Animation names longer than 12 characters are cut to their first 12.
                tag.append("  ▶").append(wp.anim.length() > 12 ? wp.anim.substring(0, 12) : wp.anim);
            }
            if (wp.face != null) {
                tag.append("  ◎");
            }
            if (wp.key != null) {
                tag.append("  ★");
            }
            if (!wp.action.isEmpty()) {
                tag.append("  ⚙");
            }
            if (ClientNpcState.multi.contains(i)) {
                // The check mark is inserted at the front, ahead of the point number.
                tag.insert(0, "✔ ");
            }
            String s = tag.toString();
            Vec3 tp = wp.pos.add(0, 0.9, 0).subtract(camPos);
            pose.pushPose();
            pose.translate(tp.x, tp.y, tp.z);
            // Turning by the camera rotation makes the text face the viewer. The negative y scale
            // flips it, because font y runs downward.
            pose.mulPose(cam.rotation());
            pose.scale(0.025f, -0.025f, 0.025f);
            Matrix4f mat = pose.last().pose();
            // ARGB colours: opaque yellow for the highlighted point, opaque white for the rest.
            int hex = i == hot ? 0xFFFFE01A : 0xFFFFFFFF;
            // Half the text width is shifted left to centre it. The background is translucent
            // black, and the text shows through terrain at full brightness.
            font.drawInBatch(s, -font.width(s) / 2f, 0, hex, false, mat, buf,
                    Font.DisplayMode.SEE_THROUGH, 0x60000000, 0xF000F0);
            pose.popPose();
        }
        buf.endBatch();
    }

    /**
     * The box rests on pos.y, is 2 * size wide and 2.5 * size tall. A size of 0.2 gives 0.4 by
     * 0.5.
     */
    private static void box(PoseStack pose, VertexConsumer lines, Vec3 pos, double size, Vec3 camPos,
            float r, float g, float b, float a) {
        LevelRenderer.renderLineBox(pose, lines,
                new AABB(pos.x - size, pos.y, pos.z - size,
                        pos.x + size, pos.y + size * 2.5, pos.z + size).move(camPos.scale(-1)),
                r, g, b, a);
    }

    /** Facing arrow for a waypoint's look yaw (Minecraft yaw: 0 = south). */
    private static void arrow(VertexConsumer lines, PoseStack.Pose last, Vec3 base, float yaw,
            Vec3 camPos, float a) {
        // Multiplying by pi/180 turns degrees into radians. Yaw 0 gives direction (0, 0, 1),
        // south. Yaw 90 gives (-1, 0, 0), west.
        float rad = yaw * 0.017453292F;
        Vec3 dir = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        Vec3 tip = base.add(dir.scale(0.9));
        // This is the direction turned a quarter turn in the horizontal plane and scaled to 0.2.
        // It gives the half-spread of the arrowhead, whose barbs meet 0.25 back from the tip.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(0.2);
        Vec3 back = tip.subtract(dir.scale(0.25));
        line(lines, last, base, tip, camPos, 1f, 0.55f, 0.1f, a);
        line(lines, last, tip, back.add(side), camPos, 1f, 0.55f, 0.1f, a);
        line(lines, last, tip, back.subtract(side), camPos, 1f, 0.55f, 0.1f, a);
    }

    private static void drawSegment(VertexConsumer lines, PoseStack.Pose last, NpcPath path, int seg,
                                    Vec3 camPos, float r, float g, float b, float a) {
        // The segment is cut into pieces about 0.25 long, with at least 2. A 3-block segment gives
        // 12 pieces; a 0.3-block one gives 2. positionAt is sampled at distances from 0 to len
        // along the segment.
        double len = path.segmentLength(seg);
        int step = Math.max(2, (int) (len / 0.25));
        Vec3 prev = path.positionAt(seg, 0).add(0, 0.05, 0);
        for (int k = 1; k <= step; k++) {
            double at = len * k / step;
            Vec3 p = path.positionAt(seg, at).add(0, 0.05, 0);
            line(lines, last, prev, p, camPos, r, g, b, a);
            prev = p;
        }
    }

    private static void line(VertexConsumer lines, PoseStack.Pose last, Vec3 a, Vec3 b, Vec3 camPos,
                             float r, float g, float bl, float alpha) {
        // Subtracting in double before casting to float keeps precision when world coordinates are
        // large.
        float x1 = (float) (a.x - camPos.x), y1 = (float) (a.y - camPos.y), z1 = (float) (a.z - camPos.z);
        float x2 = (float) (b.x - camPos.x), y2 = (float) (b.y - camPos.y), z2 = (float) (b.z - camPos.z);
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Near-zero segments are skipped, since normalising them would divide by about zero.
        if (len < 1.0e-5f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // Both vertices carry the unit direction of the segment as their normal, which the lines
        // render type takes as the line's direction.
        lines.addVertex(last, x1, y1, z1).setColor(r, g, bl, alpha).setNormal(last, dx, dy, dz);
        lines.addVertex(last, x2, y2, z2).setColor(r, g, bl, alpha).setNormal(last, dx, dy, dz);
    }
}
