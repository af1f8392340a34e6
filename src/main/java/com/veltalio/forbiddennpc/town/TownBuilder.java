/*
 * Finds settlement features in a box around an origin and spawns villager NPCs that use them. The
 * scan collects bed heads, bells, bottom-half stairs with two open cells above as seats, and
 * workstation blocks from JOBS that have a standing cell beside them. populate runs that scan,
 * shuffles beds and names, then for each NPC creates and adds the entity, sets owner, home, group,
 * name, title and skin, and rebuilds its schedule before calling scheduleChanged. remove discards
 * NPCs of one group near the origin.
 */
package com.veltalio.forbiddennpc.town;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Settles around a place: scans nearby blocks for workstations, beds, seats and the village bell,
 * and populates villagers with jobs, skins, homes and a day schedule.
 */
public final class TownBuilder {
    private TownBuilder() {}

    /** A job, its preferred skin and work animation, and the workstation blocks that mark it. */
    public record Job(String id, String title, String skin, String anim,
                      Block... blocks) {}

    /**
     * jobOf returns the first job whose block list holds a block, so a block listed under two jobs
     * would always go to the earlier one; an empty skin means the job has no skin of its own.
     */
    public static final Job[] JOBS = {
        new Job("smith", "Blacksmith", "blacksmith", "hammer", Blocks.ANVIL, Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL, Blocks.SMITHING_TABLE, Blocks.BLAST_FURNACE),
        new Job("cook", "Cook", "innkeeper", "inspect", Blocks.SMOKER, Blocks.FURNACE),
        new Job("librarian", "Librarian", "", "read", Blocks.LECTERN),
        new Job("alchemist", "Alchemist", "", "inspect", Blocks.BREWING_STAND, Blocks.CAULDRON),
        new Job("farmer", "Farmer", "", "dig", Blocks.COMPOSTER),
        new Job("weaver", "Weaver", "", "inspect", Blocks.LOOM),
        new Job("mason", "Mason", "", "hammer", Blocks.STONECUTTER),
        new Job("fletcher", "Fletcher", "", "inspect", Blocks.FLETCHING_TABLE),
        new Job("cartographer", "Cartographer", "", "read", Blocks.CARTOGRAPHY_TABLE),
        new Job("weaponsmith", "Weaponsmith", "blacksmith", "hammer", Blocks.GRINDSTONE),
        new Job("merchant", "Merchant", "merchant", "count", Blocks.BARREL),
        new Job("carpenter", "Carpenter", "", "hammer", Blocks.CRAFTING_TABLE),
    };

    /**
     * With more NPCs than names (populate allows up to 64), names repeat through the modulo.
     */
    private static final String[] NAMES = {
        "Alden","Bram","Cora","Dorin","Elsa","Fenn","Greta","Hugo","Ida","Jory","Kara","Lio","Mira","Nils",
        "Orla","Piet","Rhea","Sten","Tilda","Ulf","Vera","Wim","Yara","Zeno","Ansel","Brin","Cilla","Dag",
        "Edda","Fritz","Gisla","Henk","Inge","Jarek","Kasia","Lena","Marek","Nela","Olek","Pola"
    };

    public record Work(BlockPos block, Job job) {}

    /**
     * seats is capped at 128 and work at 256 during the scan, while beds and meet are unbounded.
     */
    public static class Scan {
        public final List<BlockPos> beds = new ArrayList<>();
        public final List<Work> work = new ArrayList<>();
        public final List<BlockPos> seats = new ArrayList<>();   // stair cells
        public final List<BlockPos> meet = new ArrayList<>();    // bells

        public CompoundTag summary() {
            CompoundTag t = new CompoundTag();
            t.putInt("Beds", beds.size());
            t.putInt("Work", work.size());
            t.putInt("Seats", seats.size());
            t.putInt("Meet", meet.size());
            CompoundTag jobs = new CompoundTag();
            // A missing key reads as 0, so the first workstation of a job stores 1.
            for (Work w : work) jobs.putInt(w.job.id, jobs.getInt(w.job.id) + 1);
            t.put("Jobs", jobs);
            return t;
        }
    }

    private static @Nullable Job jobOf(Block block) {
        for (Job j : JOBS) for (var b : j.blocks) if (b == block) return j;
        return null;
    }

    /** Scans a box of the given radius around the origin. */
    public static Scan scan(ServerLevel level, BlockPos origin, int radius) {
        Scan out = new Scan();
        // The radius is clamped to 4..80 while the height is fixed at 12 each way: a radius of 100
        // scans a 161 by 25 by 161 box.
        int r = Math.max(4, Math.min(80, radius));
        for (BlockPos p : BlockPos.betweenClosed(
                origin.offset(-r, -12, -r), origin.offset(r, 12, r))) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            var block = state.getBlock();
            if (block instanceof BedBlock) {
                // One entry per bed: its head half.
                if (state.getValue(BedBlock.PART) == BedPart.HEAD) out.beds.add(p.immutable());
            } else if (block == Blocks.BELL) {
                out.meet.add(p.immutable());
            } else if (block instanceof StairBlock && state.getValue(StairBlock.HALF) == Half.BOTTOM) {
                // Both cells above must be air so a seated NPC has room.
                if (out.seats.size() < 128 && level.getBlockState(p.above()).isAir()
                    && level.getBlockState(p.above(2)).isAir()) {
                    out.seats.add(p.immutable());
                }
            } else {
                Job job = jobOf(block);
                // A workstation nobody can stand next to is skipped.
                if (job != null && out.work.size() < 256 && stand(level, p) != null) {
                    out.work.add(new Work(p.immutable(), job));
                }
            }
        }
        // List.sort is stable and false orders before true, so carpenters move to the end while
        // other stations keep their scan order; populate hands out stations from the front.
        out.work.sort((a, b2) -> Boolean.compare(
            a.job.id.equals("carpenter"), b2.job.id.equals("carpenter"))); // real jobs first, carpenters fill the rest
        return out;
    }

    /** A standing cell next to a block (feet + head open, solid floor). */
    public static @Nullable Vec3 stand(ServerLevel level, BlockPos block) {
        // Checks each horizontal side, first level with the block and then one lower, and returns
        // the bottom centre of the first cell with open feet and head and a solid floor.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos base = block.relative(d);
            for (int dy = 0; dy >= -1; dy--) {
                BlockPos feet = base.offset(0, dy, 0);
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                    && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                    return Vec3.atBottomCenterOf(feet);
                }
            }
        }
        return null;
    }

    /** The centre of a block's top surface (a seat or a bed). */
    private static Vec3 top(ServerLevel level, BlockPos p) {
        var shape = level.getBlockState(p).getShape(level, p);
        // Uses the shape's real top, so a bed's point sits on the mattress rather than a full
        // block up; an empty shape counts as a full block.
        double y = shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y);
        return new Vec3(p.getX() + 0.5, p.getY() + y, p.getZ() + 0.5);
    }

    /**
     * Appends one entry to the schedule; entries are added in hour order by populate.
     */
    private static NpcSchedule.Entry plan(NpcSchedule s, int hour, NpcSchedule.Kind kind,
                                          @Nullable Vec3 place, @Nullable BlockPos face, String anim) {
        var e = new NpcSchedule.Entry();
        e.hour = hour;
        e.kind = kind;
        e.place = place;
        e.face = face;
        e.anim = anim;
        s.entries.add(e);
        return e;
    }

    /**
     * Puts NPCs in the area: one per bed where there are beds, with a job where there are
     * workstations, homed next to their bed (or workstation), group-tagged and on a working-day schedule.
     * @return how many were spawned
     */
    public static int populate(ServerPlayer host, ServerLevel level, BlockPos origin, int radius,
                               int count, String group, List<String> skins) {
        Scan scan = scan(level, origin, radius);
        RandomSource rand = level.getRandom();
        List<BlockPos> beds = new ArrayList<>(scan.beds);
        // A java.util.Random seeded from the level's random makes the shuffle follow the level's
        // randomness.
        Collections.shuffle(beds, new Random(rand.nextLong()));
        // Count is at least 1 and at most 64, and limited by beds, or by workstations when there
        // are no beds: count 10 with 3 beds gives 3, with no beds and 5 stations gives 5, with
        // neither gives 1.
        int n = Math.min(Math.min(Math.max(1, count),
            beds.isEmpty() ? Math.max(1, scan.work.size()) : beds.size()), 64);

        List<String> names = new ArrayList<>(List.of(NAMES));
        Collections.shuffle(names, new Random(rand.nextLong()));
        Map<String, Integer> jobSeen = new LinkedHashMap<>();
        int made = 0;
        for (int i = 0; i < n; i++) {
            // Bed is null only when there are no beds, since n never exceeds the bed count
            // otherwise.
            BlockPos bed = i < beds.size() ? beds.get(i) : null;
            Work work = scan.work.isEmpty() ? null
                : scan.work.get(i % scan.work.size());
            BlockPos seat = scan.seats.isEmpty() ? null
                : scan.seats.get(rand.nextInt(scan.seats.size()));
            // Without a bell the origin serves as the meeting place.
            BlockPos bell = scan.meet.isEmpty() ? origin
                : scan.meet.get(rand.nextInt(scan.meet.size()));

            Vec3 workSpot = work != null ? stand(level, work.block) : null;
            Vec3 home = bed != null ? stand(level, bed) : null;
            // Home falls back from the bed's side, to the work spot, to the ground surface above
            // the origin.
            if (home == null) home = workSpot;
            if (home == null) home = Vec3.atBottomCenterOf(
                level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin));

            NpcEntity npc = ModEntities.NPC.get().create(level);
            // If the entity cannot be created, no further NPCs are made and made reports how many
            // were.
            if (npc == null) break;
            npc.moveTo(home.x, home.y, home.z, rand.nextFloat() * 360, 0);
            level.addFreshEntity(npc);

            npc.setOwner(host);
            npc.setHome(home);
            npc.setGroup(group);

            Job job = work != null ? work.job : null;

            npc.setNpcName(names.get(i % names.size()));
            npc.setTitle(job != null ? job.title : "Villager");
            // A job's own skin goes to one NPC only; the rest take a random skin from the list.
            String skin = job != null && !job.skin.isEmpty()
                && jobSeen.getOrDefault(job.skin, 0) < 1 ? job.skin : "";
            if (skin.isEmpty() && !skins.isEmpty()) skin = skins.get(rand.nextInt(skins.size()));
            if (!skin.isEmpty()) jobSeen.merge(skin, 1, Integer::sum);
            // With no skin at all, a coin flip picks alex or leaves it empty.
            npc.setSkin(skin.isEmpty() ? (rand.nextBoolean() ? "alex" : "") : skin);
            // The alex skin uses slim arms.
            if (skin.equals("alex") || (skin.isEmpty() && npc.getSkin().equals("alex"))) {
                npc.setSlim(true);
            }

            var sched = npc.getSchedule();
            sched.entries.clear();
            // Work starts at 6 or 7; a WORK entry needs both a station and a standing cell,
            // otherwise the NPC wanders near the bell.
            int startHour = 6 + rand.nextInt(2);
            if (work != null && workSpot != null) {
                plan(sched, startHour, NpcSchedule.Kind.WORK, workSpot, work.block, job.anim);
            } else {
                plan(sched, startHour, NpcSchedule.Kind.WANDER, Vec3.atBottomCenterOf(bell), null, "");
            }
            // At noon the NPC sits on a random seat, eating or drinking, or wanders if there are
            // no seats.
            if (seat != null) {
                plan(sched, 12, NpcSchedule.Kind.SIT, top(level, seat), null,
                    rand.nextBoolean() ? "eat" : "drink");
            } else {
                plan(sched, 12, NpcSchedule.Kind.WANDER, Vec3.atBottomCenterOf(bell), null, "");
            }
            // Only NPCs with a workplace go back to work at 13; others keep the noon entry.
            if (work != null && workSpot != null) {
                plan(sched, 13, NpcSchedule.Kind.WORK, workSpot, work.block, job.anim);
            }
            // Evening at 18 or 19 is spent near the bell; without a bed this stays the last entry
            // of the day.
            plan(sched, 18 + rand.nextInt(2), NpcSchedule.Kind.WANDER, Vec3.atBottomCenterOf(bell.above()), null, "");
            if (bed != null) {
                // Sleep starts at 21 or 22 on the bed's top surface.
                plan(sched, 21 + rand.nextInt(2), NpcSchedule.Kind.SLEEP, top(level, bed), null, "");
            }
            npc.scheduleChanged();
            made++;
        }
        return made;
    }

    /** Removes every NPC in the group near the origin. */
    public static int remove(ServerLevel level, BlockPos origin, int radius, String group) {
        if (group.isBlank()) return 0; // never mass-remove by accident
        int n = 0;
        for (var npc : level.getEntitiesOfClass(
                NpcEntity.class,
                new AABB(origin).inflate(Math.max(8, radius) + 16))) {
            // Groups match without regard to case.
            if (group.equalsIgnoreCase(npc.getGroup())) {
                npc.discard();
                n++;
            }
        }
        return n;
    }
}
