package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.path.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * One NPC's errand: the GOAL (where it must end up), the ROUTE (ordered
 * travel points), the FACE (which way it looks when it arrives), and what
 * it does there (the animation it plays, the item it holds, the line it says).
 * Coordinates are world-space.
 */
public class NpcErrand {
    /** The goal position; null = no goal pin set. */
    @Nullable
    public Vec3 place;
    /** Which way the NPC faces once it arrives; null = no facing pin. */
    @Nullable
    public BlockPos face;
    /** Animation played at the goal ("" = none). */
    public String anim = "";
    /** Seconds spent at the goal. */
    public int time = 5;
    /** Item held at the goal ("" = none). */
    public String item = "";
    /**
     * Saved only together with an item; clamped to 1 - 64 on load.
     */
    public int count = 1;
    /** Whether the item is held. */
    public boolean hold = true;
    /** A line to speak on arrival ("" = silent). */
    public String say = "";
    /** The route to the goal (ordered world points, goal excluded). */
    public final List<Vec3> route = new ArrayList<>();
    /** The authored waypoint list, route stops plus the goal as the last
     *  entry. Only kept while it matches the route and goal (see
     *  {@link #wayFits}). */
    public final List<Waypoint> way = new ArrayList<>();

    /** Does the authored way lead to THIS goal — one entry per route stop
     *  plus a final entry at the place pin? */
    private boolean wayFits() {
        // Checks the entry count and that the last entry lies within 0.01 block of place (squared
        // distance below 1.0E-4). The positions of the route stops are not compared.
        return !way.isEmpty() && place != null
                && way.size() - 1 == route.size()
                && way.get(way.size() - 1).pos.distanceToSqr(place) < 1.0E-4D;
    }

    /** A copy of {@code wp} with its action and key cleared. */
    private static Waypoint clean(Waypoint wp) {
        // The copy keeps edits here from reaching the caller's waypoint.
        Waypoint w = Waypoint.load(wp.save()); // deep copy through the codec
        w.action = "";
        w.key = null;
        return w;
    }

    /** The errand as waypoints: the authored way when it fits, otherwise
     *  plain waypoints for each route stop and the goal. */
    public List<Waypoint> wayPoints() {
        List<Waypoint> out = new ArrayList<>();
        // Returns cleaned copies, so callers may change them freely.
        if (wayFits()) {
            for (Waypoint wp : way) out.add(clean(wp));
            return out;
        }
        for (Vec3 r : route) out.add(new Waypoint(r)); // plain travel stops
        if (place != null) out.add(new Waypoint(place));
        return out;
    }

    /** {@link #wayPoints} with the goal waypoint's wait, animation and facing
     *  taken from this errand's fields. */
    public List<Waypoint> editPoints() {
        List<Waypoint> out = wayPoints();
        // Without a goal pin, the last entry is a plain route stop and is left unchanged.
        if (!out.isEmpty() && place != null) {
            Waypoint goal = out.get(out.size() - 1);
            // Seconds to ticks at 20 per second, e.g. 5 s gives 100.
            goal.waitTicks = time * 20;
            goal.anim = anim;
            goal.face = face;
        }
        return out;
    }

    /** Replace the way with up to 64 edited points; the last one becomes the
     *  goal (its wait and animation written onto this errand's fields) and
     *  the rest become the route. */
    public void setWay(List<Waypoint> pts) {
        // All spatial state is cleared first, so an empty list leaves no goal, route or way. Anim
        // and time keep their values.
        way.clear();
        route.clear();
        place = null;
        face = null;
        // Only the first 64 points are kept.
        for (int i = 0; i < Math.min(64, pts.size()); i++) way.add(clean(pts.get(i)));
        if (way.isEmpty()) return;
        Waypoint goal = way.get(way.size() - 1);
        place = goal.pos;
        face = goal.face;
        // Ticks are rounded to whole seconds and clamped to 1 - 3600, e.g. 30 ticks becomes 2 s. A
        // wait of 0 keeps the previous time.
        if (goal.waitTicks > 0) time = Math.max(1, Math.min(3600, Math.round(goal.waitTicks / 20f)));
        if (!goal.anim.isEmpty()) anim = goal.anim;
        // Afterwards the route has size-1 entries and place equals the last position, so wayFits()
        // holds.
        for (int i = 0; i < way.size() - 1; i++) route.add(way.get(i).pos);
    }

    /**
     * Time, count and hold alone do not count as set.
     */
    public boolean isSet() {
        return place != null || face != null || !anim.isEmpty() || !item.isEmpty()
                || !say.isEmpty() || !route.isEmpty();
    }

    /**
     * Round-trips through NBT, so the copy keeps the way only while it fits.
     */
    public NpcErrand copy() {
        NpcErrand e = new NpcErrand();
        e.load(save());
        return e;
    }

    /**
     * Place, face, anim, item, say and route are written only when set. Time and Hold are always
     * written.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (place != null) {
            t.putDouble("X", place.x);
            t.putDouble("Y", place.y);
            t.putDouble("Z", place.z);
        }
        if (face != null) t.putLong("Face", face.asLong());
        if (!anim.isEmpty()) t.putString("Anim", anim);
        t.putInt("Time", time);
        if (!item.isEmpty()) {
            t.putString("Item", item);
            t.putInt("Count", count);
        }
        t.putBoolean("Hold", hold);
        if (!say.isEmpty()) t.putString("Say", say);
        if (!route.isEmpty()) {
            ListTag r = new ListTag();
            for (Vec3 v : route) {
                CompoundTag p = new CompoundTag();
                p.putDouble("X", v.x);
                p.putDouble("Y", v.y);
                p.putDouble("Z", v.z);
                r.add(p);
            }
            t.put("Route", r);
        }
        // The way is only saved while it fits the route and goal.
        if (wayFits()) {
            ListTag w = new ListTag();
            for (Waypoint wp : way) w.add(wp.save());
            t.put("Way", w);
        }
        return t;
    }

    public void load(CompoundTag t) {
        // Whether a goal exists is decided by the X key alone.
        place = t.contains("X") ? new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")) : null;
        face = t.contains("Face") ? BlockPos.of(t.getLong("Face")) : null;
        anim = t.getString("Anim");
        // Clamped to 0 - 3600 here, while setWay writes at least 1.
        time = t.contains("Time") ? Math.max(0, Math.min(3600, t.getInt("Time"))) : 5;
        item = t.getString("Item");
        // An absent Count reads as 0 and becomes 1.
        count = Math.max(1, Math.min(64, t.getInt("Count")));
        hold = !t.contains("Hold") || t.getBoolean("Hold");
        say = t.getString("Say");
        route.clear();
        // 10 is the compound tag type. At most 64 route stops are read.
        ListTag r = t.getList("Route", 10);
        for (int i = 0; i < Math.min(64, r.size()); i++) {
            CompoundTag p = r.getCompound(i);
            route.add(new Vec3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z")));
        }
        // If the way no longer fits its goal it is dropped whole, never half-applied.
        way.clear();
        // This must run after place and route are loaded, because wayFits() compares against them.
        ListTag w = t.getList("Way", 10);
        for (int i = 0; i < Math.min(64, w.size()); i++) way.add(clean(Waypoint.load(w.getCompound(i))));
        if (!wayFits()) way.clear();
    }

    /** The errand's final arrival point: the goal pin when set, otherwise
     *  the last route point. Null when neither is set. */
    @Nullable
    public Vec3 target() {
        if (place != null) return place;
        return route.isEmpty() ? null : route.get(route.size() - 1);
    }

    public static NpcErrand of(CompoundTag t) {
        NpcErrand e = new NpcErrand();
        e.load(t);
        return e;
    }

    /** Remap every spatial field — goal, facing, route and way — with
     *  {@code posOp} for positions and {@code faceOp} for block positions. */
    public void transform(UnaryOperator<Vec3> posOp, UnaryOperator<BlockPos> faceOp) {
        // Way waypoints are this errand's own copies, so they are changed in place.
        if (place != null) place = posOp.apply(place);
        route.replaceAll(posOp);
        for (Waypoint wp : way) {
            wp.pos = posOp.apply(wp.pos);
            if (wp.face != null) wp.face = faceOp.apply(wp.face);
        }
        if (face != null) face = faceOp.apply(face);
    }

    /** Move every spatial field — goal, facing, route and way — by an offset. */
    public void shift(Vec3 offset) {
        if (place != null) place = place.add(offset);
        route.replaceAll(v -> v.add(offset));
        for (Waypoint wp : way) {
            wp.pos = wp.pos.add(offset);
            // The block corner is offset and then floored, so a +0.5 offset leaves the block
            // unchanged while -0.5 moves it down one block.
            if (wp.face != null) wp.face = BlockPos.containing(Vec3.atLowerCornerOf(wp.face).add(offset));
        }
        if (face != null) face = BlockPos.containing(Vec3.atLowerCornerOf(face).add(offset));
    }
}
