package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.path.NpcPath;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The wand's aiming maths: which waypoint or segment the crosshair points at. */
public final class WandTools {
    /** Looking ray length for hit tests, in blocks. */
    public static final double RANGE = 64;

    private WandTools() {}

    /** Index of the waypoint closest to the ray, or -1. */
    public static int hoveredPoint(Player player, float partialTick) {
        NpcPath path = ClientNpcState.path();
        if (path.size() == 0) return -1;
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        int best = -1;
        // Only waypoints whose aim point lies within 0.55 blocks of the look ray count; the
        // closest one found so far wins.
        double bestDist = 0.55;
        for (int i = 0; i < path.size(); i++) {
            // Aim at a point 0.33 above the waypoint's stored position rather than at the position
            // itself.
            Vec3 c = path.get(i).pos.add(0, 0.33, 0);
            Vec3 toC = c.subtract(eye);
            double along = toC.dot(look);
            // The view vector has unit length, so `along` is the distance along the ray. Points
            // behind the eye or beyond RANGE are skipped.
            if (along < 0 || along > RANGE) continue;
            // Perpendicular distance from the aim point to the ray.
            double dist = toC.subtract(look.scale(along)).length();
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /** Index of the path segment closest to the ray, or -1. */
    public static int hoveredSegment(Player player, float partialTick) {
        return ClientNpcState.path().hoveredSegment(
            player.getEyePosition(partialTick), player.getViewVector(partialTick), 0.3, RANGE);
    }

    /** The block the player looks at, or null when not on a block. */
    @Nullable
    public static BlockHitResult blockHit(Player player, float partialTick) {
        HitResult hit = player.pick(RANGE, partialTick, false);
        // A miss can still come back as a BlockHitResult, so the type check is what keeps misses
        // out.
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK ? block : null;
    }

    /**
     * A walking target for the clicked face, snapped per the wand mode. On a top face it is the
     * hit point itself; on a side face it is pushed 0.3 outward at the height of the neighbour block.
     */
    public static Vec3 candidate(BlockHitResult hit) {
        BlockPos cursor = hit.getBlockPos();
        Direction side = hit.getDirection();
        Vec3 at = hit.getLocation();
        Vec3 t;
        if (side == Direction.UP) {
            // Stand ON the block's top face, not one block up in the air.
            t = new Vec3(at.x, at.y, at.z);
        } else {
            BlockPos stand = cursor.relative(side);
            // On a bottom face the stand Y ends up two blocks under the clicked block.
            if (side == Direction.DOWN) stand = stand.below();
            // Side faces push the target 0.3 along the face normal. The DOWN face is on the Y
            // axis, so it keeps the hit X and Z.
            double x = side.getAxis() == Direction.Axis.Y ? at.x : at.x + side.getStepX() * 0.3;
            double z = side.getAxis() == Direction.Axis.Y ? at.z : at.z + side.getStepZ() * 0.3;
            t = new Vec3(x, stand.getY(), z);
        }
        return switch (ClientNpcState.snap) {
            // CENTER puts the target in the middle of the block: x 3.8 -> 3.5, x -0.2 -> -0.5.
            // HALF rounds to the nearest half: 3.8 -> 4.0, 3.7 -> 3.5. Y is never snapped.
            case CENTER -> new Vec3(Math.floor(t.x) + 0.5, t.y, Math.floor(t.z) + 0.5);
            case HALF -> new Vec3(Math.round(t.x * 2) / 2.0, t.y, Math.round(t.z * 2) / 2.0);
            default -> t;
        };
    }
}
