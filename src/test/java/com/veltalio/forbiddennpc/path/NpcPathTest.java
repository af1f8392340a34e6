/*
 * Checks waypoint paths and the follower that walks them as pure calculations, with no world
 * involved. The checks cover segment counts and lengths per mode, positions on straight and
 * smoothed segments, and how advance carries leftover distance past points. They also cover waits,
 * turns and wraps, how pose keys blend, and save and load. The last test instead drives the wand
 * through the test host and counts the points it adds.
 */
package com.veltalio.forbiddennpc.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcPart;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class NpcPathTest {
    /**
     * Tolerance for lengths and follower distances; positions are compared within 1e-3.
     */
    private static final double EPS = 1e-6;

    /** Straight path (smooth 0) through points on the x axis. */
    private static NpcPath line(NpcPath.Mode mode, double... xs) {
        NpcPath path = new NpcPath();
        for (double x : xs) path.add(new Waypoint(new Vec3(x, 0, 0)));
        path.setMode(mode);
        path.setSmooth(0);
        return path;
    }

    private static void assertVec(double x, double y, double z, Vec3 v) {
        assertEquals(x, v.x, 1e-3, "x of " + v.x + "," + v.y + "," + v.z);
        assertEquals(y, v.y, 1e-3);
        assertEquals(z, v.z, 1e-3);
    }

    @Test
    void loopClosesTheSquareAndSmoothingBendsThroughThePoints() {
        NpcPath path = new NpcPath();
        path.add(new Waypoint(new Vec3(0, 0, 0)));
        path.add(new Waypoint(new Vec3(4, 0, 0)));
        path.add(new Waypoint(new Vec3(4, 0, 4)));
        path.add(new Waypoint(new Vec3(0, 0, 4)));
        path.setSmooth(0);
        // With the mode left at its default, four points give four segments, and the fourth runs
        // from (0,0,4) back to point 0.
        assertEquals(4, path.segmentCount());
        assertEquals(4, path.segmentLength(3), EPS);
        // One block along the closing segment from (0,0,4) toward the origin gives (0,0,3).
        assertVec(0, 0, 3, path.positionAt(3, 1));   // closing segment runs back to point 0
        assertVec(0, 0, 0, path.positionAt(3, 99));  // past the end: clamped

        path.setSmooth(1);
        double len = path.segmentLength(0);
        assertTrue(len > 4, "curve is longer than the chord");
        assertVec(0, 0, 0, path.positionAt(0, 0));
        assertVec(4, 0, 0, path.positionAt(0, len));
        // The square spans z from 0 to 4, so a negative z at the middle of the first side is
        // outside it.
        assertTrue(path.positionAt(0, len / 2).z < -0.1, "bulges outward of the square");

        path.setMode(NpcPath.Mode.ONCE);
        // Under ONCE the closing segment is dropped, leaving 3.
        assertEquals(3, path.segmentCount());
    }

    @Test
    void followerRunsEachMode() {
        List<Integer> arrived = new ArrayList<>();
        PathFollower.Arrival log = (i, w) -> arrived.add(i);

        NpcPath once = line(NpcPath.Mode.ONCE, 0, 4, 8);
        PathFollower f = new PathFollower();
        // On 0,4,8, advancing 5 passes point 1 at 4 and leaves 1 block into segment 1; false means
        // the path is not done.
        assertFalse(f.advance(once, 5, log));
        assertEquals(1, f.segment);
        assertEquals(1, f.distance, EPS);
        // Only 3 of the 10 blocks are needed to reach point 2. The rest is dropped, and true
        // reports that the path has finished.
        assertTrue(f.advance(once, 10, log));
        assertTrue(f.finished);
        assertEquals(List.of(1, 2), arrived);

        arrived.clear();
        NpcPath loop = line(NpcPath.Mode.LOOP, 0, 4, 8);
        f.reset();
        f.advance(loop, 4, log);
        f.advance(loop, 4, log);
        assertEquals(8, loop.segmentLength(2), EPS);
        // After two steps of 4 the follower sits on point 2. The closing segment is 8 long, so 9
        // reaches point 0, reports arrival 0, and leaves 1 block into segment 0.
        f.advance(loop, 9, log);
        assertEquals(List.of(1, 2, 0), arrived);
        assertEquals(0, f.segment);
        assertEquals(1, f.distance, EPS);

        arrived.clear();
        NpcPath ping = line(NpcPath.Mode.PINGPONG, 0, 4, 8);
        f.reset();
        f.advance(ping, 4, log);
        // From point 1, 4 blocks reach point 2 and the 1 block left runs back along segment 1.
        // Distance is still measured from point 1, so it reads 4 - 1 = 3.
        f.advance(ping, 5, log);      // reaches the end, turns with 1 block carried back
        assertEquals(-1, f.direction);
        assertEquals(1, f.segment);
        assertEquals(3, f.distance, EPS);
        f.advance(ping, 3, log);
        // Three blocks bring the follower back to point 1, and four more reach point 0, where the
        // direction flips to forward.
        f.advance(ping, 4, log);      // back at point 0: forward again
        assertEquals(List.of(1, 2, 1, 0), arrived);
        assertEquals(1, f.direction);
        assertEquals(0, f.segment);
    }

    @Test
    void waitingPointDropsTheOvershoot() {
        NpcPath path = line(NpcPath.Mode.ONCE, 0, 4, 8);
        path.get(1).waitTicks = 20;
        path.get(1).lookYaw = 90;
        PathFollower f = new PathFollower();
        // A null arrival callback is accepted here.
        f.advance(path, 5, null);
        assertEquals(1, f.segment);
        // 5 would leave 1 block past point 1, but its 20-tick wait drops that overshoot and the
        // follower takes the point's wait and yaw instead.
        assertEquals(0, f.distance, EPS);
        assertEquals(20, f.waitTicks);
        assertEquals(90, f.waitYaw, EPS);
    }

    @Test
    void poseKeysBlendWithSmoothstepAndSnapOnlyNearby() {
        NpcPath path = line(NpcPath.Mode.ONCE, 0, 4, 8);
        NpcPose a = new NpcPose();
        NpcPose b = new NpcPose();
        b.set(NpcPart.HEAD, 0, 90);
        path.get(0).key = a;
        path.get(0).keyBlend = true;
        path.get(2).key = b;
        path.get(2).keyBlend = true;
        // u 0.5 is a quarter of the way: smoothstep gives 0.15625, not 0.25.
        assertEquals(90 * 0.15625, path.poseAt(0.5, NpcPose.DEFAULT).get(NpcPart.HEAD, 0), 1e-3);

        NpcPose snap = new NpcPose();
        snap.set(NpcPart.HEAD, 0, -45);
        path.get(1).key = snap;
        // Point 1 has no keyBlend, so its key applies only at or near its own position.
        assertEquals(-45, path.poseAt(1.0, NpcPose.DEFAULT).get(NpcPart.HEAD, 0), 1e-3);
        // 2 blocks from the snap key: only the blend (t 0.75 -> 0.84375) counts.
        assertEquals(90 * 0.84375, path.poseAt(1.5, NpcPose.DEFAULT).get(NpcPart.HEAD, 0), 1e-3);
    }

    @Test
    void saveAndLoadKeepModeSmoothAndWaypoints() {
        NpcPath path = line(NpcPath.Mode.PINGPONG, 0, 4);
        path.setSmooth(0.5F);
        Waypoint w = path.get(1);
        w.waitTicks = 40;
        w.lookYaw = -30;
        w.action = "say hi";
        w.anim = "wave";
        w.speed = 2;
        w.key = new NpcPose();
        w.key.crouch = true;
        w.keyBlend = true;
        w.face = new BlockPos(1, 2, -3);

        // Starts in another mode with three points, so the load must replace both the mode and the
        // points.
        NpcPath back = line(NpcPath.Mode.LOOP, 9, 9, 9);
        back.load(path.save());
        assertEquals(NpcPath.Mode.PINGPONG, back.mode());
        assertEquals(0.5F, back.smooth());
        assertEquals(path.save(), back.save());  // every waypoint field, and the old points replaced

        PathFollower f = new PathFollower();
        f.segment = 1;
        f.distance = 2.5;
        f.direction = -1;
        PathFollower g = new PathFollower();
        g.load(f.save());
        assertEquals(-1, g.direction);
        assertEquals(2.5, g.distance, EPS);

        // An unknown mode name loads as LOOP rather than keeping the PINGPONG that was just
        // loaded.
        CompoundTag bad = path.save();
        bad.putString("Mode", "sideways");
        back.load(bad);
        assertEquals(NpcPath.Mode.LOOP, back.mode());
    }

    /** The wand's path mode: the last point also ends a segment, so a second click on it must still add nothing. */
    @Test
    void aSecondWandClickOnTheLastPointAddsNoCopy() {
        ExampleHost h = ExampleHost.start();
        // Clears nearby NPCs so that the clicks below can only act on the new one.
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.give("forbiddennpc:npc_wand", 1);
        h.look(6.5, 0, 6.5);
        h.tick(6);   // the wand's click cooldown
        h.click(true, true);   // shift + right click on the ground: a new NPC there, selected, its editor open
        h.key("ESCAPE");
        NpcEntity npc = NpcSelection.get(h.player);
        try {
            h.look(0.5, 100, 0.51);
            h.tick(6);
            h.click(true, true);   // shift + right click on the sky: path mode
            // The third click repeats the second point, so only two waypoints may be added.
            for (double[] at : new double[][] {{3.5, 0.5}, {3.5, 3.5}, {3.5, 3.5}}) {
                h.look(at[0], 0, at[1]);
                h.tick(6);
                h.click(true, false);
            }
            assertEquals(2, npc.getPath().size());
        } finally {
            // Returns the client to normal mode, so that later tests' clicks are not taken as path
            // edits.
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            npc.discard();
        }
    }
}
