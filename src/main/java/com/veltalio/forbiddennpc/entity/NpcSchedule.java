package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.path.Waypoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A daily routine of timed entries. Hours run 0-23, with Minecraft day
 * time 0 counted as 6:00.
 */
public class NpcSchedule {
    /**
     * Stored by name. Renaming a constant makes older saves load as STAND.
     */
    public enum Kind {
        PATH,
        STAND,
        WORK,
        WANDER,
        SIT,
        SLEEP,
        CLIP,
        FREE
    }

    public static class Entry {
        public int hour;
        public int minute;
        public Kind kind = Kind.STAND;
        @Nullable
        public BlockPos face;
        /** Legacy route points. */
        public final List<Vec3> route = new ArrayList<>();
        /** Destination, or null when none is set. */
        @Nullable
        public Vec3 place;
        /** Animation clip; blank for none. */
        public String anim = "";

        /** The checkpoints walked in order. */
        public final List<Waypoint> way = new ArrayList<>();
        /** Walk mode (0-2). */
        public int walk;
        /** Line for this entry, at most 160 characters. */
        public String say = "";

        /** Copies a waypoint without its action and key. */
        private static Waypoint clean(Waypoint point) {
            // The save and load round trip gives an independent copy, so clearing action and key
            // leaves the original untouched.
            Waypoint copy = Waypoint.load(point.save());
            copy.action = "";
            copy.key = null;
            return copy;
        }

        /** Cleaned copies of the checkpoints. */
        public List<Waypoint> wayPoints() {
            List<Waypoint> out = new ArrayList<>();
            for (Waypoint point : way) out.add(clean(point));
            return out;
        }

        /** The checkpoints when present, else the legacy route plus the
         *  destination; with walk 0 the last point takes the entry's clip and
         *  facing where it has none. */
        public List<Waypoint> editPoints() {
            // These are copies, so filling in the last point's clip and facing below never changes
            // the stored checkpoints.
            List<Waypoint> out = wayPoints();
            if (out.isEmpty()) {
                for (Vec3 p : route) out.add(new Waypoint(p));
                // The destination is appended only in walk mode 0.
                if (place != null && walk == 0) out.add(new Waypoint(place));
            }
            if (!out.isEmpty() && walk == 0) {
                Waypoint last = out.get(out.size() - 1);
                if (last.anim.isEmpty()) last.anim = anim;
                if (last.face == null) last.face = face;
            }
            return out;
        }

        /** Stores up to 64 cleaned checkpoints and updates the legacy place,
         *  facing and clip from the last one. */
        public void setWay(List<Waypoint> points) {
            way.clear();
            route.clear();
            // Extra points beyond 64 are dropped. The legacy route is cleared, so from here on
            // only the checkpoints are used.
            for (int i = 0; i < Math.min(64, points.size()); i++) way.add(clean(points.get(i)));
            if (way.isEmpty()) {
                place = null;
                face = null;
                return;
            }
            Waypoint last = way.get(way.size() - 1);
            place = last.pos;
            face = last.face;
            // The entry's clip is replaced only in walk mode 0, and only when the last point has a
            // clip of its own.
            if (walk == 0 && !last.anim.isEmpty()) anim = last.anim;
        }

        /** Maps every position through the given operators and turns look
         *  yaws by yawDelta. */
        public void transform(UnaryOperator<Vec3> move,
                              UnaryOperator<BlockPos> moveBlock, float yawDelta) {
            if (place != null) place = move.apply(place);
            route.replaceAll(move);
            if (face != null) face = moveBlock.apply(face);
            for (Waypoint point : way) {
                point.pos = move.apply(point.pos);
                if (point.face != null) point.face = moveBlock.apply(point.face);
                // Keeps the turned yaw within -180 to 180.
                if (point.hasLook()) point.lookYaw = Mth.wrapDegrees(
                        point.lookYaw + yawDelta);
            }
        }

        /** Translates all positions by the given offsets. */
        public void shift(Vec3 delta, BlockPos blockDelta) {
            if (place != null) place = place.add(delta);
            route.replaceAll(pos -> pos.add(delta));
            if (face != null) face = face.offset(blockDelta);
            for (Waypoint point : way) {
                point.pos = point.pos.add(delta);
                if (point.face != null) point.face = point.face.offset(blockDelta);
            }
        }

        public Entry copy() {
            // Copying through save and load reapplies the clamps and caps and cleans the
            // checkpoints again.
            return load(save());
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Hour", hour);
            tag.putString("Kind", kind.name());
            // The destination is stored as flat X/Y/Z, and load treats it as present only when "X"
            // exists.
            if (place != null) {
                tag.putDouble("X", place.x);
                tag.putDouble("Y", place.y);
                tag.putDouble("Z", place.z);
            }
            if (!anim.isEmpty()) tag.putString("Anim", anim);
            if (minute != 0) tag.putInt("Min", minute);
            // The facing is stored as a packed long from BlockPos.asLong and read back with
            // BlockPos.of.
            if (face != null) tag.putLong("Face", face.asLong());
            if (!route.isEmpty()) {
                ListTag path = new ListTag();
                for (Vec3 pos : route) {
                    CompoundTag point = new CompoundTag();
                    point.putDouble("X", pos.x);
                    point.putDouble("Y", pos.y);
                    point.putDouble("Z", pos.z);
                    path.add(point);
                }
                tag.put("Route", path);
            }
            if (!way.isEmpty()) {
                ListTag path = new ListTag();
                for (Waypoint point : way) path.add(point.save());
                tag.put("Way", path);
            }
            if (walk != 0) tag.putInt("Walk", walk);
            if (!say.isEmpty()) tag.putString("Say", say);
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            Entry entry = new Entry();
            entry.hour = Mth.clamp(tag.getInt("Hour"), 0, 23);
            try {
                // valueOf needs the exact constant name. An empty or unknown name throws and falls
                // back to STAND.
                entry.kind = Kind.valueOf(tag.getString("Kind"));
            } catch (IllegalArgumentException e) {
                entry.kind = Kind.STAND;
            }
            entry.place = tag.contains("X")
                    ? new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"))
                    : null;
            entry.anim = tag.getString("Anim");
            entry.minute = Mth.clamp(tag.getInt("Min"), 0, 59);
            entry.face = tag.contains("Face") ? BlockPos.of(tag.getLong("Face")) : null;
            ListTag path = tag.getList("Route", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(64, path.size()); i++) {
                CompoundTag point = path.getCompound(i);
                entry.route.add(new Vec3(
                        point.getDouble("X"), point.getDouble("Y"), point.getDouble("Z")));
            }
            ListTag way = tag.getList("Way", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(64, way.size()); i++)
                entry.way.add(clean(Waypoint.load(way.getCompound(i))));
            entry.walk = Mth.clamp(tag.getInt("Walk"), 0, 2);
            String say = tag.getString("Say");
            // Longer lines are cut to 160 characters.
            entry.say = say.length() > 160 ? say.substring(0, 160) : say;
            return entry;
        }

        /** Total minutes into the day this entry takes effect. */
        public int time() {
            // For example, 13:30 gives 810.
            return hour * 60 + minute;
        }

        /** The destination: explicit place wins, else the last route point,
         *  else none. */
        @Nullable
        public Vec3 target() {
            return place != null ? place : route.isEmpty() ? null : route.get(route.size() - 1);
        }
    }

    public final List<Entry> entries = new ArrayList<>();
    /**
     * Applied only when loading; saving writes every entry in the list.
     */
    public static final int MAX = 24;
    public boolean rainHome;

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Hour of the day (0-23), with day time 0 at 6:00. */
    public static int hour(long dayTime) {
        // There are 1000 ticks per hour, shifted by 6 hours. For example, 0 gives 6, 18000 gives 0
        // (midnight) and 25000 gives 7.
        return (int) ((dayTime % 24000L / 1000L + 6L) % 24L);
    }

    /** Minutes into the day (0-1439), on the same timeline. */
    public static int minutes(long dayTime) {
        // There are 60 minutes per 1000 ticks, plus 360. For example, 6500 gives 750 (12:30) and
        // 18000 gives 0.
        return (int) ((dayTime % 24000L * 60L / 1000L + 360L) % 1440L);
    }

    /** The latest entry at or before the current minute; before the first
     *  one, the latest of all when there are several. Null when the schedule
     *  is empty or nothing applies. */
    @Nullable
    public Entry active(long dayTime) {
        if (entries.isEmpty()) return null;
        int now = minutes(dayTime);
        // Sorts a copy, so the stored order of entries is left as it is.
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt(Entry::time));
        // With several entries, times before the first one fall back to the last entry, carried
        // over from the previous day. For example, with entries at 8:00 and 20:00, 5:00 picks the
        // 20:00 entry. A lone entry gives null until its own time comes.
        Entry fallback = sorted.size() == 1 ? null : sorted.get(sorted.size() - 1);
        for (Entry entry : sorted) {
            if (entry.time() <= now) fallback = entry;
        }
        return fallback;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries) list.add(entry.save());
        tag.put("Entries", list);
        if (rainHome) tag.putBoolean("RainHome", true);
        return tag;
    }

    public void load(CompoundTag tag) {
        entries.clear();
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        // Entries beyond MAX are dropped on load.
        for (int i = 0; i < Math.min(list.size(), MAX); i++) entries.add(Entry.load(list.getCompound(i)));
        rainHome = tag.getBoolean("RainHome");
    }
}
