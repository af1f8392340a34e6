package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The walk-along ghost: a client-only copy of the selected NPC that walks the
 * path being edited, with its waits, segment speeds and poses.
 */
public final class GhostPreview {
    private static final PathFollower FOLLOWER = new PathFollower();
    @Nullable
    private static NpcEntity ghost;
    private static boolean placed;
    private static int pause;

    private GhostPreview() {}

    /** Rewinds the preview so it starts again at the beginning of the path. */
    public static void reset() {
        FOLLOWER.reset();
        placed = false;
        pause = 0;
    }

    @Nullable
    public static NpcEntity entity() {
        return placed ? ghost : null;
    }

    /** Shown while holding a wand, with an NPC selected in PATH mode and the ghost enabled. */
    public static boolean shouldShow() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && holdingWand(mc)
                && ClientNpcState.ghost && ClientNpcState.mode == ClientNpcState.Mode.PATH
                && ClientNpcState.selected() != null;
    }

    private static boolean holdingWand(Minecraft mc) {
        return WandItem.holding(mc.player);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        NpcEntity of = ClientNpcState.selected();
        // Hiding clears placed, so the next time it shows the walk restarts from the path start.
        if (!shouldShow() || of == null || mc.level == null) {
            placed = false;
            return;
        }
        NpcPath path = ClientNpcState.path();
        if (path.segmentCount() == 0) {
            placed = false;
            return;
        }
        // The ghost is recreated when the client level changes, since it belongs to one level.
        if (ghost == null || ghost.level() != mc.level) {
            ghost = ModEntities.NPC.get().create(mc.level);
            // If creation fails, it is retried next tick.
            if (ghost == null) return;
            ghost.makeGhost();
        }
        ghost.setSlim(of.isSlim());
        if (!placed) {
            FOLLOWER.reset();
            Vec3 o = path.positionAt(0, 0);
            ghost.setPos(o.x, o.y, o.z);
            ghost.ghostStep(o, ghost.getYRot(), 0);
            placed = true;
        }

        Vec3 from = ghost.position();
        float yRot = ghost.getYRot();

        // 30 ticks is a 1.5 second hold at 20 ticks per second.
        if (pause > 0) { // hold at the end of the path, then start over
            pause--;
            if (pause == 0) FOLLOWER.reset();
        } else if (FOLLOWER.waitTicks > 0) {
            FOLLOWER.waitTicks--;
            // A NaN wait yaw keeps the current heading.
            if (!Float.isNaN(FOLLOWER.waitYaw)) yRot = FOLLOWER.waitYaw;
        } else {
            float speed = of.clientSpeed() > 0 ? of.clientSpeed() : ClientNpcState.speed();
            // Blocks per second become blocks per tick, scaled by the segment's factor, e.g. 4
            // with factor 1.5 gives 0.3; advance returning true means the path end was reached.
            if (FOLLOWER.advance(path, speed / 20.0 * path.speedAt(FOLLOWER.segment), null)) pause = 30;
        }

        // Keep ground contact: climb at most 0.3 and drop at most 0.5 per tick.
        Vec3 to = path.positionAt(FOLLOWER.segment, FOLLOWER.distance);
        double dy = NpcEntity.groundY(mc.level, to.x, to.y, to.z) - from.y;
        double y = dy > 0 ? from.y + Math.min(dy, 0.3)
                : from.y + Math.max(dy, -0.5);
        Vec3 target = new Vec3(to.x, y, to.z);

        // Heading follows the actual horizontal displacement of this tick.
        double dxm = target.x - from.x, dzm = target.z - from.z;
        float actualSpeed = (float) Math.sqrt(dxm * dxm + dzm * dzm);
        // Below 0.001 the previous heading is kept, so standing still does not spin the ghost.
        if (actualSpeed > 0.001)
            yRot = (float) (Mth.atan2(dzm, dxm) * (180 / Math.PI)) - 90;
        // The pose is sampled at the same point along the path as the position.
        NpcPose pose = path.poseAt(FOLLOWER.u(path), of.getBasePose());
        ghost.setPreviewPose(pose);
        ghost.ghostStep(target, yRot, actualSpeed);
    }
}
