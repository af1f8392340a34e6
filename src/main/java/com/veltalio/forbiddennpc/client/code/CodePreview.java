package com.veltalio.forbiddennpc.client.code;

import com.veltalio.forbiddennpc.path.NpcPath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side 3D-preview state for the code view: a parsed {@link NpcPath}, the NPC position, schedule
 * place points, waypoint lists and block refs read from the currently-open NPC data.
 */
public final class CodePreview {
    private CodePreview() {}

    /**
     * Static state shared by the whole client. update replaces the data; clear only resets the
     * flag and the hover state.
     */
    public static boolean on;
    public static NpcPath path = new NpcPath();
    public static Vec3 npc;
    public static final List<Vec3> places = new ArrayList<>();
    public static final List<List<Vec3>> ways = new ArrayList<>();
    public static final List<BlockPos> blocks = new ArrayList<>(); // authored block refs (Face/WorkFace)

    // 3D hover/select state, used to highlight a point
    public static Vec3 hotPos;   // a hovered place point / waypoint dot
    public static BlockPos hotBlock; // a hovered block ref
    public static int hotPoint = -1; // the hovered path node index

    public static void update(CompoundTag tag) {
        NpcPath p = new NpcPath();
        // A Path that fails to load leaves an empty NpcPath instead of aborting the update.
        try {
            p.load(tag.getCompound("Path"));
        } catch (RuntimeException ignored) {
        }
        path = p;
        // npc is null unless Pos is a collection of exactly three numbers.
        npc = vec(tag.get("Pos"));
        places.clear();
        ways.clear();
        blocks.clear();
        // 10 is the compound tag type. A missing Npc, Schedule or Entries gives an empty list, so
        // the loop does nothing.
        ListTag schedule = tag.getCompound("Npc").getCompound("Schedule").getList("Entries", 10);
        for (int i = 0; i < schedule.size(); i++) {
            CompoundTag e = schedule.getCompound(i);
            // Only entries with X add a place point; a missing Y or Z reads as 0.
            if (e.contains("X")) {
                places.add(new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")));
            }
            // Way and Route each become a separate way when non-empty.
            way(e.getList("Way", 10));
            way(e.getList("Route", 10));
        }
        collectBlocks(tag);
    }

    /** Add a non-empty list of X/Y/Z points as one way. */
    private static void way(ListTag l) {
        if (l.isEmpty()) {
            return;
        }
        List<Vec3> list = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag p = l.getCompound(i);
            list.add(new Vec3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z")));
        }
        ways.add(list);
    }

    /** Gather every authored block-position ({@code Face}/{@code WorkFace} long fields) into {@link #blocks}. */
    private static void collectBlocks(Tag t) {
        // The cap is checked on entry, so one compound can still push the list past 200.
        if (blocks.size() > 200) {
            return;
        }
        if (t instanceof CompoundTag c) {
            for (String k : c.getAllKeys()) {
                Tag v = c.get(k);
                // Only packed longs count; a Face or WorkFace still in [x,y,z] list form is
                // searched as a list and not added.
                if ((k.equals("Face") || k.equals("WorkFace")) && v instanceof LongTag lt) {
                    blocks.add(BlockPos.of(lt.getAsLong()));
                } else {
                    collectBlocks(v);
                }
            }
        } else if (t instanceof ListTag l) {
            for (Tag e : l) {
                collectBlocks(e);
            }
        }
    }

    public static Vec3 vec(Tag t) {
        if (t instanceof CollectionTag l && l.size() == 3 && l.get(0) instanceof NumericTag nx && l.get(1) instanceof NumericTag ny && l.get(2) instanceof NumericTag nz) {
            return new Vec3(nx.getAsDouble(), ny.getAsDouble(), nz.getAsDouble());
        }
        return null;
    }

    public static void clear() {
        on = false;
        hotPos = null;
        hotBlock = null;
        hotPoint = -1;
    }
}
