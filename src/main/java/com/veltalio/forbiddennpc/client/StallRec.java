/*
 * Client-side edit mode for one NPC's stall. While it is active it hides the vanilla crosshair and
 * tracks, every tick, which displayed good the player is aiming at. It turns clicks, scroll and
 * key actions into "Stall" operation tags, which it sends through ClientNpcState for that NPC. All
 * state lives in static fields shared by the input handlers, the HUD and the world renderer: the
 * NPC id, the aimed, last selected and carried slot indices, the multi-selection, the grid size
 * and a copied look tag. start sets the mode up and finish ends it, reopening the screen saved at
 * start; tick, renderHud, renderWorld, placesBlock and hideLayer do nothing while the mode is off.
 * Each frame renderWorld draws placement previews through drawGrid, which records a ghost item
 * spot that drawGhost renders once and then clears.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.StallEditScreen;
import com.veltalio.forbiddennpc.client.screen.StallPriceScreen;
import com.veltalio.forbiddennpc.client.screen.UiFx;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * NPC 매대(좌판) 편집 모드 — 월드에 진열품을 놓고, 옮기고, 꾸민다.
 */
public final class StallRec {

    /**
     * Whether edit mode is running; tick, renderHud, renderWorld, placesBlock, hideLayer and
     * isMoving all check it.
     */
    private static boolean on;
    /**
     * Entity id of the NPC being edited, turned back into an entity on each use through npc(); it
     * is -1 until the first start.
     */
    private static int npcId = -1;
    /**
     * Last slot acted on (opened, placed, scrolled or added), used as the fallback target when
     * nothing is aimed at; tick resets it once it falls past the end of the goods list.
     */
    private static int selected = -1;
    /**
     * Slot of the good under the player's gaze, rewritten every tick from StallRender.pick; it is
     * -1 when no good is aimed at.
     */
    private static int looked = -1;
    /**
     * Screen that was open when editing started; finish reopens it.
     */
    @Nullable private static Screen back;
    /**
     * Stored placement mode shown on the HUD; modelNow inverts it while Ctrl is held.
     */
    private static boolean asModel;
    /**
     * Multi-selected slots; LinkedHashSet keeps pick order, which alignRow and matchFirst rely on
     * to choose the first and last good.
     */
    private static final Set<Integer> multi = new LinkedHashSet<>();

    private StallRec() {}

    public static boolean active() { return on; }

    /**
     * Only the NPC whose id start stored counts, and only while the mode is on.
     */
    public static boolean editing(NpcEntity npc) { return on && npc.getId() == npcId; }

    public static int markedFor(NpcEntity npc) {
        if (!editing(npc)) return -1;
        // The carried slot comes first, then the aimed slot, then the last selected one; e.g.
        // moving -1, looked -1 and selected 3 marks slot 3.
        if (moving >= 0) return moving;
        return looked >= 0 ? looked : selected;
    }

    public static boolean picked(int slot) { return multi.contains(slot); }

    public static void start(NpcEntity npc, @Nullable Screen back) {
        // Every index field is reset, so no selection or carried good carries over from an earlier
        // NPC or session.
        multi.clear();
        StallRec.npcId = npc.getId();
        StallRec.back = back;
        selected = -1;
        looked = -1;
        moving = -1;
        on = true;
        // 화면을 닫아 월드를 보며 편집한다.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Drops the mode without reopening the saved screen, unlike finish.
     */
    public static void reset() { on = false; back = null; }

    @Nullable
    private static NpcEntity npc() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null when there is no world, when the id is not loaded, or when it names an
        // entity of another type.
        return mc.level != null && mc.level.getEntity(npcId) instanceof NpcEntity n ? n : null;
    }

    private static java.util.List<StallRender.Good> goods() {
        NpcEntity npc = npc();
        // Without the NPC this yields an empty list, so callers see zero goods and every slot
        // lookup misses.
        return npc == null ? java.util.List.of() : StallRender.goods(npc);
    }

    /** 시선이 닿은 진열품을 StallRender 로 판정 — NPC 가 없거나 멀어지면 종료. */
    public static void tick() {
        if (!on) return;
        Minecraft mc = Minecraft.getInstance();
        NpcEntity npc = npc();
        // 2304 is 48 squared, so the mode ends once the player is more than 48 blocks from the
        // NPC, or when either of them is gone.
        if (npc == null || mc.player == null || npc.distanceToSqr(mc.player) > 2304) {
            finish();
            return;
        }
        java.util.List<StallRender.Good> all = goods();
        // Picks along the eye ray with a reach of 6 blocks; the result is an index into the list,
        // so it is mapped to that good's slot number.
        int idx = StallRender.pick(all, mc.player.getEyePosition(), mc.player.getLookAngle(), 6.0);
        looked = idx < 0 ? -1 : all.get(idx).slot();
        // Keeps selected inside the list; e.g. if the list shrinks from 4 goods to 3, a selected
        // slot 3 becomes -1.
        if (selected >= all.size()) selected = -1;
    }

    /** 매대 조작 패킷 전송. */
    private static void send(String op, int slot, @Nullable CompoundTag data,
                             @Nullable net.minecraft.world.phys.Vec3 cam, float camYaw) {
        // Builds {Op, S, optional Data, optional X/Y/Z/Yaw} and wraps it under the key "Stall";
        // every caller in this class passes a null cam, so the position keys are left out.
        CompoundTag s = new CompoundTag();
        s.putString("Op", op);
        s.putInt("S", slot);
        if (data != null) s.put("Data", data);
        if (cam != null) {
            s.putDouble("X", cam.x);
            s.putDouble("Y", cam.y);
            s.putDouble("Z", cam.z);
            s.putFloat("Yaw", camYaw);
        }
        CompoundTag payload = new CompoundTag();
        payload.put("Stall", s);
        ClientNpcState.send(npcId, payload);
    }

    /** 슬롯 데이터를 op:"set" 으로 갱신. */
    public static void set(int slot, CompoundTag data) {
        // Every per-slot edit in this class goes through here, carrying only the keys being
        // changed.
        send("set", slot, data, null, 0.0F);
    }

    private static void msg(Component c) {
        Minecraft mc = Minecraft.getInstance();
        // The true flag shows the message on the action bar instead of in chat; nothing is shown
        // when there is no player.
        if (mc.player != null) mc.player.displayClientMessage(c, true);
    }

    // 조준 중인 진열품, 없으면 마지막으로 선택한 것.
    private static int target() { return looked >= 0 ? looked : selected; }

    /* 옮기기 — 집은 슬롯을 조준 자리로 미리 보여 주고, 클릭하면 그 자리로 'set' 한다. */
    private static int grid = 2; // 0=자유, N=N×N 칸 스냅
    /**
     * Slot being carried to a new spot, or -1. While it is set, clicks place the good, and the HUD
     * and the preview switch to move mode.
     */
    private static int moving = -1;
    /**
     * Yaw the carried good gets when dropped on a floor; it is seeded from the good's current yaw
     * and changed by Alt+wheel in 15° steps.
     */
    private static float moveYaw;

    public static void startMove(int slot) {
        Minecraft mc = Minecraft.getInstance();
        moving = slot;
        moveYaw = 0.0F;
        // Stays 0 if the slot is not in the list; otherwise the good keeps its current rotation.
        for (StallRender.Good g : goods()) if (g.slot() == slot) moveYaw = g.yaw();
        mc.setScreen(null); // 화면을 닫아야 마우스가 다시 월드를 가리킨다
        msg(Component.translatable("msg.forbiddennpc.stall.moving", slot + 1));
    }

    public static boolean isMoving() { return on && moving >= 0; }

    /**
     * 클릭: 이동 중이면 그 자리에 두고, shift 면 카메라 자리를 기록하고,
     * 조준한 진열품이면 편집 화면을 열고, 아니면 새 진열품을 추가한다.
     */
    public static void click(boolean shift) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Move placement needs a block under the crosshair, and the position comes from gridSpot
        // so it matches the previewed cell.
        if (moving >= 0) {
            BlockHitResult bh = blockHit();
            if (bh == null) {
                msg(Component.translatable("msg.forbiddennpc.stall.aim_block"));
                return;
            }
            net.minecraft.world.phys.Vec3 at = gridSpot(bh);
            CompoundTag d = new CompoundTag();
            d.putDouble("X", at.x);
            d.putDouble("Y", at.y);
            d.putDouble("Z", at.z);
            boolean wall = bh.getDirection().getAxis().isHorizontal();
            // 벽이면 면 방향, 바닥이면 들고 있던 회전.
            d.putFloat("Yaw", wall ? bh.getDirection().toYRot() : moveYaw);
            // Lift is reset so the good sits directly on its new surface.
            d.putFloat("Lift", 0.0F);
            // 벽에 놓으면 wall, 벽에서 바닥으로 옮기면 lie.
            for (StallRender.Good g : goods()) {
                if (g.slot() != moving) continue;
                if (wall) d.putString("Look", "wall");
                else if ("wall".equals(g.look())) d.putString("Look", "lie");
            }
            set(moving, d);
            // The placed good becomes the selection; moving is cleared only after set has sent the
            // slot it names.
            selected = moving;
            moving = -1;
            UiFx.click();
            return;
        }
        if (shift) {
            // 대상 슬롯에 현재 시점을 카메라 자리로 기록.
            int cslot = target();
            if (cslot < 0) {
                msg(Component.translatable("msg.forbiddennpc.stall.pick_first"));
                return;
            }
            // Eye position, yaw and pitch are stored on the target slot as CX, CY, CZ, CYaw and
            // CPitch; goods with a camera spot get a frustum in renderWorld.
            net.minecraft.world.phys.Vec3 cam = mc.player.getEyePosition();
            CompoundTag c = new CompoundTag();
            c.putDouble("CX", cam.x);
            c.putDouble("CY", cam.y);
            c.putDouble("CZ", cam.z);
            c.putFloat("CYaw", mc.player.getYRot());
            c.putFloat("CPitch", mc.player.getXRot());
            set(cslot, c);
            selected = cslot;
            UiFx.click();
            msg(Component.translatable("msg.forbiddennpc.stall.cam_set", cslot + 1));
            return;
        }
        // Clicking an aimed good selects it and opens StallEditScreen for that slot.
        if (looked >= 0) {
            selected = looked;
            NpcEntity npc = npc();
            if (npc != null) mc.setScreen(new StallEditScreen(npc, looked, null));
            return;
        }
        // 조준한 액자의 아이템을 진열품으로 추가.
        if (mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity() instanceof ItemFrame) {
            ItemFrame frame = (ItemFrame) ehr.getEntity();
            if (frame.getItem().isEmpty()) {
                msg(Component.translatable("msg.forbiddennpc.stall.frame_empty"));
                return;
            }
            CompoundTag fd = new CompoundTag();
            fd.putInt("Frame", frame.getId());
            sendAdd(fd, frame.position(), 0.0F);
            return;
        }
        BlockHitResult bh = blockHit();
        if (bh == null) {
            msg(Component.translatable("msg.forbiddennpc.stall.aim_block"));
            return;
        }
        // 빈손·지팡이면 조준한 블록 자체를 진열품으로, 아이템을 들었으면 그 자리에 그 아이템을 올린다.
        net.minecraft.world.item.ItemStack hand = mc.player.getMainHandItem();
        // An empty hand or the wand adds the aimed block itself, placed at the bottom centre of
        // its cell; any other held item is added at the snapped grid spot.
        if (hand.isEmpty() || hand.getItem() instanceof com.veltalio.forbiddennpc.item.WandItem) {
            CompoundTag bd = new CompoundTag();
            bd.putLong("Block", bh.getBlockPos().asLong());
            bd.putBoolean("FromBlock", true);
            sendAdd(bd, Vec3.atBottomCenterOf(bh.getBlockPos()), 0.0F);
            return;
        }
        CompoundTag data = new CompoundTag();
        // Wall adds take the face's yaw, while floor adds turn toward the player; e.g. player yaw
        // 30 gives 210, which snaps to 225.
        boolean wall = bh.getDirection().getAxis().isHorizontal();
        if (wall) data.putBoolean("Wall", true);
        sendAdd(data, gridSpot(bh),
                wall ? bh.getDirection().toYRot() : snapYaw(mc.player.getYRot() + 180.0F));
    }

    @Nullable
    private static BlockHitResult blockHit() {
        HitResult hit = Minecraft.getInstance().hitResult;
        // A miss also comes back as a BlockHitResult, so the type check is what rules it out.
        return hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK ? b : null;
    }

    private static float snapYaw(float yaw) {
        // Rounds to the nearest multiple of 45°; e.g. 100 → 2.22 → 2 → 90, and 112.5 → 2.5 → 3 →
        // 135.
        return Math.round(yaw / 45.0F) * 45.0F;
    }

    private static void sendAdd(CompoundTag data, net.minecraft.world.phys.Vec3 pos, float yaw) {
        // Copies the caller's tag so the keys added here don't leak into it; S is -1 because the
        // new good has no slot yet.
        CompoundTag s = data.copy();
        s.putString("Op", "add");
        s.putInt("S", -1);
        s.putDouble("X", pos.x);
        s.putDouble("Y", pos.y);
        s.putDouble("Z", pos.z);
        s.putFloat("Yaw", yaw);
        CompoundTag payload = new CompoundTag();
        payload.put("Stall", s);
        ClientNpcState.send(npcId, payload);
        // The new good is assumed to take the index equal to the current count; e.g. with 3 goods,
        // selected becomes 3, the fourth slot.
        selected = goods().size();
        UiFx.click();
    }

    /**
     * 조준한 면의 평면 — 블록 모양(VoxelShape)의 바깥 면 기준.
     * corner = 기준 모서리, uAxis·vAxis = 면 위 두 축, out = 바깥 법선.
     */
    private record Face(net.minecraft.world.phys.Vec3 corner,
                        net.minecraft.world.phys.Vec3 uAxis,
                        net.minecraft.world.phys.Vec3 vAxis,
                        net.minecraft.world.phys.Vec3 out) {}

    private static Face face(BlockHitResult bh) {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = bh.getBlockPos();
        // The block's shape, not its full cell, decides where the face lies, so partial blocks
        // give their real outer surface.
        VoxelShape shape = mc.level.getBlockState(pos).getShape(mc.level, pos);
        Direction dir = bh.getDirection();
        if (dir.getAxis().isHorizontal()) {
            // A side face lies at the shape's extent along the face axis; e.g. the east face of a
            // shape spanning x 0.25–0.75 lies at x 0.75. An empty shape falls back to the cell
            // edge, 0 or 1.
            double edge = shape.isEmpty()
                    ? (dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0)
                    : (dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? shape.max(dir.getAxis())
                    : shape.min(dir.getAxis()));
            net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(
                    dir.getStepX(), 0, dir.getStepZ());
            // u runs along Z for X-facing faces and along X for Z-facing ones, and v points up.
            // The corner is at the block's bottom on that plane, so u and v both span 0–1 across
            // the cell.
            boolean x = dir.getAxis() == Direction.Axis.X;
            net.minecraft.world.phys.Vec3 corner = new net.minecraft.world.phys.Vec3(
                    pos.getX() + (x ? edge : 0),
                    pos.getY(),
                    pos.getZ() + (x ? 0 : edge));
            return new Face(corner,
                    x ? new net.minecraft.world.phys.Vec3(0, 0, 1)
                      : new net.minecraft.world.phys.Vec3(1, 0, 0),
                    new net.minecraft.world.phys.Vec3(0, 1, 0), out);
        }
        // Any non-horizontal face, the underside included, is taken as the top surface at the
        // shape's highest Y (e.g. 0.5 for a bottom slab), with u along X and v along Z.
        double top = shape.isEmpty() ? 1 : shape.max(Direction.Axis.Y);
        net.minecraft.world.phys.Vec3 corner = new net.minecraft.world.phys.Vec3(
                pos.getX(), pos.getY() + top, pos.getZ());
        return new Face(corner,
                new net.minecraft.world.phys.Vec3(1, 0, 0),
                new net.minecraft.world.phys.Vec3(0, 0, 1),
                new net.minecraft.world.phys.Vec3(0, 1, 0));
    }

    /** 조준 지점을 격자 칸 중심으로 스냅(벽 = 면의 u·v, 바닥 = xz). */
    private static net.minecraft.world.phys.Vec3 gridSpot(BlockHitResult bh) {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = bh.getBlockPos();
        if (bh.getDirection().getAxis().isHorizontal()) {
            Face f = face(bh);
            net.minecraft.world.phys.Vec3 local = bh.getLocation().subtract(f.corner);
            // u and v are the hit point's coordinates in the face plane. Clamping them below 1
            // keeps floor(u*grid) under grid, so the chosen cell stays inside the block.
            double u = net.minecraft.util.Mth.clamp(local.dot(f.uAxis), 0, 0.999);
            double v = net.minecraft.util.Mth.clamp(local.dot(f.vAxis), 0, 0.999);
            if (grid > 0) {
                // Snaps to the centre of the cell holding the hit; e.g. grid 2 and u 0.7:
                // floor(1.4) = 1, and (1 + 0.5) / 2 = 0.75.
                u = (Math.floor(u * grid) + 0.5) / grid;
                v = (Math.floor(v * grid) + 0.5) / grid;
            }
            return f.corner.add(f.uAxis.scale(u)).add(f.vAxis.scale(v))
                    .add(f.out.scale(0.04)); // 면에서 살짝 띄움
        }
        // 바닥: 블록 모양의 윗면 높이.
        VoxelShape shape = mc.level.getBlockState(pos).getShape(mc.level, pos);
        // A floor spot sits at the shape's top height, e.g. pos.y + 0.5 on a bottom slab, whatever
        // Y the hit point had.
        double top = shape.isEmpty() ? 1 : shape.max(Direction.Axis.Y);
        net.minecraft.world.phys.Vec3 at = bh.getLocation();
        double fx = net.minecraft.util.Mth.clamp(at.x - pos.getX(), 0, 0.999);
        double fz = net.minecraft.util.Mth.clamp(at.z - pos.getZ(), 0, 0.999);
        // In free mode the raw hit spot is kept in X and Z.
        if (grid <= 0) {
            return new net.minecraft.world.phys.Vec3(pos.getX() + fx, pos.getY() + top,
                    pos.getZ() + fz);
        }
        // Same cell-centre snap as on walls; e.g. grid 3 and fx 0.9: floor(2.7) = 2, and 2.5 / 3 ≈
        // 0.833.
        fx = (java.lang.Math.floor(fx * grid) + 0.5) / grid;
        fz = (java.lang.Math.floor(fz * grid) + 0.5) / grid;
        return new net.minecraft.world.phys.Vec3(pos.getX() + fx, pos.getY() + top,
                pos.getZ() + fz);
    }

    /**
     * 블록 아이템을 든 채 블록을 조준해, 클릭을 블록 설치로 넘길지 여부.
     */
    public static boolean placesBlock() {
        Minecraft mc = Minecraft.getInstance();
        // Any of these keeps the click for editing: mode off, aiming at or carrying a good, Shift
        // held, or model mode in effect, including the Ctrl flip.
        if (!on || mc.player == null || looked >= 0 || moving >= 0 || mc.player.isShiftKeyDown()
                || modelNow()) return false;
        return mc.player.getMainHandItem().getItem() instanceof BlockItem
                && net.minecraft.client.Minecraft.getInstance().hitResult instanceof BlockHitResult h
                && h.getType() == HitResult.Type.BLOCK;
    }

    /** 설치될 칸 — 조준한 블록이 대체 가능하면 그 자리, 아니면 맞닿은 칸. */
    @Nullable
    private static BlockPos placeAt() {
        Minecraft mc = Minecraft.getInstance();
        BlockHitResult bh = blockHit();
        if (!(bh != null && mc.level != null)) return null;
        BlockPos clicked = bh.getBlockPos();
        // A replaceable block is filled in place; any other block gets the neighbouring cell on
        // the clicked face.
        return mc.level.getBlockState(clicked).canBeReplaced()
                ? clicked : clicked.relative(bh.getDirection());
    }

    /** 놓인 블록을 진열품으로 추가. */
    public static void blockPlaced() {
        // Returns quietly when no block is aimed at; the added good records the block position and
        // sits at the bottom centre of that cell.
        BlockPos at = placeAt();
        if (at == null) return;
        CompoundTag c = new CompoundTag();
        c.putLong("Block", at.asLong());
        sendAdd(c, net.minecraft.world.phys.Vec3.atBottomCenterOf(at), 0.0F);
    }

    /** 진열품을 조준 중이거나 옮기는 중인지. */
    public static boolean onGood() { return looked >= 0 || moving >= 0; }

    /** NPC 에 묶을 창고 지정 — 이미 묶인 것을 찍으면 해제. */
    public static void linkChest() {
        Minecraft mc = Minecraft.getInstance();
        NpcEntity npc = npc();
        BlockHitResult bh = blockHit();
        // Does nothing without the NPC or a world.
        if (npc == null || mc.level == null) {
            return;
        }
        CompoundTag c = new CompoundTag();
        c.putString("Op", "chest");
        CompoundTag st = npc.getStall();
        if (bh == null) {
            msg(Component.translatable("msg.forbiddennpc.stall.aim_chest"));
            return;
        }
        // Aiming at the position already stored under Chest in the stall data sends Clear; any
        // other block sends its packed position as P.
        if (st.contains("Chest") && st.getLong("Chest") == bh.getBlockPos().asLong()) {
            c.putBoolean("Clear", true);
        } else {
            c.putLong("P", bh.getBlockPos().asLong());
        }
        CompoundTag payload = new CompoundTag();
        payload.put("Stall", c);
        ClientNpcState.send(npcId, payload);
        UiFx.click();
    }

    /** 격자 분할 순환: 0(자유)·1·2·3·4. */
    public static void cycleGrid() {
        // Cycles 0 → 1 → 2 → 3 → 4 → 0, where 0 means free placement with no snapping.
        grid = (grid + 1) % 5;
        msg(grid == 0 ? Component.translatable("msg.forbiddennpc.stall.grid_free")
                : Component.translatable("msg.forbiddennpc.stall.grid", grid, grid));
    }

    private static Component gridName() {
        // Text for the HUD chip and the move line; e.g. grid 3 shows 3×3.
        return grid == 0 ? Component.translatable("gui.forbiddennpc.stall.grid_free")
                : Component.literal(grid + "×" + grid);
    }

    public static void undo(boolean backSpace) {
        // Checks run in order: a carried good is only put back, never removed; Backspace then ends
        // the mode; otherwise the aimed good is removed.
        if (moving >= 0) { moving = -1; msg(Component.translatable("msg.forbiddennpc.stall.move_cancel")); return; }
        if (backSpace) { finish(); return; }
        if (looked < 0) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return; }
        // Removal takes only the aimed good, never the selected fallback, and the message shows
        // the 1-based slot number.
        send("remove", looked, null, null, 0.0F);
        multi.clear();
        msg(Component.translatable("msg.forbiddennpc.stall.removed", looked + 1));
        selected = -1;
        looked = -1;
    }

    /** Alt+휠: 시선 아래 물건 회전. Shift+휠: 높이. Ctrl+휠: 크기. */
    /** 이번 스크롤을 편집 조작으로 소비했는지 반환. */
    public static boolean scroll(double delta) {
        // 이동 중 Alt+휠 = 미리보기 회전(15°) — 놓기 전에 각도를 맞춘다.
        if (moving >= 0 && Screen.hasAltDown()) {
            // Each notch turns the carried preview by 15°, with the sign taken from the wheel
            // direction; the yaw is not wrapped to 0–360.
            moveYaw += (delta > 0 ? 1 : -1) * 15.0F;
            return true;
        }
        boolean alt = Screen.hasAltDown();
        boolean shift = Screen.hasShiftDown();
        boolean ctrl = Screen.hasControlDown();
        // A plain wheel returns false, so the scroll is reported as not consumed.
        if (!(alt || shift || ctrl)) return false; // 수정키 없는 휠은 처리하지 않음
        // 다중 선택 전부를 한 번에 회전/높이/크기 조절(블록 진열품은 건너뜀).
        java.util.List<Integer> targets = targets();
        if (targets.isEmpty()) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return true; }
        // Only the sign of delta counts, so one call moves one step whatever the scroll amount.
        int dir = delta > 0 ? 1 : -1;
        boolean blocked = false;
        for (int slot : targets) {
            StallRender.Good g = null;
            // The last matching good wins the lookup; slots missing from the list are skipped.
            for (StallRender.Good x : goods()) if (x.slot() == slot) g = x;
            if (g == null) continue;
            if (g.block() != null) { blocked = true; continue; } // 블록은 크기·기울임 고정
            CompoundTag data = new CompoundTag();
            // Ctrl wins over Shift, which wins over Alt when several are held. Scale steps 0.1
            // within 0.3–3.0 (e.g. 2.95 + 0.1 → 3.0), and the message shows the value for the last
            // slot.
            if (ctrl) {
                data.putFloat("Scale", net.minecraft.util.Mth.clamp(g.scale() + dir * 0.1F, 0.3F, 3.0F));
                msg(Component.translatable("msg.forbiddennpc.stall.size",
                        String.format(java.util.Locale.ROOT, "%.1f", data.getFloat("Scale"))));
            } else if (shift) data.putFloat("Lift", net.minecraft.util.Mth.clamp(g.lift() + dir * 0.03F, -0.6F, 1.5F));
            else {
                // Alt rotates by 15° per notch with no clamp, whereas Shift lift steps 0.03 within
                // −0.6 to 1.5.
                data.putFloat("Yaw", g.yaw() + dir * 15.0F);
            }
            // Each adjusted slot becomes selected in turn, so after a group edit the selection is
            // the last slot in pick order.
            selected = slot;
            set(slot, data);
        }
        // The fixed-size notice appears only when the sole target is a block; in a group, block
        // goods are skipped silently.
        if (blocked && targets.size() == 1) msg(Component.translatable("msg.forbiddennpc.stall.block_fixed"));
        return true;
    }

    /** 다중 선택이 있으면 그 전부, 아니면 조준·선택한 하나. */
    private static java.util.List<Integer> targets() {
        // The group applies when nothing is aimed at or when the aimed good belongs to it; aiming
        // at a good outside the group targets just that good. The list returned is a fresh copy in
        // pick order.
        if (!multi.isEmpty() && (looked < 0 || multi.contains(looked))) {
            return new java.util.ArrayList<>(multi);
        }
        int t = target();
        return t < 0 ? java.util.List.of() : java.util.List.of(t);
    }

    /** 다중 선택 토글 — 빈 허공에선 해제. */
    public static void pickToggle() {
        if (looked < 0) {
            if (!multi.isEmpty()) { multi.clear(); msg(Component.translatable("msg.forbiddennpc.stall.multi_clear")); }
            return;
        }
        // When remove returns false the slot was not picked yet, so it is added; picking the same
        // good twice unpicks it.
        if (!multi.remove(looked)) multi.add(looked);
        UiFx.click();
        msg(Component.translatable("msg.forbiddennpc.stall.multi", multi.size()));
    }

    /** 되돌리기 / 다시하기. */
    public static void step(boolean undo) {
        CompoundTag s = new CompoundTag();
        s.putString("Op", undo ? "undo" : "redo");
        CompoundTag payload = new CompoundTag();
        payload.put("Stall", s);
        ClientNpcState.send(npcId, payload);
        // Picks are cleared on every undo or redo, so a group edit after the step needs fresh
        // picks.
        multi.clear();
        UiFx.click();
    }

    public static void duplicate() {
        int slot = target();
        if (slot < 0) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return; }
        // The copy's slot is predicted as the count before the dup is sent (e.g. 5 goods → slot
        // 5), and the copy is carried at once so the next click places it.
        int newSlot = goods().size();
        send("dup", slot, null, null, 0.0F);
        // 복제본은 바로 옮기기 상태로 든다.
        moving = newSlot;
        moveYaw = 0.0F;
        // The copy starts with the source good's yaw, looked up by the source slot.
        for (StallRender.Good g : goods()) if (g.slot() == slot) moveYaw = g.yaw();
        msg(Component.translatable("msg.forbiddennpc.stall.moving", newSlot + 1));
    }

    @Nullable
    private static StallRender.Good good(int slot) {
        // Returns the first matching good, or null when the slot is not in the current list.
        for (StallRender.Good g : goods()) if (g.slot() == slot) return g;
        return null;
    }

    /** 묶은 물건을 첫·마지막 물건 사이에 균일 간격으로 정렬. */
    public static void alignRow() {
        java.util.List<Integer> sel = new java.util.ArrayList<>(multi);
        // Needs at least two picks, which also keeps the divisor sel.size() − 1 above zero in the
        // loop below.
        if (sel.size() < 2) {
            msg(Component.translatable("msg.forbiddennpc.stall.pick_two"));
            return;
        }
        StallRender.Good a = good(sel.get(0));
        StallRender.Good b = good(sel.get(sel.size() - 1));
        // The endpoints are the first and last picked goods, in pick order.
        if (a == null || b == null) return;
        for (int i = 0; i < sel.size(); i++) {
            StallRender.Good g = good(sel.get(i));
            if (g == null || g.block() != null) continue;
            // Spacing follows pick index; e.g. four picks give t = 0, 1/3, 2/3 and 1. Block goods
            // are skipped but still hold their place in that spacing.
            net.minecraft.world.phys.Vec3 p = a.pos().lerp(b.pos(), (double) i / (sel.size() - 1));
            CompoundTag d = new CompoundTag();
            d.putDouble("X", p.x);
            d.putDouble("Y", a.pos().y); // 첫 물건 높이
            d.putDouble("Z", p.z);
            d.putFloat("Lift", a.lift()); // 첫 물건의 띄움값
            set(sel.get(i), d);
        }
        UiFx.click();
        msg(Component.translatable("msg.forbiddennpc.stall.aligned", sel.size()));
    }

    /** 선택 물건들을 플레이어 쪽으로 돌림(벽면 제외 — 벽은 면을 따른다). */
    public static void faceMe() {
        Minecraft mc = Minecraft.getInstance();
        java.util.List<Integer> sel = targets();
        if (sel.isEmpty() || mc.player == null) {
            msg(Component.translatable("msg.forbiddennpc.stall.aim_good"));
            return;
        }
        for (int slot : sel) {
            StallRender.Good g = good(slot);
            // Blocks and wall goods keep their yaw.
            if (g == null || g.block() != null || "wall".equals(g.look())) continue;
            net.minecraft.world.phys.Vec3 d = mc.player.position().subtract(g.pos());
            // 57.29… is 180/π, converting the angle toward the player into degrees, and the −90
            // shifts it to the yaw convention; e.g. a player straight +Z of the good gives
            // atan2(1, 0) = 90° and yaw 0, which is then snapped to a 45° step.
            float yaw = (float) (net.minecraft.util.Mth.atan2(d.z, d.x) * 57.2957763671875) - 90.0F;
            CompoundTag cd = new CompoundTag();
            cd.putFloat("Yaw", snapYaw(yaw)); // 45° 스냅 — 가지런히 마주본다
            set(slot, cd);
        }
        UiFx.click();
        // The count reported includes every target, skipped ones too.
        msg(Component.translatable("msg.forbiddennpc.stall.faced", sel.size()));
    }

    /** 묶음을 첫 물건의 높이·크기·기울임으로 맞춤(XZ 만 각자 유지). */
    public static void matchFirst() {
        java.util.List<Integer> sel = new java.util.ArrayList<>(multi);
        if (sel.size() < 2) { msg(Component.translatable("msg.forbiddennpc.stall.pick_two")); return; }
        StallRender.Good ref = good(sel.get(0));
        if (ref == null) return;
        // Starts at 1 because the first pick is the reference; X and Z are written back with each
        // good's own values.
        for (int i = 1; i < sel.size(); i++) {
            StallRender.Good g = good(sel.get(i));
            if (g == null || g.block() != null) continue;
            CompoundTag d = new CompoundTag();
            d.putDouble("X", g.pos().x);
            d.putDouble("Y", ref.pos().y);
            d.putDouble("Z", g.pos().z);
            d.putFloat("Lift", ref.lift());
            d.putFloat("Scale", ref.scale());
            d.putFloat("Tilt", ref.tilt());
            set(sel.get(i), d);
        }
        UiFx.click();
        // Reports how many goods were matched to the reference, not counting the reference itself.
        msg(Component.translatable("msg.forbiddennpc.stall.matched", sel.size() - 1));
    }

    /** 다중 선택 물건 일괄 가격 입력. 다중이 아니면 조준 한 개. */
    public static void prices() {
        java.util.List<Integer> sel = targets();
        NpcEntity npc = npc();
        if (sel.isEmpty() || npc == null) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return; }
        // The price screen gets the NPC id and the target slots in pick order.
        Minecraft.getInstance().setScreen(new StallPriceScreen(npcId, sel));
    }

    /** 모델 모드 / 블록 모드 토글. */
    public static void toggleModel() {
        asModel = !asModel;
        msg(Component.translatable(asModel ? "msg.forbiddennpc.stall.mode_model"
                : "msg.forbiddennpc.stall.mode_block"));
    }

    /**
     * Only hides or shows the help panel; the HUD chip text flips with it.
     */
    public static void toggleHelp() { help = !help; }

    /** 복사·붙여넣기할 모양 키 — 아이템·가격 등은 제외. */
    private static final String[] LOOK_KEYS = {"Look", "Idle", "Mark", "Color", "Scale", "Shine", "OCol", "LineW",
            "GlowK", "Case", "Badge", "BText", "BCol", "Label", "Tilt", "Gest", "Shelf", "SMode", "SMax",
            "SOut", "SEvery", "SAmt", "CDist", "CUp", "CAng", "GCol", "SCol",
            "FxSpd", "StarSz", "StarN", "BeamH", "BShow", "BDx", "BDy",
            "CaseG", "CaseB", "CaseSpin", "CaseH", "ManArms", "ManBase", "ManPose"};
    /**
     * Look tag captured by copyLook, null until the first copy; once set it also adds a HUD chip.
     */
    private static @Nullable CompoundTag copied;

    public static void copyLook() {
        int slot = target();
        NpcEntity npc = npc();
        if (slot < 0 || npc == null) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return; }
        // Reads the raw Stands list from the NPC's stall data (10 is the compound tag type) and
        // indexes it directly by slot.
        net.minecraft.nbt.ListTag stands = npc.getStall().getList("Stands", 10);
        // An out-of-range slot returns silently, with no message.
        if (slot >= stands.size()) return;
        CompoundTag src = stands.getCompound(slot);
        copied = new CompoundTag();
        // Only the listed keys present on the source are deep-copied.
        for (String k : LOOK_KEYS) if (src.contains(k)) copied.put(k, src.get(k).copy());
        if (!copied.contains("Shine")) copied.putString("Shine", "both"); // 기본값도 명시해 붙일 때 덮어쓴다
        if (!copied.contains("Case")) copied.putBoolean("Case", false); // 진열장 꺼짐도 명시
        UiFx.click();
        msg(Component.translatable("msg.forbiddennpc.stall.copied", slot + 1));
    }

    public static void pasteLook() {
        if (copied == null) { msg(Component.translatable("msg.forbiddennpc.stall.copy_first")); return; }
        java.util.List<Integer> sel = targets();
        if (sel.isEmpty()) { msg(Component.translatable("msg.forbiddennpc.stall.aim_good")); return; }
        for (int slot : sel) {
            // Each slot gets its own copy, because Look may be removed for some targets and the
            // shared tag must stay whole.
            CompoundTag data = copied.copy();
            // 블록·벽 진열품에는 Look 을 붙이지 않는다.
            for (StallRender.Good x : goods()) {
                if (x.slot() == slot && (x.block() != null || "wall".equals(x.look()))) data.remove("Look");
            }
            set(slot, data);
        }
        UiFx.click();
        msg(Component.translatable("msg.forbiddennpc.stall.pasted", sel.size()));
    }

    private static void finish() {
        on = false;
        Minecraft mc = Minecraft.getInstance();
        // back is cleared before setScreen, so a second finish does not reopen the screen.
        Screen back = StallRec.back;
        StallRec.back = null;
        if (back != null) mc.setScreen(back);
    }

    public static boolean hideLayer(ResourceLocation layer) {
        // The vanilla crosshair is hidden while editing, since renderHud draws its own cross at
        // the centre.
        return on && layer.equals(VanillaGuiLayers.CROSSHAIR);
    }

    /* ---------- HUD: 그룹 도움말 ---------- */
    // 헤더 키 = 그룹명(번역 hg.<key>), 행 = 키캡|설명(번역 hr.<key>).
    private static boolean help = true;
    /**
     * In each row the first entry is a group key shown as a header (hud.forbiddennpc.hg.<key>);
     * the rest are row keys whose translation reads "keycap|description"
     * (hud.forbiddennpc.hr.<key>).
     */
    private static final String[][] HELP = {
            {"place", "place_top", "place_side", "place_block", "mode", "grid"},
            {"edit", "edit_open", "edit_take", "edit_wheel", "edit_dup", "edit_undo"},
            {"many", "many_pick", "many_copy", "many_price", "many_row", "many_face", "many_same"},
            {"other", "other_cam", "other_chest", "other_help", "other_done"},
    };

    // 조준 자리 미리보기 아이템 상태.
    @Nullable private static net.minecraft.world.phys.Vec3 ghostAt;
    /**
     * Set by drawGrid for each preview: whether the spot is on a wall, and the face yaw used
     * there.
     */
    private static boolean ghostWall;
    private static float ghostYaw;

    /** 편집 모드 HUD — 조준점, 상태 줄, 모드 칩, 도움말 패널. */
    public static void renderHud(GuiGraphics g) {
        if (!on) return;
        Font font = Minecraft.getInstance().font;
        NpcEntity npc = npc();
        int cw = g.guiWidth();
        int ch = g.guiHeight();
        // 조준점 십자.
        g.fill(cw / 2 - 4, ch / 2, cw / 2 + 5, ch / 2 + 1, 0xC0FFFFFF);
        g.fill(cw / 2, ch / 2 - 4, cw / 2 + 1, ch / 2 + 5, 0xC0FFFFFF);

        final int ACCENT = 0xFFFFD27F;
        // 상태 줄 + 모드 칩
        MutableComponent status = Component.translatable("hud.forbiddennpc.stall_title",
                npc == null ? "?" : npc.getName().getString(), goods().size(), 12);
        java.util.List<Component> chips = new java.util.ArrayList<>();
        if (moving >= 0) chips.add(Component.translatable("hud.forbiddennpc.chip_moving", moving + 1));
        chips.add(Component.translatable("hud.forbiddennpc.chip_mode", Component.translatable(
                asModel ? "hud.forbiddennpc.stall_mode_model" : "hud.forbiddennpc.stall_mode_block")));
        chips.add(Component.translatable("hud.forbiddennpc.chip_grid", gridName()));
        if (!multi.isEmpty()) chips.add(Component.translatable("hud.forbiddennpc.chip_multi", multi.size()));
        if (copied != null) chips.add(Component.translatable("hud.forbiddennpc.chip_copied"));
        chips.add(Component.translatable(help ? "hud.forbiddennpc.chip_help_off" : "hud.forbiddennpc.chip_help_on"));
        // Each chip takes its text width + 10 padding + 4 gap, and starting at −4 drops the
        // trailing gap; e.g. chips 30 and 40 wide give −4 + 44 + 54 = 94.
        int chipW = -4;
        for (Component c : chips) chipW += font.width(c) + 14;
        // The bar is as wide as the wider of the status line (+24) and the chip row (+16), and it
        // is centred.
        int sw = Math.max(font.width(status) + 24, chipW + 16);
        int sx = cw / 2 - sw / 2;
        g.fill(sx, 4, sx + sw, 38, 0xD0121419);
        g.fill(sx, 4, sx + sw, 5, ACCENT); // 강조색 상단선
        g.fillGradient(sx, 5, sx + sw, 16, 0x20FFD27F, 0x00FFD27F);
        g.drawCenteredString(font, status, cw / 2, 9, ACCENT);
        int cx = cw / 2 - chipW / 2;
        for (Component c : chips) {
            int cwd = font.width(c) + 10;
            g.fill(cx, 21, cx + cwd, 34, 0xFF262A33);
            g.fill(cx, 33, cx + cwd, 34, 0xFF3A4150); // 칩 하단선
            g.drawString(font, c, cx + 5, 24, 0xFFD8DCE4, false);
            cx += cwd + 4;
        }
        // While carrying, an extra line below the bar shows the slot and the grid, cut to fit the
        // screen width.
        if (moving >= 0) {
            Component mv = Component.translatable("hud.forbiddennpc.stall_move",
                    moving + 1, gridName());
            int mw = Math.min(cw - 16, font.width(mv) + 12);
            g.fill(cw / 2 - mw / 2, 40, cw / 2 + mw / 2, 53, 0xC0121419);
            g.drawCenteredString(font, font.plainSubstrByWidth(mv.getString(), mw - 8),
                    cw / 2, 43, 0xFFB8F0C0);
        }

        // 도움말 패널 — 번역 키캡|설명.
        if (help && moving < 0) {
            // The help panel is hidden while a good is carried.
            int rows = 0;
            for (String[] grp : HELP) rows += grp.length;
            // 자동 폭: "키캡|설명" 최대폭 + 키 칼럼 여유
            int descMax = 0;
            java.util.List<String[]> parsed = new java.util.ArrayList<>();
            for (String[] grp : HELP) {
                parsed.add(new String[]{Component.translatable("hud.forbiddennpc.hg." + grp[0]).getString()});
                for (int i = 1; i < grp.length; i++) {
                    String v = Component.translatable("hud.forbiddennpc.hr." + grp[i]).getString();
                    // The translation splits at the first '|'; with no '|' the whole text is the
                    // keycap and the description is empty.
                    String[] kv = v.split("\\|", 2);
                    parsed.add(new String[]{kv[0], kv.length > 1 ? kv[1] : ""});
                    descMax = Math.max(descMax, font.width(kv[0]) + font.width(kv.length > 1 ? kv[1] : ""));
                }
            }
            int keyW = 0;
            // keyW is the widest keycap among the rows; headers, which are one-element arrays,
            // don't count.
            for (String[] p : parsed) if (p.length == 2) keyW = Math.max(keyW, font.width(p[0]));
            int maxW = cw / 2 - 20;
            // Panel width is the keycap column + 166, capped at half the screen minus 20;
            // descriptions wrap within what remains.
            int pw = Math.min(maxW, keyW + 16 + 150);
            int descW = pw - keyW - 26;
            // 행별 래핑 높이로 전체 높이 산정 → 화면 높이에 맞춰 자동 축소.
            int lines = 10;
            // Height estimate: 10 padding, 15 per header (13 plus its 2 gap), and each row's
            // wrapped height + 3, at least 11.
            for (String[] p : parsed) lines += p.length == 1 ? 15
                    : Math.max(11, font.wordWrapHeight(Component.literal(p[1]), descW) + 3);
            // Shrinks the panel to fit below its top at y 44; e.g. ch 240 with 300 estimated lines
            // gives scale 0.6. It never enlarges.
            float scale = Math.min(1.0F, (ch - 60) / (float) lines);
            g.pose().pushPose();
            g.pose().translate(6, 44, 0);
            g.pose().scale(scale, scale, 1.0F);
            g.fill(0, 0, pw, lines, 0xC8121419);
            g.fill(0, 0, 2, lines, ACCENT);
            int yy = 6;
            for (String[] p : parsed) {
                if (p.length == 1) {
                    // Adds a gap above every header except the first.
                    if (yy > 6) yy += 2;
                    g.drawString(font, p[0], 8, yy, ACCENT, false);
                    g.fill(8 + font.width(p[0]) + 4, yy + 4, pw - 6, yy + 5, 0x40FFD27F);
                    yy += 13;
                } else {
                    int kxp = 8;
                    int kw = font.width(p[0]) + 6;
                    g.fill(kxp, yy - 1, kxp + kw, yy + 9, 0xFF2C313C);
                    g.fill(kxp, yy + 9, kxp + kw, yy + 10, 0xFF14171D);
                    g.drawString(font, p[0], kxp + 3, yy, 0xFFFFFFFF, false);
                    g.drawWordWrap(font, Component.literal(p[1]), keyW + 18, yy, descW, 0xFFB8BEC9);
                    // Advances by the same per-row height the estimate used, so the background
                    // fits the text.
                    yy += Math.max(11, font.wordWrapHeight(Component.literal(p[1]), descW) + 3);
                }
            }
            g.pose().popPose();
        }

        // Label under the crosshair for the current target slot, shown 1-based.
        int slot = target();
        if (slot >= 0) {
            g.drawCenteredString(font, Component.translatable("hud.forbiddennpc.stall_target", slot + 1),
                    cw / 2, ch / 2 + 12, ACCENT);
        }
    }

    /* ---------- 3D 미리보기 ---------- */

    private static void preview(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                net.minecraft.world.phys.Vec3 cam, Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        // 이동 중 — 옮기는 진열품으로 격자와 놓일 자리를 표시.
        if (moving >= 0) {
            // In move mode the grid is drawn for the carried good's item, so the ghost shows what
            // is being moved.
            BlockHitResult bh = blockHit();
            ItemStack held = ItemStack.EMPTY;
            for (StallRender.Good go : goods()) if (go.slot() == moving) held = go.item();
            if (bh != null) drawGrid(vc, pose, cam, mc, bh, held);
            return;
        }
        if (looked >= 0) return; // 진열품을 조준 중이면 미리보기 없음
        // 조준한 액자의 테두리 상자.
        if (mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity() instanceof ItemFrame frame) {
            net.minecraft.world.phys.AABB box = frame.getBoundingBox().inflate(0.02).move(-cam.x, -cam.y, -cam.z);
            boolean full = !frame.getItem().isEmpty(); // 아이템이 있으면 초록, 빈 액자면 빨강
            LevelRenderer.renderLineBox(new com.mojang.blaze3d.vertex.PoseStack(), vc, box,
                    full ? 0.5F : 1.0F, full ? 1.0F : 0.4F, full ? 0.55F : 0.4F, 0.9F);
            return;
        }
        BlockHitResult bh = blockHit();
        if (bh == null) return;
        ItemStack held = mc.player.getMainHandItem();
        com.mojang.blaze3d.vertex.PoseStack ms = new com.mojang.blaze3d.vertex.PoseStack();
        if (held.isEmpty() || held.getItem() instanceof com.veltalio.forbiddennpc.item.WandItem) {
            // 빈손·지팡이: 조준한 블록의 외곽선(초록).
            BlockPos bp = bh.getBlockPos();
            // The outline follows the block's shape bounds, or the full cell when the shape is
            // empty, inflated by 0.01 so it sits just outside the faces.
            VoxelShape shape = mc.level.getBlockState(bp).getShape(mc.level, bp);
            net.minecraft.world.phys.AABB box = (shape.isEmpty()
                    ? new net.minecraft.world.phys.AABB(bp)
                    : shape.bounds().move(bp)).inflate(0.01).move(-cam.x, -cam.y, -cam.z);
            LevelRenderer.renderLineBox(ms, vc, box, 0.5F, 1.0F, 0.55F, 0.9F);
        } else if (placesBlock()) {
            // 블록을 든 채 조준: 실제로 놓일 한 칸(주황).
            BlockPos at = placeAt();
            // This is the same cell that placeAt gives to blockPlaced.
            if (at == null) return;
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at)
                    .inflate(0.005).move(-cam.x, -cam.y, -cam.z);
            LevelRenderer.renderLineBox(ms, vc, box, 1.0F, 0.82F, 0.5F, 0.8F);
        } else {
            // 그 밖의 아이템: 격자와 놓일 칸 표시.
            drawGrid(vc, pose, cam, mc, bh, held);
        }
    }

    /** 지금 모델 모드인지 판정. */
    private static boolean modelNow() {
        // True when the stored flag and Ctrl differ, so holding Ctrl flips the mode for as long as
        // it is held.
        return asModel != Screen.hasControlDown(); // Ctrl = 반대 모드로 한 번
    }

    private static void drawGrid(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                 net.minecraft.world.phys.Vec3 cam, Minecraft mc, BlockHitResult bh, ItemStack held) {
        BlockPos bp = bh.getBlockPos();
        // The preview spot comes from gridSpot, the same routine click uses, so the drawn spot and
        // the placed spot agree.
        net.minecraft.world.phys.Vec3 spot = gridSpot(bh);
        double y = spot.y + 0.012; // 바닥선(상면 위에서 z-fighting 없이)
        com.mojang.blaze3d.vertex.PoseStack ms = new com.mojang.blaze3d.vertex.PoseStack();
        // Ghost state is set here and read once by drawGhost after the line batch ends.
        ghostWall = bh.getDirection().getAxis().isHorizontal();
        ghostYaw = bh.getDirection().toYRot();
        if (ghostWall) {
            // 벽면 격자 — 가장자리 선은 더 진하게.
            Face f = face(bh);
            net.minecraft.world.phys.Vec3 wo = f.corner.add(f.out.scale(0.012));
            // n is at least 1 to avoid dividing by zero, but the loop condition skips every grid
            // line in free mode.
            int n = Math.max(1, grid);
            for (int i = 0; i <= n && grid > 0; i++) {
                double t = (double) i / n;
                // Edge lines are stronger (alpha 0.7) than inner ones (0.45).
                float ea = (i == 0 || i == n) ? 0.7F : 0.45F;
                SceneOverlay.line(vc, pose, wo.add(f.uAxis.scale(t)),
                        wo.add(f.uAxis.scale(t)).add(f.vAxis), cam, 1, 1, 1, ea);
                SceneOverlay.line(vc, pose, wo.add(f.vAxis.scale(t)),
                        wo.add(f.vAxis.scale(t)).add(f.uAxis), cam, 1, 1, 1, ea);
            }
            // 조준 칸 금색 테두리 3겹(자유 모드에선 고정 크기).
            double h = grid > 0 ? (0.5 / grid) - 0.015 : 0.12;
            // Ring half-width: grid 2 gives 0.235, just inside a 0.5 cell. spot lies 0.04 off the
            // face, so stepping back 0.028 puts the rings on the same 0.012 plane as the grid
            // lines.
            net.minecraft.world.phys.Vec3 o = spot.subtract(f.out.scale(0.028));
            for (int k = 0; k < 3; k++) {
                // The three rings shrink by 0.012 each, with alpha 1.0, 0.7 and 0.4.
                double r = h - k * 0.012;
                net.minecraft.world.phys.Vec3 a = o.add(f.uAxis.scale(-r)).add(f.vAxis.scale(-r));
                net.minecraft.world.phys.Vec3 b = o.add(f.uAxis.scale(r)).add(f.vAxis.scale(-r));
                net.minecraft.world.phys.Vec3 c = o.add(f.uAxis.scale(r)).add(f.vAxis.scale(r));
                net.minecraft.world.phys.Vec3 d = o.add(f.uAxis.scale(-r)).add(f.vAxis.scale(r));
                float a0 = 1.0F - k * 0.3F;
                SceneOverlay.line(vc, pose, a, b, cam, 1, 0.82F, 0.5F, a0);
                SceneOverlay.line(vc, pose, b, c, cam, 1, 0.82F, 0.5F, a0);
                SceneOverlay.line(vc, pose, c, d, cam, 1, 0.82F, 0.5F, a0);
                SceneOverlay.line(vc, pose, d, a, cam, 1, 0.82F, 0.5F, a0);
            }
            // A ghost is kept only when an item is held; the wall branch returns before the floor
            // grid is drawn.
            ghostAt = held.isEmpty() ? null : spot;
            ghostItem = held;
            return;
        }
        if (grid > 0) {
            // Floor grid lines span the whole block cell at the snapped height y.
            double step = 1.0 / grid;
            for (int i = 0; i <= grid; i++) {
                double t = i * step;
                float a = (i == 0 || i == grid) ? 0.7F : 0.45F;
                SceneOverlay.line(vc, pose,
                        new net.minecraft.world.phys.Vec3(bp.getX() + t, y, bp.getZ()),
                        new net.minecraft.world.phys.Vec3(bp.getX() + t, y, bp.getZ() + 1),
                        cam, 1, 1, 1, a);
                SceneOverlay.line(vc, pose,
                        new net.minecraft.world.phys.Vec3(bp.getX(), y, bp.getZ() + t),
                        new net.minecraft.world.phys.Vec3(bp.getX() + 1, y, bp.getZ() + t),
                        cam, 1, 1, 1, a);
            }
            // 조준 칸 금색 테두리 3겹.
            double h = 0.5 / grid - 0.015;
            // Rings are centred on the snapped spot with half-width 0.5/grid − 0.015, each inset
            // 0.012 more than the last.
            for (int k = 0; k < 3; k++) {
                double in = k * 0.012;
                LevelRenderer.renderLineBox(ms, vc,
                        new net.minecraft.world.phys.AABB(spot.x - h + in, y, spot.z - h + in,
                                spot.x + h - in, y + 0.01, spot.z + h - in)
                                .move(-cam.x, -cam.y, -cam.z), 1.0F, 0.82F, 0.5F, 1.0F - k * 0.3F);
            }
        } else {
            // 자유 모드 — 격자 없이 십자 표시만.
            SceneOverlay.line(vc, pose, spot.add(-0.12, 0.012, 0), spot.add(0.12, 0.012, 0),
                    cam, 1, 0.82F, 0.5F, 1.0F);
            SceneOverlay.line(vc, pose, spot.add(0, 0.012, -0.12), spot.add(0, 0.012, 0.12),
                    cam, 1, 0.82F, 0.5F, 1.0F);
        }

        ghostAt = held.isEmpty() ? null : spot;
        ghostItem = held;
    }

    /**
     * Item drawn by drawGhost; it persists between frames, but only ghostAt decides whether
     * anything is drawn.
     */
    private static ItemStack ghostItem = ItemStack.EMPTY;

    /** 조준 자리에 놓일 아이템을 미리 그린다. */
    private static void drawGhost(Minecraft mc, net.minecraft.world.phys.Vec3 cam) {
        // Nothing is drawn unless drawGrid ran this frame with a non-empty item, since ghostAt is
        // cleared after each draw.
        if (ghostAt == null || ghostItem.isEmpty() || mc.level == null) return;
        com.mojang.blaze3d.vertex.PoseStack ms = new com.mojang.blaze3d.vertex.PoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                mc.renderBuffers().bufferSource();
        // Yaw follows the same order as click: the face yaw on walls, the carried yaw while
        // moving, otherwise facing the player snapped to 45°.
        float yaw = ghostWall ? ghostYaw : (moving >= 0 ? moveYaw
                : snapYaw(mc.player.getYRot() + 180.0F));
        ms.translate(ghostAt.x - cam.x, ghostAt.y - cam.y + (ghostWall ? 0.0 : 0.02),
                ghostAt.z - cam.z);
        ms.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yaw));
        // Floor ghosts are tipped 90° about X to lie flat, and are raised 0.02 above the surface.
        if (!ghostWall) ms.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90.0F));
        // 살짝 떠올랐다 내려오는 움직임.
        float bob = (float) Math.sin(System.currentTimeMillis() / 300.0) * 0.02F;
        // The bob swings ±0.02 along the item's own Z, one full cycle about every 1.9 s (2π × 300
        // ms).
        ms.translate(0.0F, 0.0F, -bob);
        ms.scale(0.5F, 0.5F, 0.5F); // 반 크기
        mc.getItemRenderer().renderStatic(ghostItem,
                net.minecraft.world.item.ItemDisplayContext.FIXED, 15728880,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, ms, buf,
                mc.level, 0);
        // The batch is flushed at once so the ghost appears this frame.
        buf.endBatch();
        ghostAt = null;
    }

    /** 월드 렌더 — 미리보기, 카메라 자리 프러스텀과 시선선. */
    public static void renderWorld(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (!on) return;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 cam = event.getCamera().getPosition();
        // A fresh identity pose is used; world positions are made relative by subtracting cam, as
        // the AABB moves in preview do.
        com.mojang.blaze3d.vertex.PoseStack.Pose pose = new com.mojang.blaze3d.vertex.PoseStack().last();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buf.getBuffer(net.minecraft.client.renderer.RenderType.lines());
        // The target slot's frustum is drawn in warm colours with a stronger sight line to the
        // good; every other camera spot is drawn in blue tones.
        int showing = target();
        preview(vc, pose, cam, mc);
        for (StallRender.Good g : goods()) {
            if (g.cam() == null) continue; // 카메라 자리가 없으면 생략
            boolean on = g.slot() == showing;
            SceneOverlay.frustum(vc, pose, g.cam(), g.camYaw(), g.camPitch(), cam,
                    on ? 1.0F : 0.75F, on ? 0.85F : 0.6F, on ? 0.3F : 1.0F, 0.45F);
            SceneOverlay.line(vc, pose, g.cam(), g.center(), cam,
                    1.0F, 0.82F, 0.5F, on ? 0.8F : 0.3F);
        }
        // The line buffer is closed before drawGhost, which renders through the same buffer source
        // with other render types.
        buf.endBatch(net.minecraft.client.renderer.RenderType.lines());
        drawGhost(mc, cam); // 미리보기 아이템은 선 버퍼를 끝낸 뒤 따로 그린다
    }
}
