/*
 * Runs a configurable villager-like NPC on the server and mirrors what clients need to draw it.
 * `tick()` drives a fixed order of subsystems each server tick: door closing, dialog pruning,
 * queued orders, the daily schedule, chatter and greetings, conversation facing, scripts, recorded
 * clips, schedule walks, path walking and the walk home. A facing lock is rebuilt at the end of
 * every tick. Navigation ownership is shared through `freeToRoam`, `jobBusy`, `playingClip` and
 * `talkTicks`, and `travel` suppresses physics whenever the NPC steps itself along a path, job
 * route or schedule route. Appearance, path, animation, stall and quest marks travel to clients
 * through synched data fields that `onSyncedDataUpdated` turns back into local state. Everything
 * persists through `addAdditionalSaveData`/`readAdditionalSaveData`, which also moves and turns
 * stored world positions when the entity is loaded somewhere else.
 */
package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.compat.Compat;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.item.OrderTicketItem;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import com.veltalio.forbiddennpc.quest.QuestBook;
import com.veltalio.forbiddennpc.quest.QuestTracker;
import com.veltalio.forbiddennpc.server.StallStock;
import com.veltalio.forbiddennpc.util.TextFx;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The NPC: a server-side walker that steps through its {@link NpcPath} and looks at nearby players.
 * Path progress is synced to the client for rendering.
 */
public class NpcEntity extends PathfinderMob implements Merchant {
    /** The active plan entry. */
    @Nullable
    private NpcSchedule.Entry schedEntry;
    /**
     * True once the NPC has reached the destination of the active schedule entry; `arrive()` sets
     * it and `leaveSchedule()` clears it. `tickIcon` and the facing code in `tick()` read it to
     * tell "on the way" from "there".
     */
    private boolean schedArrived;

    /**
     * Skin id synced to clients; `randomSkin` stores an empty string when it picks "steve".
     */
    private static final EntityDataAccessor<String> DATA_SKIN =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Slim-arm flag for the player model, synced so the client renderer picks the right arm width.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Saved form of the base pose; on the client `onSyncedDataUpdated` rebuilds `base` from it.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_BASE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Saved path plus an "NpcSpeed" float; the client reloads its own path copy and `clientSpeed`
     * from this tag.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PATH =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Path progress as `follower.u(path)`, written by `tickPath` and `pathChanged`; the client
     * copies it into `progress` every tick for pose interpolation.
     */
    private static final EntityDataAccessor<Float> DATA_PROGRESS =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Name of the animation playing now; when it changes on the client, the previous name and
     * start move into the fade fields.
     */
    private static final EntityDataAccessor<String> DATA_ANIM =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Game time, cast to int, at which `playAnimation` set the current animation.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_START =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);

    /**
     * Idle animation copied from the behavior settings in `applyBehavior`.
     */
    private static final EntityDataAccessor<String> DATA_IDLE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Copy of `behavior.cine`, written by `applyBehavior`.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_CINE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Effect switches from `applyBehavior`: bit 1 is set when animation effects are off, bit 2
     * when animation sounds are off; 0 means both are on.
     */
    private static final EntityDataAccessor<Integer> DATA_FX =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);

    /**
     * Stall snapshot built by `trades.stallSync`; `syncStall` writes it only when it differs, and
     * the client may set it locally through `setStallLocal`.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_STALL =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Copy of `behavior.prop`, written by `applyBehavior`.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PROP =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Title text with section-sign colour codes; `setTitle` converts '&' before storing.
     */
    private static final EntityDataAccessor<String> DATA_TITLE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /** Entity-id of the disguising mob, empty = the player model. */
    private static final EntityDataAccessor<String> DATA_MODEL =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Render scale of the floating name, from `behavior.nameScale`.
     */
    private static final EntityDataAccessor<Float> DATA_NAME_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    /** Vertical offset of the floating name. */
    private static final EntityDataAccessor<Float> DATA_NAME_Y =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Render scale of the title line, from `behavior.titleScale`.
     */
    private static final EntityDataAccessor<Float> DATA_TITLE_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    /** "start end" game times while the NPC is working, empty otherwise. */
    private static final EntityDataAccessor<String> DATA_WORK =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Saved `NpcLook`; clients reload `look` from it and refresh the bounding box.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_LOOK =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Automatically chosen status icon, written by `tickIcon` and returned by `getIcon` only while
     * `look.icon` is "auto".
     */
    private static final EntityDataAccessor<String> DATA_ICON =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Quest marks for clients: a "Q" list with one compound per quest holding its id, optional
     * Repeat/Daily flags and a "Req" list, rebuilt by `questsChanged`.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_QUESTS =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Appearance settings; `setLook` keeps this object, `DATA_LOOK`, the glowing tag and the
     * bounding box in step.
     */
    private final NpcLook look = new NpcLook();

    public NpcLook getLook() {
        return look;
    }

    /**
     * Loads the tag into `look`, then writes `look.save()` back into synched data so clients
     * receive the values as the look itself stores them. Bit 2 of `look.glow` drives the vanilla
     * glowing tag, and dimensions are refreshed because a shaped look changes the box in
     * `getDefaultDimensions`.
     */
    public void setLook(CompoundTag tag) {
        look.load(tag);
        entityData.set(DATA_LOOK, look.save());
        setGlowingTag((look.glow & 2) != 0);
        refreshDimensions();
    }

    /**
     * Picks one entry of the skin pool at random; an empty pool leaves skin and arms unchanged.
     * "steve" maps to the empty skin and forces wide arms, "alex" forces slim arms, and any other
     * pick keeps the current arm setting.
     */
    public void randomSkin() {
        if (look.skinPool.isEmpty()) {
            return;
        }
        String pick = look.skinPool.get(random.nextInt(look.skinPool.size()));
        setSkin(pick.equals("steve") ? "" : pick);
        if (pick.equals("alex")) {
            setSlim(true);
        }
        if (pick.equals("steve")) {
            setSlim(false);
        }
    }

    /**
     * "none" hides the icon, "auto" defers to the synced `DATA_ICON`, and any other value is shown
     * as written. With "auto" and nothing to report, the result is the empty string that
     * `tickIcon` stored.
     */
    public String getIcon() {
        if (look.icon.equals("none")) {
            return "";
        }
        if (!look.icon.equals("auto")) {
            return look.icon;
        }
        return entityData.get(DATA_ICON);
    }

    // Picks the automatic icon: Zz while asleep, otherwise working, then
    // quests, then trades.
    private void tickIcon() {
        // With a fixed or hidden icon the automatic value is never recomputed, so `DATA_ICON`
        // keeps whatever it last held.
        if (!look.icon.equals("auto")) {
            return;
        }
        String next = "";
        // Sleeping counts either as the vanilla sleeping pose or as having arrived at a SLEEP
        // schedule entry, so the icon appears before the pose is set as well.
        if (isSleeping() || (schedArrived && schedEntry != null && schedEntry.kind == NpcSchedule.Kind.SLEEP)) {
            next = "Zz";
        } else if (jobBusy()) {
            next = "⚒";
        } else if (!quests.isEmpty()) {
            next = "!";
        } else if (!trades.isEmpty()) {
            next = "$";
        }
        // The synced value is written only on change, which avoids resending the field to trackers
        // every second.
        if (!next.equals(entityData.get(DATA_ICON))) {
            entityData.set(DATA_ICON, next);
        }
    }

    // ----------------------------------------------------------- sounds

    // Bad or blank ids fall back to the vanilla sound instead of failing.
    @Nullable
    private static SoundEvent sound(String id) {
        // A null, blank or unparsable id returns null, and callers then use the vanilla sound. Any
        // parsable location becomes a variable-range event without a registry lookup.
        if (id == null || id.isBlank()) {
            return null;
        }
        net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.tryParse(id.trim());
        return loc == null ? null : SoundEvent.createVariableRangeEvent(loc);
    }

    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Custom step sounds play at volume 0.15 so they do not overpower the surroundings;
        // without one the vanilla block step sound plays.
        SoundEvent step = sound(look.stepSound);
        if (step != null) {
            playSound(step, 0.15f, 1.0f);
        } else {
            super.playStepSound(pos, state);
        }
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        // A configured hurt sound replaces the vanilla one; null from `sound` keeps the default.
        SoundEvent s = sound(look.hurtSound);
        return s != null ? s : super.getHurtSound(source);
    }

    @Override
    protected SoundEvent getDeathSound() {
        // Same fallback rule as the hurt sound, for death.
        SoundEvent s = sound(look.deathSound);
        return s != null ? s : super.getDeathSound();
    }

    public long seenAt = -1;

    /**
     * The patrol path; `follower` holds the progress along it, and the client keeps its own copy
     * through `DATA_PATH`.
     */
    private final NpcPath path = new NpcPath();

    /**
     * Position on `path`: segment, distance into it, wait ticks and a facing for waits. It is
     * saved as "Follower".
     */
    private final PathFollower follower = new PathFollower();

    /**
     * Behavior settings (idle mode, look mode, hostility, greeting, chatter, call-out, health and
     * so on), applied to attributes by `applyBehavior`.
     */
    private final NpcBehavior behavior = new NpcBehavior();

    /**
     * Shop definition: entries, stands, layout, stock chest, workshop and text pools; most trading
     * methods read or change it.
     */
    private final NpcTrades trades = new NpcTrades();

    /**
     * The authored dialog. `liveDialog` may hand players a copy with extra buttons while this
     * original stays unchanged.
     */
    private final NpcDialog dialog = new NpcDialog();

    /**
     * Base pose the renderer starts from; on the client it is rebuilt from `DATA_BASE`.
     */
    private NpcPose base = new NpcPose();

    /** Walk speed, clamped to 0.1–20 on import. */
    private float speed = 3.0f;

    /**
     * Whether path playback runs. It is cleared when the follower reaches the end of a one-way
     * path, by `stopPath`, and by `tickSchedule` when there is no active entry.
     */
    private boolean walking = true;

    /**
     * Set when the NPC has left its path (chasing, too far off, finishing a job); `tickPath` then
     * navigates back until it is within one block of its path position.
     */
    private boolean returning;

    /**
     * Greeting text with section signs; spoken by `tickGreet`, by call-outs and as a fallback in
     * `interact`.
     */
    private String greeting = "";

    /** Ticks left in the current conversation. */
    private int talkTicks;
    /** The player he is talking to. */
    @Nullable private Player talkTarget;

    /**
     * Ticks of a short glance toward `glanceTarget`, used after greetings, busy replies, shouts
     * and locked dialogs; `LookGoal` stays off while it runs.
     */
    private int glanceTicks;
    @Nullable private Player glanceTarget;

    /**
     * Game time each player was last greeted; `tickGreet` skips players greeted within the
     * previous 1200 ticks.
     */
    private final java.util.Map<java.util.UUID, Long> greeted = new java.util.HashMap<>();
    /** Otwarte rozmowy per gracz: indeks wezla w aktualnym dialog.nodes. */
    private final java.util.Map<java.util.UUID, Integer> dialogNodes =
            new java.util.HashMap<>();
    /** Gracze, ktorym sie rozmawialo - powrot do zapamietanego wezla. */
    private final java.util.Set<java.util.UUID> talked =
            new java.util.HashSet<>();

    /** Home position. */
    @Nullable
    private Vec3 home;

    /**
     * Player with the vanilla merchant screen open; while set, jobs pause, call-outs stop and
     * `freeToRoam` is false.
     */
    @Nullable
    private Player tradingPlayer;

    /**
     * Cached vanilla offers, built lazily by `getOffers` and cleared by `importPreset` so the next
     * request rebuilds them.
     */
    @Nullable
    private MerchantOffers offers;

    /**
     * Maps an offer's position in `offers` to its index in `trades.entries`; `trades.build` fills
     * it and `notifyTrade` reads it.
     */
    private final List<Integer> offerIndex = new ArrayList<>();

    /**
     * Client walk-cycle phase, advanced by `walkSpeed` each tick.
     */
    private float walkPos;
    /**
     * Eased walk amplitude between 0 and 1; `walkSpeedO` holds the previous tick's value for
     * partial-tick interpolation.
     */
    private float walkSpeed;
    private float walkSpeedO;
    /**
     * Previous tick's path progress, the start point of `lerpProgress`.
     */
    private float progressO;

    /**
     * Client copy of `DATA_PROGRESS` for the current tick.
     */
    private float progress;

    /**
     * When set, `currentPose` returns this pose instead of anything derived from the path.
     */
    @Nullable private NpcPose previewPose;
    /**
     * Marks a preview copy moved by `ghostStep` instead of by normal ticking.
     */
    private boolean ghost;

    /** Text of the speech bubble over his head. */
    @Nullable
    private String bubble;

    /** Ticks left before the bubble fades. */
    private int bubbleTicks;

    // Animation playing now on the client, and the tick it started.
    private String animNow = "";
    /**
     * Start time of `animNow` as received through `DATA_ANIM_START`.
     */
    private int animNowStart;
    // The clip before, kept so it can fade out.
    private String fadeAnim = "";
    /**
     * Start time of the fading clip, copied from `animNowStart` at the switch.
     */
    private int fadeAnimStart;
    /**
     * Client game time at which the last animation switch happened, read by the renderer through
     * `getFadeTime`.
     */
    private long fadeAt;

    /** Zrodlo, ktore uruchomilo animacje. */
    public enum AnimSource { NONE, MANUAL, POINT, DIALOG, JOB, SCHEDULE }
    /**
     * Which subsystem started the current animation. `stopAnimation(source)` clears it only for
     * the same source, so a dialog node ending does not cancel a schedule or job animation.
     */
    private AnimSource animSource = AnimSource.NONE;

    // The main-hand stack saved by holdItem, put back by restoreHand.
    @Nullable private ItemStack heldBack;

    /**
     * Order pipeline: IDLE starts the next job, GOING walks to the workplace, WORKING waits for
     * `readyAt`, RETURN walks back to where the job began when far from it, DELIVER hands the
     * result over, and BACK returns home once no job is left.
     */
    private enum JobState { IDLE, GOING, WORKING, RETURN, DELIVER, BACK }

    // A piece of work queued for a player.
    private static final class Job {
        /**
         * Player the result goes to; only saved jobs that carry a player UUID are loaded.
         */
        UUID player;
        String name = "";
        int entry;
        ItemStack result = ItemStack.EMPTY;
        /**
         * Game time the work is done; `Long.MAX_VALUE` for a direct errand until `beginWork` sets
         * the real time.
         */
        long readyAt;
        long start;
        /**
         * Set when delivery failed or the patron was absent; such a job is skipped by `activeJob`
         * and waits for the player to collect it through `deliverReady`.
         */
        boolean tried;
        @Nullable NpcErrand errand;
        /**
         * True for errands started from a dialog answer: no ticket is needed, no order message is
         * shown, and the job is left out of order lists.
         */
        boolean direct;
        /**
         * Work time in ticks as computed by `addJob`; `beginWork` restarts the clock with it.
         */
        int work;
    }

    /** Missions he offers. */
    private final List<NpcQuest> quests = new ArrayList<>();

    // Set whenever the quest list changes.
    private boolean bookDirty;
    /**
     * Returns the live list; changes made through it reach clients and the quest book only after
     * `questsChanged` runs.
     */
    public List<NpcQuest> getQuests() { return quests; }

    // Drops the NPC's QuestBook entry when it is killed or discarded.
    @Override
    @Nullable
    public void remove(Entity.RemovalReason reason) {
        // Only a kill or a discard removes the NPC from the quest book; chunk unloading and other
        // removal reasons keep its entry.
        if (getServer() != null && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED)) {
            QuestBook.get(getServer()).remove(getUUID().toString());
        }
        super.remove(reason);
    }

    /**
     * Reads the synced quest marks, so the same data is available on the client.
     */
    public CompoundTag questMarks() {
        return entityData.get(DATA_QUESTS);
    }

    /**
     * Rebuilds the synced marks from the quest list. `bookDirty` makes the next server tick push
     * this NPC into the quest book, so several changes in one tick cost one update.
     */
    public void questsChanged() {
        CompoundTag marks = new CompoundTag();
        ListTag list = new ListTag();

        for (NpcQuest q : quests) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", q.id);
            if (q.repeat) {
                tag.putBoolean("Repeat", true);
            }
            if (q.daily) {
                tag.putBoolean("Daily", true);
            }
            ListTag req = new ListTag();
            for (String r : q.requires) {
                req.add(StringTag.valueOf(r));
            }
            tag.put("Req", req);
            list.add(tag);
        }

        marks.put("Q", list);
        entityData.set(DATA_QUESTS, marks);
        bookDirty = true;
    }

    /**
     * Linear search by id; null when no quest matches.
     */
    private NpcQuest quest(String id) {
        for (NpcQuest q : quests) {
            if (q.id.equals(id)) {
                return q;
            }
        }
        return null;
    }

    // The errand's own target if it has one, otherwise the workshop.
    @Nullable
    private Vec3 jobPlace(@Nullable Job w) {
        // With no errand target and no workshop this returns null, and `startJob` then begins the
        // work where the NPC stands.
        if (w != null && w.errand != null && w.errand.target() != null) {
            return w.errand.target();
        }
        return trades.workshop;
    }

    /**
     * The errand's own animation wins; otherwise the shop-wide work animation, which may be empty.
     */
    private String jobAnim(@Nullable Job w) {
        if (w != null && w.errand != null && !w.errand.anim.isEmpty()) {
            return w.errand.anim;
        }
        return trades.workAnim;
    }

    // Puts a copy of the stack in the main hand, saving the previous one once.
    private void holdItem(ItemStack stack) {
        // An empty stack is ignored. The original item is saved only on the first call, so several
        // holds in a row still restore the item held before the first one.
        if (stack.isEmpty()) {
            return;
        }
        if (heldBack == null) {
            heldBack = getMainHandItem().copy();
        }
        setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
    }

    /**
     * Puts back the saved main-hand item and forgets it; does nothing if nothing was saved.
     */
    private void restoreHand() {
        if (heldBack == null) {
            return;
        }
        setItemSlot(EquipmentSlot.MAINHAND, heldBack);
        heldBack = null;
    }

    // Queues a direct errand for the player; past 200 jobs the oldest is dropped.
    private void startErrand(ServerPlayer player, NpcErrand er) {
        // Builds a direct job for the player. The result stack comes from the errand's item id and
        // count and stays empty for an unknown id. `readyAt` starts at `Long.MAX_VALUE`, so
        // `addJob`'s queue scan, `shopData` and `orderStatus` ignore it until `beginWork` sets the
        // real time.
        Job w = new Job();
        w.player = player.getUUID();
        w.name = player.getGameProfile().getName();
        w.entry = -1;
        w.direct = true;
        w.errand = er.copy();
        ResourceLocation id = ResourceLocation.tryParse(er.item);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            w.result = new ItemStack(BuiltInRegistries.ITEM.get(id), er.count);
        }
        w.readyAt = Long.MAX_VALUE;
        // The queue is capped at 200; the oldest job is dropped to make room.
        if (jobs.size() >= 200) {
            jobs.remove(0);
        }
        jobs.add(w);
    }

    /**
     * Public entry point used outside the dialog flow; it runs the same state switch as a dialog
     * answer.
     */
    public void questStep(ServerPlayer player, String id) {
        questAnswer(player, id);
    }

    /**
     * Chooses the quest action from the player's state: NONE starts, ACTIVE reports progress,
     * READY finishes, DONE restarts repeatable quests or says it is already done. A blocker
     * therefore never interrupts progress on a quest that is already ACTIVE or READY.
     */
    private void questAnswer(ServerPlayer player, String id) {
        NpcQuest q = quest(id);
        if (q == null) {
            return;
        }
        QuestTracker.State state = QuestTracker.state(player, this, id);
        String blocker = QuestTracker.blocker(player, q);

        // Only NONE and DONE can start a quest, so only they are blocked.
        if (blocker != null
                && (state == QuestTracker.State.NONE || state == QuestTracker.State.DONE)) {
            player.displayClientMessage(QuestTracker.lockText(player, blocker), true);
            return;
        }

        switch (state) {
            case NONE -> QuestTracker.start(player, this, q);
            case ACTIVE -> QuestTracker.progress(player, this, q);
            case READY -> QuestTracker.finish(player, this, q);
            case DONE -> {
                if (q.repeat) {
                    QuestTracker.start(player, this, q);
                } else {
                    // The message names the quest by title, or by its id when the title is empty.
                    player.displayClientMessage(Component.translatable(
                            "msg.forbiddennpc.quest.already",
                            q.title.isEmpty() ? q.id : q.title), true);
                }
            }
            default -> {
            }
        }
    }

    /** Open orders. */
    private final List<Job> jobs = new ArrayList<>();
    /**
     * State of the current job; anything other than IDLE makes `jobBusy` true and pauses path
     * walking, the schedule and wandering.
     */
    private JobState jobState = JobState.IDLE;
    /**
     * Ticks spent in the current job state; it drives the 600-tick walk timeouts, the 1800-tick
     * delivery timeout and periodic re-pathing.
     */
    private int jobTicks;
    /**
     * Player the finished result is being carried to, set when WORKING completes.
     */
    @Nullable private UUID deliverTo;
    /**
     * Where the NPC stood when the first job of a run started; RETURN walks back here and DELIVER
     * waits near it. Cleared by `finishJobs`.
     */
    @Nullable private Vec3 jobOrigin;
    /** DELIVER waits in hand mode until the patron takes the goods. */
    private boolean handWaiting;
    /** The order currently being worked on. */
    @Nullable private Job current;

    /** offer cooldowns: "player#index", game time it ends (-1 = whole shop). */
    private final java.util.Map<String, Long> cooldowns = new java.util.HashMap<>();

    /**
     * Cached mob the client draws instead of the player model, rebuilt by `disguise()` only when
     * the model id changes.
     */
    @Nullable private net.minecraft.world.entity.LivingEntity disguise;
    /**
     * Model id the cached disguise was built for; an empty string means none.
     */
    private String disguiseId = "";

    /**
     * Unsmoothed walk amount from the last client tick, fed to the disguise's leg animation.
     */
    private float walkTarget;
    /**
     * Path speed received with `DATA_PATH` on the client, 0 when the tag has no "NpcSpeed".
     */
    private float clientSpeed;

    // Builds the model entity for a model id; replaceable.
    public static java.util.function.BiFunction<NpcEntity, String, net.minecraft.world.entity.LivingEntity>
            modelFactory = NpcEntity::defaultModel;

    /**
     * Consulted only on the client in `disguise()`: when it returns true and no model is set,
     * `autoModel` is shown. The default never applies it.
     */
    public static java.util.function.Predicate<NpcEntity> autoLook = n -> false;
    /** Shown when auto-look is on but the NPC has no explicit Model. */
    public static String autoModel = "minecraft:player";

    /**
     * Persistence keeps the NPC from despawning, and invulnerability holds until `applyBehavior`
     * applies the configured value. Drop chances are zero for every slot, and ground navigation
     * may plan through doors, which `OpenDoorGoal` then opens.
     */
    public NpcEntity(EntityType<? extends NpcEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        this.setCanPickUpLoot(false);
        // Equipment never drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0f);
        }
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
    }

    /**
     * Step height 1.0 lets the NPC walk up full blocks without jumping; health, damage and follow
     * range are replaced later by `applyBehavior`.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Lower numbers win when goals compete. Melee attacking only runs once a target goal has set a
     * target, and each target goal is gated by a behavior flag. Follow and wander both claim MOVE
     * and both require `freeToRoam`, and the random look-around only runs in PLAYERS look mode.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15, true));
        this.goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(3, new FollowGoal());
        this.goalSelector.addGoal(4, new WanderGoal());
        this.goalSelector.addGoal(5, new LookGoal());
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return behavior.look == NpcBehavior.Look.PLAYERS && super.canUse();
            }
        });
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return behavior.retaliate && super.canUse();
            }
        });
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Monster.class, true) {
            @Override
            public boolean canUse() {
                return behavior.attackMonsters && super.canUse();
            }
        });
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true) {
            @Override
            public boolean canUse() {
                return behavior.attackPlayers && super.canUse();
            }
        });
    }

    /**
     * Each accessor gets a default here so the fields exist before any save is loaded; the look
     * default is a fresh `NpcLook`.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SKIN, "");
        builder.define(DATA_SLIM, false);
        builder.define(DATA_BASE, new CompoundTag());
        builder.define(DATA_PATH, new CompoundTag());
        builder.define(DATA_PROGRESS, 0.0f);
        builder.define(DATA_ANIM, "");
        builder.define(DATA_ANIM_START, 0);
        builder.define(DATA_IDLE, "");
        builder.define(DATA_PROP, new CompoundTag());
        builder.define(DATA_FX, 0);
        builder.define(DATA_CINE, new CompoundTag());
        builder.define(DATA_STALL, new CompoundTag());
        builder.define(DATA_TITLE, "");
        builder.define(DATA_MODEL, "");
        builder.define(DATA_NAME_SCALE, 1.0f);
        builder.define(DATA_NAME_Y, 0.0f);
        builder.define(DATA_TITLE_SCALE, 1.0f);
        builder.define(DATA_WORK, "");
        builder.define(DATA_LOOK, new NpcLook().save());
        builder.define(DATA_ICON, "");
        builder.define(DATA_QUESTS, new CompoundTag());
    }

    /**
     * Only clients rebuild local mirrors from synced fields; on the server the fields are written
     * from the authoritative state, so nothing is done there.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!level().isClientSide) {
            return;
        }
        if (DATA_PATH.equals(key)) {
            CompoundTag tag = entityData.get(DATA_PATH);
            path.load(tag);
            // A path tag without "NpcSpeed" gives a client speed of 0.
            clientSpeed = tag.contains("NpcSpeed") ? tag.getFloat("NpcSpeed") : 0f;
        }
        if (DATA_BASE.equals(key)) {
            base = NpcPose.load(entityData.get(DATA_BASE));
        }
        // When the animation name changes, the old name and its start time become the fade source,
        // stamped with the current client time, so the renderer can blend out the previous clip.
        if (DATA_ANIM.equals(key)) {
            String v = entityData.get(DATA_ANIM);
            if (!v.equals(animNow)) {
                fadeAnim = animNow;
                fadeAnimStart = animNowStart;
                fadeAt = level().getGameTime();
                animNow = v;
            }
        }
        if (DATA_ANIM_START.equals(key)) {
            animNowStart = entityData.get(DATA_ANIM_START);
        }
        // A model change can change the hitbox, since `getDefaultDimensions` borrows the mob's
        // size.
        if (DATA_MODEL.equals(key)) {
            refreshDimensions();
        }
        if (DATA_LOOK.equals(key)) {
            look.load(entityData.get(DATA_LOOK));
            refreshDimensions();
        }
    }

    /**
     * Point the NPC looks at after a player eyes a stand; `stallGazeTicks` counts the look down
     * and `tickTalk` only spends it while a conversation is running.
     */
    @Nullable
    private Vec3 stallGaze;
    private int stallGazeTicks;
    /**
     * Ticks left from `holdFor`; while positive, `jobBusy` is true.
     */
    private int heldTicks;

    @Override
    public void tick() {
        super.tick();
        // Every 10 ticks at offset 3 the stall is synced, and every 20 ticks restocks and shouts
        // run first. This only happens when the NPC has stands or already carries stall data.
        if (!level().isClientSide && (tickCount % 10) == 3 && (!trades.stands.isEmpty() || !getStall().isEmpty())) {
            if (tickCount % 20 == 3) {
                tickRestock();
                tickShout();
            }
            syncStall();
        }
        // ---- client: purely cosmetic, interpolate walking ----
        if (level().isClientSide) {
            // The client branch only animates: walk cycle, disguise legs, progress interpolation,
            // bubble expiry and particles, and then returns before any AI code.
            NpcEntity.this.tickWalkAnim();
            // the disguise's legs swing in step with the real ones
            if (disguise != null) {
                disguise.walkAnimation.update(walkTarget, 0.4F);
                disguise.tickCount = tickCount;
            }
            // The previous progress is kept before the new one is read, so `lerpProgress` can
            // blend across the tick.
            progressO = progress;
            progress = this.entityData.get(DATA_PROGRESS);
            // The bubble text is dropped when its countdown reaches zero.
            if (bubbleTicks > 0 && --bubbleTicks == 0) bubble = null;
            NpcEntity.this.tickParticles();
            return;
        }

        // ---- server: movement + AI ----
        if (heldTicks > 0) heldTicks--;
        // Quest changes reach the quest book at most once per tick, and only on the server.
        if (bookDirty && getServer() != null) {
            bookDirty = false;
            QuestBook.get(getServer()).update(this); // keep the quest book in sync
        }
        // The icon is reconsidered once a second at offset 7, apart from the restock and stall
        // ticks at offset 3.
        if (tickCount % 20 == 7) NpcEntity.this.tickIcon();
        // Home defaults to the position of the first server tick, so `homePos`, `tickHome` and the
        // schedule always have an anchor.
        if (home == null) home = position();
        // the facing lock is rebuilt every tick
        faceLock = null;
        // Once a second, checks whether any player is within 72 blocks. The field starts true, so
        // the talk scans run until the first check.
        if ((tickCount % 20) == 3) playerNear = level().getNearestPlayer(this, 72.0) != null;
        // The order matters: jobs and schedule claim the NPC before `tickTalk`, clip playback
        // before schedule walks and the path, and `tickHome` last. Facing locks set by jobs,
        // waypoints and schedule are applied together at the end, where a script glance overrides
        // them all.
        NpcEntity.this.closeDoorsBehind();
        NpcEntity.this.pruneDialogs();
        NpcEntity.this.tickJobs();
        if (tickCount % 20 == 0) NpcEntity.this.tickSchedule();
        // Only run these when a player is nearby.
        if (playerNear) {
            NpcEntity.this.tickChatter();
            NpcEntity.this.tickGreet();
            NpcEntity.this.tickCallOut();
        }
        NpcEntity.this.tickTalk();
        scripts.tick(this);
        NpcEntity.this.tickClip(); // authored motion wins while playing
        NpcEntity.this.tickSchedWalk();
        NpcEntity.this.tickPath();
        NpcEntity.this.tickHome();

        // Schedule beats (except sleep) face their target once arrived
        if (faceLock == null && schedArrived && schedEntry != null && schedEntry.face != null && talkTicks <= 0
                && !jobBusy() && schedEntry.kind != NpcSchedule.Kind.SLEEP) {
            // The schedule's facing only applies when nothing earlier in the tick set a lock, and
            // not while talking or working.
            faceLock = Vec3.atCenterOf(schedEntry.face);
        }
        // script glance lock
        if (scriptFaceTicks > 0) {
            // A script glance replaces any other lock for as many ticks as `scriptFace` asked.
            scriptFaceTicks--;
            if (scriptFaceAt != null) faceLock = scriptFaceAt;
        }
        if (faceLock != null) NpcEntity.this.applyFace(faceLock);
    }

    /**
     * Script bindings; `tick` runs them every server tick, and events such as CLICK, HURT, NODE
     * and TRADE fire into them.
     */
    private final NpcScripts scripts = new NpcScripts(); // event → run-tree bindings
    @Nullable
    private Vec3 scriptFaceAt;
    /**
     * Ticks the script glance still holds; `tick` counts it down.
     */
    private int scriptFaceTicks;

    public NpcScripts scripts() {
        return scripts;
    }

    /**
     * Group name, trimmed and at most 32 characters.
     */
    private String group = "";
    @Nullable
    private Vec3 faceLock;
    public float lieAnim;
    public long lieTime;

    public String getGroup() {
        return group;
    }

    public void setGroup(String newName) {
        // Null becomes empty, surrounding spaces are trimmed, and longer names are cut to 32
        // characters; "  market  " becomes "market".
        group = newName == null ? "" : newName.trim().length() > 32 ? newName.trim().substring(0, 32) : newName.trim();
    }

    /**
     * Moves through the vanilla navigator with the NPC's own speed scaled by `mult` through
     * `walkModifier`.
     */
    public void scriptWalk(Vec3 pos, double mult) {
        this.getNavigation().moveTo(pos.x, pos.y, pos.z, this.walkModifier((float) mult));
    }

    /**
     * At least one tick, so a zero or negative request still turns the head once.
     */
    public void scriptFace(Vec3 pos, int ticks) {
        scriptFaceAt = pos;
        scriptFaceTicks = Math.max(1, ticks);
    }

    /**
     * Falls back to the current position before `tick` has set home.
     */
    public Vec3 homePos() {
        return home != null ? home : position();
    }

    /**
     * The HURT event fires only when damage was applied on the server, passes the attacker only
     * when it is a server player, and is skipped when there are no scripts.
     */
    @Override
    public boolean hurt(DamageSource src, float amt) {
        boolean hit = super.hurt(src, amt);
        if (hit && !level().isClientSide && !scripts.list.isEmpty())
            scripts.fire(this, NpcScripts.On.HURT, "", src.getEntity() instanceof ServerPlayer sp ? sp : null);
        return hit;
    }

    /**
     * Runs on the client. A rate of 5 gives `nextInt(20) < 5`, so particles appear on about a
     * quarter of ticks; an unknown or non-simple particle type shows nothing. Particles spawn at a
     * random height within the body and drift up slowly.
     */
    private void tickParticles() {
        if (look.particle.isEmpty() || isInvisible()) return;
        // particleRate is the chance out of 20 per tick
        if (random.nextInt(20) >= look.particleRate) return;
        var type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.tryParse(look.particle));
        if (!(type instanceof SimpleParticleType sp)) return;
        level().addParticle(sp, getRandomX(0.6), getY() + random.nextDouble() * getBbHeight(),
                getRandomZ(0.6), 0, 0.02, 0);
    }

    /**
     * Minecraft yaw is the compass angle minus 90, so a target straight along +Z gives atan2(1, 0)
     * = 90° and yaw 0. The body turns at most 25° per tick toward it, the head snaps to the body,
     * and pitch is held within ±60°.
     */
    private void applyFace(Vec3 at) {
        Vec3 eye = getEyePosition();
        Vec3 d = at.subtract(eye);
        float yaw = (float)(Mth.atan2(d.z, d.x) * (180F / Math.PI)) - 90F;
        float pitch = (float)-(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (180F / Math.PI));
        float ny = Mth.approachDegrees(getYRot(), yaw, 25F);
        setYRot(ny);
        yBodyRot = ny;
        yHeadRot = ny;
        setXRot(Mth.clamp(pitch, -60F, 60F));
    }

    public float headLag = Float.NaN;
    public long headLagTime;
    /**
     * Refreshed once a second in `tick`; while false, chatter, greetings and call-outs are
     * skipped.
     */
    private boolean playerNear = true; // someone within chatter range · pays for the talk/greet scans

    // Idle ones (STAND) walk back home when they are left away from it.
    private void tickHome() {
        // Checked every 40 ticks and only for STAND idlers whose navigator is idle. 2.25 is 1.5
        // squared, so the walk home starts beyond 1.5 blocks.
        if ((tickCount % 40) != 0 || home == null || !freeToRoam()) return;
        if (behavior.idle != NpcBehavior.Idle.STAND || !this.getNavigation().isDone()) return;
        if (position().distanceToSqr(home) > 2.25D) this.getNavigation().moveTo(home.x, home.y, home.z, walkModifier(1.0F));
    }

    // True while nothing else owns the navigator · the NPC may roam freely when this holds.
    private boolean freeToRoam() {
        // Path, talk, combat, trade, jobs, schedule and clip playback each own the navigator; the
        // wander and follow goals and `tickHome` act only when none of them does.
        return path.segmentCount() == 0 && talkTicks <= 0 && getTarget() == null
                && tradingPlayer == null && !jobBusy() && schedEntry == null
                && !((clipPlay || clipSched) && clip != null);
    }

    // Navigator speed modifier for the configured speed, divided by the movement-speed attribute.
    private double walkModifier(float speedMult) {
        // The configured speed times the multiplier, at least 0.5, divided by 44, square-rooted,
        // then divided by the movement attribute. For speed 3, multiplier 1 and attribute 0.3:
        // √(3/44) ≈ 0.261, / 0.3 ≈ 0.87.
        double base = this.getAttributeValue(Attributes.MOVEMENT_SPEED);
        return Math.sqrt(Math.max(speed * speedMult, 0.5D) / 44.0D) / Math.max(base, 0.01D);
    }

    // Step the walk-cycle amplitude: ease it toward "walking" while moving, back to idle otherwise,
    // and advance the cycle phase off the resulting speed.
    private void tickWalkAnim() {
        // Moving 0.1 blocks in a tick gives a target of 0.4. From a standing start `walkSpeed`
        // rises to 0.16, then 0.256, and the phase advances by that amount each tick.
        walkSpeedO = walkSpeed;
        double vx = getX() - xo;
        double vz = getZ() - zo;
        float target = Math.min((float)Math.sqrt(vx * vx + vz * vz) * 4.0F, 1.0F);
        walkTarget = target;
        walkSpeed += (target - walkSpeed) * 0.4F;
        walkPos += walkSpeed;
    }

    // While talking to a player the NPC faces them.
    private void tickTalk() {
        // The glance runs before the talk check so greetings and busy replies still turn the head
        // while no conversation is active; NEVER look mode suppresses it.
        if (glanceTicks > 0) {
            --glanceTicks;
            if (glanceTarget != null && behavior.look != NpcBehavior.Look.NEVER) {
                getLookControl().setLookAt(glanceTarget, 40.0F, 40.0F);
            }
        }

        if (talkTicks <= 0) return;
        --talkTicks;

        Player p = talkTarget;
        // A conversation ends when the partner is gone, dead or 10 blocks away. During a call-out
        // the distance limit is skipped, because the NPC is walking toward the player.
        if (p == null || !p.isAlive() || (calling == null && distanceToSqr(p) >= 10.0 * 10.0)) {
            talkTicks = 0; // walked away / left · end the conversation
        } else if (behavior.look != NpcBehavior.Look.NEVER) {
            getLookControl().setLookAt(p, 30.0F, 30.0F);
            // The body turns 30% of the way per tick toward the partner, in addition to the head
            // look.
            turnTo(yawTo(p.position()), 0.3F); // settle body facing the speaker
        }
        // The partner is forgotten once the counter reaches zero, whether it ran out or was zeroed
        // above.
        if (talkTicks == 0) talkTarget = null;
        // This sits after the talk check, so the stall gaze only counts down and applies while a
        // conversation holds `talkTicks` above zero.
        if (stallGazeTicks > 0 && stallGaze != null) {
            --stallGazeTicks;
            getLookControl().setLookAt(stallGaze.x, stallGaze.y, stallGaze.z, 40.0F, 40.0F);
        }
    }

    // Periodically hail a player who has come close
    private void tickGreet() {
        // Scans every 10 ticks within `greetRange` of the box. Only the first player whose
        // cooldown has passed is greeted in each scan, and nothing runs while a conversation is
        // active or the greeting is empty.
        if (!behavior.greet || greeting.isEmpty() || (tickCount % 10) != 0 || talkTicks > 0) return;
        long now = level().getGameTime();
        for (var p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(behavior.greetRange))) {
            if (p.isSpectator()) continue;
            Long last = greeted.get(p.getUUID());
            if (last != null && now - last < 1200L) continue; // ~1 minute cooldown per player
            greeted.put(p.getUUID(), now);
            say(greeting);
            glanceTarget = p;
            glanceTicks = 40;
            return;
        }
    }

    // ---- call-out ----
    private final Map<UUID, Long> called = new HashMap<>(); // when each player was last called
    @Nullable
    private UUID calling;       // player the NPC is walking up to
    /**
     * Ticks left to reach the called player; it starts at 400 and the call is dropped at zero.
     */
    private int callTicks;
    @Nullable
    private NpcClip clip;       // authored reference animation, or null = autonomous
    private boolean clipPlay;   // play it back
    private int clipTick;       // playback clock, 2 ticks per frame
    private boolean clipSwing;  // fire a swing only on rising-edge frames
    private boolean clipSched;  // drives the NPC because a schedule beat says so
    @Nullable
    private BlockPos pointFace; // face this block while waiting at a waypoint

    /**
     * Mode 0 disables call-outs, and an empty dialog does too, since there is nothing to open.
     * Mode 2 walks up to a player farther than 3.5 blocks; otherwise the dialog opens at once.
     */
    private void tickCallOut() {
        if (behavior.callOut == 0 || dialog.isEmpty()) {
            calling = null;
            return;
        }
        // Already walking up to a player
        if (calling != null) {
            // The call is abandoned if the player is gone, not a server player, dead, beyond
            // `callRange` + 8 blocks, has timed out, or if the NPC has a combat target.
            Player p = level().getPlayerByUUID(calling);
            double leash = behavior.callRange + 8;
            if (!(p instanceof ServerPlayer sp) || !p.isAlive() || --callTicks <= 0 || distanceToSqr(p) > leash * leash
                    || getTarget() != null) {
                calling = null;
                getNavigation().stop();
                return;
            }
            if (talkTarget == null) talkTarget = p;
            // Holding `talkTicks` at 5 or more keeps the path, schedule and roaming goals off the
            // navigator while it heads for the player.
            talkTicks = Math.max(talkTicks, 5); // hold still · no autonomous walking
            getLookControl().setLookAt(p, 30.0F, 30.0F);
            // Within 3 blocks the dialog opens in free style, as if the player had clicked.
            if (distanceToSqr(p) < 3 * 3) {     // arrived · open their dialog like a right-click
                getNavigation().stop();
                calling = null;
                talkTicks = 0;
                openDialog(sp, true);
            } else if ((tickCount % 10) == 0)
                getNavigation().moveTo(p, walkModifier(1.0F));
            return;
        }
        // Look for someone to call
        if ((tickCount % 20) != 0 || talkTicks > 0 || jobBusy() || tradingPlayer != null || getTarget() != null) return;
        long now = level().getGameTime();
        // The per-player memory is wiped once it holds more than 200 players, which also resets
        // their cooldowns.
        if (called.size() > 200) called.clear();
        for (var p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(behavior.callRange))) {
            // Spectators and players holding the editing wand are never called.
            if (!(p instanceof ServerPlayer sp) || p.isSpectator() || WandItem.holding(p)) continue;
            Long last = called.get(p.getUUID());
            if (last != null && now - last < 6000L) continue; // ~5 min cooldown per player
            // The NPC must see the player, and the dialog's own requirement must pass for them.
            if (!hasLineOfSight(p) || !test(dialog.requires, p)) continue;
            called.put(p.getUUID(), now);
            if (behavior.callOut == 2 && distanceToSqr(p) > 3.5 * 3.5) {
                calling = p.getUUID();
                callTicks = 400;                // give up if they never come
                if (!greeting.isEmpty()) say(greeting);
                return;
            }
            openDialog(sp, true);
            return;
        }
    }

    /**
     * Path walking owns the NPC only with a path, the walk switch on, no combat target, no return
     * in progress and no job; `travel` uses this to suppress physics.
     */
    private boolean onPathMode() {
        return walking && path.segmentCount() > 0 && getTarget() == null && !returning && !jobBusy();
    }

    // ---- animation clip control ----

    @Nullable
    public NpcClip getClip() {
        return clip;
    }

    /**
     * Any new clip restarts playback from frame 0. Clearing the clip also turns off both playback
     * modes and restores gravity and the standing pose.
     */
    public void setClip(@Nullable NpcClip c) {
        clip = c;
        clipTick = 0;
        if (c == null) {
            clipPlay = false;
            clipSched = false;
            stopClip();
        }
    }

    /**
     * Manual playback needs a clip, and starting it drops the current schedule beat. Stopping it
     * only resets gravity and pose when schedule playback is off too.
     */
    public void setClipPlay(boolean on) {
        clipPlay = on && clip != null;
        clipTick = 0;
        if (clipPlay) {
            if (schedEntry != null) leaveSchedule(); // manual playback cancels the schedule beat
        }
        if (!clipPlay && !clipSched) stopClip();
    }

    /** Autonomous re-arm for schedule beats · never touches the manual flag. */
    private void setClipSched(boolean on) {
        // Schedule-driven playback; it leaves the manual flag alone, and the body resets only when
        // neither mode remains on.
        clipSched = on && clip != null;
        clipTick = 0;
        if (!clipSched && !clipPlay) stopClip();
    }

    /**
     * Undoes the flying and crouching that clip playback applies.
     */
    private void stopClip() {
        setNoGravity(false);
        setPose(Pose.STANDING);
    }

    /**
     * At least two frames are needed because playback interpolates between pairs. Talking,
     * trading, jobs and combat all pause the clip without clearing its flags.
     */
    private boolean playingClip() {
        return (clipPlay || clipSched) && clip != null && clip.frames() > 1
                && talkTicks <= 0 && tradingPlayer == null && !jobBusy() && getTarget() == null;
    }

    /** Per-tick authored playback. Takes the NPC over entirely while it runs — priority above wander / path / home. */
    private void tickClip() {
        // When playback pauses, gravity comes back while the flags stay set, so the clip resumes
        // later. With 5 frames, `total` is 8; at `clipTick` 5, t = 5, seg = 2 and a = 0.5, halfway
        // between frames 2 and 3.
        if (!playingClip()) {
            if (isNoGravity() && (clipPlay || clipSched)) setNoGravity(false);
            return;
        }
        int n = clip.frames();
        int total = (n - 1) * 2; // 2 ticks per segment
        // Past the last frame the pose holds for 40 more ticks. A looping clip then restarts at 0,
        // while a one-shot clip is set back to `total` and keeps holding its last pose.
        if (clipTick > total + 40) {
            if (clip.loop) clipTick = 0; else clipTick = total;
        }
        int t = Math.min(clipTick, total);
        // Clamping the segment to n − 2 makes t = total give a = 1, exactly the last frame,
        // instead of reading past the end.
        int seg = Math.min(n - 2, t / 2);
        float a = (t - seg * 2) / 2.0f;
        NpcClip.Frame f0 = clip.frame(seg);
        NpcClip.Frame f1 = clip.frame(seg + 1);

        Vec3 pos = f0.pos().lerp(f1.pos(), a);
        // The navigator is stopped and motion zeroed every tick so physics and pathing cannot
        // drift the authored position.
        this.getNavigation().stop();     // the clip owns movement for its duration
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        float yaw = Mth.rotLerp(a, f0.bodyYaw(), f1.bodyYaw());
        float headY = Mth.rotLerp(a, f0.headYaw(), f1.headYaw());
        moveTo(pos.x, pos.y, pos.z, yaw, Mth.lerp(a, f0.pitch(), f1.pitch()));
        yBodyRot = yaw;
        yHeadRot = headY;
        // flag bit 1 = crouch, bit 2 = swing
        setPose((f0.flags() & NpcClip.FLAG_CROUCH) != 0 ? Pose.CROUCHING : Pose.STANDING);

        boolean swing = (f0.flags() & NpcClip.FLAG_SWING) != 0;
        // A swing fires only on the first frame of a run of swing-flagged frames, because the
        // previous frame's flag is remembered.
        if (swing && !clipSwing) swing(InteractionHand.MAIN_HAND);
        clipSwing = swing;

        clipTick++;
    }

    // ================= walk path playback =================

    /** Advance along the path, returning to it first when the NPC has left it. */
    private void tickPath() {
        // Path walking yields to clips, talking and jobs. A combat target only marks the NPC as
        // returning, so it heads back to the path once the fight ends.
        if (playingClip()) return;       // authored clip owns movement right now
        if (path.segmentCount() == 0 || !walking || talkTicks > 0) return; // stand still to talk
        if (jobBusy()) return;
        LivingEntity chase = getTarget();
        if (chase != null) {
            returning = true;
            return;
        }

        // Clamping keeps segment and distance valid after edits shortened the path.
        follower.clamp(path); // stay valid if the path was edited

        // Where on the path the NPC should be
        Vec3 tp = path.positionAt(follower.segment, follower.distance);
        double tdx = tp.x - getX(), tdz = tp.z - getZ();
        double toTarget = Math.sqrt(tdx * tdx + tdz * tdz);

        // Once nearly back on the path, hand control back to the follower.
        if (returning) {
            if (toTarget < 1.0) {
                returning = false;
                this.getNavigation().stop();
            } else {
                if (this.getNavigation().isDone()) this.getNavigation().moveTo(tp.x, tp.y, tp.z, walkModifier(1.0F));
                return;
            }
        }

        // ---- waiting at a waypoint: hold still, let the pose play
        if (follower.waitTicks > 0) {
            follower.waitTicks--;
            if (pointFace != null) faceLock = Vec3.atCenterOf(pointFace);
            if (follower.waitTicks == 0) {
                stopAnimation(AnimSource.POINT);
                pointFace = null;
            }
            if (!Float.isNaN(follower.waitYaw)) {
                turnTo(follower.waitYaw, 0.25F); // hold the custom face
                setYHeadRot(getYRot());
            }
            return;
        }

        // Speed is in blocks per second scaled by the segment's multiplier: speed 3 on a segment
        // with multiplier 1 gives 0.15 blocks per tick.
        double perTick = (speed / 20.0) * path.speedAt(follower.segment); // blocks/tick · waypoint speed override

        // More than 3 blocks off the path means navigating back; 0.75 to 3 blocks means stepping
        // straight toward the path position; anything closer means following the path itself.
        if (toTarget > 3.0) { // too far off the path → navigate back
            returning = true;
            return;
        }
        if (toTarget > 0.75) { // small position error → close the gap straight to the path
            // Closes at most one tick's distance: 2 blocks off at 0.15 per tick gives s = 0.075,
            // so the step covers 0.15 blocks along the gap.
            double s = Math.min(perTick, toTarget) / toTarget;
            stepTo(getX() + tdx * s, tp.y, getZ() + tdz * s);
            return;
        }

        // Aligned with the path. Before stepping, check the ground just ahead; if blocked, wait here.
        Vec3 ahead = path.positionAt(follower.segment,
                Math.min(path.segmentLength(follower.segment), follower.distance + 0.5));
        if (blockedAhead(ahead)) return;

        // A true result means a one-way path ended, so walking stops; looping and ping-pong paths
        // keep returning false.
        if (follower.advance(path, perTick, this::onArrive)) walking = false; // reached the end → stop walking
        Vec3 p = path.positionAt(follower.segment, follower.distance);
        stepTo(p.x, p.y, p.z);
        // Progress is synced every step so clients can blend path-keyed poses.
        this.entityData.set(DATA_PROGRESS, (float) follower.u(path)); // synced path progress
    }

    // A waypoint was reached. Face its target, run its action and pose, then notify compat and scripts.
    private void onArrive(int idx, Waypoint arrived) {
        // Sets the facing block for the whole wait. With a face, the wait yaw is computed from the
        // waypoint toward the block center, and a wait of 30 ticks (60 with an animation) is set
        // unless the waypoint already set one.
        pointFace = arrived.face; // aim at it for the whole stay · null at a plain waypoint
        if (arrived.face != null) {
            Vec3 toG = Vec3.atCenterOf(arrived.face).subtract(arrived.pos);
            follower.waitYaw = (float) (Mth.atan2(toG.z, toG.x) * (180F / Math.PI)) - 90F;
            if (follower.waitTicks <= 0) follower.waitTicks = arrived.anim.isEmpty() ? 30 : 60; // stand and look
        }
        // The arrival action runs before the animation starts. Compat hooks and the POINT script
        // event follow, with the waypoint numbered from 1.
        if (!arrived.action.isEmpty()) runAction(arrived.action);
        if (!arrived.anim.isEmpty()) {
            playAnimation(arrived.anim, AnimSource.POINT);
        } else {
            stopAnimation(AnimSource.POINT);
        }
        Compat.onReachedPoint(this, idx);
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.POINT, String.valueOf(idx + 1), null);
    }

    // ================= arrival action (command) =================

    /**
     * Run a {@code ;}-separated list of server commands as the NPC, with permission level 2
     * and suppressed output.
     */
    public void runAction(String action) {
        // Runs without a player, so `{player}` stays in the text unchanged.
        runAction(action, null);
    }

    /** Same, but substitutes the player's name for {@code {player}}. */
    public void runAction(String action, @Nullable Player near) {
        // Nothing runs on the client. Commands run as the NPC with permission level 2 and no
        // feedback; "say hi; give {player} bread" runs two commands, and empty pieces are skipped.
        MinecraftServer srv = this.getServer();
        if (srv == null) return;
        CommandSourceStack src = this.createCommandSourceStack().withPermission(2).withSuppressedOutput();
        for (String raw : action.split(";")) {
            String cmd = raw.trim();
            if (near != null) cmd = cmd.replace("{player}", near.getGameProfile().getName());
            if (!cmd.isEmpty()) srv.getCommands().performPrefixedCommand(src, cmd);
        }
    }

    /** Drzwi otwarte na potrzeby sciezki i kiedy - zamykane, gdy NPC odejdzie. */
    private final Map<BlockPos, Long> openedDoors = new HashMap<>(); // door → game tick it was opened
    /**
     * Consecutive ticks this NPC has waited for another NPC in `blockedAhead`; reset to 0 once the
     * way is clear.
     */
    private int blockWait;

    /**
     * Checks the block at the step point and the one above it. Doors are opened only when closed
     * and of a type that can be opened by hand; fence gates are opened directly. Each opened block
     * is recorded with the game time so `closeDoorsBehind` can shut it later.
     */
    private void openDoorAt(double x, double y, double z) {
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos pos = BlockPos.containing(x, y + 0.2 + dy, z);
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand() && !state.getValue(DoorBlock.OPEN)) {
                door.setOpen(this, level(), state, pos, true);
                // remember the lower half
                openedDoors.put(state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos,
                        level().getGameTime());
            } else if (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) {
                level().setBlock(pos, state.setValue(FenceGateBlock.OPEN, true), 10);
                level().playSound(null, pos, SoundEvents.FENCE_GATE_OPEN, SoundSource.BLOCKS, 0.8F, 1.0F);
                openedDoors.put(pos, level().getGameTime());
            }
        }
    }

    /**
     * True only during ticks in which `tickSchedWalk` steps the NPC itself; `travel` then
     * suppresses physics movement.
     */
    private boolean schedFollowing;
    /**
     * One-shot route for a job trip, built by `walkVia` and followed with `jobFollow`; null when
     * the job uses the navigator or has no route.
     */
    @Nullable
    private NpcPath jobWalk;


    /** Zamyka drzwi otwarte przy szlaku, gdy NPC juz dawno wyszedl (co pol sekundy). */
    private void closeDoorsBehind() {
        // Runs every 10 ticks. A block is closed only after it has been open for at least 30 ticks
        // and the NPC is more than 2.2 blocks away. Entries whose block is no longer a door or
        // gate are dropped without a change.
        if (openedDoors.isEmpty() || tickCount % 10 != 0) return;
        long now = level().getGameTime();
        openedDoors.entrySet().removeIf(e -> {
            BlockPos p = e.getKey();
            if (now - e.getValue() < 30) return false;
            // Nie zamykaj, co tuz przy npc stoi.
            if (Vec3.atCenterOf(p).distanceToSqr(position()) < 2.2D * 2.2D) return false;
            BlockState st = level().getBlockState(p);
            if (st.getBlock() instanceof DoorBlock door) {
                if (st.getValue(DoorBlock.OPEN)) door.setOpen(this, level(), st, p, false);
            } else if (st.getBlock() instanceof FenceGateBlock && st.getValue(FenceGateBlock.OPEN)) {
                level().setBlock(p, st.setValue(FenceGateBlock.OPEN, false), 10);
                level().playSound(null, p, SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 0.8f, 1.0f);
            }
            return true;
        });
    }


    /** Czy kroczek w strone trasy byloby na drugiego NPC - ten co ma nizsze id ustepuje
        (nie spychaja sie wzajemnie). Po 2 sekundach zaciecia NPC idzie mimo wszystko. */
    private boolean blockedAhead(Vec3 target) {
        // Two NPCs meeting: A (id 5) and B (id 9). B skips A because A has the lower id and is
        // already waiting, so B walks on, while A keeps seeing B and waits. A target closer than
        // 0.0001 blocks is never blocked.
        double dx = target.x - getX();
        double dz = target.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.0001D) return false;
        // Punkt za kolizja - tam, dokad chcialby dojsc w tym tiku.
        Vec3 next = position().add(dx / len * 0.9D, 0, dz / len * 0.9D);
        for (NpcEntity other : level().getEntitiesOfClass(NpcEntity.class, getBoundingBox().inflate(1.5D))) {
            if (other == this) continue;
            if (other.getId() < getId() && other.blockWait > 0) continue; // nizsze id juz czeka - ustepuje nam
            if (other.position().distanceToSqr(next) < 0.55D * 0.55D) {
                // After 40 blocked ticks the NPC moves anyway, and the counter keeps rising, so it
                // stays unblocked until the way is clear.
                if (++blockWait < 40) return true;  // ~2 sekundy stoi - potem idzie mimo wszystko
                return false;
            }
        }
        // The wait count resets once nobody stands in the way.
        blockWait = 0;
        return false;
    }

    /**
     * Doors are probed four steps ahead along the movement so they open before the NPC reaches
     * them. Height follows the ground, rising at most 0.3 and falling at most 0.5 per tick: a
     * one-block step up takes four ticks (0.3, 0.6, 0.9, 1.0).
     */
    private void stepTo(double xx, double yy, double zz) {
        openDoorAt(xx + (xx - getX()) * 4.0, yy, zz + (zz - getZ()) * 4.0);
        double gy = groundY(level(), xx, yy, zz);
        double dy = gy - getY();
        double ny = dy > 0 ? getY() + Math.min(dy, 0.3) : getY() + Math.max(dy, -0.5);
        double ddx = xx - getX();
        double ddz = zz - getZ();
        if (ddx * ddx + ddz * ddz > 1.0E-6) {
            turnTo((float) (Mth.atan2(ddz, ddx) * 57.29577951308232) - 90f, 0.35f);
        }
        setPos(xx, ny, zz);
        setOnGround(true);
    }

    /**
     * Scans downward from one block above the feet to three below and returns the first collision
     * top no higher than feet + 1.05. With feet at 64, a full block at 65 (top 66) is skipped and
     * a slab at 64 (top 64.5) is returned; with nothing solid the feet height stays.
     */
    public static double groundY(Level level, double x, double feetY, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        for (int by = Mth.floor(feetY + 1); by >= Mth.floor(feetY - 3); by--) {
            m.set(bx, by, bz);
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            if (shape.isEmpty()) continue;
            double top = by + shape.max(Direction.Axis.Y);
            if (top <= feetY + 1.05) return top;
        }
        return feetY;
    }

    /**
     * Turns by a fraction of the wrapped difference, capped at 30° per tick: a 90° difference at
     * rate 0.35 gives 31.5°, clipped to 30°.
     */
    private void turnTo(float target, float rate) {
        float diff = Mth.wrapDegrees(target - getYRot());
        float step = Mth.clamp(diff * rate, -30f, 30f);
        float newRot = getYRot() + step;
        setYRot(newRot);
        yBodyRot = newRot;
    }

    /** Kat (yaw) zwrocony w strone punktu. */
    private float yawTo(Vec3 target) {
        // Same compass-minus-90 convention as `applyFace`, ignoring height.
        double dx = target.x - getX();
        double dz = target.z - getZ();
        return (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90f;
    }

    /** Ruch po sciezce, pracy lub planie idzie wlasnym krokiem, nie przez fizyke. */
    @Override
    public void travel(Vec3 movement) {
        // On the server, steps from path, job or schedule walking are set directly in `stepTo`;
        // zeroing motion here keeps vanilla physics from adding its own movement.
        if (!level().isClientSide && (onPathMode() || jobWalk != null || schedFollowing)) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(movement);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || player.getMainHandItem().getItem() instanceof WandItem) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            interact(sp);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * A compat hook or a CLICK script may consume the click first. A fighting NPC ignores it and a
     * lying one says it is asleep; ready orders are handed over, and an order status message may
     * show before the conversation starts.
     */
    private void interact(ServerPlayer player) {
        if (Compat.onInteract(this, player)) return;
        QuestTracker.onTalk(player, this);
        if (!scripts.list.isEmpty() && scripts.fire(this, NpcScripts.On.CLICK, "", player)) return;
        // Ma cel (walczy) - nie reaguje na klik.
        if (getTarget() != null) return;
        if (isLying()) {
            say("#tr:msg.forbiddennpc.sleeping");
            return;
        }
        if (deliverReady(player)) return;
        orderStatus(player);
        // BUSY only refuses while the NPC is actually walking its path, not while it stands at a
        // waypoint.
        if (onPathMode() && follower.waitTicks <= 0 && behavior.whenWalking == NpcBehavior.Walking.BUSY) {
            say(behavior.busyText.isEmpty() ? "#tr:msg.forbiddennpc.busy" : behavior.busyText);
            glanceTarget = player;
            glanceTicks = 30;
            return;
        }
        talkTarget = player;
        // A click alone holds the NPC for 100 ticks; opening a dialog raises this further.
        talkTicks = 100;
        getNavigation().stop();
        // Uses the live dialog so a dialog made only of automatic buttons still counts.
        boolean hasDialog = !liveDialog(player).isEmpty();
        boolean hasTrade = !trades.isEmpty();
        switch (behavior.click) {
            case NONE -> {}
            case DIALOG -> {
                // Bez dialogu - otwiera zadania.
                if (hasDialog) openDialog(player);
                else if (!quests.isEmpty()) openMissions(player);
            }
            case TRADE -> { if (hasTrade) openTrades(player); }
            default -> {
                // Domyslnie - dialog, bez niego handel, bez niego zadania, bez niczego: powitanie.
                if (hasDialog) openDialog(player);
                else if (hasTrade) openTrades(player);
                else if (!quests.isEmpty()) openMissions(player);
                else if (!greeting.isEmpty()) {
                    say(greeting);
                }
            }
        }
    }

    /**
     * Warunek NPC - jedna zasada dzialania wszedzie: ruchy i wybory dialogu.
     * Klucze wlasne NPC (var:, talked, flag:, myquest:) sprawdzane sa tutaj.
     */
    public boolean test(String cond, Player player) {
        // Conditions go through the shared evaluator, which calls back here for NPC-specific keys.
        // "myquest:done:q1" splits into "done" and "q1"; any state word other than active, ready
        // or done checks for NONE.
        return NpcCondition.test(cond, player, (p, key) -> {
            // Script variables need no player, so they are answered before the player check.
            if (key.startsWith("var:")) return scripts.testVar(key.substring(4));
            if (p == null) return false;    // bez gracza klucze graczowe sa falszywe
            if (key.equals("talked")) return talked.contains(p.getUUID());
            if (key.startsWith("flag:")) return hasFlag(p, key.substring(5));
            if (key.startsWith("myquest:") && p instanceof ServerPlayer sp) {
                String[] qa = key.substring(8).split(":", 2);
                var st = QuestTracker.state(sp, this, qa[1]);
                return switch (qa[0]) {
                    case "active" -> st == QuestTracker.State.ACTIVE
                            || st == QuestTracker.State.READY;
                    case "ready" -> st == QuestTracker.State.READY;
                    case "done" -> st == QuestTracker.State.DONE;
                    default -> st == QuestTracker.State.NONE;
                };
            }
            return false;
        });
    }

    /** Flagi per gracz - to, co NPC "pamieta", ze wybrales. */
    private final Map<UUID, Set<String>> flags = new HashMap<>();

    /**
     * False for players with no flags at all.
     */
    public boolean hasFlag(Player player, String flag) {
        Set<String> mine = flags.get(player.getUUID());
        return mine != null && mine.contains(flag);
    }

    /**
     * Blank names are ignored. Clearing the last flag leaves an empty set, which saving skips.
     */
    public void setFlag(Player player, String flag, boolean on) {
        if (flag.isBlank()) return;
        if (on) flags.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(flag);
        else if (flags.containsKey(player.getUUID())) flags.get(player.getUUID()).remove(flag);
    }

    /** Odpowiedz dialogu moze ustawiac flagi: "+nazwa" dodaj, "-nazwa" zdejmij,
        samo "nazwa" to to samo co +nazwa. Wpisy krotsze niz 2 znaki sa pomijane. */
    public void applyFlags(Player player, String list) {
        // "+met -angry x" sets "met", clears "angry" and skips "x" because it is one character;
        // "-a" is two characters, so it clears "a".
        for (String tok : list.trim().split("\\s+")) {
            if (tok.length() < 2) continue;
            if (tok.startsWith("-")) setFlag(player, tok.substring(1), false);
            else setFlag(player, tok.startsWith("+") ? tok.substring(1) : tok, true);
        }
    }

    /**
     * Dialog pokazywany graczowi: do wlasnego dialogu dopina przyciski handlu
     * i zadan, jesli dialog sam do nich nie prowadzi.
     */
    private NpcDialog liveDialog(ServerPlayer player) {
        // Automatic texts are Polish when the client language starts with "pl", otherwise English.
        boolean hasTrade = !trades.isEmpty();
        boolean hasQuest = !quests.isEmpty();
        boolean pl = player.clientInformation().language().startsWith("pl");

        // Bez dialogu: okno z przyciskami tylko, gdy jest i handel, i zadania.
        if (dialog.isEmpty()) {
            // Without an authored dialog the empty dialog itself is returned, so `openDialog`
            // fails, unless the NPC has both trades and quests.
            if (!hasTrade || !hasQuest) return dialog;
            NpcDialog fresh = new NpcDialog();
            fresh.style = NpcDialog.Style.WINDOW;
            NpcDialog.Node start = new NpcDialog.Node();
            start.id = "start";
            start.text = greeting.isEmpty()
                    ? (pl ? "W czym mogę pomóc?" : "How can I help you?") : greeting;
            fresh.nodes.add(start);
            addAuto(fresh, start, pl, true, true);
            NpcDialog.Answer bye = new NpcDialog.Answer();
            bye.text = pl ? "Do widzenia" : "Goodbye";
            start.answers.add(bye);
            return fresh;
        }
        // With automatic buttons switched off the authored dialog is shown as written.
        if (!dialog.autoButtons) return dialog;    // wylaczone - dialog zostaje bez zmian
        boolean needTrade = hasTrade && !dialog.leadsTo("trade");
        boolean needQuest = hasQuest && !dialog.leadsTo("missions");
        // Buttons are only added for a trade or quest screen that no answer already leads to.
        if (!needTrade && !needQuest) return dialog;

        // Przyciski trafiaja do kopii - oryginal zostaje bez zmian.
        NpcDialog copy = dialog.copy();
        // Nodes that can act as an entry point (the first node, the return node and every rule
        // target) get the buttons; inner nodes do not.
        java.util.Set<String> answered = new java.util.HashSet<>();
        answered.add(copy.nodes.get(0).id);
        if (!copy.returnNode.isEmpty()) answered.add(copy.returnNode);
        for (NpcDialog.Rule r : copy.rules) answered.add(r.node);
        // Przyciski tylko w wezle startowym, powrotnym i wezlach regul.
        for (NpcDialog.Node n : copy.nodes) {
            if (answered.contains(n.id)) addAuto(copy, n, pl, needTrade, needQuest);
        }
        return copy;
    }

    /** Dwa przyciski przed pierwsza odpowiedzia konczaca (albo na koniec, gdy jej nie ma). */
    private static void addAuto(NpcDialog copy, NpcDialog.Node start, boolean pl,
                                boolean needTrade, boolean needQuest) {
        // Both buttons go right before the first answer that ends the talk. The quest button is
        // inserted first and then the trade button at the same index, so [A, end] becomes [A,
        // trade, quest, end].
        int at = start.answers.size();
        for (int i = 0; i < start.answers.size(); i++) {
            if ("end".equals(start.answers.get(i).target)) { at = i; break; }
        }
        if (needQuest) {
            NpcDialog.Answer q = new NpcDialog.Answer();
            q.text = pl ? "Masz dla mnie jakieś zadanie?" : "Any work for me?";
            q.target = "missions";
            start.answers.add(at, q);
        }
        if (needTrade) {
            NpcDialog.Answer t = new NpcDialog.Answer();
            t.text = pl ? "Pokaż, co masz na sprzedaż" : "Show me your wares";
            t.target = "trade";
            start.answers.add(at, t);
        }
    }


    /**
     * The exact dialog each player was shown (authored, button copy or ask prompt), so
     * `onDialogNode` resolves answer indices against what the client saw.
     */
    private final Map<UUID, NpcDialog> liveDialogs = new HashMap<>();

    /** Otwiera dialog tego NPC. */
    public boolean openDialog(ServerPlayer player) {
        return openDialog(player, false);
    }

    /**
     * `forceFree` switches the copy sent to the client to FREE style, as call-outs do.
     */
    public boolean openDialog(ServerPlayer player, boolean forceFree) {
        return openDialog(player, forceFree, "");
    }

    /** Otwiera dialog, opcjonalnie od wskazanego wezla (start). */
    public boolean openDialog(ServerPlayer player, boolean forceFree, String start) {
        // Returns false for an empty dialog. A failed requirement shows the locked text, filled by
        // scripts, as a bubble plus a glance instead of opening.
        NpcDialog live = liveDialog(player);
        if (live.isEmpty()) return false;
        liveDialogs.put(player.getUUID(), live);
        if (!test(live.requires, player)) {
            say(live.lockedText.isEmpty() ? "..." : scripts.fill(this, live.lockedText, player));
            glanceTarget = player;
            glanceTicks = 40;
            return false;
        }
        talkTarget = player;
        // Dialog trwa az do odejscia albo zamkniecia - dlugi limit.
        talkTicks = 2400;
        getNavigation().stop();
        int idx = 0;
        // Returning players start at the return node, but only when that node exists and has text.
        if (talked.contains(player.getUUID())) {
            int back = live.indexOf(live.returnNode);
            if (back >= 0 && !live.nodes.get(back).text.isBlank()) idx = back;
        }
        // Pierwsza regula ze spelnionym warunkiem wybiera wezel startowy.
        for (NpcDialog.Rule r : live.rules) {
            int hit = live.indexOf(r.node);
            if (hit >= 0 && !r.condition.isBlank() && test(r.condition, player)) { idx = hit; break; }
        }
        if (start != null && !start.isEmpty() && live.indexOf(start) >= 0) idx = live.indexOf(start);
        dialogNodes.put(player.getUUID(), idx);
        dialogAnim(live.nodes.get(idx));
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.NODE, live.nodes.get(idx).id, player);
        // The client gets a copy with text filled per player. Answers whose condition fails are
        // marked hidden, conditions are removed, and commands are reduced to a "*" marker.
        NpcDialog shown = live.copy();
        if (forceFree) shown.style = NpcDialog.Style.FREE;
        // Tekst wypelniany zmiennymi na serwerze; warunki i komendy nie trafiaja do klienta.
        for (NpcDialog.Node n : shown.nodes) {
            n.text = scripts.fill(this, n.text, player);
            for (NpcDialog.Answer a : n.answers) {
                a.text = scripts.fill(this, a.text, player);
                a.hidden = !a.condition.isBlank() && !test(a.condition, player);
                a.condition = "";
                a.command = a.command.isEmpty() ? "" : "*"; // klient widzi tylko, ze akcja jest
            }
        }
        NpcNetwork.openDialog(player, this, shown, idx);
        return true;
    }


    /**
     * A script prompt replaces the live dialog for this player and always opens at node 0; its
     * answers go to `NpcScripts.answerAsk`.
     */
    public void openAsk(ServerPlayer player, NpcDialog prompt) {
        liveDialogs.put(player.getUUID(), prompt);
        dialogNodes.put(player.getUUID(), 0);
        talkTarget = player;
        talkTicks = 2400;
        getNavigation().stop();
        NpcNetwork.openDialog(player, this, prompt, 0);
    }

    /** Gracz wybral odpowiedz w wezle dialogu. */
    public void onDialogNode(ServerPlayer player, int node, int answer) {
        NpcDialog live = liveDialogs.getOrDefault(player.getUUID(), dialog);
        // Dialog podmieniony pytaniem - odpowiedz trafia do pytania.
        if (live != dialog) {
            if (NpcScripts.answerAsk(live, answer)) {
                endDialog(player, false);
                return;
            }
        }

        Integer idx = dialogNodes.get(player.getUUID());
        if (idx == null || idx != node || node < 0 || node >= live.nodes.size()) {
            endDialog(player, false);
            return;
        }
        NpcDialog.Node cur = live.nodes.get(node);
        if (answer < 0 || answer >= cur.answers.size()) {
            endDialog(player, false);
            return;
        }
        NpcDialog.Answer picked = cur.answers.get(answer);
        // Warunek odpowiedzi sprawdzany ponownie na serwerze.
        if (!test(picked.condition, player)) {
            endDialog(player, false);
            return;
        }
        // Odpowiedz wymagajaca przedmiotu - bez niego rozmowa sie konczy.
        if (!picked.needItem.isEmpty() && !payItem(player, picked)) {
            endDialog(player, false);
            return;
        }
        if (!picked.command.isEmpty()) runAction(picked.command, player);
        if (!picked.flags.isEmpty()) applyFlags(player, picked.flags);
        if (!picked.reply.isEmpty()) say(scripts.fill(this, picked.reply, player));
        if (!picked.script.isEmpty()) scripts.runNamed(this, picked.script, player);
        // Skrypty reaguja na wybor odpowiedzi.
        if (!scripts.list.isEmpty()) scripts.dialogAnswer(this, cur.id, answer, player);
        // Zlecenie lub quest z odpowiedzi.
        if (picked.errand.isSet()) startErrand(player, picked.errand);
        if (!picked.quest.isEmpty()) questAnswer(player, picked.quest);
        Compat.onDialogAnswer(this, player, node, answer);
        // Odnowienie limitu rozmowy.
        talkTicks = 2400;

        // "trade", "missions" and "end" are reserved targets; any other target is looked up as a
        // node id, and an unknown one ends the talk.
        if ("trade".equals(picked.target)) {
            endDialog(player, true);
            openTrades(player);
            return;
        }
        if ("missions".equals(picked.target)) {
            endDialog(player, true);
            openMissions(player);
            return;
        }
        if ("end".equals(picked.target)) {
            endDialog(player, true);
            return;
        }
        // Moving to a node updates the player's position, plays the node animation and fires NODE
        // scripts.
        int next = live.indexOf(picked.target);
        if (next < 0) {
            endDialog(player, true);
            return;
        }
        dialogNodes.put(player.getUUID(), next);
        dialogAnim(live.nodes.get(next));
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.NODE, live.nodes.get(next).id, player);
    }

    /**
     * Sprawdza i w razie potrzeby pobiera przedmiot wymagany przez odpowiedz.
     * Nieznany przedmiot nie blokuje odpowiedzi.
     */
    private boolean payItem(ServerPlayer player, NpcDialog.Answer picked) {
        // An unknown or unparsable item id lets the answer pass. Needing 3 while holding 2 fails;
        // with `take` set, 3 are removed, crafting slots included, and the menus are refreshed.
        var key = ResourceLocation.tryParse(picked.needItem);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return true;
        Item item = BuiltInRegistries.ITEM.get(key);
        var inv = player.getInventory();
        if (inv.countItem(item) < picked.needCount) return false;
        if (picked.take) {
            inv.clearOrCountMatchingItems(s -> s.is(item), picked.needCount, player.inventoryMenu.getCraftSlots());
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.slotsChanged(inv);
        }
        return true;
    }

    /** Zamkniecie okna - NPC po sekundzie wraca do swoich spraw i puszcza rozmowce. */
    public void onDialogClosed(ServerPlayer player) {
        // Closing the window counts as a finished conversation only when no answer on the current
        // node passes its condition, for example a node without answers.
        NpcDialog live = liveDialogs.getOrDefault(player.getUUID(), dialog);
        // Zamkniete okno pytania to odpowiedz -1.
        if (live != dialog && NpcScripts.answerAsk(live, -1)) {
            endDialog(player, false);
            return;
        }
        var i = dialogNodes.get(player.getUUID());
        boolean end = i != null && i >= 0 && i < live.nodes.size()
                && live.nodes.get(i).answers.stream()
                .noneMatch(a -> test(a.condition, player));
        endDialog(player, end);
    }

    /**
     * The talked set stops growing at 5000 players. `talkTicks` drops to at most 20, so the NPC
     * lingers for a second, and the dialog animation stops once nobody else is in a dialog.
     */
    private void endDialog(ServerPlayer player, boolean talked) {
        dialogNodes.remove(player.getUUID());
        liveDialogs.remove(player.getUUID());
        if (talked && this.talked.size() < 5000) {
            this.talked.add(player.getUUID());
        }
        // Rozmowa skonczona - NPC wraca do swoich spraw po chwili.
        talkTicks = Math.min(talkTicks, 20);
        if (dialogNodes.isEmpty()) stopAnimation(AnimSource.DIALOG);
    }

    /** Animacja wezla dialogu; wezel bez animacji ja zatrzymuje. */
    private void dialogAnim(NpcDialog.Node node) {
        // A node without an animation stops the previous node's one, but only if the dialog
        // started it.
        if (!node.anim.isEmpty()) playAnimation(node.anim, AnimSource.DIALOG);
        else stopAnimation(AnimSource.DIALOG);
    }

    /** Co sekunde usuwa rozmowy graczy, ktorych nie ma, ktorzy zgineli
     *  lub odeszli dalej niz 32 bloki. */
    private void pruneDialogs() {
        // Runs once a second. Players who are gone, dead or beyond 32 blocks lose their open
        // dialog, and live copies are trimmed to the remaining players.
        if (dialogNodes.isEmpty() || tickCount % 20 != 0) return;
        dialogNodes.keySet().removeIf(uuid -> {
            var p = level().getPlayerByUUID(uuid);
            return p == null || !p.isAlive() || p.distanceToSqr(this) > 32.0 * 32.0;
        });
        liveDialogs.keySet().retainAll(dialogNodes.keySet());
        if (dialogNodes.isEmpty()) stopAnimation(AnimSource.DIALOG);
    }

    /** Loyalty count per player at the moment the stall was opened. */
    private final java.util.Map<java.util.UUID, Integer> visit = new java.util.HashMap<>();
    /** Game time per player until which the last spoken line holds. */
    private final java.util.Map<java.util.UUID, Long> lineSaid = new java.util.HashMap<>();

    /** Daily plan. */
    private final NpcSchedule schedule = new NpcSchedule();

    /** Shows a speech bubble and plays the talk sound; server side only.
     *  '&' stands in for the section sign in formatting codes. */
    public void say(String text) {
        // Ignored on the client and for empty text; '&' becomes the section sign before the bubble
        // is sent, and the talk sound plays when configured.
        if (!level().isClientSide && !text.isEmpty()) {
            NpcNetwork.bubble(this, text.replace('&', '\u00a7'));
            net.minecraft.sounds.SoundEvent s = sound(look.talkSound);
            if (s != null) playSound(s, 1f, 1f);
        }
    }

    /** Total bubble time, used for fading. */
    private int bubbleMax = 1;
    public int bubbleVoiced;

    /** What the bubble says and how long it shows. */
    public void showBubble(String text, int ticks) {
        bubbleVoiced = 0;
        bubble = text;
        bubbleTicks = ticks;
        bubbleMax = Math.max(1, ticks);
    }
    /**
     * Age grows from 0 as the bubble counts down: a 60-tick bubble with 45 ticks left is 15 ticks
     * old plus the partial tick.
     */
    public float bubbleAge(float pt) { return (bubbleMax - bubbleTicks + pt); }
    public float bubbleLeft(float pt) { return (bubbleTicks - pt); }

    @Nullable
    public String getBubble() { return bubble; }

    /** Custom design of the missions screen. */
    public net.minecraft.nbt.CompoundTag missionDesign = new net.minecraft.nbt.CompoundTag();

    /** His missions with their state for this player, plus theme, title and design. */
    public net.minecraft.nbt.CompoundTag missionsData(net.minecraft.server.level.ServerPlayer viewer) {
        // Per mission: the saved quest without commands, the viewer's state or LOCKED, the lock
        // text when locked, and progress ("Have") for missions already started.
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        ListTag list = new ListTag();
        for (com.veltalio.forbiddennpc.quest.NpcQuest q : quests) {
            net.minecraft.nbt.CompoundTag e = q.save(registryAccess());
            // Commands stay on the server.
            e.remove("Cmd");
            var st = com.veltalio.forbiddennpc.quest.QuestTracker.state(viewer, this, q.id);
            // Only a mission not yet started can be locked.
            String why = st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                    ? com.veltalio.forbiddennpc.quest.QuestTracker.blocker(viewer, q) : null;
            // Only a mission in state NONE can be LOCKED; missions already started show their real
            // state even when a blocker exists.
            e.putString("State", why != null ? "LOCKED" : st.name());
            if (why != null) e.putString("Lock", com.veltalio.forbiddennpc.quest.QuestTracker.lockText(viewer, why).getString());
            e.putInt("Have", st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                    ? 0 : com.veltalio.forbiddennpc.quest.QuestTracker.have(viewer, this, q.id));
            list.add(e);
        }
        out.put("Missions", list);
        out.putString("Theme", behavior.theme);
        out.putString("Title", getTitle());
        if (!missionDesign.isEmpty()) out.put("Design", missionDesign.copy());
        return out;
    }

    /** Accepts or claims a mission, then sends the refreshed list. */
    public void missionAction(net.minecraft.server.level.ServerPlayer who, String questId, boolean claim) {
        // Accepting respects the blocker and restarts finished missions only when they are
        // repeatable and not daily. Claiming only works for READY. The refreshed list is sent in
        // every case, even when nothing changed.
        com.veltalio.forbiddennpc.quest.NpcQuest q = quest(questId);
        if (q == null) return;
        var st = com.veltalio.forbiddennpc.quest.QuestTracker.state(who, this, questId);
        String lock = com.veltalio.forbiddennpc.quest.QuestTracker.blocker(who, q);
        if (!claim && lock != null) {
            who.displayClientMessage(com.veltalio.forbiddennpc.quest.QuestTracker.lockText(who, lock), true);
        } else if (!claim && (st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                || (st == com.veltalio.forbiddennpc.quest.QuestTracker.State.DONE && q.repeat && !q.daily))) {
            // A finished repeatable, non-daily mission can be started again.
            com.veltalio.forbiddennpc.quest.QuestTracker.start(who, this, q);
        } else if (claim && st == com.veltalio.forbiddennpc.quest.QuestTracker.State.READY) {
            com.veltalio.forbiddennpc.quest.QuestTracker.finish(who, this, q);
            swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        net.minecraft.nbt.CompoundTag d = missionsData(who);
        PacketDistributor.sendToPlayer(who, new InfoPayload("missions:" + getId(), d));
    }

    /**
     * Sends the same data as `missionAction` with "Open" set, so the client opens the screen
     * rather than refreshing one.
     */
    public void openMissions(net.minecraft.server.level.ServerPlayer who) {
        net.minecraft.nbt.CompoundTag d = missionsData(who);
        d.putBoolean("Open", true);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(who,
                new com.veltalio.forbiddennpc.network.InfoPayload("missions:" + getId(), d));
    }

    // ------------------------------------------------------------- trade GUI

    public void openTrades(net.minecraft.server.level.ServerPlayer who) {
        // -1 opens without a focused entry.
        openTrades(who, -1);
    }

    /** Opens the shop, optionally with one entry focused; the stall layout greets the player. */
    public void openTrades(net.minecraft.server.level.ServerPlayer who, int focus) {
        // Resets due limits first, then builds the player's view. If no row is visible the NPC
        // says so and nothing opens; otherwise it holds still for up to 12000 ticks.
        if (trades.isEmpty()) return;
        trades.tickReset(level().getGameTime());
        net.minecraft.nbt.CompoundTag shop = shopData(who);
        if (shop.getList("Entries", 10).isEmpty()) { say("#tr:msg.forbiddennpc.nothing_to_sell"); return; }
        talkTarget = who; talkTicks = 12000;
        getNavigation().stop(); // stands still while trading
        shop.putBoolean("Open", true);
        if (focus >= 0) shop.putInt("Focus", focus);
        // In the world layout the player's purchase count is remembered so `shopClosed` can tell
        // whether anything was bought during the visit.
        if (trades.layout == NpcTrades.Layout.WORLD) {
            visit.put(who.getUUID(), loyalCount(who));
            // Regulars get a welcome-back line with their name after the '|'.
            String h = loyal(who) ? "#tr:msg.forbiddennpc.stall.welcome_back." + random.nextInt(3) + "|" + who.getGameProfile().getName()
                    : oneLine(trades.helloText, who);
            // The +30 on the line time, with `stallLook`'s 16-tick rule, keeps stand lines quiet
            // for 46 ticks after the hello.
            if (!h.isEmpty()) { say(h); react("wave"); lineSaid.put(who.getUUID(), level().getGameTime() + 30); }
        }
        com.veltalio.forbiddennpc.network.NpcNetwork.sendShop(who, this, shop);
    }

    /** The player closed the shop. */
    public void shopClosed(net.minecraft.server.level.ServerPlayer who) {
        // Lingers only briefly once the window is closed.
        if (talkTarget == who) talkTicks = Math.min(talkTicks, 20);
        // Bought something since opening: thank-you line, otherwise goodbye.
        Integer ai = visit.remove(who.getUUID());
        // `ai` is null when the shop was not opened in world layout or the close was already
        // handled.
        if (ai != null && trades.byeOn && trades.layout == NpcTrades.Layout.WORLD) {
            // A count of 4 at opening and 5 at closing means something was bought, so the
            // thank-you line and a bow play.
            boolean buy = loyalCount(who) > ai;
            String b = oneLine(buy ? trades.byeBought : trades.byeLeft, who);
            say(!b.isEmpty() ? b : ("#tr:msg.forbiddennpc.stall." + (buy ? "bye_bought." : "bye_left.") + random.nextInt(3) + "|" + who.getGameProfile().getName()));
            react(buy ? "bow" : "wave");
        }
    }

    /** Purchases per player and entry. */
    private final Map<String, Integer> bought = new HashMap<>();
    /**
     * Owning player, saved with the name shown in the editor.
     */
    @Nullable private UUID owner;
    private String ownerName = "";
    /**
     * Saved and sent to the editor.
     */
    private boolean adminOnly;

    public void setOwner(Player who) {
        owner = who.getUUID();
        ownerName = who.getGameProfile().getName();
    }

    @Nullable public java.util.UUID getOwner() { return owner; }
    public boolean isAdminOnly() { return adminOnly; }
    public void setAdminOnly(boolean v) { adminOnly = v; }

    // ------------------------------------------------------------ undo / redo

    private record Snap(CompoundTag data, String label, long time) {}

    /**
     * Undo snapshots, newest first, at most 40.
     */
    private final Deque<Snap> history = new ArrayDeque<>();
    /**
     * Cleared by every new snapshot, filled by `undo`.
     */
    private final Deque<Snap> redoStack = new ArrayDeque<>();
    /**
     * -100 lets the first snapshot pass the 10-tick throttle.
     */
    private long lastSnapshot = -100L;

    public void snapshot() {
        snapshot("");
    }

    /** Records the current state for undo; at most one snapshot per 10 ticks, 40 kept. */
    public void snapshot(String label) {
        // Snapshots at game times 100 and 105 record only the first; any new snapshot empties the
        // redo stack.
        long gt = level().getGameTime();
        if (gt - lastSnapshot < 10) return;
        lastSnapshot = gt;
        history.push(new Snap(state(), label, System.currentTimeMillis()));
        redoStack.clear();
        while (history.size() > 40) history.removeLast();
    }

    /**
     * Full entity save without the type id, as undo and redo restore it.
     */
    private CompoundTag state() {
        CompoundTag tag = new CompoundTag();
        saveWithoutId(tag);
        return tag;
    }

    /** Undo entries with label and age in milliseconds, newest first. */
    public ListTag historyList() {
        // "Ago" is wall-clock milliseconds since the snapshot, not game ticks.
        ListTag out = new ListTag();
        long nowMs = System.currentTimeMillis();
        for (Snap s : history) {
            CompoundTag e = new CompoundTag();
            e.putString("Label", s.label);
            e.putLong("Ago", nowMs - s.time);
            out.add(e);
        }
        return out;
    }

    public int redoCount() { return redoStack.size(); }

    /**
     * The current state is saved to history before loading, so undo can return to it.
     */
    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        Snap s = redoStack.pop();
        history.push(new Snap(state(), s.label, System.currentTimeMillis()));
        loadState(s.data);
        return true;
    }

    /** Undoes steps up to and including the given history index. */
    public boolean undoTo(int index) {
        // Index 0 undoes one step and index 2 three; stops early when history runs out and reports
        // whether anything changed.
        boolean any = false;
        for (int n = 0; n <= index && !history.isEmpty(); n++) any |= undo();
        return any;
    }

    /**
     * The stored state is loaded at the current position. SavedAt is set to the current position
     * and SavedYaw removed, so loading sees no move or turn and leaves world data where it is; the
     * UUID is removed to keep identity. The throttle resets so the next edit is recorded at once.
     */
    private void loadState(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        // Keep the current position, not the saved one.
        copy.put("Pos", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.put("SavedAt", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.remove("SavedYaw");
        copy.remove("UUID");
        load(copy);
        pathChanged();
        applyBehavior();
        lastSnapshot = -100L;
    }

    /** Status lines for debugging. */
    public List<net.minecraft.network.chat.Component> debugLines() {
        // The "doing" row reports the first that holds: fighting, talking, order state, clip,
        // schedule (on the way or there), path walking, idle.
        List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        java.util.function.BiConsumer<String, Object> row = (k, v) -> out.add(
                net.minecraft.network.chat.Component.literal("  " + k + ": ").withStyle(net.minecraft.ChatFormatting.GRAY)
                        .append(net.minecraft.network.chat.Component.literal(String.valueOf(v)).withStyle(net.minecraft.ChatFormatting.WHITE)));
        out.add(net.minecraft.network.chat.Component.literal("== ").append(getDisplayName()).append(" ==")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        row.accept("pos", String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", getX(), getY(), getZ()));
        row.accept("home", home == null ? "-" : String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", home.x, home.y, home.z));
        row.accept("doing", getTarget() != null ? "fighting " + getTarget().getName().getString()
                : talkTicks > 0 ? "talking (" + (talkTicks / 20) + " s)" + (talkTarget != null ? " with " + talkTarget.getName().getString() : "")
                : jobBusy() ? "order " + jobState.name().toLowerCase(java.util.Locale.ROOT) : playingClip() ? "playing recording"
                : (schedEntry != null ? "plan: " + schedEntry.kind.name().toLowerCase(java.util.Locale.ROOT) + (schedArrived ? " (there)" : " (on the way)")
                : onPathMode() ? "walking path" : "idle"));
        row.accept("orders", jobs.size() + (current != null ? ", now: " + current.result.getHoverName().getString() : ""));
        long gt = level().getGameTime();
        // The ready time is shown only for orders with a real time, not for direct errands still
        // waiting to begin.
        if (current != null && current.readyAt > gt && current.readyAt != Long.MAX_VALUE) row.accept("ready in", time(current.readyAt - gt));
        row.accept("path", path.size() + " points, " + (walking ? "on" : "off") + ", segment " + follower.segment + (follower.waitTicks > 0 ? ", waiting " + follower.waitTicks / 20 + " s" : ""));
        NpcSchedule.Entry now = schedule.isEmpty() ? null : schedule.active(level().getDayTime());
        row.accept("plan", schedule.isEmpty() ? "-" : schedule.entries.size() + " activities, now "
                + NpcSchedule.minutes(level().getDayTime()) / 60 + ":" + String.format("%02d", NpcSchedule.minutes(level().getDayTime()) % 60)
                + " -> " + (now == null ? "free" : now.kind.name().toLowerCase(java.util.Locale.ROOT)));
        // Frames advance every 2 ticks, so frames / 10 is seconds.
        row.accept("recording", clip == null ? "-" : (clip.frames() / 10) + " s, " + (clipPlay ? "always" : clipSched ? "by plan" : "off"));
        row.accept("animation", getAnimation().isEmpty() ? "-" : getAnimation() + " (" + animSource.name().toLowerCase(java.util.Locale.ROOT) + ")");
        row.accept("dialog", dialog.isEmpty() ? "-" : dialog.nodes.size() + " pages");
        row.accept("goods / missions", (trades.isEmpty() ? "0" : "yes") + " / " + quests.size());
        net.minecraft.world.entity.player.Player near = level().getNearestPlayer(this, 128);
        row.accept("nearest player", near == null ? "> 128" : String.format(java.util.Locale.ROOT, "%.0f", distanceTo(near)));
        return out;
    }

    /** Loads a backup in place. */
    public boolean restore(net.minecraft.nbt.CompoundTag tag) {
        // Loads a backup in place like `loadState`, also removing the backup's name key; it does
        // not touch undo history and always reports success.
        net.minecraft.nbt.CompoundTag copy = tag.copy();
        // Keep the current position, not the saved one.
        copy.put("Pos", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.put("SavedAt", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.remove("SavedYaw");
        copy.remove("UUID");
        copy.remove("BackupName");
        load(copy);
        // Rebuild path and behavior from the loaded data.
        pathChanged();
        applyBehavior();
        return true;
    }

    /** Restores the last state and records the one it leaves for redo. */
    public boolean undo() {
        // The state being left goes to the redo stack under the undone step's label.
        if (history.isEmpty()) return false;
        Snap s = history.pop();
        redoStack.push(new Snap(state(), s.label, System.currentTimeMillis()));
        loadState(s.data);
        return true;
    }

    // ------------------------------------------------------- world trading

    /** The shop contents as this player sees them. */
    public net.minecraft.nbt.CompoundTag shopData(net.minecraft.server.level.ServerPlayer who) {
        // Invalid entries are skipped. Entries failing their condition are hidden unless they have
        // lock text, in which case they are shown locked.
        long now = level().getGameTime();
        long gate = cooldownLeft(who, -1, now);
        ListTag rows = new ListTag();
        for (int i = 0; i < trades.entries.size(); i++) {
            NpcTrades.Entry t = trades.entries.get(i);
            if (!t.valid()) continue;
            boolean ok = test(t.condition, who);
            if (!ok && t.lockText.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
            row.putInt("I", i);
            // Prices are shown after this player's full modifier, and the reason list is sent only
            // when a modifier applies.
            int pct = pricePct(who, i);
            row.put("A", NpcTrades.priced(t.costA, pct).saveOptional(registryAccess()));
            row.put("B", NpcTrades.priced(t.costB, pct).saveOptional(registryAccess()));
            row.put("R", t.result.saveOptional(registryAccess()));
            if (pct != 0) { row.putInt("Pct", pct); row.putString("Why", priceWhy(who, i)); }
            row.putBoolean("Locked", !ok);
            row.putString("LockText", t.lockText);
            // The stricter of the shop-wide and the entry cooldown wins.
            row.putLong("Cool", Math.max(gate, cooldownLeft(who, i, now)));
            row.putInt("Stock", stockLeft(i));
            // Purchases left for this player; -1 when the entry has no limit.
            row.putInt("Left", t.limit > 0 ? Math.max(0, t.limit - bought.getOrDefault(cooldownKey(who, i), 0)) : -1);
            // Craft steps for order entries, 0 for plain trades.
            row.putInt("Craft", t.isOrder() ? Math.max(1, t.craft) : 0);
            row.putString("Note", t.note);
            rows.add(row);
        }
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        out.put("Entries", rows);
        out.putString("Layout", trades.layout.name());
        if (trades.layout == NpcTrades.Layout.CUSTOM) out.put("Design", trades.design.copy());
        if (trades.layout == NpcTrades.Layout.WORLD) {
            if (!trades.stallDesign.isEmpty()) out.put("StallDesign", trades.stallDesign.copy());
            if (trades.cartOwn && !trades.cartDesign.isEmpty()) out.put("CartDesign", trades.cartDesign.copy());
        }
        out.putString("Theme", behavior.theme);
        out.putString("Title", getTitle());
        // Shortest remaining wait among this player's running orders, -1 if none.
        long longest = -1;
        // Finished orders, with readyAt at or before now, are skipped, and so are errands. Orders
        // ready in 100 and 40 ticks give 40.
        for (Job j : jobs) if (!j.direct && j.player.equals(who.getUUID()) && j.readyAt > now)
            longest = longest < 0 ? j.readyAt - now : Math.min(longest, j.readyAt - now);
        // -1 when this player has no order still in progress.
        out.putLong("Order", longest);
        out.putBoolean("Haggle", trades.haggle);
        // Loyalty fields are only sent when a regulars threshold is set.
        if (trades.loyalAfter > 0) {
            out.putBoolean("Loyal", loyal(who));
            out.putInt("LoyalLeft", Math.max(0, trades.loyalAfter - loyalCount(who)));
            out.putInt("LoyalPct", trades.loyalPct);
        }
        return out;
    }

    // --------------------------------------------------------------- deals

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Two stacks match only when both are non-empty and share an item; components are not
        // compared.
        return !a.isEmpty() && !b.isEmpty() && a.getItem() == b.getItem();
    }

    /** Both costs of the same item are counted together. */
    private static boolean canPay(Player who, ItemStack a, ItemStack b) {
        // When both costs are the same item their counts add up: 10 emeralds plus 5 emeralds needs
        // 15 in the inventory.
        net.minecraft.world.entity.player.Inventory inv = who.getInventory();
        if (sameItem(a, b)) return inv.countItem(a.getItem()) >= a.getCount() + b.getCount();
        return (a.isEmpty() || inv.countItem(a.getItem()) >= a.getCount())
                && (b.isEmpty() || inv.countItem(b.getItem()) >= b.getCount());
    }

    /**
     * Removes `cost.getCount()` matching items, including the crafting grid; an empty cost does
     * nothing.
     */
    private static void pay(Player who, ItemStack cost) {
        if (cost.isEmpty()) return;
        who.getInventory().clearOrCountMatchingItems(
                st -> st.is(cost.getItem()), cost.getCount(), who.inventoryMenu.getCraftSlots());
    }

    /** Buys an entry and plays the purchase effects for what was bought. */
    public void buy(ServerPlayer who, int index, int count) {
        // Out-of-range indices and invalid entries are ignored. Effect stacks scale with the
        // amount bought, capped at 99: a cost of 8 with 3 bought shows 24.
        if (index >= 0 && index < trades.entries.size()) {
            NpcTrades.Entry t = trades.entries.get(index);
            if (!t.valid()) return;
            trades.tickReset(level().getGameTime());
            int pct = pricePct(who, index);
            int done = buyCore(who, index, count, new ArrayList<>(), true);
            ItemStack cost = NpcTrades.priced(t.costA, pct);
            buyFx(who, done, cost.copyWithCount(Math.min(99, cost.getCount() * Math.max(1, done))),
                    t.result.copyWithCount(Math.min(99, t.result.getCount() * Math.max(1, done))),
                    trades.standFor(index) != null);
            return;
        }
    }


    /**
     * Cart checkout: buy every (index, quantity) pair the cart holds. The whole cart is validated first —
     * each entry against its remaining stock and the combined cost against the player's inventory — and
     * then each entry is executed through [#buyCore], followed by a single round of effects and a shop sync.
     */
    public void buyCart(ServerPlayer sp, ListTag cartLines) {
        // Up to 32 lines are read, each quantity clamped to 1..64, and repeated entries merged:
        // (2, 3) and (2, 4) become entry 2 × 7. Every entry's stock and the summed cost are
        // checked before anything is bought, and a failure resends the shop.
        trades.tickReset(level().getGameTime());
        Map<Item, Integer> cost = new HashMap<>();
        Map<Integer, Integer> want = new LinkedHashMap<>();
        for (int i = 0; i < cartLines.size() && i < 32; i++) {
            var t = cartLines.getCompound(i);
            int idx = t.getInt("I");
            int n = Mth.clamp(t.getInt("N"), 1, 64);
            if (idx < 0 || idx >= trades.entries.size() || !trades.entries.get(idx).valid()) continue;
            want.merge(idx, n, Integer::sum);
        }
        if (want.isEmpty()) return;
        for (var e : want.entrySet()) {
            var en = trades.entries.get(e.getKey());
            int pct = pricePct(sp, e.getKey());
            for (var c : new ItemStack[]{NpcTrades.priced(en.costA, pct), NpcTrades.priced(en.costB, pct)})
                if (!c.isEmpty()) cost.merge(c.getItem(), c.getCount() * e.getValue(), Integer::sum);
            int left = stockLeft(e.getKey());
            // A stock of -1 is unlimited and never blocks.
            if (left >= 0 && left < e.getValue()) {                                  // not enough stock for this entry
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_stock",
                        en.result.getHoverName(), left), true);
                NpcNetwork.sendShop(sp, this, shopData(sp));                         // refresh stale max labels
                return;
            }
        }
        for (var c : cost.entrySet())
            if (sp.getInventory().countItem(c.getKey()) < c.getValue()) {
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_money"), true);
                NpcNetwork.sendShop(sp, this, shopData(sp));                         // refresh stale "can afford"
                return;
            }
        var got = new ArrayList<ItemStack>();
        int bought = 0;
        ItemStack paid = ItemStack.EMPTY;
        for (var e : want.entrySet()) {
            int b = buyCore(sp, e.getKey(), e.getValue(), got, /*announce*/ false);
            // The effects show the first bought entry's first cost, with a bundle as the received
            // item.
            if (b > 0 && paid.isEmpty()) paid = NpcTrades.priced(trades.entries.get(e.getKey()).costA, pricePct(sp, e.getKey()));
            bought += b;
        }
        if (bought > 0) sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_done", bought), true);
        buyFx(sp, bought, paid, new ItemStack(Items.BUNDLE), /*animate*/ true);
    }

    /**
     * Execute up to {@code n} of one recipe with full sale semantics: condition, cooldowns, the shop's
     * {@code maxUses}, the stand's own counter, the per-player limit, payment and chest stock.
     * Returns the number actually bought (stops at the first unit that cannot be sold). Sold-out and
     * chest messages are only shown when {@code announce} is set and nothing was bought yet.
     */
    private int buyCore(ServerPlayer sp, int idx, int n, List<ItemStack> got, boolean announce) {
        // Each unit repeats every check, because the previous unit may have started a cooldown,
        // used the last stock or reached the limit. With any cooldown set, a request for 5 buys
        // one.
        var en = trades.entries.get(idx);
        int done = 0;
        for (int i = 0; i < n; i++) {
            long now = level().getGameTime();
            String key = cooldownKey(sp, idx);
            if (!test(en.condition, sp)
                    || cooldownLeft(sp, -1, now) > 0 || cooldownLeft(sp, idx, now) > 0) break;
            NpcTrades.Stand st = trades.standFor(idx);
            String mode = st == null ? "shop" : st.stockMode;
            // "shop" mode is capped by the shop-wide maxUses; "count" mode by the stand's own counter
            if ("shop".equals(mode) && trades.maxUses > 0 && en.uses >= trades.maxUses) break;
            if ("count".equals(mode) && st.stockLeft <= 0) {
                if (announce && done == 0)
                    sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.sold_out_now"), true);
                break;
            }
            // Per-player purchases of this entry, keyed like cooldowns.
            int my = bought.getOrDefault(key, 0);
            if (en.limit > 0 && my >= en.limit) break;
            int pct = pricePct(sp, idx);
            var a = NpcTrades.priced(en.costA, pct);
            var b = NpcTrades.priced(en.costB, pct);
            if (!canPay(sp, a, b)) break;
            Container chest = null;
            // Chest-backed goods need enough items for one result and room in the chest for the
            // payment before any payment is taken.
            if (usesChest(idx) && !en.isOrder()) {
                chest = StallStock.open(level(), trades.chest);                           // goods come from the chest
                if (chest == null || StallStock.count(chest, en.result) < en.result.getCount()) {
                    if (announce && done == 0)
                        sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_empty"), true);
                    break;
                }
                if (!StallStock.fits(chest, List.of(a, b))) {
                    if (announce && done == 0)
                        sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_full"), true);
                    break;
                }
            }
            // Payment is removed only after every check passed.
            pay(sp, a); pay(sp, b);
            en.uses++;
            bought.put(key, my + 1);                                                      // per-player count goes up
            if (en.cooldown > 0) cooldowns.put(key, now + en.cooldown * 20L);             // per-entry cooldown
            if (trades.cooldown > 0) cooldowns.put(cooldownKey(sp, -1), now + trades.cooldown * 20L);
            // An order sale gives a claim ticket (dropped when the inventory is full) and queues
            // one job; the message names the wait time.
            if (en.isOrder()) {                                  // hand over the claim ticket; deliver later
                ItemStack t = OrderTicketItem.create(this, idx, en.result, 1);
                if (!sp.getInventory().add(t)) sp.drop(t, false);
                long due = addJob(sp, idx, en);
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.order.taken",
                        getDisplayName(), en.result.getHoverName(), time(due - now)), true);
            } else {
                // Chest sales hand over what `StallStock.take` returns; other sales hand over a
                // copy of the result.
                for (var d : chest != null ? StallStock.take(chest, en.result, en.result.getCount())
                        : List.of(en.result.copy())) {
                    got.add(d.copy());
                    if (!sp.getInventory().add(d)) sp.drop(d, false);
                }
            }
            if (chest != null) {                        // payment goes into the chest
                StallStock.put(chest, a);
                StallStock.put(chest, b);
            }
            // A "count" stand loses one unit per sale.
            if ("count".equals(mode)) st.stockLeft--;
            stat(en.result, a, b, sp);
            if (!en.command.isEmpty()) runAction(en.command, sp);
            Compat.onTrade(this, sp, idx);
            done++;
        }
        return done;
    }

    /// Feedback around one purchase (or failed attempt): a sound, a swing, and — in the world layout — the
    /// buy animation sent to tracking clients (skipped when nothing sold).
    private void buyFx(ServerPlayer sp, int bought, ItemStack paid, ItemStack got, boolean swing) {
        // A higher-pitched pickup sound on success, a low bass note on failure. The hand swing
        // shows when something sold; the world buy animation only plays in world layout, with
        // `swing` set and a buy animation other than "none". The shop is always resent.
        sp.containerMenu.broadcastChanges();
        level().playSound(null, blockPosition(), bought > 0 ? SoundEvents.EXPERIENCE_ORB_PICKUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.NEUTRAL, 0.5F, bought > 0 ? 1.2F : 0.6F);
        if (bought > 0) swing(InteractionHand.MAIN_HAND);
        if (bought > 0 && trades.layout == NpcTrades.Layout.WORLD && swing && !"none".equals(trades.buyAnim)) {
            sp.swing(InteractionHand.MAIN_HAND, true);
            var st = new CompoundTag();
            st.putInt("Npc", getId()); st.putInt("Player", sp.getId());
            st.put("Pay", paid.saveOptional(registryAccess())); st.put("Got", got.saveOptional(registryAccess()));
            PacketDistributor.sendToPlayersTrackingEntity(this, new InfoPayload("stall_buy", st));
        }
        if (bought > 0) syncStall();
        NpcNetwork.sendShop(sp, this, shopData(sp));                          // refresh the open shop
    }

    /// The ledger entry, one call per completed deal: items sold, payment earned, buyers and total.
    /// The buyers list is capped to bound nbt growth.
    private void stat(ItemStack sold, ItemStack costA, ItemStack costB, Player sp) {
        // Adds sold counts per item id and earned counts per cost item. At most 64 buyer names are
        // tracked, and names already present keep counting; Total counts deals.
        var s = trades.stats;
        var soldCounts = s.getCompound("Sold");
        var id = BuiltInRegistries.ITEM.getKey(sold.getItem()).toString();
        soldCounts.putInt(id, soldCounts.getInt(id) + sold.getCount());
        s.put("Sold", soldCounts);
        var earned = s.getCompound("Earned");
        for (var c : new ItemStack[]{costA, costB}) if (!c.isEmpty()) {
            var cid = BuiltInRegistries.ITEM.getKey(c.getItem()).toString();
            earned.putInt(cid, earned.getInt(cid) + c.getCount());
        }
        s.put("Earned", earned);
        var buyers = s.getCompound("Buyers");
        String name = sp.getGameProfile().getName();
        if (buyers.contains(name) || buyers.size() < 64) buyers.putInt(name, buyers.getInt(name) + 1);
        s.put("Buyers", buyers);
        s.putInt("Total", s.getInt("Total") + 1);
    }

    /// Calling out to passersby: when each player was last shouted at, and the global throttle.
    private final Map<UUID, Long> shouted = new HashMap<>();
    /**
     * Game time of the last shout, across all players.
     */
    private long lastShout;

    /// One shout cycle: pick the nearest player in range who was not shouted at recently, say a line
    /// (a configured one with {deal} swapped for the deal item's name, or a built-in one), and turn to them.
    private void tickShout() {
        // Only the world layout shouts, and not while someone has the shop open, a talk is running
        // or the NPC fights.
        if (!trades.shoutOn || trades.layout != NpcTrades.Layout.WORLD) return;
        if (!visit.isEmpty() || talkTicks > 0 || getTarget() != null) return;   // visitors, talk & fights come first
        long now = level().getGameTime();
        if (now - lastShout < 160L) return;                                     // ≥8s between shouts
        if (shouted.size() > 200) shouted.clear();
        Player best = null; double bd = Double.MAX_VALUE;
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(trades.shoutRange))) {
            // spectators and players holding the wand are skipped
            if (p.isSpectator() || WandItem.holding(p)) continue;
            Long last = shouted.get(p.getUUID());
            // `shoutEvery` is in seconds, so 30 waits 600 ticks per player.
            if (last != null && now - last < trades.shoutEvery * 20L) continue;
            double d = distanceToSqr(p);
            if (d < bd) { bd = d; best = p; }
        }
        if (best == null) return;
        shouted.put(best.getUUID(), now);
        lastShout = now;
        String custom = oneLine(trades.shoutText, best);
        int d = dealIndex();
        String item = d >= 0 ? trades.entries.get(d).result.getHoverName().getString() : "";
        String line;
        // A configured line wins, with {deal} replaced by the deal item's name or "?". Otherwise
        // there is an even chance of the deal line when a deal exists, else a generic line with
        // the player's name.
        if (!custom.isEmpty())
            line = custom.replace("{deal}", item.isEmpty() ? "?" : item);
        else if (d >= 0 && random.nextBoolean())
            line = "#tr:msg.forbiddennpc.stall.shout_deal|" + item;
        else
            line = "#tr:msg.forbiddennpc.stall.shout." + random.nextInt(4)
                    + "|" + best.getGameProfile().getName();
        say(line);
        glanceTarget = best; glanceTicks = 40;                          // turn to address them
        react(random.nextBoolean() ? "beckon" : "wave");
    }

    /// Stall edit history — bounded undo/redo stacks of saved trade pages, runtime-only.
    private final ArrayDeque<CompoundTag> stallUndo = new ArrayDeque<>();
    /**
     * Redo side of the stall history; `stallSnapshot` clears it.
     */
    private final ArrayDeque<CompoundTag> stallRedo = new ArrayDeque<>();

    /// Record the page about to be changed; keeps at most 40 steps and clears the redo stack.
    public void stallSnapshot() {
        // Stores the whole trade page as it is before the change, at most 40 steps.
        stallUndo.push(trades.save(registryAccess()));
        while (stallUndo.size() > 40) stallUndo.removeLast();
        stallRedo.clear();
    }

    /// Step the history: save the current page to the opposite stack, load the top one and re-sync.
    /// Returns false when there is nothing to step to.
    public boolean stallStep(boolean undo) {
        // Undo moves the current page to redo and loads the last snapshot; redo does the reverse.
        // Either way the stall is re-synced.
        var from = undo ? stallUndo : stallRedo;
        var to = undo ? stallRedo : stallUndo;
        if (from.isEmpty()) return false;
        to.push(trades.save(registryAccess()));
        trades.load(from.pop(), registryAccess());
        syncStall();
        return true;
    }

    /** Pick one random line from a `|`-separated pool, with {player} filled in. Null/blank = empty. */
    private String oneLine(String pool, Player p) {
        // "Hi {player}|Hello" picks one of the two at random, trimmed, with the name filled in.
        if (pool == null || pool.isBlank()) return "";
        String[] parts = pool.split("\\|");
        return parts[random.nextInt(parts.length)].trim().replace("{player}", p.getGameProfile().getName());
    }

    /// Barter memory (runtime-only, like cooldowns): per-(player,entry) price discount [expiresAt, %],
    /// and per-player sulk deadlines.
    private final Map<String, long[]> haggled = new HashMap<>();
    /** players the NPC sulks at, until the given game time. */
    private final Map<UUID, Long> sulk = new HashMap<>();
    /**
     * Time of each player's last haggle attempt; a new attempt needs 200 ticks.
     */
    private final Map<UUID, Long> haggleTry = new HashMap<>();
    /**
     * Time of each player's last stand look; looks within 4 ticks of it are ignored.
     */
    private final Map<UUID, Long> lookSent = new HashMap<>();

    /**
     * Custom-data key placed on order results in vanilla offers so `takeOrders` can find the
     * bought stacks.
     */
    private static final String ORDER_MARK = "fnpc_order";

    /** Today's deal: one valid stand entry, picked per day and per NPC; -1 when deals are off or none fit. */
    public int dealIndex() {
        // The pool holds each valid stand entry once. The pick mixes the NPC's UUID hash with the
        // day number, so it stays the same all day, changes daily, and differs between NPCs.
        if (!trades.dealOn) return -1;
        List<Integer> pool = new ArrayList<>();
        for (var st : trades.stands)
            if (st.entry >= 0 && st.entry < trades.entries.size() && trades.entries.get(st.entry).valid()
                    && !pool.contains(st.entry)) pool.add(st.entry);
        if (pool.isEmpty()) return -1;
        long day = level().getDayTime() / 24000L;
        int pick = Math.floorMod(getUUID().hashCode() * 31 + (int) day * 7919, pool.size());
        return pool.get(pick);
    }

    /** Combined global modifier (%, negative = discount) for one recipe: deal + night + happy hour.
        Loyalty, haggle and sulk are personal — see [#pricePct]. */
    public int globalPct(int idx) {
        // The night window is day time 13000–22999, happy hour 11500–12999. A 10% deal at night
        // with a +20% night rate gives +10; the total is clamped to -90..200.
        int p = 0;
        if (idx == dealIndex()) p -= trades.dealPct;
        long t = level().getDayTime() % 24000L;
        if (trades.nightPct != 0 && t >= 13000 && t < 23000) p += trades.nightPct;
        // Happy hour: an optional discount for day time 11500..13000. 0 = off.
        if (trades.happyPct > 0 && t >= 11500 && t < 13000) p -= trades.happyPct;
        return Mth.clamp(p, -90, 200);
    }

    /** Total purchases this player has made at this stall (their per-entry counts summed). */
    public int loyalCount(Player p) {
        // Sums every `bought` entry whose key starts with this player's UUID and '#'.
        String pre = p.getUUID() + "#";
        int total = 0;
        for (var e : bought.entrySet()) if (e.getKey().startsWith(pre)) total += e.getValue();
        return total;
    }

    /** Has this player crossed the regulars threshold ([NpcTrades#loyalAfter])? */
    public boolean loyal(Player p) {
        // Never loyal when the threshold is 0.
        return trades.loyalAfter > 0 && loyalCount(p) >= trades.loyalAfter;
    }

    /** Full effective modifier (%) for one recipe and player: global + loyalty + their standing haggle
        on this item + sulk. Clamped to -90..200%. */
    public int pricePct(Player p, int idx) {
        // A global -10 with loyalty 5, an active haggle of 8 and a sulk of +20 gives -3.
        int pct = globalPct(idx);
        if (loyal(p)) pct -= trades.loyalPct;
        long now = level().getGameTime();
        long[] h = haggled.get(cooldownKey(p, idx));
        if (h != null && h[0] > now) pct -= (int) h[1];
        Long s = sulk.get(p.getUUID());
        if (s != null && s > now) pct += 20;
        return Mth.clamp(pct, -90, 200);
    }

    /** The active modifier sources for the price reason line ("deal,night"), as keys only. */
    private String priceWhy(Player p, int idx) {
        // Reports the same conditions `pricePct` applies, as comma-separated keys.
        List<String> why = new ArrayList<>();
        long now = level().getGameTime();
        if (idx == dealIndex()) why.add("deal");
        long t = level().getDayTime() % 24000L;
        if (trades.nightPct != 0 && t >= 13000 && t < 23000) why.add("night");
        if (trades.happyPct > 0 && t >= 11500 && t < 13000) why.add("happy");
        if (loyal(p)) why.add("loyal");
        long[] h = haggled.get(cooldownKey(p, idx));
        if (h != null && h[0] > now) why.add("haggle");
        Long s = sulk.get(p.getUUID());
        if (s != null && s > now) why.add("sulk");
        return String.join(",", why);
    }

    /** This recipe's remaining stock, or -1 for unlimited. "shop" reads the shared [NpcTrades#maxUses]
        pool, "count" its stand's own counter, "endless" is unlimited; chest-backed sales are further
        limited by what the chest holds. */
    public int stockLeft(int idx) {
        // "endless" is -1, and "count" reads the stand counter. "shop" starts from maxUses minus
        // uses (or unlimited), then chest sales cap it by how many results the chest holds: 7
        // items for a result of 2 gives 3.
        if (idx < 0 || idx >= trades.entries.size()) return -1;
        var en = trades.entries.get(idx);
        var st = trades.standFor(idx);
        String mode = st == null ? "shop" : st.stockMode;
        if ("endless".equals(mode)) return -1;
        if ("count".equals(mode)) return Math.max(0, st.stockLeft);
        int base = "shop".equals(mode) && trades.maxUses > 0 ? Math.max(0, trades.maxUses - en.uses) : -1;
        // Chest-backed sale: how many sales the chest's contents can cover.
        if (usesChest(idx) && !en.isOrder() && !en.result.isEmpty()) {
            var chest = StallStock.open(level(), trades.chest);
            int units = chest == null ? 0 : StallStock.count(chest, en.result) / Math.max(1, en.result.getCount());
            base = base < 0 ? units : Math.min(base, units);
        }
        return base;
    }

    /** Does this recipe's stock come from the stall chest? Yes when a chest is set and the stand is in
        "chest" or "shop" mode, or the recipe has no stand. */
    private boolean usesChest(int idx) {
        // No chest means no chest stock. Entries without a stand, or with a stand in "chest" or
        // "shop" mode, draw from it.
        if (trades.chest == null) return false;
        var st = trades.standFor(idx);
        return st == null || "chest".equals(st.stockMode) || "shop".equals(st.stockMode);
    }

    /** Restock pass for "count" stands: every restockMin minutes add restockAmt (or refill to max). */
    private void tickRestock() {
        // Minutes become ticks at 1200 each. A stand at 4 of 10 with restockMin 5 and restockAmt 3
        // reaches 7 after 6000 ticks; an amount of 0 refills to the maximum.
        long now = level().getGameTime();
        for (var st : trades.stands) {
            if (!"count".equals(st.stockMode)) {
                continue;
            }
            if (st.restockMin <= 0 || st.stockLeft >= st.stockMax) {
                // A full stand keeps resetting its timer, so the wait starts from the moment it
                // drops below full.
                if (st.stockLeft >= st.stockMax) st.lastRestock = now;     // full: the timer idles
                continue;
            }
            // A timer of 0 means it has never run, and the first pass starts the clock.
            if (st.lastRestock == 0) st.lastRestock = now;                  // first pass starts the clock
            if (now - st.lastRestock >= st.restockMin * 1200L) {            // minutes → ticks
                st.stockLeft = st.restockAmt > 0 ? Math.min(st.stockMax, st.stockLeft + st.restockAmt) : st.stockMax;
                st.lastRestock = now;
            }
        }
    }

    /** A rough material value of a stack, from a fixed table by item path; unknown items count 1 each. */
    private static double worth(ItemStack s) {
        // Looks up a unit value by item path and multiplies by count: 3 diamonds give 18, and 10
        // of an item not in the table give 10.
        if (s.isEmpty()) return 0;
        double unit = switch (BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()) {
            case "diamond_block" -> 54;
            case "diamond" -> 6;
            case "emerald_block" -> 9;
            case "gold_block" -> 9;
            case "iron_block" -> 4.5;
            case "gold_nugget" -> 0.12;
            case "iron_ingot" -> 0.5;
            case "netherite_ingot" -> 40;
            case "netherite_scrap" -> 10;
            default -> 1.0;
        };
        return unit * s.getCount();
    }

    /** Is this recipe expensive? Either its cost is worth at least 24, or — with at least 3 valid stand
        offers — it is the priciest of them and worth more than 2. */
    private boolean dear(int idx) {
        // A cost worth 24 or more is dear. With 3 or more valid stand offers, one that matches the
        // highest stand cost and is above 2 is dear as well.
        var en = trades.entries.get(idx);
        double mine = worth(en.costA) + worth(en.costB);
        double peer = 0;
        int offers = 0;
        for (var st : trades.stands)
            if (st.entry >= 0 && st.entry < trades.entries.size() && trades.entries.get(st.entry).valid()) {
                var e2 = trades.entries.get(st.entry);
                peer = Math.max(peer, worth(e2.costA) + worth(e2.costB));
                offers++;
            }
        return mine >= 24 || (offers >= 3 && mine >= peer && mine > 2);
    }

    /** Play a gesture on tracking clients. No-op for null, empty or "none". */
    private void react(String action) {
        // Sends the gesture to every client tracking the NPC.
        if (action == null || action.isEmpty() || "none".equals(action)) return;
        var st = new CompoundTag();
        st.putInt("Npc", getId());
        st.putString("G", action);
        PacketDistributor.sendToPlayersTrackingEntity(this, new InfoPayload("stall_react", st));
    }

	/** A player looks at a stand: glance at it and, now and then, say its line. */
	public void stallLook(ServerPlayer player, int entry) {
		// A player's looks count at most once per 4 ticks. The NPC gazes at the stand's block
		// center, or at its position lifted by `lift` + 0.15, for 50 ticks. Lines wait 16 ticks
		// after the last one.
		long now = level().getGameTime();
		Long sent = lookSent.get(player.getUUID());
		if (sent != null && now - sent < 4L) return;
		lookSent.put(player.getUUID(), now);
		NpcTrades.Stand s = trades.standFor(entry);
		if (s == null) return;
		stallGaze = s.block != null ? Vec3.atCenterOf(s.block) : s.pos.add(0.0, s.lift + 0.15, 0.0);
		stallGazeTicks = 50;
		Long said = lineSaid.get(player.getUUID());
		if (said != null && now - said < 16L) return;
		String gesture = s.gesture;
		// "auto" points at dear items and otherwise talks only when the stand has a line.
		if ("auto".equals(gesture)) gesture = dear(entry) ? "point" : (s.line.isEmpty() ? "" : "talk");
		if (!s.line.isEmpty() || (!gesture.isEmpty() && !"none".equals(gesture))) lineSaid.put(player.getUUID(), now);
		if (!s.line.isEmpty()) say(s.line);
		react(gesture);
	}

	/** One haggling attempt on an offer: a discount, a refusal or a sulk. */
	public void haggle(ServerPlayer player, int entry) {
		// The chance is the base plus 15 for regulars plus half the purchase count capped at 10:
		// base 30, loyal, 8 purchases gives 49. A win is 50–100% of `hagglePct` (20 gives 10..20,
		// at least 1) for 6000 ticks; 30% of losses make the NPC sulk for 2400 ticks, raising
		// prices by 20.
		if (!trades.haggle || entry < 0 || entry >= trades.entries.size() || !trades.entries.get(entry).valid()) return;
		long now = level().getGameTime();
		Long last = haggleTry.get(player.getUUID());
		if (last != null && now - last < 200L) {
			// The remaining seconds are rounded up: 150 ticks left shows 8.
			player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.haggle_wait", (200L - (now - last) + 19L) / 20L), true);
			return;
		}
		haggleTry.put(player.getUUID(), now);
		String key = cooldownKey(player, entry);
		long[] deal = haggled.get(key);
		// A player with a running discount on this entry cannot haggle again until it expires.
		if (deal != null && deal[0] > now) {
			say("#tr:msg.forbiddennpc.stall.haggle_done");
			react("shake_head");
			return;
		}
		int chance = trades.haggleChance + (loyal(player) ? 15 : 0) + Math.min(10, loyalCount(player) / 2);
		String gesture;
		if (random.nextInt(100) < chance) {
			int pct = Math.max(1, trades.hagglePct / 2 + random.nextInt(trades.hagglePct / 2 + 1));
			haggled.put(key, new long[]{now + 6000L, pct});
			say("#tr:msg.forbiddennpc.stall.haggle_yes." + random.nextInt(3) + "|" + pct);
			gesture = "nod";
		} else if (random.nextInt(100) < 30) {
			sulk.put(player.getUUID(), now + 2400L);
			say("#tr:msg.forbiddennpc.stall.haggle_angry." + random.nextInt(3));
			gesture = "angry";
		} else {
			say("#tr:msg.forbiddennpc.stall.haggle_no." + random.nextInt(3));
			gesture = "shake_head";
		}
		react(gesture);
		NpcNetwork.sendShop(player, this, shopData(player));
	}

	/**
	 * Stands are saved relative to the NPC and turned by minus its yaw, so the layout is stored in
	 * the NPC's own frame. Stands with invalid entries are skipped; the standing block's state is
	 * captured only for stands that are not framed.
	 */
	public CompoundTag stallExport() {
		RegistryAccess regs = registryAccess();
		float base = getYRot();
		Vec3 origin = position();
		ListTag stands = new ListTag();
		for (NpcTrades.Stand s : trades.stands) {
			if (s.entry < 0 || s.entry >= trades.entries.size() || !trades.entries.get(s.entry).valid()) continue;
			NpcTrades.Entry e = trades.entries.get(s.entry);
			NpcTrades.Stand out = s;
			CompoundTag t = out.save();
			t.remove("I");
			t.remove("Frame");
			Vec3 rel = s.pos.subtract(origin);
			rel = turn(rel, -base);
			t.putDouble("X", rel.x);
			t.putDouble("Y", rel.y);
			t.putDouble("Z", rel.z);
			t.putFloat("Yaw", Mth.wrapDegrees(s.yaw - base));
			if (s.cam != null) {
				Vec3 c = s.cam.subtract(origin);
				c = turn(c, -base);
				t.putDouble("CX", c.x);
				t.putDouble("CY", c.y);
				t.putDouble("CZ", c.z);
				t.putFloat("CYaw", Mth.wrapDegrees(s.camYaw - base));
			}
			// Capture the block standing there, in the shop's own frame.
			if (s.block != null) {
				t.remove("Block");
				if (!out.frame) {
					Vec3 b = Vec3.atCenterOf(s.block).subtract(origin);
					b = turn(b, -base);
					t.putDouble("BX", b.x);
					t.putDouble("BY", b.y);
					t.putDouble("BZ", b.z);
					t.put("State", NbtUtils.writeBlockState(level().getBlockState(s.block)));
				}
			}
			t.put("R", e.result.saveOptional(regs));
			t.put("A", e.costA.saveOptional(regs));
			t.put("B", e.costB.saveOptional(regs));
			if (!e.note.isEmpty()) t.putString("Note", e.note);
			stands.add(t);
		}
		CompoundTag root = new CompoundTag();
		root.put("Stands", stands);
		CompoundTag look = new CompoundTag();
		trades.writeShop(look);
		root.put("Look", look);
		root.putFloat("Yaw0", base);
		root.putInt("V", 1);
		return root;
	}

	/**
	 * Clears the entries used by current stands, then fills free entries from the tag until none
	 * are left or the stand cap is reached. The yaw difference rounds to whole quarter turns:
	 * exported at 90° and imported at 180° gives a turn of 1, CLOCKWISE_90.
	 */
	public int stallImport(ServerPlayer player, CompoundTag root) {
		RegistryAccess regs = registryAccess();
		// wipe the current shop, then rebuild it from the tag
		for (NpcTrades.Stand s : trades.stands)
			if (s.entry >= 0 && s.entry < trades.entries.size()) trades.entries.set(s.entry, new NpcTrades.Entry());
		trades.stands.clear();
		trades.readShop(root.getCompound("Look"));
		float base = getYRot();
		Vec3 origin = position();
		float delta = base - root.getFloat("Yaw0");
		int quarter = Math.floorMod(Math.round(delta / 90f), 4);
		Rotation turn = Rotation.values()[quarter];
		int placed = 0;
		ListTag stands = root.getList("Stands", 10);
		for (int i = 0; i < stands.size() && trades.stands.size() < NpcTrades.MAX_STANDS; i++) {
			CompoundTag t = stands.getCompound(i);
			ItemStack result = ItemStack.parseOptional(regs, t.getCompound("R"));
			// Stands without a result are skipped.
			if (result.isEmpty()) continue;
			int entry = -1;
			// Free means an invalid entry with no stand pointing at it.
			for (int j = 0; j < trades.entries.size(); j++)
				if (!trades.entries.get(j).valid() && trades.standFor(j) == null) { entry = j; break; }
			if (entry < 0) break;
			NpcTrades.Entry e = new NpcTrades.Entry();
			e.result = result;
			e.costA = ItemStack.parseOptional(regs, t.getCompound("A"));
			e.costB = ItemStack.parseOptional(regs, t.getCompound("B"));
			// An entry exported without a first cost gets one emerald.
			if (e.costA.isEmpty()) e.costA = new ItemStack(Items.EMERALD);
			e.note = t.getString("Note");
			NpcTrades.Stand s = NpcTrades.Stand.load(t);
			s.entry = entry;
			Vec3 rel = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
			rel = turn(rel, base);
			// Positions are stored relative to the NPC and its facing.
			s.pos = origin.add(rel);
			s.yaw = Mth.wrapDegrees(t.getFloat("Yaw") + base);
			s.frame = false;
			s.block = null;
			if (t.contains("CX")) {
				Vec3 c = new Vec3(t.getDouble("CX"), t.getDouble("CY"), t.getDouble("CZ"));
				c = turn(c, base);
				s.cam = origin.add(c);
				s.camYaw = Mth.wrapDegrees(t.getFloat("CYaw") + base);
			}
			// Put the captured block back, rotated like the layout, and stand on it;
			// if it can't be placed, a lying pose falls back to standing.
			if (t.contains("State")) {
				Vec3 b = new Vec3(t.getDouble("BX"), t.getDouble("BY"), t.getDouble("BZ"));
				BlockPos bp = BlockPos.containing(origin.add(turn(b, base)));
				BlockState st = NbtUtils.readBlockState(level().holderLookup(Registries.BLOCK), t.getCompound("State")).rotate(turn);
				// The captured block is placed only into a replaceable spot. If the block there
				// afterwards matches, the stand binds to it and stands on its center; otherwise a
				// lying look falls back to standing.
				if (level().getBlockState(bp).canBeReplaced() && !st.isAir()) level().setBlock(bp, st, 3);
				if (level().getBlockState(bp).getBlock() == st.getBlock() && !st.isAir()) {
					s.block = bp;
					s.pos = Vec3.atBottomCenterOf(bp);
				} else if ("lie".equals(s.look) || s.look.isEmpty()) {
					s.look = "stand";
				}
			}
			trades.entries.set(entry, e);
			trades.stands.add(s);
			placed++;
		}
		// Imports always switch the shop to the world layout and re-sync the stall.
		trades.layout = NpcTrades.Layout.WORLD;
		syncStall();
		return placed;
	}

	/**
	 * Turns around the vertical axis: (1, 0, 0) by 90° becomes (0, 0, 1).
	 */
	private static Vec3 turn(Vec3 v, float deg) {
		double r = Math.toRadians(deg), c = Math.cos(r), s = Math.sin(r);
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	public NpcTrades getTrades() {
		return trades;
	}

	/**
	 * Clearing the trader lets the NPC linger for at most 20 more ticks.
	 */
	public void setTradingPlayer(@Nullable Player p) {
		tradingPlayer = p;
		if (p == null) talkTicks = Math.min(talkTicks, 20);
	}

	@Nullable public Player getTradingPlayer() {
		return tradingPlayer;
	}

	/**
	 * Built once from all entries and cached until `importPreset` clears it.
	 */
	@Override public MerchantOffers getOffers() {
		if (offers == null) offers = trades.build(offerIndex);
		return offers;
	}

	@Override public void overrideOffers(MerchantOffers o) {
		offers = o;
	}

	/**
	 * Counts the use on both the vanilla offer and the mapped entry. Entry and shop cooldowns mark
	 * offers out of stock and resend the list. Order offers turn the bought results into tickets.
	 */
	@Override public void notifyTrade(MerchantOffer offer) {
		offer.increaseUses();
		if (offers == null) return;
		int i = offers.indexOf(offer);
		if (i < 0 || i >= offerIndex.size()) return;
		int entry = offerIndex.get(i);
		NpcTrades.Entry e = trades.entries.get(entry);
		e.uses++;
		if (!(tradingPlayer instanceof ServerPlayer sp)) return;
		if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.TRADE, "", sp);
		// per-offer cooldown / whole-shop cooldown
		long now = level().getGameTime();
		boolean dirty = false;
		if (e.cooldown > 0) {
			cooldowns.put(cooldownKey(sp, entry), now + e.cooldown * 20L);
			offer.setToOutOfStock();
			dirty = true;
		}
		if (trades.cooldown > 0) {
			cooldowns.put(cooldownKey(sp, -1), now + trades.cooldown * 20L);
			for (MerchantOffer o : offers) o.setToOutOfStock();
			dirty = true;
		}
		// order offers turn the bought marks into tickets and queue the jobs
		if (e.isOrder()) takeOrders(sp, entry, e);
		if (dirty) sp.sendMerchantOffers(sp.containerMenu.containerId, offers, 0, 0, false, false);
	}

	/** Builds the offers for one viewer: conditions, cooldowns and order marks. */
	private MerchantOffers buildOffers(Player viewer) {
		long now = level().getGameTime();
		long shopWait = cooldownLeft(viewer, -1, now);
		return trades.build(offerIndex, i -> test(trades.entries.get(i).condition, viewer), i -> shopWait > 0 || cooldownLeft(viewer, i, now) > 0, (i, r) -> {
			NpcTrades.Entry e = trades.entries.get(i);
			if (!e.isOrder()) return r;
			// mark the order's result so the bought items can be found afterwards
			CompoundTag tag = new CompoundTag();
			tag.putUUID("Npc", getUUID());
			tag.putInt("Entry", i);
			CustomData.update(DataComponents.CUSTOM_DATA, r, t -> t.put(ORDER_MARK, tag));
			r.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("msg.forbiddennpc.order.lore", time((long) e.craft * 20)).withStyle(ChatFormatting.GOLD))));
			return r;
		});
	}

	/**
	 * "uuid#3" for an entry, "uuid#-1" for the whole shop.
	 */
	private static String cooldownKey(Player player, int entry) {
		return player.getUUID() + "#" + entry;
	}

	/** Per-player counts, cooldowns and haggled prices keyed by a trade row that moved follow it;
	 * the whole shop's cooldown (row -1) stays. */
	public void tradeMoved(java.util.function.IntUnaryOperator moved) {
		rekey(bought, moved);
		rekey(cooldowns, moved);
		rekey(haggled, moved);
	}

	/**
	 * The number after the last '#' is remapped: "u#3" with 3→5 becomes "u#5", and "u#-1" stays.
	 */
	private static <V> void rekey(Map<String, V> map, java.util.function.IntUnaryOperator moved) {
		Map<String, V> out = new HashMap<>();
		map.forEach((key, value) -> {
			int hash = key.lastIndexOf('#'), entry = Integer.parseInt(key.substring(hash + 1));
			out.put(entry < 0 ? key : key.substring(0, hash + 1) + moved.applyAsInt(entry), value);
		});
		map.clear();
		map.putAll(out);
	}

	/** Ticks left on a cooldown at the given game time, 0 when none. */
	private long cooldownLeft(Player player, int entry, long now) {
		Long end = cooldowns.get(cooldownKey(player, entry));
		return end == null ? 0L : Math.max(0L, end - now);
	}

	/** A countdown like 4:07, or 1:04:07 from an hour on. */

	public static String time(long ticks) {
		// Ticks round up to whole seconds: 8290 ticks gives 415 s, "6:55"; 72000 ticks gives
		// "1:00:00". Negative input shows "0:00".
		long s = Math.max(0, (ticks + 19) / 20);
		return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	/** Whether the stack carries this NPC's order mark for the given entry. */
	private boolean isOrderMark(ItemStack r, int entry) {
		// True only for a stack marked by this NPC for exactly this entry.
		if (r.isEmpty()) return false;
		CustomData cd = r.get(DataComponents.CUSTOM_DATA);
		if (cd == null || !cd.contains(ORDER_MARK)) return false;
		CompoundTag tag = cd.copyTag().getCompound(ORDER_MARK);
		return tag.hasUUID("Npc") && tag.getUUID("Npc").equals(getUUID()) && tag.getInt("Entry") == entry;
	}

	/**
	 * Every marked stack in the inventory and on the cursor becomes one ticket covering count /
	 * result size (at least 1), with one job per unit: 6 marked items with a result size of 2 give
	 * 3 jobs. With nothing found it returns quietly.
	 */
	private void takeOrders(ServerPlayer sp, int entry, NpcTrades.Entry e) {
		int qty = 0;
		int deliver = Math.max(1, e.result.getCount());
		Inventory inv = sp.getInventory();
		for (int s = 0; s < inv.getContainerSize(); s++) {
			ItemStack r = inv.getItem(s);
			if (isOrderMark(r, entry)) {
				int q = Math.max(1, r.getCount() / deliver);
				qty += q;
				inv.setItem(s, OrderTicketItem.create(this, entry, e.result, q));
			}
		}
		ItemStack carried = sp.containerMenu.getCarried();
		if (isOrderMark(carried, entry)) {
			int q = Math.max(1, carried.getCount() / deliver);
			qty += q;
			sp.containerMenu.setCarried(OrderTicketItem.create(this, entry, e.result, q));
		}
		if (qty == 0) return;
		long done = 0;
		for (int i = 0; i < qty; i++) done = addJob(sp, entry, e);
		sp.containerMenu.broadcastChanges();
		sp.displayClientMessage(Component.translatable("msg.forbiddennpc.order.taken", getDisplayName(), e.result.getHoverName(), time(done - level().getGameTime())), false);
		syncOrders(sp);
	}

	/** Last active-orders signature synced to each player, so unchanged lists are not resent. */
	private final Map<UUID, String> orderSig = new HashMap<>();

	/** Send this player the NPC's current active orders. */
	private void syncOrders(ServerPlayer sp) {
		// Direct errands are left out. Each order shows PICKUP when tried, WAIT when queued,
		// HANDOVER when the NPC waits at the origin, or the job state. A signature of states and
		// ready times skips resending identical lists.
		UUID u = sp.getUUID();
		ListTag list = new ListTag();
		StringBuilder sig = new StringBuilder();
		for (Job j : jobs) {
			if (!j.player.equals(u) || j.direct) continue;
			String st = j.tried ? "PICKUP" : (j != current ? "WAIT" : (jobState == JobState.DELIVER && handWaiting ? "HANDOVER" : jobState.name()));
			CompoundTag t = new CompoundTag();
			t.put("Item", j.result.saveOptional(registryAccess()));
			t.putLong("Start", j.start);
			t.putLong("Ready", j.readyAt);
			t.putString("State", st);
			list.add(t);
			sig.append(st).append(j.readyAt).append(';');
		}
		String s = sig.toString();
		if (s.equals(orderSig.get(u))) return; // nothing changed since last sync
		if (s.isEmpty()) orderSig.remove(u); else orderSig.put(u, s);
		CompoundTag root = new CompoundTag();
		root.put("Orders", list);
		root.putString("Npc", getName().getString());
		PacketDistributor.sendToPlayer(sp, new InfoPayload("orders:" + getId(), root));
	}

	/** Re-sync orders to every player with jobs or a synced list. */
	private void syncAllOrders() {
		// Covers players who still have jobs and players who got a list before, so emptied lists
		// reach them too; offline players are skipped.
		Set<UUID> who = new HashSet<>(orderSig.keySet());
		for (Job j : jobs) who.add(j.player);
		for (UUID u : who) if (level().getPlayerByUUID(u) instanceof ServerPlayer sp) syncOrders(sp);
	}

	/** Queue an order — it is finished at readyAt. Returns that game time. */
	private long addJob(ServerPlayer sp, int entry, NpcTrades.Entry e) {
		// Orders queue one after another, starting after the latest pending ready time: at time
		// 1000 with one order ready at 1400, a 10-second craft starts at 1400 and is ready at
		// 1600. Errands with a target use their own time instead of the craft time.
		long at = level().getGameTime();
		for (Job j : jobs) if (!j.tried && j.readyAt != Long.MAX_VALUE) at = Math.max(at, j.readyAt);
		Job j = new Job();
		j.player = sp.getUUID();
		j.name = sp.getGameProfile().getName();
		j.entry = entry;
		j.result = e.result.copy();
		j.work = (e.errand.isSet() && e.errand.target() != null ? e.errand.time : e.craft) * 20;
		j.readyAt = at + j.work;
		j.start = at;
		if (e.errand.isSet()) j.errand = e.errand.copy();
		if (jobs.size() >= 200) jobs.remove(0);
		jobs.add(j);
		// Forgetting the signature forces the next sync to send the new list.
		orderSig.remove(sp.getUUID());
		return j.readyAt;
	}

	/** True while a job, a script or a hold keeps the NPC occupied. */
	private boolean jobBusy() { return jobState != JobState.IDLE || scripts.holds() || heldTicks > 0; }

	/** Holds the NPC still for at least the given ticks. */
	public void holdFor(int ticks) {
		// Stops navigation only when a new hold begins; a longer request extends the hold and a
		// shorter one never shortens it.
		if (heldTicks <= 0) {
			getNavigation().stop();
		}
		heldTicks = Math.max(heldTicks, ticks);
	}

	/**
	 * Public view used by other code: talking, working, held, scripted or trading.
	 */
	public boolean busy() { return talkTicks > 0 || jobBusy() || tradingPlayer != null; }

	/** The first job that has not been tried yet. */
	@Nullable
	private Job activeJob() {
		// Jobs are served in queue order; tried ones wait for the player to collect them.
		for (Job j : jobs) if (!j.tried) return j;
		return null;
	}

    // ── 직업: 맡긴 채집/제작을 마치고 고객에게 되돌아온다 ──
    private void tickJobs() {
        // Order lists are resynced once a second while there are jobs or previously synced
        // players.
        if (tickCount % 20 == 7 && (!jobs.isEmpty() || !orderSig.isEmpty())) syncAllOrders();
        // Jobs pause while the merchant screen is open or the NPC is dead.
        if (tradingPlayer != null || dead) return; // 거래 중에는 일을 멈춘다
        if (jobState == JobState.IDLE && activeJob() == null) return;

        long now = level().getGameTime();
        // The stored job is used only while it is still queued; delivery from a click or the
        // 200-job cap may have removed it, and then the next job is chosen.
        Job current = this.current != null && jobs.contains(this.current) ? this.current : null;
        jobTicks++;
        if (current == null && (jobState == JobState.GOING || jobState == JobState.WORKING
                || jobState == JobState.RETURN || jobState == JobState.DELIVER)) {
            nextJob();
            return;
        }
        switch (jobState) {
            case IDLE -> startJob();
            case GOING -> { // 시설로 걷는다
                // A route walk finishes before work begins; otherwise the navigator heads for the
                // place.
                if (jobWalk != null) {
                    if (tickWalk()) beginWork();
                    break;
                }
                Vec3 place = jobPlace(current);
                // After 5 stuck seconds the NPC teleports to the place. Within 1 block, or after
                // 600 ticks, work begins anyway, snapping to the spot when within 2 blocks.
                if (place != null && stuck()) teleportTo(place.x, place.y, place.z);
                if (place == null || position().distanceToSqr(place) < 1.0 || jobTicks > 600) {
                    if (place != null && position().distanceToSqr(place) < 4.0) setPos(place.x, place.y, place.z);
                    beginWork();
                } else if (getNavigation().isDone()) {
                    getNavigation().moveTo(place.x, place.y, place.z, walkModifier(1.0F));
                }
            }
            case WORKING -> { // 일감이 다 찰 때까지
                if (current == null) { finishJobs(); break; }
                String anim = jobAnim(current);
                // The work animation is restarted every 100 ticks if something replaced it, except
                // during talks and for names containing "@".
                if (talkTicks <= 0 && jobTicks % 100 == 0 && !anim.isEmpty()
                        && !anim.equals(getAnimation()) && !anim.contains("@"))
                    playAnimation(anim, AnimSource.JOB);
                // 일하는 동안 바라볼 곳을 고정한다
                if (current.errand != null && current.errand.face != null)
                    faceLock = Vec3.atCenterOf(current.errand.face);
                else if ((current.errand == null || current.errand.target() == null) && trades.workFace != null)
                    faceLock = Vec3.atCenterOf(trades.workFace);
                // Work continues until the ready time.
                if (now < current.readyAt) break;
                stopAnimation(AnimSource.JOB);
                entityData.set(DATA_WORK, "");
                Player owner = level().getPlayerByUUID(current.player);
                // The job is marked tried when the patron is offline, dead, 48 or more blocks
                // away, or, for orders, no longer holds a ticket.
                if (!(owner instanceof ServerPlayer sp) || !owner.isAlive()
                        || distanceToSqr(owner) >= 48.0 * 48.0
                        || (!current.direct && !hasTicket(sp, current.entry))) {
                    current.tried = true; // 고객이 없거나 멀다 — 다음 일감으로
                    nextJob();
                } else {
                    deliverTo = owner.getUUID();
                    // More than 2.5 blocks from where the job began, the NPC walks back first,
                    // retracing the errand route in reverse when it had one.
                    boolean far = jobOrigin != null && position().distanceToSqr(jobOrigin) > 2.5 * 2.5;
                    jobState = far ? JobState.RETURN : JobState.DELIVER;
                    List<Waypoint> ret = current.errand == null ? List.of() : current.errand.wayPoints();
                    if (far && ret.size() > 1) { // 다닌 길을 거꾸로 되짚는다
                        java.util.List<Waypoint> back = new java.util.ArrayList<>();
                        for (int i = ret.size() - 2; i >= 0; i--) back.add(new Waypoint(ret.get(i).pos));
                        back.add(new Waypoint(jobOrigin));
                        walkVia(back);
                    }
                    handWaiting = false;
                    jobTicks = 0;
                    // The result is shown in hand unless the errand turned holding off.
                    if (current.errand == null || current.errand.hold) holdItem(current.result);
                }
            }
            case RETURN -> { // 일을 맡았던 자리로 돌아온다
                if (jobWalk != null) {
                    if (tickWalk()) { jobState = JobState.DELIVER; jobTicks = 0; }
                    break;
                }
                Vec3 o = jobOrigin;
                // Within 1.2 blocks, or after 600 ticks (teleporting then), the NPC switches to
                // delivery.
                if (o == null || position().distanceToSqr(o) < 1.2 * 1.2 || jobTicks > 600) {
                    getNavigation().stop();
                    if (o != null && jobTicks > 600) teleportTo(o.x, o.y, o.z);
                    jobState = JobState.DELIVER;
                    jobTicks = 0;
                } else {
                    if (stuck()) teleportTo(o.x, o.y, o.z);
                    if (getNavigation().isDone()) getNavigation().moveTo(o.x, o.y, o.z, walkModifier(1.0F));
                }
            }
            case DELIVER -> { // 플레이어에게 결과물을 건넨다
                Player owner = deliverTo == null ? null : level().getPlayerByUUID(deliverTo);
                // Delivery gives up after 1800 ticks or when the patron is gone, marking the job
                // tried for later pickup.
                if (current == null || owner == null || !owner.isAlive() || jobTicks > 1800) {
                    if (current != null) current.tried = true;
                    nextJob();
                    break;
                }
                getLookControl().setLookAt(owner, 30, 30);
                // 고객이 일을 맡긴 자리 근처에 있으면 다가가 건넨다
                Vec3 at = jobOrigin != null ? jobOrigin : position();
                // A patron within 6 blocks of the job's origin is approached and handed the result
                // at 2.5 blocks. Otherwise the NPC sends one message and waits near the origin.
                boolean near = owner.position().distanceToSqr(at) < 6.0 * 6.0;
                if (distanceToSqr(owner) < 2.5 * 2.5) {
                    getNavigation().stop();
                    if (owner instanceof ServerPlayer sp && !deliver(sp, current))
                        current.tried = true; // 건네지 못했다 — 다음 주문으로
                    handWaiting = false;
                    nextJob();
                } else if (near) {
                    handWaiting = false;
                    if (jobTicks % 10 == 1) getNavigation().moveTo(owner, walkModifier(1.0F));
                } else { // 고객이 범위 안에 다시 들 때까지 결과물을 들고 기다린다
                    if (!handWaiting && owner instanceof ServerPlayer sp) sp.displayClientMessage(
                            Component.translatable("msg.forbiddennpc.order.come", getDisplayName(), current.result.getHoverName()), false);
                    handWaiting = true;
                    if (position().distanceToSqr(at) > 1.5 * 1.5) {
                        if (jobTicks % 20 == 1) getNavigation().moveTo(at.x, at.y, at.z, walkModifier(1.0F));
                    } else getNavigation().stop();
                }
            }
            case BACK -> { // 원위치로 돌아온다
                // With a patrol path the NPC rejoins it through `tickPath` instead of walking
                // home.
                if (path.segmentCount() > 0) { // 순찰로가 있으면 그리로 복귀한다
                    returning = true;
                    jobState = JobState.IDLE;
                    break;
                }
                if (home != null && stuck()) teleportTo(home.x, home.y, home.z);
                // Within 1.5 blocks of home, or after 600 ticks, the job cycle ends.
                if (home == null || position().distanceToSqr(home) < 1.5 * 1.5 || jobTicks > 600) {
                    getNavigation().stop();
                    jobState = JobState.IDLE;
                } else {
                    if (jobTicks % 20 == 1 && getNavigation().isDone())
                        getNavigation().moveTo(home.x, home.y, home.z, walkModifier(1.0F));
                }
            }
        }
    }

    // ── 일과: 시각·날씨에 정한 곳으로 간다 — 일과가 없으면 평소 방식 그대로 ──
    public NpcSchedule getSchedule() { return schedule; }

    /**
     * Entry forced by `testSchedule`, used instead of the time-based one while `schedForceTicks`
     * lasts.
     */
    private @Nullable NpcSchedule.Entry schedForce;
    private int schedForceTicks;

    /** 일정표를 손보았다 — 지금 따라 서 있는 항목을 잊어 바뀐 일정이 즉시 적용된다 */
    public void scheduleChanged() {
        // The active beat and any forced test entry are dropped, so the next schedule tick picks
        // the edited entry.
        leaveSchedule();
        schedForce = null;
        schedForceTicks = 0;
    }

    /** 이 항목대로 1분간 돈다 */
    public void testSchedule(int index) {
        // Forces one entry for 1200 ticks; invalid indices are ignored.
        if (index < 0 || index >= schedule.entries.size()) return;
        leaveSchedule();
        schedForce = schedule.entries.get(index);
        schedForceTicks = 60 * 20;
    }
    /**
     * Reused STAND entry at home that replaces outdoor beats while it rains.
     */
    private final NpcSchedule.Entry rainStand = new NpcSchedule.Entry();
    /**
     * Route for the active entry's way points; null when the entry has none or after arrival.
     */
    private @Nullable com.veltalio.forbiddennpc.path.NpcPath schedWalk;
    /**
     * Separate follower so schedule walks keep the patrol path's progress.
     */
    private final com.veltalio.forbiddennpc.path.PathFollower schedFollow
            = new com.veltalio.forbiddennpc.path.PathFollower();

    /**
     * `schedStep` indexes the entry's route during navigator walks; `schedWander` counts schedule
     * ticks (one per second) between wander moves.
     */
    private int schedStep, schedWander;
    /**
     * Ticks accumulated toward the next random chatter line.
     */
    private int chatTimer;
    /**
     * Walk modes: 2 loops, 1 goes back and forth, 0 goes once. The NPC's point facing is cleared
     * before the walk.
     */
    private void startSchedWalk(NpcSchedule.Entry e) {
        com.veltalio.forbiddennpc.path.NpcPath walk = new com.veltalio.forbiddennpc.path.NpcPath();
        // 항목의 걸음 방식을 따른다
        walk.setMode(e.walk == 2 ? com.veltalio.forbiddennpc.path.NpcPath.Mode.LOOP
                : e.walk == 1 ? com.veltalio.forbiddennpc.path.NpcPath.Mode.PINGPONG
                : com.veltalio.forbiddennpc.path.NpcPath.Mode.ONCE);
        java.util.List<com.veltalio.forbiddennpc.path.Waypoint> pts = e.wayPoints();
        // 한 번만 가는 길이면 도착지의 멈춤·애니·시선을 지운다 — 도착 처리가 맡는다
        if (e.walk == 0) {
            com.veltalio.forbiddennpc.path.Waypoint last = pts.get(pts.size() - 1);
            last.waitTicks = 0; last.anim = ""; last.face = null;
        }
        for (com.veltalio.forbiddennpc.path.Waypoint w : pts) walk.add(w);
        schedWalk = walk;
        schedFollow.reset();
        pointFace = null;
    }

    /**
     * The flag is cleared first so `travel` only suppresses physics on ticks that step the NPC
     * here.
     */
    private void tickSchedWalk() {
        schedFollowing = false;
        // 일·대화·전투·거래·클립 중에는 멈춘다
        if (schedWalk == null || schedEntry == null || schedArrived || jobBusy() || talkTicks > 0
                || getTarget() != null || tradingPlayer != null || playingClip()) return;
        schedFollow.clamp(schedWalk);
        Vec3 at = schedWalk.positionAt(schedFollow.segment, schedFollow.distance);
        double dx = at.x - getX(), dz = at.z - getZ();
        // 멀거나 층이 다르면 내비게이션으로 경로 위 지점까지 간다
        if (dx * dx + dz * dz > 1.5 * 1.5 || Math.abs(at.y - getY()) > 2.5) {
            if (stuck()) teleportTo(at.x, at.y, at.z);
            if (getNavigation().isDone() || tickCount % 20 == 0)
                getNavigation().moveTo(at.x, at.y, at.z, walkModifier(1.0F));
            return;
        }
        getNavigation().stop(); schedFollowing = true;
        // At the end of the route the NPC arrives at the entry's place, or at the last way point
        // when it has none.
        if (tickWalk(schedWalk, schedFollow)) {
            Vec3 dest = schedEntry.place != null ? schedEntry.place : schedWalk.get(schedWalk.size() - 1).pos;
            schedWalk = null; schedFollowing = false;
            arrive(schedEntry, dest);
        }
    }

    /**
     * Runs once a second. Manual clip playback and an empty schedule clear the beat, and jobs,
     * talks and fights postpone it.
     */
    private void tickSchedule() {
        // 클립 재생 중에는 일정을 비켜선다
        if (clipPlay && clip != null) {
            if (schedEntry != null) leaveSchedule();
            return;
        }
        if (schedule.isEmpty()) {
            if (schedEntry != null) leaveSchedule();
            return;
        }
        if (jobBusy() || talkTicks > 0 || getTarget() != null) return; // 일감·대화·전투가 일정에 우선한다
        // 시험 항목은 1분이 지나면 접는다 (20틱마다 불린다)
        if (schedForceTicks > 0 && (schedForceTicks -= 20) <= 0) {
            schedForce = null;
        }
        NpcSchedule.Entry active = schedForce != null
                ? schedForce : schedule.active(level().getDayTime());
        // 비가 오면 밖을 도는 일정 대신 원위치에 선다
        boolean outdoor = active != null && (active.kind == NpcSchedule.Kind.PATH
                || active.kind == NpcSchedule.Kind.WANDER
                || active.walk != 0);
        // Rain swaps outdoor beats for standing at home, but not for a forced test entry.
        if (schedule.rainHome && schedForce == null && active != null && level().isRaining() && outdoor) {
            rainStand.kind = NpcSchedule.Kind.STAND;
            rainStand.place = home;
            active = rainStand;
        }
        // FREE behaves like no entry: the NPC stops patrolling and walks home.
        if (active != null && active.kind == NpcSchedule.Kind.FREE) active = null;
        if (active == null) {
            if (schedEntry != null) leaveSchedule();
            // 일정이 없으면 원위치로 돌아간다
            walking = false;
            if (home != null && position().distanceToSqr(home) > 1.5 * 1.5 && getNavigation().isDone())
                getNavigation().moveTo(home.x, home.y, home.z, walkModifier(1.0F));
            return;
        }
        // A new beat says its line and starts its walking mode and clip. Patrol beats without
        // their own route resume the normal patrol, and every other kind switches the patrol off.
        if (active != schedEntry) {
            leaveSchedule();
            schedEntry = active;
            schedArrived = false; schedStep = 0;
            if (!active.say.isEmpty()) say(active.say);
            // 꺾인 길 없는 순찰 일정이면 평소 순찰로를 돈다
            walking = active.kind == NpcSchedule.Kind.PATH && active.way.size() < 2;
            if (walking && path.segmentCount() > 0) returning = true;
            if (active.kind == NpcSchedule.Kind.CLIP)
                setClipSched(true);
        }
        if (active == null || active.kind == NpcSchedule.Kind.CLIP) return;
        if (active.way.size() >= 2) { // 길을 걸어간다 (웨이포인트마다 멈춤)
            if (schedWalk == null && !schedArrived) startSchedWalk(active);
        } else if (active.kind == NpcSchedule.Kind.PATH)
            return; // 순찰은 평소 순찰이 맡는다
        // Arrived wanderers pick a spot within ±5 blocks of the target, home or position every 4–9
        // seconds and walk there at 80% speed.
        if (schedArrived) {
            if (active.kind == NpcSchedule.Kind.WANDER && --schedWander <= 0) {
                schedWander = 4 + getRandom().nextInt(6);
                Vec3 c = active.target() != null ? active.target() : (home != null ? home : position());
                Vec3 spot = c.add(getRandom().nextInt(11) - 5, 0, getRandom().nextInt(11) - 5);
                getNavigation().moveTo(spot.x, spot.y, spot.z, walkModifier(0.8F));
            }
            return;
        }
        if (schedWalk != null) return; // 경로를 걷는 중 — 도착은 tickSchedWalk가 판정한다
        // 경유지를 차례로 걷는다
        if (schedStep < active.route.size() - (active.place == null ? 1 : 0)) {
            Vec3 wp = active.route.get(schedStep);
            if (position().distanceToSqr(wp) < 1.6 * 1.6) schedStep++;
            else {
                if (stuck()) teleportTo(wp.x, wp.y, wp.z);
                if (getNavigation().isDone()) getNavigation().moveTo(wp.x, wp.y, wp.z, walkModifier(1.0F));
            }
            return;
        }
        Vec3 dest = active.target() != null ? active.target() : home;
        // 1.2 is a squared distance, so arrival counts within about 1.1 blocks.
        if (dest == null || position().distanceToSqr(dest) < 1.2) {
            getNavigation().stop();
            arrive(active, dest);
        } else {
            if (stuck()) teleportTo(dest.x, dest.y, dest.z);
            if (getNavigation().isDone()) getNavigation().moveTo(dest.x, dest.y, dest.z, walkModifier(1.0F));
        }
    }

    /**
     * Except for wanderers the NPC is snapped onto the destination. Facing is set at once, and the
     * pose or animation follows the kind: SIT defaults to "sit", WORK to "hammer", SLEEP uses the
     * sleeping pose.
     */
    private void arrive(NpcSchedule.Entry e, @Nullable Vec3 dest) {
        schedArrived = true;
        // 방황 외에는 정한 자리에 바로 세운다
        if (dest != null && e.kind != NpcSchedule.Kind.WANDER)
            setPos(dest.x, dest.y, dest.z);
        if (e.face != null) { // 문·자리를 마주본다
            Vec3 d = net.minecraft.world.phys.Vec3.atCenterOf(e.face).subtract(position());
            float y = (float) (net.minecraft.util.Mth.atan2(d.z, d.x) * (180 / Math.PI)) - 90f;
            setYRot(y); yBodyRot = y; yHeadRot = y;
        }
        switch (e.kind) {
            case SIT -> playAnimation(e.anim.isEmpty() ? "sit" : e.anim, AnimSource.SCHEDULE);
            case SLEEP -> setPose(net.minecraft.world.entity.Pose.SLEEPING);
            case WORK -> playAnimation(e.anim.isEmpty() ? "hammer" : e.anim, AnimSource.SCHEDULE);
            default -> { if (!e.anim.isEmpty()) playAnimation(e.anim, AnimSource.SCHEDULE); }
        }
    }

    /**
     * Ends the beat's animation, sleeping pose, clip playback and any point animation of its
     * route, then forgets the beat.
     */
    private void leaveSchedule() {
        stopAnimation(AnimSource.SCHEDULE);
        if (hasPose(net.minecraft.world.entity.Pose.SLEEPING)) setPose(net.minecraft.world.entity.Pose.STANDING);
        if (schedEntry != null && schedEntry.kind == NpcSchedule.Kind.CLIP)
            setClipSched(false);
        if (schedWalk != null) { stopAnimation(AnimSource.POINT); pointFace = null; } // 짚기 팔이 끝난 자리에 남지 않게
        schedWalk = null; schedFollowing = false; schedEntry = null; schedArrived = false;
    }

    /**
     * Lying means the vanilla sleeping pose, set by SLEEP schedule beats.
     */
    public boolean isLying() { return hasPose(net.minecraft.world.entity.Pose.SLEEPING); }

    /**
     * The first random line is due after 400 ticks.
     */
    private int chatNext = 400;
    /** 대기 중인 대사: {남은 틱, 들을 상대 이름, 대사} */
    private final java.util.List<Object[]> chatQueue = new java.util.ArrayList<>();

    /** 가끔 대사를 읊는다 — 근처에 플레이어가 있을 때만 */
    private void tickChatter() {
        // Queued pieces count down every tick and are spoken in order; no new line is picked while
        // the queue is not empty.
        if (!chatQueue.isEmpty()) { // 앞줄의 지연이 지나면 다음 대사를 읊는다
            Object[] head = chatQueue.get(0);
            int left = (int) head[0] - 1;
            head[0] = left;
            if (left <= 0) { chatQueue.remove(0); speakAs((String) head[1], (String) head[2]); }
            return;
        }
        // Picking runs once a second and not while talking or lying.
        if (tickCount % 20 != 0 || behavior.chatter.isBlank() || talkTicks > 0 || isLying()) return;
        chatTimer += 20;
        if (chatTimer < chatNext) return;
        // Without a player within 14 blocks the timer stays full and the line waits.
        if (level().getNearestPlayer(this, 14) == null) return; // 보는 사람이 없으면 다음에
        chatTimer = 0;
        // The next interval is the configured seconds ±25%: 30 seconds gives 450–750 ticks.
        chatNext = (int) (behavior.chatterEvery * 20 * (0.75 + getRandom().nextFloat() * 0.5));
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String ln : behavior.chatter.split("\n")) if (!ln.isBlank()) lines.add(ln.trim());
        if (lines.isEmpty()) return;
        String line = lines.get(getRandom().nextInt(lines.size()));
        int accum = 1; // 첫 줄은 곧바로 읊는다
        // A line can be split into pieces with ">>". Each piece after the first waits 50 ticks
        // plus 2 per character of the previous piece, at most 110: after a 20-character piece the
        // next comes 90 ticks later.
        for (String raw : line.split(">>")) {
            String t = raw.trim();
            // "@이름: 텍스트" — 말할 상대를 지목한다
            String to = null;
            // "@Anna: hello" sends "hello" to the nearby NPC named Anna.
            if (t.startsWith("@") && t.indexOf(':') > 1) { to = t.substring(1, t.indexOf(':')).trim(); t = t.substring(t.indexOf(':') + 1).trim(); }
            if (!t.isEmpty()) chatQueue.add(new Object[]{accum, to, t});
            accum = 50 + Math.min(60, t.length() * 2); // 두 줄 사이는 숨 고르는 간격
        }
    }

    /** @이름 대사는 근처의 그 이름 NPC가 말한다 — 없으면 직접 말한다 */
    private void speakAs(@Nullable String listener, String line) {
        // The named NPC within 16 blocks speaks the line, matching its name case-insensitively
        // without formatting codes, and the two look at each other; with no match the speaker says
        // it.
        if (listener != null) {
            for (NpcEntity other : level().getEntitiesOfClass(NpcEntity.class, getBoundingBox().inflate(16))) {
                // 서식 코드를 뗀 이름으로 맞춘다
                String nm = net.minecraft.ChatFormatting.stripFormatting(other.getName().getString());
                if (other != this && nm != null && nm.equalsIgnoreCase(listener)) {
                    other.say(line);
                    other.getLookControl().setLookAt(this, 30, 30); // 대답하는 쪽이 이쪽을 돌아본다
                    getLookControl().setLookAt(other, 30, 30);
                    return;
                }
            }
        }
        say(line);
    }

    /**
     * `stuckAt` is where the NPC stood at the last check; `stuckTicks` counts how long it has
     * stayed within 0.3 blocks of it.
     */
    private Vec3 stuckAt = Vec3.ZERO;
    private int stuckTicks;

    private int routeStep;

    /** 5초 동안 거의 움직이지 못했으면 true (20틱마다 검사) */
    private boolean stuck() {
        // Only checked on ticks divisible by 20, adding 20 per check; five checks in place make
        // 100 and return true once, then the count restarts.
        if (tickCount % 20 != 0) return false;
        if (position().distanceToSqr(stuckAt) < 0.3 * 0.3) stuckTicks += 20;
        else { stuckTicks = 0; stuckAt = position(); }
        if (stuckTicks >= 100) { stuckTicks = 0; return true; }
        return false;
    }

    /**
     * The held result is put away before the next job starts, or the cycle winds down.
     */
    private void nextJob() {
        restoreHand();
        if (activeJob() != null) startJob();
        else finishJobs();
    }

    /**
     * The origin is kept from the first job of a run, so RETURN leads back to where the first
     * order began.
     */
    private void startJob() {
        jobTicks = 0;
        routeStep = 0;
        jobWalk = null;
        if (jobOrigin == null) jobOrigin = position();
        current = activeJob();
        Vec3 place = jobPlace(current);
        List<Waypoint> way = current != null && current.errand != null ? current.errand.wayPoints() : List.of();
        boolean walk = way.size() > 1;
        // Work begins on the spot with no place, or with no route and the place within one block.
        if (place == null || (!walk && position().distanceToSqr(place) <= 1.0)) beginWork();
        else {
            jobState = JobState.GOING;
            if (walk) {
                // 마지막 웨이포인트의 멈춤·애니·시선을 지운다 — 일은 도착 후에 시작한다
                Waypoint end = way.get(way.size() - 1);
                end.waitTicks = 0; end.anim = ""; end.face = null; end.lookYaw = Float.NaN;
                walkVia(way);
            } else getNavigation().moveTo(place.x, place.y, place.z, walkModifier(1.0F));
        }
    }

    /**
     * The vanilla merchant hooks for trade updates, experience and progress bars are not used
     * here.
     */
    @Override
    public void notifyTradeUpdated(ItemStack stack) {}

    @Override
    public int getVillagerXp() {
        return 0;
    }

    @Override
    public void overrideXp(int xp) {}

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.EXPERIENCE_ORB_PICKUP;
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide;
    }

    /** Plays an animation started manually; synched through DATA_ANIM and DATA_ANIM_START. */
    public void playAnimation(String anim) { playAnimation(anim, AnimSource.MANUAL); }

    /**
     * A null name plays nothing; an empty name records the source as NONE so later stops do
     * nothing.
     */
    public void playAnimation(String anim, AnimSource source) {
        entityData.set(DATA_ANIM, anim == null ? "" : anim);
        entityData.set(DATA_ANIM_START, (int) level().getGameTime());
        animSource = (anim == null || anim.isEmpty()) ? AnimSource.NONE : source;
    }

    /** Stop the animation, but only one this source started. */
    public void stopAnimation(AnimSource source) {
        if (animSource == source && !getAnimation().isEmpty()) playAnimation("", AnimSource.NONE);
    }

    /**
     * Stops whatever plays, regardless of source.
     */
    public void stopAnimation() { playAnimation(""); }

    public String getFadeAnimation() { return fadeAnim; }

    public int getFadeAnimationStart() { return fadeAnimStart; }

    public long getFadeTime() { return fadeAt; }

    /**
     * Gesture shown while talking and the game time it was set; the -10000 start makes it expired
     * from the beginning.
     */
    private String talkGest = "";
    private long talkGestAt = -10_000L;

    /** Gesture shown while talking; it expires 200 ticks after it was set. */
    public void talkGesture(String gesture) {
        // Null clears the gesture.
        talkGest = gesture == null ? "" : gesture;
        talkGestAt = level().getGameTime();
    }

    public String getTalkGesture() {
        // A gesture older than 200 ticks reads as empty.
        return level().getGameTime() - talkGestAt > 200 ? "" : talkGest;
    }

    public long getTalkGestureAt() { return talkGestAt; }

    public String getAnimation() { return entityData.get(DATA_ANIM); }

    public int getAnimationStart() { return entityData.get(DATA_ANIM_START); }

    public CompoundTag getStall() { return entityData.get(DATA_STALL); }

    /** Client side only: sets the local stall data. */
    public void setStallLocal(CompoundTag data) {
        if (level().isClientSide) entityData.set(DATA_STALL, data);
    }

    /** Server: keep the synched stock snapshot in step with the trade list,
     * stock and any active deal. */
    public void syncStall() {
        if (level().isClientSide) return;
        com.veltalio.forbiddennpc.server.StallGuard.index(this);
        CompoundTag stall = trades.stallSync(registryAccess(),
            this::globalPct, this::stockLeft, dealIndex());
        if (!stall.equals(entityData.get(DATA_STALL))) entityData.set(DATA_STALL, stall);
    }

    public CompoundTag getCine() { return entityData.get(DATA_CINE); }

    public int animFxOff() { return entityData.get(DATA_FX); }

    public CompoundTag getProp() { return entityData.get(DATA_PROP); }

    public String getIdleAnimation() { return entityData.get(DATA_IDLE); }

    public NpcBehavior getBehavior() { return behavior; }

    public NpcDialog getDialog() { return dialog; }

    /** Apply the behavior settings to the entity's attributes and synched data. */
    public void applyBehavior() {
        setInvulnerable(behavior.invulnerable);
        setBase(Attributes.MAX_HEALTH, behavior.health);
        setBase(Attributes.ATTACK_DAMAGE, behavior.damage);
        setBase(Attributes.SCALE, behavior.scale);
        setBase(Attributes.FOLLOW_RANGE, Math.max(behavior.notice, 4));
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        entityData.set(DATA_IDLE, behavior.idleAnim);
        entityData.set(DATA_PROP, behavior.prop.copy());
        entityData.set(DATA_FX, (behavior.animFx ? 0 : 1) | (behavior.animSounds ? 0 : 2));
        entityData.set(DATA_CINE, behavior.cine.copy());
        entityData.set(DATA_NAME_SCALE, behavior.nameScale);
        entityData.set(DATA_NAME_Y, behavior.nameY);
        entityData.set(DATA_TITLE_SCALE, behavior.titleScale);
        if (!behavior.attackMonsters && !behavior.attackPlayers && !behavior.retaliate) {
            setTarget(null);
        }
    }

    /**
     * Attributes the entity lacks are ignored.
     */
    private void setBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, double v) {
        AttributeInstance inst = getAttribute(attr);
        if (inst != null) inst.setBaseValue(v);
    }

    public NpcPath getPath() { return path; }

    public PathFollower getFollower() { return follower; }

    /**
     * Returns the index the path gave the new point; clients get the path at once.
     */
    public int addPoint(Vec3 pos) {
        int index = path.add(new Waypoint(pos));
        pathChanged();
        return index;
    }

    public void removePoint(int index) {
        path.remove(index);
        pathChanged();
    }

    /**
     * Replacing all points restarts the walk from the beginning.
     */
    public void setPoints(List<Waypoint> points) {
        path.setPoints(points);
        follower.reset();
        pathChanged();
    }

    /**
     * Progress is kept where it still fits the loaded path.
     */
    public void loadPath(CompoundTag tag) {
        path.load(tag);
        follower.clamp(path);
        pathChanged();
    }

    public void clearPath() {
        path.clear();
        follower.reset();
        pathChanged();
    }

    /** Call after any path mutation to refresh both the synched path and the
     * synched progress value. */
    public void pathChanged() {
        path.markDirty();
        follower.clamp(path);
        follower.waitTicks = 0;
        syncPath();
        entityData.set(DATA_PROGRESS, (float) follower.u(path));
    }

    /**
     * The speed travels with the path so clients can read it without a separate field.
     */
    private void syncPath() {
        CompoundTag data = path.save();
        data.putFloat("NpcSpeed", speed);
        entityData.set(DATA_PATH, data);
    }

    public float clientSpeed() { return clientSpeed; }

    /**
     * Progress is not reset, only clamped.
     */
    public void reversePath() {
        List<Waypoint> points = new ArrayList<>(path.points());
        java.util.Collections.reverse(points);
        path.setPoints(points);
        pathChanged();
    }

    /**
     * Each point is dropped to the ground found from 1.5 blocks above it.
     */
    public void groundPath() {
        for (Waypoint p : path.points()) {
            p.pos = new Vec3(p.pos.x, groundY(level(), p.pos.x, p.pos.y + 1.5, p.pos.z), p.pos.z);
        }
        pathChanged();
    }

    public void setAllWaits(int ticks) {
        for (Waypoint p : path.points()) p.waitTicks = ticks;
        pathChanged();
    }

    /**
     * A finished one-way path starts over; otherwise walking resumes where it stopped.
     */
    public void startPath() {
        if (follower.finished) follower.reset();
        walking = true;
    }

    public void stopPath() {
        walking = false;
        follower.waitTicks = 0;
    }

    public void restartPath() {
        follower.reset();
        walking = true;
    }

    public boolean toggleWalking() {
        if (walking) stopPath(); else startPath();
        return walking;
    }

    public boolean isWalking() { return walking; }

    public float getSpeed() { return speed; }

    /**
     * No clamping here; only `importPreset` clamps to 0.1–20.
     */
    public void setSpeed(float value) {
        speed = value;
        if (!level().isClientSide) syncPath();
    }

    public String getSkin() { return entityData.get(DATA_SKIN); }

    public void setSkin(String skin) { entityData.set(DATA_SKIN, skin); }

    public boolean isSlim() { return entityData.get(DATA_SLIM); }

    public void setSlim(boolean slim) { entityData.set(DATA_SLIM, slim); }

    public NpcPose getBasePose() { return base; }

    public void setBasePose(NpcPose pose) {
        // The pose is copied, so later changes to the caller's object do not affect the NPC.
        base = pose.copy();
        entityData.set(DATA_BASE, base.save());
    }

    /**
     * Editor form of the name with '&' codes; empty until `setNpcName` or a loaded save sets it.
     */
    private String rawName = "";

    public void setNpcName(String name) {
        // The raw form keeps '&'; the displayed name is parsed from the original text by `TextFx`.
        rawName = name.replace('§', '&');
        setCustomName(TextFx.parse(name));
        setCustomNameVisible(true);
    }

    // ---- Orders ------------------------------------------------------------
    private void beginWork() {
        jobState = JobState.WORKING;
        jobTicks = 0;
        getNavigation().stop();
        if (current != null) {
            long now = level().getGameTime();
            if (current.direct) {
                current.readyAt = now + Math.max(1, current.errand == null ? 0 : current.errand.time) * 20L;
            } else {
                current.readyAt = now + Math.max(20, current.work);
            }
            entityData.set(DATA_WORK, now + " " + Math.max(now + 1, current.readyAt));
        }
        String anim = jobAnim(current);
        if (!anim.isEmpty()) playAnimation(anim, AnimSource.JOB);
    }

    /** Separate follower for job walks, so the main path's progress is kept. */
    private final PathFollower jobFollow = new PathFollower();

    /** Build a one-shot walk from the current position through the given
     * points, in order, skipping points too close to the previous one. */
    private void walkVia(List<Waypoint> nodes) {
        NpcPath route = new NpcPath();
        route.setMode(NpcPath.Mode.ONCE);
        Vec3 last = position();
        route.add(new Waypoint(last));
        for (Waypoint node : nodes) {
            if (node == null || node.pos == null) continue;
            if (node.pos.distanceToSqr(last) < 0.04 && route.size() > 1) continue;
            node.action = "";
            route.add(node);
            last = node.pos;
        }
        jobWalk = route.size() >= 2 ? route : null;
        jobFollow.reset();
        pointFace = null;
        getNavigation().stop();
    }

    /** Advance the current job walk. True once it is finished or there is none. */
    private boolean tickWalk() {
        // A missing route counts as done.
        if (jobWalk == null) return true;
        boolean done = tickWalk(jobWalk, jobFollow);
        if (done) jobWalk = null;
        return done;
    }

    /** Step a walker along the given path. True when the walk is finished. */
    private boolean tickWalk(NpcPath route, PathFollower f) {
        // Walks pause while talking to someone or fighting.
        if ((talkTicks > 0 && talkTarget != null) || getTarget() != null) return false;
        if (f.waitTicks <= 0) {
            f.clamp(route);
            Vec3 target = route.positionAt(f.segment, f.distance);
            double dx = target.x - getX(), dz = target.z - getZ();
            // More than 1.5 blocks sideways or 2.5 vertically off the route means navigating back;
            // otherwise the navigator is stopped and the NPC steps itself.
            if (dx * dx + dz * dz > 1.5 * 1.5 || Math.abs(target.y - getY()) > 2.5) {
                // Too far from the path: teleport when stuck, otherwise navigate back.
                if (stuck()) teleportTo(target.x, target.y, target.z);
                if (getNavigation().isDone() || tickCount % 20 == 0) {
                    getNavigation().moveTo(target.x, target.y, target.z, walkModifier(1));
                }
                return false;
            }
            if (!getNavigation().isDone()) getNavigation().stop();
            // Simple local avoidance: a solid block ahead → stop and wait.
            Vec3 step = route.positionAt(f.segment, Math.min(route.segmentLength(f.segment), f.distance + 0.5));
            if (blockedAhead(step)) return false;
        }
        // Waypoint waits hold still; a block facing wins over a custom yaw, and the point
        // animation ends with the wait.
        if (f.waitTicks > 0) {
            f.waitTicks--;
            if (pointFace != null) {
                faceLock = Vec3.atCenterOf(pointFace);
            } else if (!Float.isNaN(f.waitYaw)) {
                turnTo(f.waitYaw, 0.25f);
                setYHeadRot(getYRot());
            }
            if (f.waitTicks == 0) {
                stopAnimation(AnimSource.POINT);
                pointFace = null;
            }
            return false;
        }
        // At least 0.5 blocks per second, scaled by the segment's speed; reached
        // waypoints may set a facing, an animation and a wait.
        boolean finished = f.advance(route, Math.max(0.5, speed) / 20.0 * route.speedAt(f.segment),
            (segment, wp) -> {
                pointFace = wp.face;
                if (wp.face != null) {
                    Vec3 aim = Vec3.atCenterOf(wp.face).subtract(wp.pos);
                    f.waitYaw = (float) (net.minecraft.util.Mth.atan2(aim.z, aim.x) * (180 / Math.PI)) - 90.0f;
                    if (f.waitTicks <= 0) f.waitTicks = wp.anim.isEmpty() ? 30 : 60;
                }
                if (!wp.anim.isEmpty()) {
                    playAnimation(wp.anim, AnimSource.POINT);
                    if (f.waitTicks <= 0) f.waitTicks = 60;
                }
            });
        Vec3 moved = route.positionAt(f.segment, f.distance);
        stepTo(moved.x, moved.y, moved.z);
        if (finished) return true;
        return false;
    }

    /**
     * Ends the whole job run: the route, point and work animations, held item, progress display
     * and delivery state are cleared, and the NPC heads home.
     */
    private void finishJobs() {
        jobWalk = null;
        stopAnimation(AnimSource.POINT);
        restoreHand();
        current = null;
        entityData.set(DATA_WORK, "");
        stopAnimation(AnimSource.JOB);
        jobState = JobState.BACK;
        jobTicks = 0;
        deliverTo = null;
        jobOrigin = null;
        handWaiting = false;
    }

    /**
     * A ticket counts only when it names this NPC and the entry.
     */
    private boolean isTicket(net.minecraft.world.item.ItemStack stack, int entry) {
        return stack.getItem() instanceof com.veltalio.forbiddennpc.item.OrderTicketItem
            && com.veltalio.forbiddennpc.item.OrderTicketItem.matches(stack, getUUID(), entry);
    }

    private boolean hasTicket(net.minecraft.server.level.ServerPlayer player, int entry) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isTicket(inv.getItem(i), entry)) return true;
        }
        return false;
    }

    /**
     * Takes one ticket from the first matching slot.
     */
    private boolean takeTicket(net.minecraft.server.level.ServerPlayer player, int entry) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(i);
            if (isTicket(stack, entry)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Orders need a ticket, which is consumed; direct errands need none. The result goes to the
     * inventory or is dropped at the player's feet, the job is removed, and the errand's line is
     * spoken. Direct errands skip the order-done message and the sound when nothing was made.
     */
    private boolean deliver(net.minecraft.server.level.ServerPlayer player, Job job) {
        if (!job.direct && !takeTicket(player, job.entry)) return false;
        restoreHand();
        net.minecraft.world.item.ItemStack result = job.result.copy();
        net.minecraft.network.chat.Component resultName = result.getHoverName();
        if (!job.direct) com.veltalio.forbiddennpc.compat.Compat
            .onOrderReady(this, player, result);
        if (!result.isEmpty() && !player.getInventory().add(result)) {
            player.drop(result, false);
        }
        jobs.remove(job);
        if (job.errand != null && !job.errand.say.isEmpty()) {
            say(job.errand.say.replace("{player}", player.getGameProfile().getName()));
        }
        if (job.direct) {
            if (!trades.giveAnim.isEmpty() && !result.isEmpty())
                playAnimation(trades.giveAnim, AnimSource.MANUAL);
            swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            getLookControl().setLookAt(player, 40.0f, 40.0f);
            if (!result.isEmpty()) {
                level().playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.0f);
            }
            player.containerMenu.broadcastChanges();
            return true;
        }
        if (!trades.giveAnim.isEmpty()) playAnimation(trades.giveAnim, AnimSource.MANUAL);
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        getLookControl().setLookAt(player, 40.0f, 40.0f);
        level().playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.0f);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
            "msg.forbiddennpc.order.done", getDisplayName(), resultName), false);
        return true;
    }

    /** Hand over every finished, non-direct order the player holds a ticket for. */
    private boolean deliverReady(net.minecraft.server.level.ServerPlayer player) {
        long now = level().getGameTime();
        boolean any = false;
        var pending = new java.util.ArrayList<>(jobs);
        for (var job : pending) {
            boolean targeted = job.tried
                || (job == current && (jobState == JobState.RETURN || jobState == JobState.DELIVER));
            if (job.direct || !targeted || job.readyAt > now) continue;
            if (hasTicket(player, job.entry) && deliver(player, job)) any = true;
        }
        // When the job in progress was handed over here, its work animation stops.
        if (any && current != null && !jobs.contains(current)) stopAnimation(AnimSource.JOB);
        return any;
    }

    /**
     * Reports the player's soonest unfinished order as a status message; direct errands and
     * finished orders are ignored.
     */
    private void orderStatus(net.minecraft.server.level.ServerPlayer player) {
        long now = level().getGameTime();
        Job best = null;
        for (var job : jobs) {
            // Only orders of this player that are still in progress, not errands. The soonest ready
            // one is reported.
            if (!job.direct && job.readyAt > now && job.player.equals(player.getUUID())) {
                if (best == null || job.readyAt < best.readyAt) best = job;
            }
        }
        if (best != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "msg.forbiddennpc.order.wait", best.result.getHoverName(),
                time(best.readyAt - now)), true);
        }
    }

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
            // Width scales the box directly; height adds 26% of the head-size difference. Height
            // 1.0 with head size 1.5 gives 1.13.
            return base.scale(look.width, look.height + (look.headSize() - look.height) * 0.26F);
        }
        return base;
    }

    /** Work progress (0–1) and remaining ticks, or null when idle. */
    @Nullable
    public float[] workProgress() {
        // "5000 5200" read at time 5100 gives progress 0.5 and 100 ticks left; null once the end
        // has passed or the text does not parse.
        String raw = entityData.get(DATA_WORK);
        if (raw.isEmpty()) return null;
        String[] parts = raw.split(" ");
        try {
            long start = Long.parseLong(parts[0]);
            long end = Long.parseLong(parts[1]);
            long now = level().getGameTime();
            if (now >= end) {
                return null;
            }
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

    /**
     * Null becomes empty, meaning the player model, and the box is refreshed for the new size.
     */
    public void setModel(String id) {
        entityData.set(DATA_MODEL, id == null ? "" : id);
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
        // The result is cached per id, including a null from a failing id, so the factory runs
        // again only when the id changes; any error from the factory also gives null.
        String id = getModel();
        if (id.isEmpty() && level().isClientSide && autoLook.test(this)) {
            id = autoModel;
        }
        if (id.isEmpty()) {
            disguise = null;
            disguiseId = "";
            return null;
        }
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
        // '&' becomes the section sign before storing.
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
        // Names, greeting and title are converted back to '&'. Curios data is only included when
        // the bridge returns some.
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
        trades.writeShop(data);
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
        // The shift is taken before teleporting, so path points move by the same offset: moving
        // from (0, 64, 0) to (10, 64, 5) shifts every point by (10, 0, 5). Home moves to the new
        // spot, and combat and returning end.
        var shift = pos.subtract(position());
        getNavigation().stop();
        setTarget(null);
        teleportTo(pos.x, pos.y, pos.z);
        home = pos;
        returning = false;
        if (keepPath && path.size() > 0) {
            for (var node : path.points()) {
                node.pos = node.pos.add(shift);
            }
            pathChanged();
        }
    }

    /** Sets yaw, body and head rotation at once. */
    public void face(float yaw) {
        // Sets all three rotations at once so body and head do not lag behind.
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
        // Schedule positions are stored relative to the NPC's position and block, and the path
        // relative to its first point; the live schedule and path are not changed.
        var tag = new CompoundTag();
        var npc = clientData();
        var schedule = new NpcSchedule();
        schedule.load(this.schedule.save());
        for (var entry : schedule.entries) {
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
            shiftPath(pathTag, path.get(0).pos.scale(-1));
        }
        tag.put("Path", pathTag);
        var equipment = new CompoundTag();
        for (var slot : EquipmentSlot.values()) {
            var item = getItemBySlot(slot);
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
        // Position is rounded to two decimals and yaw to whole degrees. Keys in `CODE_SKIP` are
        // removed, and schedule and path are written with absolute positions.
        var tag = new CompoundTag();
        // Positions rounded to 2 decimals.
        var pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getX() * 100) / 100.0));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getY() * 100) / 100.0));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(Math.round(getZ() * 100) / 100.0));
        tag.put("Pos", pos);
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
        // The path and schedule are shifted by minus the origin here because `importPreset` adds
        // the position back, which leaves them where the code placed them. Home becomes the
        // current position.
        var tag = code.copy();
        var origin = position();
        // A code holds absolute positions; undo the shift importPreset applies.
        var prog = tag.getCompound("Path");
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
        importPreset(tag, false);
        if (instance.contains("MissionDesign")) {
            missionDesign = instance.getCompound("MissionDesign").copy();
        }
        home = origin;
    }

    /**
     * Full import at the NPC's current position. {@code keepIdentity} skips the
     * name so a preset overlays an existing NPC without changing its name.
     */
    public void importPreset(CompoundTag preset, boolean keepIdentity) {
        // Missing keys mostly fall back to defaults: the title and greeting become empty, walking
        // turns on, and equipment slots absent from the preset are emptied.
        var npc = preset.getCompound("Npc");
        if (!keepIdentity && npc.contains("Name")) {
            setNpcName(npc.getString("Name"));
        }
        if (npc.contains("ShowName")) {
            setCustomNameVisible(npc.getBoolean("ShowName"));
        }
        setTitle((npc.getString("Title")));
        setGreeting((npc.getString("Greeting")));
        if (npc.contains("Speed")) {
            // Imported speed is clamped to 0.1–20.
            speed = Mth.clamp(npc.getFloat("Speed"), 0.1F, 20.0F);
        }
        walking = !npc.contains("Walking") || npc.getBoolean("Walking");
        if (npc.contains("Behavior")) {
            behavior.load(npc.getCompound("Behavior"));
        }
        dialog.load(npc.getCompound("Dialog"));
        setSkin((preset.getString("Skin")));
        setSlim((preset.getBoolean("Slim")));
        setBasePose(NpcPose.load(preset.getCompound("BasePose")));
        trades.load(preset.getCompound("Trades"), registryAccess());
        offers = null;
        var equipment = preset.getCompound("Equipment");
        for (var slot : EquipmentSlot.values()) {
            setItemSlot(slot, equipment.contains(slot.name())
                    ? ItemStack.parseOptional(registryAccess(), equipment.getCompound(slot.name()))
                    : ItemStack.EMPTY);
        }
        // With "KeepPath" set the current path stays; otherwise the relative path is laid down
        // from this NPC and progress restarts.
        if (!preset.getBoolean("KeepPath")) {
            // The preset path is relative; lay it down from this NPC.
            var shifted = preset.getCompound("Path").copy();
            shiftPath(shifted, position());
            path.load(shifted);
            follower.reset();
        }
        if (npc.contains("Quests")) {
            quests.clear();
            quests.addAll(NpcQuest.loadAll(npc.getList("Quests", 10), registryAccess()));
            questsChanged();
        }
        schedule.load(npc.getCompound("Schedule"));
        // Schedule positions are relative as well.
        for (var entry : schedule.entries) {
            entry.shift(position(), blockPosition());
        }
        scheduleChanged();
        // Home is kept when already set.
        if (home == null) home = position();
        // Everyone counts as a first-time visitor again.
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
        applyBehavior();
        pathChanged();
    }

    /** Moves all world-placed data of this NPC by {@code offset}. */
    public void shiftWorld(Vec3 offset) {
        // A pure move: pivot at the origin, no turn, so every stored position moves by the offset.
        transformWorld(Vec3.ZERO, offset, 0);
    }

    /**
     * Rotates every world-placed datum — home, path, schedule, trade/work
     * anchors, errands, jobs, clip and script steps — by
     * {@code quarterTurns}×90° around {@code pivot}, then moves them to
     * {@code offset}.
     */
    public void transformWorld(Vec3 pivot, Vec3 offset, int quarterTurns) {
        // Every point is taken relative to the pivot, turned by whole quarter turns, and placed
        // relative to the offset. One turn maps (1, 0, 0) to (0, 0, 1); a pivot (5, 64, 5) moved
        // to offset (15, 64, 5) with no turn shifts everything by 10 along x. Yaws gain 90° per
        // turn.
        final int turns = Math.floorMod(quarterTurns, 4);
        final float k = turns * 90.0F;
        java.util.function.UnaryOperator<Vec3> rot = v -> switch (turns) {
            case 1 -> new Vec3(-v.z, v.y, v.x);
            case 2 -> new Vec3(-v.x, v.y, -v.z);
            case 3 -> new Vec3(v.z, v.y, -v.x);
            default -> v;
        };
        java.util.function.UnaryOperator<Vec3> pos = v -> offset.add(rot.apply(v.subtract(pivot)));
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
        // Recurses into nested blocks. Positions are rounded to two decimals, and yaws only change
        // when there is a turn.
        for (int i = 0; i < steps.size(); i++) {
            var step = steps.getCompound(i);
            if (step.get("Pos") instanceof ListTag xyz && xyz.size() == 3) {
                var v = new Vec3(xyz.getDouble(0), xyz.getDouble(1), xyz.getDouble(2));
                // Relative positions only turn; absolute ones are moved too.
                var moved = step.getBoolean("Rel") ? rot.apply(v) : pos.apply(v);
                var rounded = new ListTag();
                rounded.add(DoubleTag.valueOf(Math.round(moved.x * 100) / 100.0));
                rounded.add(DoubleTag.valueOf(Math.round(moved.y * 100) / 100.0));
                rounded.add(DoubleTag.valueOf(Math.round(moved.z * 100) / 100.0));
                step.put("Pos", rounded);
            }
            if (k != 0.0F && step.contains("Yaw")) {
                step.putFloat("Yaw", Mth.wrapDegrees(step.getFloat("Yaw") + k));
            }
            for (var key : new String[]{"Steps", "Then", "Else"}) {
                if (step.contains(key)) {
                    turnSteps(step.getList(key, 10), pos, rot, k);
                }
            }
        }
    }

	/** Moves every point of a saved path by the given offset. */
	private static void shiftPath(CompoundTag tag, Vec3 offset) {
		// Adds the offset to each saved point's X, Y and Z.
		ListTag points = tag.getList("Points", 10);
		for (int i = 0; i < points.size(); i++) {
			CompoundTag point = points.getCompound(i);
			point.putDouble("X", point.getDouble("X") + offset.x);
			point.putDouble("Y", point.getDouble("Y") + offset.y);
			point.putDouble("Z", point.getDouble("Z") + offset.z);
		}
	}

	@Override
	public void die(DamageSource source) {
		// DEATH scripts fire even for NPCs that respawn.
		if (!level().isClientSide && !scripts.list.isEmpty()) {
			scripts.fire(this, NpcScripts.On.DEATH, "",
					source.getEntity() instanceof ServerPlayer player ? player : null);
		}
		// Respawning NPCs heal and go back to their start instead of dying.
		if (!level().isClientSide && behavior.respawn) {
			// The respawn skips vanilla death: the NPC heals, forgets its attacker, stops burning
			// and teleports to its first path point, or home, or where it stands, with path
			// progress reset.
			level().broadcastEntityEvent(this, (byte) 60);
			setHealth(getMaxHealth());
			setTarget(null);
			setLastHurtByMob(null);
			clearFire();
			getNavigation().stop();
			Vec3 spawn = path.size() > 0 ? path.get(0).pos : home != null ? home : position();
			teleportTo(spawn.x, spawn.y, spawn.z);
			follower.reset();
			returning = false;
			entityData.set(DATA_PROGRESS, 0.0F);
			return;
		}
		super.die(source);
	}

	public NpcPose currentPose(float partialTick) {
		// Preview first, then crouching added to the base, then path-keyed poses, then the base
		// pose.
		if (previewPose != null) {
			return previewPose;
		}
		if (isCrouching() && !base.crouch) {
			NpcPose pose = base.copy();
			pose.crouch = true;
			return pose;
		}
		if (path.segmentCount() != 0 && path.hasKeys()) {
			return path.poseAt(lerpProgress(partialTick), base);
		}
		return base;
	}

	/** On a looping path, interpolates across the wrap point the short way. */
	private double lerpProgress(float partialTick) {
		// On a 4-segment loop going from 3.9 to 0.1, the jump is over half the loop, so `to`
		// becomes 4.1; half a tick gives 4.0, and wrapping gives 0.0 instead of sweeping back
		// through the whole loop.
		float from = progressO;
		float to = progress;
		int segments = path.segmentCount();
		if (path.mode() == NpcPath.Mode.LOOP && segments > 0 && Math.abs(to - from) > segments / 2.0F) {
			if (to < from) {
				to += (float) segments;
			} else {
				from += (float) segments;
			}
		}
		double value = Mth.lerp(partialTick, from, to);
		if (path.mode() == NpcPath.Mode.LOOP && segments > 0) {
			value %= (double) segments;
		}
		return value;
	}

	public float walkPos(float partialTick) {
		// Steps the phase back by the part of the tick not yet rendered.
		return walkPos - walkSpeed * (1.0F - partialTick);
	}

	public float walkAmount(float partialTick) {
		// Blends the previous and current amplitude, capped at 1.
		return Math.min(Mth.lerp(partialTick, walkSpeedO, walkSpeed), 1.0F);
	}

	public boolean isGhost() {
		return ghost;
	}

	/**
	 * Ghost copies are stepped by `ghostStep` rather than by normal ticks.
	 */
	public void makeGhost() {
		ghost = true;
	}

	public void setPreviewPose(@Nullable NpcPose pose) {
		previewPose = pose;
	}

	/** Moves the ghost to a position and eases its turn toward a direction. */
	public void ghostStep(Vec3 pos, float yaw, float gait) {
		// Old positions and rotations are saved first so rendering interpolates between steps. The
		// turn covers 35% of the difference, capped at 30° per step, and `gait` feeds the walk
		// cycle like movement does in `tickWalkAnim`.
		xo = getX();
		yo = getY();
		zo = getZ();
		yBodyRotO = yBodyRot;
		yRotO = getYRot();
		setPos(pos.x, pos.y, pos.z);
		float turn = getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()) * 0.35F, -30, 30);
		setYRot(turn);
		yHeadRot = yBodyRot = turn;
		yHeadRotO = yRotO;
		walkSpeedO = walkSpeed;
		float target = Math.min(gait * 4, 1);
		walkSpeed += (target - walkSpeed) * 0.4F;
		walkPos += walkSpeed;
		tickCount++;
	}

	/**
	 * Other entities cannot push the NPC, and water does not carry it.
	 */
	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public void knockback(double s, double xd, double zd) {
		// Knockback is halved, and none applies while the behavior marks the NPC invulnerable.
		if (!behavior.invulnerable) {
			super.knockback(s * 0.5, xd, zd);
		}
	}

	/**
	 * The NPC never despawns for distance or in peaceful difficulty.
	 */
	@Override
	public boolean removeWhenFarAway(double dist) {
		return false;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// Position and yaw are saved alongside the data so loading can tell whether the entity was
		// moved or turned since. Only running cooldowns are kept, and flags are joined with spaces
		// per player.
		super.addAdditionalSaveData(tag);
		tag.putString("Skin", getSkin());
		tag.putBoolean("Slim", isSlim());
		tag.put("BasePose", base.save());
		tag.put("Path", path.save());
		tag.put("Follower", follower.save());
		tag.putFloat("Speed", speed);
		tag.putBoolean("Walking", walking);
		tag.putString("Greeting", greeting);
		tag.put("Behavior", behavior.save());
		tag.put("Dialog", dialog.save());
		tag.put("Trades", trades.save(registryAccess()));
		tag.putString("Title", getTitle());
		ListTag pos = new ListTag();
		pos.add(DoubleTag.valueOf(getX()));
		pos.add(DoubleTag.valueOf(getY()));
		pos.add(DoubleTag.valueOf(getZ()));
		tag.put("SavedAt", pos);
		tag.putFloat("SavedYaw", getYRot());
		if (home != null) {
			tag.putDouble("HomeX", home.x);
			tag.putDouble("HomeY", home.y);
			tag.putDouble("HomeZ", home.z);
		}
		ListTag talkList = new ListTag();
		for (UUID p : talked) {
			talkList.add(NbtUtils.createUUID(p));
		}
		tag.put("Talked", talkList);
		tag.putString("Model", getModel());
		ListTag jobList = new ListTag();
		for (Job job : jobs) {
			CompoundTag e = new CompoundTag();
			e.putUUID("Player", job.player);
			e.putString("Name", job.name);
			e.putInt("Entry", job.entry);
			e.put("Item", job.result.saveOptional(registryAccess()));
			e.putLong("Ready", job.readyAt);
			e.putLong("Start", job.start);
			e.putBoolean("Tried", job.tried);
			if (job.errand != null) {
				e.put("Errand", job.errand.save());
			}
			e.putBoolean("Direct", job.direct);
			jobList.add(e);
		}
		tag.put("Jobs", jobList);
		CompoundTag cds = new CompoundTag();
		long now = level().getGameTime();
		cooldowns.forEach((key, ready) -> {
			if (ready > now) {
				cds.putLong(key, ready);
			}
		});
		tag.put("Cooldowns", cds);
		CompoundTag soldTag = new CompoundTag();
		bought.forEach(soldTag::putInt);
		tag.put("Bought", soldTag);
		CompoundTag flagsTag = new CompoundTag();
		flags.forEach((p, set) -> {
			if (!set.isEmpty()) {
				flagsTag.putString(p.toString(), String.join(" ", set));
			}
		});
		tag.put("Flags", flagsTag);
		tag.put("Schedule", schedule.save());
		if (owner != null) {
			tag.putUUID("Owner", owner);
			tag.putString("OwnerName", ownerName);
		}
		tag.putBoolean("AdminOnly", adminOnly);
		if (!rawName.isEmpty()) {
			tag.putString("RawName", rawName);
		}
		if (clip != null) {
			tag.put("Clip", clip.save());
		}
		if (!missionDesign.isEmpty()) {
			tag.put("MissionDesign", missionDesign.copy());
		}
		tag.putBoolean("ClipPlay", clipPlay);
		tag.put("Quests", NpcQuest.saveAll(quests, registryAccess()));
		if (heldBack != null) {
			tag.put("HeldBack", heldBack.saveOptional(registryAccess()));
		}
		tag.put("Look", look.save());
		tag.put("Scripts", scripts.save());
		tag.put("Vars", scripts.saveVars());
		if (!group.isEmpty()) {
			tag.putString("Group", group);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		// Look, scripts and pose are restored first, and path, trades and jobs after them. The
		// item saved for a delivery goes back into the main hand. Direct jobs restart their clock,
		// and orders without a result are dropped.
		super.readAdditionalSaveData(tag);
		if (tag.contains("Skin")) {
			setSkin(tag.getString("Skin"));
		}
		setSlim(tag.getBoolean("Slim"));
		if (tag.contains("Look")) {
			setLook(tag.getCompound("Look"));
		}
		scripts.load(tag.getList("Scripts", 10));
		scripts.loadVars(tag.getCompound("Vars"));
		setGroup(tag.getString("Group"));
		if (tag.contains("BasePose")) {
			setBasePose(NpcPose.load(tag.getCompound("BasePose")));
		}
		path.load(tag.getCompound("Path"));
		follower.load(tag.getCompound("Follower"));
		if (tag.contains("Speed")) {
			speed = tag.getFloat("Speed");
		}
		walking = !tag.contains("Walking") || tag.getBoolean("Walking");
		greeting = tag.getString("Greeting");
		if (tag.contains("Behavior")) {
			behavior.load(tag.getCompound("Behavior"));
		}
		if (tag.contains("Dialog")) {
			dialog.load(tag.getCompound("Dialog"));
		}
		if (tag.contains("Trades")) {
			trades.load(tag.getCompound("Trades"), registryAccess());
		}
		entityData.set(DATA_TITLE, tag.getString("Title"));
		if (tag.contains("HomeX")) {
			home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
		}
		talked.clear();
		for (Tag nbt : tag.getList("Talked", 11)) {
			talked.add(NbtUtils.loadUUID(nbt));
		}
		setModel(tag.getString("Model"));
		if (tag.contains("RawName")) {
			rawName = tag.getString("RawName");
		}
		clip = tag.contains("Clip") ? NpcClip.load(tag.getCompound("Clip")) : null;
		missionDesign = tag.getCompound("MissionDesign").copy();
		// Playback only resumes when a clip was loaded.
		clipPlay = tag.getBoolean("ClipPlay") && clip != null;
		quests.clear();
		quests.addAll(NpcQuest.loadAll(tag.getList("Quests", 10), registryAccess()));
		questsChanged();
		if (tag.contains("HeldBack")) {
			setItemSlot(EquipmentSlot.MAINHAND, ItemStack.parseOptional(registryAccess(), tag.getCompound("HeldBack")));
			heldBack = null;
		}
		jobs.clear();
		for (Tag nbt : tag.getList("Jobs", 10)) {
			CompoundTag e = (CompoundTag) nbt;
			if (!e.hasUUID("Player")) {
				continue;
			}
			Job job = new Job();
			job.player = e.getUUID("Player");
			job.name = e.getString("Name");
			job.entry = e.getInt("Entry");
			job.result = ItemStack.parseOptional(registryAccess(), e.getCompound("Item"));
			job.readyAt = e.getLong("Ready");
			job.start = e.contains("Start") ? e.getLong("Start") : job.readyAt;
			job.tried = e.getBoolean("Tried");
			if (e.contains("Errand")) {
				job.errand = NpcErrand.of(e.getCompound("Errand"));
			}
			job.direct = e.getBoolean("Direct");
			if (job.direct) {
				job.readyAt = Long.MAX_VALUE;
			}
			if (job.result.isEmpty() && !job.direct) {
				continue; // only direct jobs may have no result
			}
			jobs.add(job);
		}
		cooldowns.clear();
		CompoundTag cds = tag.getCompound("Cooldowns");
		for (String key : cds.getAllKeys()) {
			cooldowns.put(key, cds.getLong(key));
		}
		bought.clear();
		CompoundTag soldTag = tag.getCompound("Bought");
		for (String key : soldTag.getAllKeys()) {
			bought.put(key, soldTag.getInt(key));
		}
		schedule.load(tag.getCompound("Schedule"));
		owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
		ownerName = tag.getString("OwnerName");
		adminOnly = tag.getBoolean("AdminOnly");
		flags.clear();
		CompoundTag flagsTag = tag.getCompound("Flags");
		for (String key : flagsTag.getAllKeys()) {
			try {
				// Flags are split on spaces, with empty pieces removed.
				Set<String> set = new HashSet<>(Arrays.asList(flagsTag.getString(key).split(" ")));
				set.remove("");
				flags.put(UUID.fromString(key), set);
			} catch (IllegalArgumentException ignored) {
				// keys that are not UUIDs are skipped
			}
		}
		// If the entity now stands elsewhere or is turned by whole quarter turns since the save,
		// carry its stored world data along.
		ListTag at = tag.getList("SavedAt", 6);
		// A turn counts only within 1° of a whole quarter turn: saved at yaw 10 and loaded at
		// 100.5 gives 90.5°, one turn. A move of more than 0.1 blocks or any quarter turn carries
		// all world data along.
		if (at.size() == 3) {
			Vec3 saved = new Vec3(at.getDouble(0), at.getDouble(1), at.getDouble(2));
			int turns = 0;
			if (tag.contains("SavedYaw")) {
				float turn = Mth.wrapDegrees(getYRot() - tag.getFloat("SavedYaw"));
				int right = Math.round(turn / 90.0F);
				if (Math.abs(turn - right * 90.0F) < 1.0F) {
					turns = right;
				}
			}
			if (saved.distanceToSqr(position()) > 0.01 || Math.floorMod(turns, 4) != 0) {
				transformWorld(saved, position(), turns);
			}
		}
		// Attributes and the synced path are refreshed from the loaded values.
		applyBehavior();
		pathChanged();
	}

	/**
	 * Only for WANDER idlers that are free to roam and have a home. Roughly one check in 100 picks
	 * a spot: outside the radius it aims toward home, inside it picks within min(radius, 10), and
	 * spots beyond radius + 1 are refused. The walk runs at 60% speed.
	 */
	private class WanderGoal extends Goal {
		@Nullable
		private Vec3 to;

		WanderGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			if (behavior.idle != NpcBehavior.Idle.WANDER || !freeToRoam() || home == null) {
				return false;
			}
			if (getRandom().nextInt(reducedTickDelay(100)) != 0) {
				return false;
			}
			int radius = behavior.wanderRadius;
			Vec3 p = position().distanceToSqr(home) > radius * radius
					? LandRandomPos.getPosTowards(NpcEntity.this, 8, 3, home)
					: LandRandomPos.getPos(NpcEntity.this, Math.min(radius, 10), 3);
			if (p == null || p.distanceToSqr(home) > (radius + 1.0) * (radius + 1.0)) {
				return false;
			}
			to = p;
			return true;
		}

		@Override
		public void start() {
			if (to != null) {
				getNavigation().moveTo(to.x, to.y, to.z, walkModifier(0.6F));
			}
		}

		@Override
		public boolean canContinueToUse() {
			return !getNavigation().isDone() && freeToRoam() && behavior.idle == NpcBehavior.Idle.WANDER;
		}

		@Override
		public void stop() {
			getNavigation().stop();
		}
	}

	/**
	 * Starts when the nearest player within `notice` is more than 3 blocks away. It stops within
	 * 2.5 blocks or beyond `notice` + 8, re-paths every 10 ticks and walks at 120% speed.
	 */
	private class FollowGoal extends Goal {
		@Nullable
		private Player who;
		private int repath;

		FollowGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			if (behavior.idle != NpcBehavior.Idle.FOLLOW || !freeToRoam()) {
				return false;
			}
			who = NpcEntity.this.level().getNearestPlayer(NpcEntity.this, behavior.notice);
			return who != null && !who.isSpectator() && NpcEntity.this.distanceToSqr(who) > 9;
		}

		@Override
		public boolean canContinueToUse() {
			return who != null && who.isAlive() && freeToRoam() && behavior.idle == NpcBehavior.Idle.FOLLOW
					&& NpcEntity.this.distanceToSqr(who) > 6.25
					&& NpcEntity.this.distanceToSqr(who) < (behavior.notice + 8.0) * (behavior.notice + 8.0);
		}

		@Override
		public void stop() {
			who = null;
			getNavigation().stop();
		}

		@Override
		public void tick() {
			if (who == null || --repath > 0) {
				return;
			}
			repath = adjustedTickDelay(10);
			getNavigation().moveTo(who, walkModifier(1.2F));
		}
	}

	/**
	 * Looks at the nearest player within `notice` in PLAYERS mode, yields while a glance runs, and
	 * updates every tick so the head tracks smoothly.
	 */
	private class LookGoal extends Goal {
		@Nullable
		private Player target;

		LookGoal() {
			setFlags(EnumSet.of(Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			if (behavior.look != NpcBehavior.Look.PLAYERS || glanceTicks > 0) {
				return false;
			}
			target = NpcEntity.this.level().getNearestPlayer(NpcEntity.this, behavior.notice);
			return target != null && !target.isSpectator();
		}

		@Override
		public boolean canContinueToUse() {
			return target != null && target.isAlive() && behavior.look == NpcBehavior.Look.PLAYERS
					&& NpcEntity.this.distanceToSqr(target) <= behavior.notice * behavior.notice;
		}

		@Override
		public void stop() {
			target = null;
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			if (target != null) {
				getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ());
			}
		}
	}

}
