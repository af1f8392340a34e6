package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.client.screen.StepFields;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.path.Waypoint;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Picks where a slot walks (stand, optionally a block to look at) for the NPC app's setters. */
public final class WorkSpots {
    /** @param face the block to look at, null when the click was a standing position */
    public record Spot(Vec3 stand, @Nullable BlockPos face) {}

    private WorkSpots() {}

    /**
     * A worksite click. The top of a plain full block (no block entity, no menu) becomes a stand
     * spot on it. Any other click stands in front of the block, with the block as a look target;
     * for a top or bottom face the side nearest the player is used.
     */
    public static Spot spot(Player player, BlockHitResult hit) {
        Level level = player.level();
        BlockPos below = hit.getBlockPos();
        BlockState state = level.getBlockState(below);
        Direction side = hit.getDirection();
        // A plain top means an UP face on a full collision block with no block entity and no menu.
        boolean plainTop = side == Direction.UP
            && state.isCollisionShapeFullBlock(level, below)
            && !state.hasBlockEntity() && state.getMenuProvider(level, below) == null;
        // Stand on top of the clicked block, with no look target.
        if (plainTop) return new Spot(Vec3.atBottomCenterOf(below.above()), null);
        if (side.getAxis().isVertical()) {
            // This is the offset from the block centre to the player's feet. Passing y = 0 below
            // limits the choice to the four horizontal sides.
            Vec3 eye = player.position().subtract(Vec3.atCenterOf(below));
            side = Direction.getNearest(eye.x, 0, eye.z);
        }
        // Stand at the bottom centre of the neighbouring cell and look at the clicked block.
        return new Spot(Vec3.atBottomCenterOf(below.relative(side)), below);
    }

    /** Start placing a slot from the app: closes the panel and lets the wand click pick. */
    public static void startPick(String target, int tab) {
        ClientNpcState.setMode(ClientNpcState.Mode.PICK);
        ClientNpcState.pickTarget = target;
        ClientNpcState.pickTab = tab;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.pick_start"), true);
        }
    }

    /** A wand click landed on `place` while `target` was armed; returns false when not ours. */
    public static boolean apply(String target, Vec3 place, @Nullable BlockPos face) {
        return apply(target, place, face, null);
    }

    /** Point face-spot (a path waypoint clicked): sends an immediate PointFace op. */
    public static boolean applyPoint(String target, BlockPos at) {
        try {
            // "point:3" -> 3. A malformed number or a too-short target throws and is caught below,
            // so the method returns false.
            int i = Integer.parseInt(target.substring("point:".length()));
            if (i >= ClientNpcState.path().size()) return false;
            CompoundTag op = new CompoundTag();
            op.putInt("I", i);
            op.putLong("Face", at.asLong());
            CompoundTag msg = new CompoundTag();
            msg.put("PointFace", op);
            // The undo snapshot is taken before the op is sent.
            ClientNpcState.pushUndo();
            ClientNpcState.send(msg);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Fill in an awaiting slot: a trade errand, a dialog answer's errand or a timetable entry.
     * `path` is the live road being drawn with the wand: when non-null it becomes the slot's
     * route (else the old route is kept).
     */
    public static boolean apply(String target, Vec3 place,
            @Nullable BlockPos face, @Nullable List<Vec3> path) {
        // Target forms are "trade:<row>", "answer:<node>:<answer>", "sched:<entry>" and "step:<key>". A missing
        // part throws an index error, which is caught below, so the method returns false.
        String[] p = target.split(":");
        try {
            switch (p[0]) {
                case "trade" -> {
                    int index = Integer.parseInt(p[1]);
                    // Tag type 10 is compound, so this reads the list of row compounds.
                    ListTag rows = ClientNpcState.data.getList("TradeRows", 10);
                    if (index >= rows.size()) return false;
                    NpcErrand errand = NpcErrand.of(rows.getCompound(index).getCompound("Errand"));
                    errand.place = place;
                    errand.face = face;
                    if (path != null) {
                        errand.route.clear();
                        errand.route.addAll(path);
                    }
                    // The local panel row is updated as well as the server op.
                    rows.getCompound(index).put("Errand", errand.save());
                    CompoundTag op = new CompoundTag();
                    op.putInt("Index", index);
                    op.put("Errand", errand.save());
                    CompoundTag msg = new CompoundTag();
                    msg.put("TradeEntry", op);
                    ClientNpcState.send(msg);
                    return true;
                }
                case "answer" -> {
                    int node = Integer.parseInt(p[1]);
                    int answer = Integer.parseInt(p[2]);
                    NpcDialog dialog = new NpcDialog();
                    dialog.load(ClientNpcState.data.getCompound("Dialog"));
                    // Only the upper bounds are checked here. A negative index throws in get and
                    // ends up as false.
                    if (node >= dialog.nodes.size() || answer >= dialog.nodes.get(node).answers.size()) return false;
                    NpcErrand errand = dialog.nodes.get(node).answers.get(answer).errand;
                    errand.place = place;
                    errand.face = face;
                    if (path != null) {
                        errand.route.clear();
                        errand.route.addAll(path);
                    }
                    NpcScreen.sendDialog(dialog);
                    return true;
                }
                case "sched" -> {
                    int e = Integer.parseInt(p[1]);
                    NpcSchedule schedule = new NpcSchedule();
                    schedule.load(ClientNpcState.data.getCompound("Schedule"));
                    if (e >= schedule.entries.size()) return false;
                    NpcSchedule.Entry entry = schedule.entries.get(e);
                    // Sleep/sit timetable spots with a clicked block go on top of that block.
                    boolean seat = entry.kind == NpcSchedule.Kind.SLEEP
                        || entry.kind == NpcSchedule.Kind.SIT;
                    // A seat placed on an oak slab clicked at (4, 64, 7) gives (4.5, 64.5, 7.5).
                    entry.place = seat && face != null ? seat(face) : place;
                    // Sleeping slots never keep a look target.
                    entry.face = entry.kind == NpcSchedule.Kind.SLEEP
                        ? null : face;
                    entry.way.clear(); // the new place drops the stored way
                    if (path != null) {
                        entry.route.clear();
                        entry.route.addAll(path);
                    }
                    sendSchedule(schedule);
                    return true;
                }
                case "step" -> {
                    // "step:<key>", a position field of the script step StepFields.picking: a
                    // "face" step looks at the clicked block, the others go to the spot.
                    CompoundTag step = StepFields.picking;
                    Vec3 at = face != null && step.getString("Do").equalsIgnoreCase("face") ? Vec3.atCenterOf(face) : place;
                    ListTag pos = new ListTag();
                    pos.add(DoubleTag.valueOf(at.x));
                    pos.add(DoubleTag.valueOf(at.y));
                    pos.add(DoubleTag.valueOf(at.z));
                    step.put(p[1], pos);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The actual standing spot for sitting to a seat (on the block's top surface). */
    static Vec3 seat(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
        // An empty shape is treated as a full block, so the top is at height 1. For a bottom slab
        // the top is 0.5.
        double top = shape.isEmpty() ? 1 : shape.max(Direction.Axis.Y);
        return new Vec3(pos.getX() + 0.5, pos.getY() + top, pos.getZ() + 0.5);
    }

    /** Write the timetable back: local panel data plus a Schedule op to the server. */
    public static void sendSchedule(NpcSchedule schedule) {
        CompoundTag msg = new CompoundTag();
        msg.put("Schedule", schedule.save());
        // The local panel data is updated along with the message, so the panel shows the new
        // timetable.
        ClientNpcState.data.put("Schedule", schedule.save());
        ClientNpcState.send(msg);
    }

    /** Give timetable slot `index` a hand-drawn way (up to 64 points) and write it back. */
    public static void scheduleRoute(int index, List<Vec3> path) {
        NpcSchedule schedule = new NpcSchedule();
        schedule.load(ClientNpcState.data.getCompound("Schedule"));
        if (index >= schedule.entries.size()) return;
        schedule.entries.get(index).setWay(
            path.subList(0, Math.min(64, path.size())).stream().map(Waypoint::new).toList());
        sendSchedule(schedule);
    }
}
