package com.veltalio.forbiddennpc.entity;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;

public class NpcEntity extends PathfinderMob implements Merchant {
    private static final EntityDataAccessor<String> DATA_TITLE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    /** Entity-id of the disguising mob, empty = the player model. */
    private static final EntityDataAccessor<String> DATA_MODEL = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_NAME_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    /** Vertical offset of the floating name. */
    private static final EntityDataAccessor<Float> DATA_NAME_Y = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TITLE_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    /** "start end" game times while the NPC is working, empty otherwise. */
    private static final EntityDataAccessor<String> DATA_WORK = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private final NpcLook look = new NpcLook();
    private final NpcPath path = new NpcPath();
    private final PathFollower follower = new PathFollower();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private final NpcDialog dialog = new NpcDialog();
    private NpcPose base = new NpcPose();
    /** Walk speed, clamped to 0.1–20 on import. */
    private float speed = 3.0F;
    private boolean walking = true;
    private boolean returning;
    private String greeting = "";
    private final Set<UUID> talked = new HashSet<>();
    @Nullable private Vec3 home;
    @Nullable private MerchantOffers offers;

    private static final class Job {
        UUID player;
        String name = "";
        int entry;
        ItemStack result = ItemStack.EMPTY;
        long readyAt;
        long start;
        boolean tried;
        @Nullable NpcErrand errand;
        boolean direct;
        int work;
    }

    private final List<NpcQuest> quests = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>();
    @Nullable private LivingEntity disguise;
    private String disguiseId = "";

    /** Hooks that build the disguise model and decide auto-look. */
    public static BiFunction<NpcEntity, String, LivingEntity> modelFactory = NpcEntity::defaultModel;
    public static Predicate<NpcEntity> autoLook = entity -> false;
    /** Shown when auto-look is on but the NPC has no explicit Model. */
    public static String autoModel = "minecraft:player";

    private final NpcScripts scripts = new NpcScripts();

    private String group = "";
    @Nullable private NpcClip clip;
    private boolean clipPlay;

    public CompoundTag missionDesign = new CompoundTag();
    private String ownerName = "";
    private boolean adminOnly;

    private final NpcSchedule schedule = new NpcSchedule();

    private String rawName = "";

    public String getRawName() {
        // Falls back to the custom name with colour codes written as '&'.
        if (rawName.isEmpty() && getCustomName() != null) {
            return getCustomName().getString().replace('§', '&');
        }
        return rawName;
    }

    public String getTitle() {
        return entityData.get(DATA_TITLE);
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // A real mob model lends its own size; minecraft:player keeps the default box.
        String model = entityData == null ? "" : getModel();
        if (!model.isEmpty() && !"minecraft:player".equals(model)) {
            var type = EntityType.byString(model);
            if (type.isPresent()) return type.get().getDimensions();
        }
        var base = super.getDefaultDimensions(pose);
        // A shaped look scales the box; 26% of the head size difference adds to the height.
        if (look != null && look.shaped()) {
            // Example: width 1, height 1, headSize 1.5 scales the box by 1 wide and 1 + 0.5 × 0.26
            // = 1.13 high.
            return base.scale(look.width, look.height + (look.headSize() - look.height) * 0.26F);
        }
        return base;
    }

    /** Work progress (0–1) and remaining ticks, or null when idle. */
    @Nullable
    public float[] workProgress() {
        String raw = entityData.get(DATA_WORK);
        if (raw.isEmpty()) return null;
        String[] parts = raw.split(" ");
        try {
            long start = Long.parseLong(parts[0]);
            long end = Long.parseLong(parts[1]);
            long now = level().getGameTime();
            // A finished job reads as idle, even if DATA_WORK has not been cleared yet.
            if (now >= end) {
                return null;
            }
            // Progress is elapsed over total, clamped to 0–1. Max(1, …) prevents a division by
            // zero when start equals end. Example: start 100, end 300, now 150 gives 0.25 and 150
            // ticks left.
            return new float[]{Mth.clamp((float) (now - start) / (float) Math.max(1L, end - start), 0.0F, 1.0F), (float) (end - now)};
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    public float getNameY() {
        return entityData.get(DATA_NAME_Y);
    }

    public float getTitleScale() {
        return entityData.get(DATA_TITLE_SCALE);
    }

    public float getNameScale() {
        return entityData.get(DATA_NAME_SCALE);
    }

    public String getModel() {
        return entityData.get(DATA_MODEL);
    }

    public void setModel(String id) {
        entityData.set(DATA_MODEL, id == null ? "" : id);
        // Dimensions depend on the model, so the hitbox must be recomputed after every change.
        refreshDimensions();
    }

    @Nullable
    public static LivingEntity defaultModel(NpcEntity npc, String id) {
        return EntityType.byString(id)
                .map(type -> type.create(npc.level()))
                .filter(e -> e instanceof LivingEntity && !(e instanceof NpcEntity))
                .map(e -> (LivingEntity) e)
                .orElse(null);
    }

    /**
     * The mob the NPC visually is, null for the player model. Unknown ids
     * degrade to null.
     */
    @Nullable
    public LivingEntity disguise() {
        String id = getModel();
        // The auto-look fallback applies only on the client. The server never builds a model for
        // it.
        if (id.isEmpty() && level().isClientSide && autoLook.test(this)) {
            id = autoModel;
        }
        if (id.isEmpty()) {
            disguise = null;
            disguiseId = "";
            return null;
        }
        // The model is rebuilt only when the id changes. A failed or unknown id is cached as null,
        // so it is not retried each call.
        if (!id.equals(disguiseId)) {
            disguiseId = id;
            disguise = null;
            try {
                disguise = modelFactory.apply(this, id);
            }
            catch (Throwable ignored) {
                disguise = null;
            }
        }
        return disguise;
    }

    public void setTitle(String title) {
        // Stored with '&' turned into '§'. clientData converts it back for the editor.
        entityData.set(DATA_TITLE, title.replace('&', '§'));
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting.replace('&', '§');
    }

    public String getGreeting() {
        return greeting;
    }

    /**
     * Everything the editor needs. Names, greeting and title carry colour
     * codes as '&'.
     */
    public CompoundTag clientData() {
        var data = new CompoundTag();
        getCustomName();
        data.putString("Name", (getRawName()));
        data.putFloat("Speed", speed);
        data.putString("Greeting", (greeting.replace('§', '&')));
        data.putBoolean("Walking", walking);
        data.putBoolean("ShowName", isCustomNameVisible());
        data.put("Behavior", behavior.save());
        data.put("Dialog", dialog.save());
        data.putInt("TradeMaxUses", trades.maxUses);
        data.putInt("TradeReset", trades.resetMinutes);
        data.putBoolean("HasTrades", !trades.isEmpty());
        // The editor round-trips this through setTitle, which restores the § codes.
        data.putString("Title", (getTitle().replace('§', '&')));
        data.putString("Model", getModel());
        data.put("TradeRows", trades.rows(registryAccess()));
        data.putInt("TradeCooldown", trades.cooldown);
        data.putString("TradeLayout", trades.layout.name());
        data.putFloat("StallGlide", trades.stallGlide);
        data.putString("StallPanel", trades.stallPanel);
        data.putString("StallPick", trades.stallPick);
        data.putString("StallBuy", trades.stallBuy);
        data.putBoolean("StallBubble", trades.stallBubble);
        data.putString("BubbleStyle", trades.bubbleStyle);
        data.putFloat("BubbleSize", trades.bubbleSize);
        data.putFloat("BubbleY", trades.bubbleY);
        data.putBoolean("BubbleName", trades.bubbleName);
        data.putString("BuyAnim", trades.buyAnim);
        data.putString("BuySound", trades.buySound);
        data.putString("StallFx", trades.stallFx);
        data.putBoolean("StallQty", trades.stallQty);
        data.putString("PanelStyle", trades.panelStyle);
        data.putString("PanelPos", trades.panelPos);
        data.putString("PanelAccent", trades.panelAccent);
        data.putFloat("PanelScale", trades.panelScale);
        data.putFloat("PanelAlpha", trades.panelAlpha);
        data.putString("BuyText", trades.buyText);
        trades.writeLook(data);
        if (trades.chest != null) {
            data.putLong("StockChest", trades.chest.asLong());
        }
        data.put("StallStats", trades.stats.copy());
        data.put("ShopDesign", trades.design.copy());
        data.putString("WorkAnim", trades.workAnim);
        data.putString("GiveAnim", trades.giveAnim);
        if (trades.workshop != null) {
            data.putDouble("WorkX", trades.workshop.x);
            data.putDouble("WorkY", trades.workshop.y);
            data.putDouble("WorkZ", trades.workshop.z);
        }
        data.putInt("Jobs", jobs.size());
        data.put("Quests", NpcQuest.saveAll(quests, registryAccess()));
        data.putInt("ClipFrames", clip == null ? 0 : clip.frames());
        data.put("MissionDesign", missionDesign.copy());
        data.putBoolean("ClipPlay", clipPlay);
        data.putBoolean("ClipLoop", clip == null || clip.loop);
        data.put("Schedule", schedule.save());
        data.putString("Owner", ownerName);
        data.putBoolean("AdminOnly", adminOnly);
        data.put("Look", look.save());
        data.put("Scripts", scripts.save());
        data.put("Vars", scripts.saveVars());
        data.putString("Group", group);
        var keys = CuriosBridge.save(this);
        // Curios data is written only when the bridge returns something.
        if (keys != null) {
            data.put("Curios", keys);
        }
        return data;
    }

    /** Sets the home anchor. */
    public void setHome(Vec3 home) {
        this.home = home;
    }

    /**
     * Moves the NPC to {@code pos}: re-anchors home, resets the nav, and —
     * when {@code keepPath} is set — carries the path with it by the same
     * vector.
     */
    public void relocate(Vec3 pos, boolean keepPath) {
        // The shift is measured before teleportTo, while position() is still the old spot.
        var shift = pos.subtract(position());
        getNavigation().stop();
        setTarget(null);
        teleportTo(pos.x, pos.y, pos.z);
        home = pos;
        returning = false;
        // The path moves by the same vector as the NPC, so its shape is kept. pathChanged runs
        // only if nodes actually moved.
        if (keepPath && path.size() > 0) {
            for (var node : path.points()) {
                node.pos = node.pos.add(shift);
            }
            pathChanged();
        }
    }

    /** Sets yaw, body and head rotation at once. */
    public void face(float yaw) {
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Portable preset: NPC data, skin, pose, trades, path and equipment, with
     * schedule positions relative to the NPC and the path relative to its
     * first node.
     */
    public CompoundTag exportPreset() {
        var tag = new CompoundTag();
        var npc = clientData();
        var schedule = new NpcSchedule();
        // Works on a copy made by save/load, so making the entries relative leaves the live
        // schedule untouched.
        schedule.load(this.schedule.save());
        for (var entry : schedule.entries) {
            // Subtracting the NPC's position turns schedule points into offsets from the NPC.
            // importPreset adds the new position back.
            entry.shift(position().scale(-1), BlockPos.ZERO.subtract(blockPosition()));
        }
        npc.put("Schedule", schedule.save());
        tag.put("Npc", npc);
        tag.putString("Skin", getSkin());
        tag.putBoolean("Slim", isSlim());
        tag.put("BasePose", base.save());
        tag.put("Trades", trades.save(registryAccess()));
        var pathTag = path.save();
        if (path.size() > 0) {
            // The saved tag, not the live path, is shifted so the first node sits at the origin.
            // An empty path is saved as is.
            shiftPath(pathTag, path.get(0).pos.scale(-1));
        }
        tag.put("Path", pathTag);
        var equipment = new CompoundTag();
        for (var slot : EquipmentSlot.values()) {
            var item = getItemBySlot(slot);
            // Empty slots are left out. importPreset clears any slot missing from the tag.
            if (!item.isEmpty()) {
                equipment.put(slot.name(), item.save(registryAccess()));
            }
        }
        tag.put("Equipment", equipment);
        return tag;
    }

    /** Npc keys left out of a code. */
    private static final Set<String> CODE_SKIP = Set.of(
            "HasTrades", "TradeRows", "Jobs", "ClipFrames", "Owner", "AdminOnly",
            "TradeMaxUses", "TradeReset", "TradeCooldown", "TradeLayout",
            "ShopDesign", "WorkAnim", "GiveAnim",
            "WorkX", "WorkY", "WorkZ", "ClipPlay", "ClipLoop", "Vars");

    /**
     * Everything a shared NPC code carries: position, yaw and the preset
     * without the keys in {@link #CODE_SKIP}.
     */
    public CompoundTag exportCode() {
        var tag = new CompoundTag();
        // Positions rounded to 2 decimals.
        var pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getX() * 100) / 100.0));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getY() * 100) / 100.0));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getZ() * 100) / 100.0));
        tag.put("Pos", pos);
        // Yaw is wrapped to −180..180 and rounded to whole degrees.
        tag.putFloat("Yaw", Math.round(Mth.wrapDegrees(getYRot())));
        var preset = exportPreset();
        var npc = preset.getCompound("Npc");
        for (var key : CODE_SKIP) {
            npc.remove(key);
        }
        // Schedule and path go in with absolute positions.
        npc.put("Schedule", schedule.save());
        preset.put("Path", path.save());
        for (var key : preset.getAllKeys()) {
            tag.put(key, preset.get(key));
        }
        return tag;
    }

    /** Rebuilds this NPC from a code at its current position. */
    public void importCode(CompoundTag code) {
        // Works on a copy, so the caller's tag is not changed by the shifts below.
        var tag = code.copy();
        var origin = position();
        // A code holds absolute positions; undo the shift importPreset applies.
        var prog = tag.getCompound("Path");
        // importPreset adds position() to the path. Subtracting it first leaves the path at the
        // absolute positions stored in the code.
        shiftPath(prog, origin.scale(-1));
        tag.put("Path", prog);
        var instance = tag.getCompound("Npc");
        var shipped = new NpcSchedule();
        shipped.load(instance.getCompound("Schedule"));
        for (var entry : shipped.entries) {
            entry.shift(origin.scale(-1), BlockPos.ZERO.subtract(blockPosition()));
        }
        instance.put("Schedule", shipped.save());
        tag.put("Npc", instance);
        // keepIdentity is false, so a code also sets the name.
        importPreset(tag, false);
        // MissionDesign is read only here; importPreset ignores it.
        if (instance.contains("MissionDesign")) {
            missionDesign = instance.getCompound("MissionDesign").copy();
        }
        // Home is always re-anchored at the current spot. The code's own Pos and Yaw are not
        // applied here.
        home = origin;
    }

    /**
     * Full import at the NPC's current position. {@code keepIdentity} skips the
     * name so a preset overlays an existing NPC without changing its name.
     */
    public void importPreset(CompoundTag preset, boolean keepIdentity) {
        var npc = preset.getCompound("Npc");
        if (!keepIdentity && npc.contains("Name")) {
            setNpcName(npc.getString("Name"));
        }
        if (npc.contains("ShowName")) {
            setCustomNameVisible(npc.getBoolean("ShowName"));
        }
        // A missing Title or Greeting reads as an empty string and clears the current one.
        setTitle((npc.getString("Title")));
        setGreeting((npc.getString("Greeting")));
        if (npc.contains("Speed")) {
            speed = Mth.clamp(npc.getFloat("Speed"), 0.1F, 20.0F);
        }
        // Walking defaults to on when the key is absent.
        walking = !npc.contains("Walking") || npc.getBoolean("Walking");
        if (npc.contains("Behavior")) {
            behavior.load(npc.getCompound("Behavior"));
        }
        dialog.load(npc.getCompound("Dialog"));
        setSkin((preset.getString("Skin")));
        setSlim((preset.getBoolean("Slim")));
        setBasePose(NpcPose.load(preset.getCompound("BasePose")));
        trades.load(preset.getCompound("Trades"), registryAccess());
        // Dropping cached offers makes them rebuild from the newly loaded trades.
        offers = null;
        var equipment = preset.getCompound("Equipment");
        for (var slot : EquipmentSlot.values()) {
            setItemSlot(slot, equipment.contains(slot.name())
                    ? ItemStack.parseOptional(registryAccess(), equipment.getCompound(slot.name()))
                    : ItemStack.EMPTY);
        }
        // With KeepPath set, the current path and follower state stay as they are.
        if (!preset.getBoolean("KeepPath")) {
            // The preset path is relative; lay it down from this NPC.
            var shifted = preset.getCompound("Path").copy();
            shiftPath(shifted, position());
            path.load(shifted);
            follower.reset();
        }
        // Quests are replaced only when the preset has them. Otherwise the existing ones stay.
        if (npc.contains("Quests")) {
            quests.clear();
            quests.addAll(NpcQuest.loadAll(npc.getList("Quests", 10), registryAccess()));
            questsChanged();
        }
        // The schedule is always replaced. A missing tag loads an empty schedule.
        schedule.load(npc.getCompound("Schedule"));
        // Schedule positions are relative as well.
        for (var entry : schedule.entries) {
            entry.shift(position(), blockPosition());
        }
        scheduleChanged();
        // An existing home is kept. Only an NPC without one is anchored here.
        if (home == null) home = position();
        talked.clear();
        setModel(preset.getCompound("Npc").getString("Model"));
        if (npc.contains("Look")) {
            setLook(npc.getCompound("Look"));
        }
        if (npc.contains("Scripts")) {
            scripts.load(npc.getList("Scripts", 10));
        }
        if (npc.contains("Group")) {
            setGroup(npc.getString("Group"));
        }
        if (npc.contains("Curios")) {
            CuriosBridge.load(this, npc.getCompound("Curios"));
        }
        // These run last, so behaviour and path updates see the fully loaded state.
        applyBehavior();
        pathChanged();
    }

    /** Moves all world-placed data of this NPC by {@code offset}. */
    public void shiftWorld(Vec3 offset) {
        transformWorld(Vec3.ZERO, offset, 0);
    }

    /**
     * Rotates every world-placed datum — home, path, schedule, trade/work
     * anchors, errands, jobs, clip and script steps — by
     * {@code quarterTurns}×90° around {@code pivot}, then moves them to
     * {@code offset}.
     */
    public void transformWorld(Vec3 pivot, Vec3 offset, int quarterTurns) {
        // floorMod keeps turns in 0–3 even for negative input, so -1 becomes 3 (a 270° turn) and 5
        // becomes 1. k is the matching yaw change in degrees.
        final int turns = Math.floorMod(quarterTurns, 4);
        final float k = turns * 90.0F;
        java.util.function.UnaryOperator<Vec3> rot = v -> switch (turns) {
            // A quarter turn maps (x, z) to (-z, x): (1, y, 0) becomes (0, y, 1). Yaw values get
            // +90 to match.
            case 1 -> new Vec3(-v.z, v.y, v.x);
            case 2 -> new Vec3(-v.x, v.y, -v.z);
            case 3 -> new Vec3(v.z, v.y, -v.x);
            default -> v;
        };
        // Points are rotated about the pivot, then added to offset. With pivot ZERO and no turns
        // this is a plain shift by offset, which is how shiftWorld uses it.
        java.util.function.UnaryOperator<Vec3> pos = v -> offset.add(rot.apply(v.subtract(pivot)));
        // Block positions are rotated through their block centre. Rotating the corner instead
        // would land one block off after a half or quarter turn.
        java.util.function.UnaryOperator<BlockPos> blockPos = p -> BlockPos.containing(pos.apply(Vec3.atCenterOf(p)));
        if (home != null) home = pos.apply(home);
        for (var node : path.points()) {
            node.pos = pos.apply(node.pos);
            if (node.face != null) node.face = blockPos.apply(node.face);
            if (node.hasLook()) node.lookYaw = Mth.wrapDegrees(node.lookYaw + k);
        }
        for (var entry : schedule.entries) {
            entry.transform(pos, blockPos, k);
        }
        if (trades.workshop != null) trades.workshop = pos.apply(trades.workshop);
        if (trades.workFace != null) trades.workFace = blockPos.apply(trades.workFace);
        for (var trade : trades.entries) {
            trade.errand.transform(pos, blockPos);
        }
        for (var node : dialog.nodes) {
            for (var answer : node.answers) {
                answer.errand.transform(pos, blockPos);
            }
        }
        for (var job : jobs) {
            if (job.errand != null) {
                job.errand.transform(pos, blockPos);
            }
        }
        if (clip != null) {
            clip.origin = pos.apply(clip.origin);
        }
        for (var script : scripts.list) {
            turnSteps(script.steps, pos, rot, k);
        }
    }

    /**
     * Applies the transform to the "Pos" and "Yaw" of every script step,
     * nested "Steps", "Then" and "Else" blocks included.
     */
    private static void turnSteps(ListTag steps, UnaryOperator<Vec3> pos, UnaryOperator<Vec3> rot, float k) {
        for (int i = 0; i < steps.size(); i++) {
            var step = steps.getCompound(i);
            if (step.get("Pos") instanceof ListTag xyz && xyz.size() == 3) {
                var v = new Vec3(xyz.getDouble(0), xyz.getDouble(1), xyz.getDouble(2));
                // Relative positions only turn; absolute ones are moved too.
                var moved = step.getBoolean("Rel") ? rot.apply(v) : pos.apply(v);
                var rounded = new ListTag();
                // Rounded to 2 decimals, as exportCode rounds its own position, so repeated turns
                // do not pile up float noise.
                rounded.add(DoubleTag.valueOf(Math.round(moved.x * 100) / 100.0));
                rounded.add(DoubleTag.valueOf(Math.round(moved.y * 100) / 100.0));
                rounded.add(DoubleTag.valueOf(Math.round(moved.z * 100) / 100.0));
                step.put("Pos", rounded);
            }
            // Yaw is only touched when there is a real turn. A pure shift leaves stored yaw values
            // bit-for-bit unchanged.
            if (k != 0.0F && step.contains("Yaw")) {
                step.putFloat("Yaw", Mth.wrapDegrees(step.getFloat("Yaw") + k));
            }
            // Nested blocks get the same transform, so steps inside Steps, Then and Else turn with
            // the rest. Type 10 means lists of compounds.
            for (var key : new String[]{"Steps", "Then", "Else"}) {
                if (step.contains(key)) {
                    turnSteps(step.getList(key, 10), pos, rot, k);
                }
            }
        }
    }

}
