package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import com.veltalio.forbiddennpc.quest.QuestBook;
import com.veltalio.forbiddennpc.quest.QuestTracker;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class NpcEntity extends PathfinderMob implements Merchant {
    @Nullable
    private NpcSchedule.Entry schedEntry;
    private boolean schedArrived;

    private static final EntityDataAccessor<String> DATA_SKIN =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<CompoundTag> DATA_BASE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<CompoundTag> DATA_PATH =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<Float> DATA_PROGRESS =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<String> DATA_ANIM =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Integer> DATA_ANIM_START =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> DATA_IDLE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<CompoundTag> DATA_CINE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<Integer> DATA_FX =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<CompoundTag> DATA_STALL =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<CompoundTag> DATA_PROP =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<String> DATA_TITLE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> DATA_MODEL =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Float> DATA_NAME_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_NAME_Y =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_TITLE_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<String> DATA_WORK =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<CompoundTag> DATA_LOOK =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<String> DATA_ICON =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<CompoundTag> DATA_QUESTS =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.COMPOUND_TAG);

    private final NpcLook look = new NpcLook();

    public NpcLook getLook() {
        return look;
    }

    public void setLook(CompoundTag tag) {
        look.load(tag);
        // The synced tag is the look re-saved after loading, not the raw input, so clients see
        // exactly what the server holds, and the hitbox is then recomputed for the new look.
        entityData.set(DATA_LOOK, look.save());
        // Only bit 2 of the look's glow value drives the vanilla glowing flag; other bits are left
        // to whatever reads the look.
        setGlowingTag((look.glow & 2) != 0);
        refreshDimensions();
    }

    public void randomSkin() {
        // An empty pool leaves skin and slim flag unchanged.
        if (look.skinPool.isEmpty()) {
            return;
        }
        String pick = look.skinPool.get(random.nextInt(look.skinPool.size()));
        // "steve" is stored as an empty skin, "alex" forces slim arms and "steve" forces wide
        // ones; any other pick keeps the current slim flag.
        setSkin(pick.equals("steve") ? "" : pick);
        if (pick.equals("alex")) {
            setSlim(true);
        }
        if (pick.equals("steve")) {
            setSlim(false);
        }
    }

    public String getIcon() {
        // "none" hides the icon, "auto" uses the synced computed one, and any other value is shown
        // as written.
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
        if (!look.icon.equals("auto")) {
            return;
        }
        String next = "";
        // Sleep wins over everything else, and counts either real sleeping or having arrived at a
        // SLEEP schedule entry.
        if (isSleeping() || (schedArrived && schedEntry != null && schedEntry.kind == NpcSchedule.Kind.SLEEP)) {
            next = "Zz";
        } else if (jobBusy()) {
            next = "⚒";
        } else if (!quests.isEmpty()) {
            next = "!";
        } else if (!trades.isEmpty()) {
            next = "$";
        }
        if (!next.equals(entityData.get(DATA_ICON))) {
            entityData.set(DATA_ICON, next);
        }
    }

    // ----------------------------------------------------------- sounds

    // Bad or blank ids fall back to the vanilla sound instead of failing.
    @Nullable
    private static SoundEvent sound(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // A malformed id gives null from tryParse and so falls back; an id that parses is used
        // even if no such sound is registered.
        net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.tryParse(id.trim());
        return loc == null ? null : SoundEvent.createVariableRangeEvent(loc);
    }

    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        SoundEvent step = sound(look.stepSound);
        if (step != null) {
            // Custom step sounds play at volume 0.15 and normal pitch.
            playSound(step, 0.15f, 1.0f);
        } else {
            super.playStepSound(pos, state);
        }
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        SoundEvent s = sound(look.hurtSound);
        return s != null ? s : super.getHurtSound(source);
    }

    @Override
    protected SoundEvent getDeathSound() {
        SoundEvent s = sound(look.deathSound);
        return s != null ? s : super.getDeathSound();
    }

    /**
     * -1 until the NPC is first seen.
     */
    public long seenAt = -1;

    private final NpcPath path = new NpcPath();

    private final PathFollower follower = new PathFollower();

    private final NpcBehavior behavior = new NpcBehavior();

    private final NpcTrades trades = new NpcTrades();

    private final NpcDialog dialog = new NpcDialog();

    private NpcPose base = new NpcPose();

    private float speed = 3.0f;

    private boolean walking = true;

    private boolean returning;

    private String greeting = "";

    private int talkTicks;
    @Nullable private Player talkTarget;

    private int glanceTicks;
    @Nullable private Player glanceTarget;

    private final java.util.Map<java.util.UUID, Long> greeted = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> dialogNodes =
            new java.util.HashMap<>();
    private final java.util.Set<java.util.UUID> talked =
            new java.util.HashSet<>();

    @Nullable
    private Vec3 home;

    @Nullable
    private Player tradingPlayer;

    @Nullable
    private MerchantOffers offers;

    private final List<Integer> offerIndex = new ArrayList<>();

    private float walkPos;
    private float walkSpeed;
    private float walkSpeedO;
    private float progressO;

    private float progress;

    @Nullable private NpcPose previewPose;
    private boolean ghost;

    @Nullable
    private String bubble;

    private int bubbleTicks;

    // Animation playing now on the client, and the tick it started.
    private String animNow = "";
    private int animNowStart;
    // The clip before, kept so it can fade out.
    private String fadeAnim = "";
    private int fadeAnimStart;
    private long fadeAt;

    public enum AnimSource { NONE, MANUAL, POINT, DIALOG, JOB, SCHEDULE }
    private AnimSource animSource = AnimSource.NONE;

    // The main-hand stack saved by holdItem, put back by restoreHand.
    @Nullable private ItemStack heldBack;

    private enum JobState { IDLE, GOING, WORKING, RETURN, DELIVER, BACK }

    // A piece of work queued for a player.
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

    // Set whenever the quest list changes.
    private boolean bookDirty;
    public List<NpcQuest> getQuests() { return quests; }

    // Drops the NPC's QuestBook entry when it is killed or discarded.
    @Override
    @Nullable
    public void remove(Entity.RemovalReason reason) {
        // Other removal reasons, such as unloading or changing dimension, keep the QuestBook
        // entry; getServer is null on the client, so only the server removes it.
        if (getServer() != null && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED)) {
            QuestBook.get(getServer()).remove(getUUID().toString());
        }
        super.remove(reason);
    }

    public CompoundTag questMarks() {
        return entityData.get(DATA_QUESTS);
    }

    private void questsChanged() {
        // Repeat and Daily are written only when true, so readers must treat a missing key as
        // false.
        CompoundTag QTag = new CompoundTag();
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

        QTag.put("Q", list);
        entityData.set(DATA_QUESTS, QTag);
        // The dirty flag is raised for every rebuild, even if the list came out the same.
        bookDirty = true;
    }

    private NpcQuest quest(String id) {
        // The first quest with a matching id wins; an unknown id gives null.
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
        // Null when there is no errand target and no workshop is set.
        if (w != null && w.errand != null && w.errand.target() != null) {
            return w.errand.target();
        }
        return trades.workshop;
    }

    private String jobAnim(@Nullable Job w) {
        // An errand with an empty animation falls back to the trade work animation.
        if (w != null && w.errand != null && !w.errand.anim.isEmpty()) {
            return w.errand.anim;
        }
        return trades.workAnim;
    }

    // Puts a copy of the stack in the main hand, saving the previous one once.
    private void holdItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Only the first hold saves the hand, so after several holds restoreHand still brings back
        // the item from before the first one.
        if (heldBack == null) {
            heldBack = getMainHandItem().copy();
        }
        // A copy is held so later changes to the caller's stack do not show in the hand.
        setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
    }

    private void restoreHand() {
        if (heldBack == null) {
            return;
        }
        setItemSlot(EquipmentSlot.MAINHAND, heldBack);
        // Cleared so the next holdItem saves the hand again.
        heldBack = null;
    }

    // Queues a direct errand for the player; past 200 jobs the oldest is dropped.
    private void startErrand(ServerPlayer player, NpcErrand er) {
        Job w = new Job();
        w.player = player.getUUID();
        w.name = player.getGameProfile().getName();
        w.entry = -1;
        w.direct = true;
        // The errand is copied, so later edits to the template do not change a queued job.
        w.errand = er.copy();
        ResourceLocation id = ResourceLocation.tryParse(er.item);
        // An id that does not parse or is not a registered item leaves the result empty.
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            w.result = new ItemStack(BuiltInRegistries.ITEM.get(id), er.count);
        }
        // The job never becomes ready by time alone.
        w.readyAt = Long.MAX_VALUE;
        // Dropping the oldest before adding keeps the queue at 200 jobs or fewer.
        if (jobs.size() >= 200) {
            jobs.remove(0);
        }
        jobs.add(w);
    }

    public void questStep(ServerPlayer player, String id) {
        questAnswer(player, id);
    }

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

        // NONE starts, ACTIVE advances, READY finishes, and DONE starts again only for repeatable
        // quests; any other state does nothing.
        switch (state) {
            case NONE -> QuestTracker.start(player, this, q);
            case ACTIVE -> QuestTracker.progress(player, this, q);
            case READY -> QuestTracker.finish(player, this, q);
            case DONE -> {
                if (q.repeat) {
                    QuestTracker.start(player, this, q);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "msg.forbiddennpc.quest.already",
                            q.title.isEmpty() ? q.id : q.title), true);
                }
            }
            default -> {
            }
        }
    }

    private final List<Job> jobs = new ArrayList<>();
    private JobState jobState = JobState.IDLE;
    private int jobTicks;
    @Nullable private UUID deliverTo;
    @Nullable private Vec3 jobOrigin;
    private boolean handWaiting;
    @Nullable private Job current;

    private final java.util.Map<String, Long> cooldowns = new java.util.HashMap<>();

    @Nullable private net.minecraft.world.entity.LivingEntity disguise;
    private String disguiseId = "";

    private float walkTarget;
    private float clientSpeed;

    // Builds the model entity for a model id; replaceable.
    public static java.util.function.BiFunction<NpcEntity, String, net.minecraft.world.entity.LivingEntity>
            modelFactory = NpcEntity::defaultModel;

    /**
     * Off unless replaced; autoModel is the model id used with it.
     */
    public static java.util.function.Predicate<NpcEntity> autoLook = n -> false;
    public static String autoModel = "minecraft:player";

    public NpcEntity(EntityType<? extends NpcEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        // Invulnerable and persistent, so the NPC neither dies to normal damage nor despawns.
        this.setInvulnerable(true);
        this.setCanPickUpLoot(false);
        // Equipment never drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0f);
        }
        // Door opening is enabled only for ground navigation; other navigation types are left as
        // they are.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so attacking outranks following, wandering and looking.
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15, true));
        this.goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(3, new FollowGoal());
        this.goalSelector.addGoal(4, new WanderGoal());
        this.goalSelector.addGoal(5, new LookGoal());
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                // Idle looking around runs only in the PLAYERS look mode.
                return behavior.look == NpcBehavior.Look.PLAYERS && super.canUse();
            }
        });
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                // Each target goal checks its behavior flag on every canUse, so toggling the flag
                // takes effect without registering goals again.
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

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every accessor must be defined here before it can be read or written; defaults are what
        // clients see until the server first sets a value.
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
        // The look default is a fresh look's save, so a client loading it before any set gets the
        // same defaults as the server.
        builder.define(DATA_LOOK, new NpcLook().save());
        builder.define(DATA_ICON, "");
        builder.define(DATA_QUESTS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only clients rebuild local state from synced keys; the server keeps its own fields and
        // only writes them.
        if (!level().isClientSide) {
            return;
        }
        if (DATA_PATH.equals(key)) {
            CompoundTag tag = entityData.get(DATA_PATH);
            path.load(tag);
            // A path tag without NpcSpeed leaves the client speed at 0.
            clientSpeed = tag.contains("NpcSpeed") ? tag.getFloat("NpcSpeed") : 0f;
        }
        if (DATA_BASE.equals(key)) {
            base = NpcPose.load(entityData.get(DATA_BASE));
        }
        if (DATA_ANIM.equals(key)) {
            String v = entityData.get(DATA_ANIM);
            // A repeat of the current clip is ignored, so the fade is not restarted. On a real
            // change the old clip, its start tick and the game time of the switch are kept for
            // fading out.
            if (!v.equals(animNow)) {
                fadeAnim = animNow;
                fadeAnimStart = animNowStart;
                fadeAt = level().getGameTime();
                animNow = v;
            }
        }
        // The start tick arrives as its own key, so fadeAnimStart takes whatever animNowStart
        // holds at the moment the clip name changes.
        if (DATA_ANIM_START.equals(key)) {
            animNowStart = entityData.get(DATA_ANIM_START);
        }
        if (DATA_MODEL.equals(key)) {
            refreshDimensions();
        }
        if (DATA_LOOK.equals(key)) {
            look.load(entityData.get(DATA_LOOK));
            refreshDimensions();
        }
    }

}
