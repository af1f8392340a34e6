package com.veltalio.forbiddennpc.entity;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.Vec3;

public class NpcEntity extends PathfinderMob implements Merchant {

	private static final EntityDataAccessor<Float> DATA_PROGRESS = SynchedEntityData.defineId(NpcEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> DATA_TITLE = SynchedEntityData.defineId(NpcEntity.class,
			EntityDataSerializers.STRING);

	// Editor data
	private final NpcLook look = new NpcLook();
	private final NpcPath path = new NpcPath();
	private final PathFollower follower = new PathFollower();
	private final NpcBehavior behavior = new NpcBehavior();
	private final NpcTrades trades = new NpcTrades();
	private final NpcDialog dialog = new NpcDialog();

	// Runtime
	private NpcPose base = new NpcPose();
	private float speed = 3.0F;
	private boolean walking = true;
	private boolean returning;
	private String greeting = "";
	private int glanceTicks;
	private final Set<UUID> talked = new HashSet<>();
	/** Centre for wandering and fallback respawn point. */
	@Nullable
	private Vec3 home;
	private float walkPos, walkSpeed, walkSpeedO;
	private float progressO, progress; // path progress, interpolated for a given partial tick
	private boolean ghost;
	@Nullable
	private NpcPose previewPose; // overrides every other pose while set
	@Nullable
	private ItemStack heldBack;

	/**
	 * A pending job for one player. readyAt is set to Long.MAX_VALUE for direct jobs on load.
	 */
	private static final class Job {
		UUID player;
		String name = "";
		int entry;
		ItemStack result = ItemStack.EMPTY;
		long readyAt;
		long start;
		boolean tried;
		@Nullable
		NpcErrand errand;
		boolean direct;
		int work;
	}

	private final List<NpcQuest> quests = new ArrayList<>();

	private final List<Job> jobs = new ArrayList<>();
	private final Map<String, Long> cooldowns = new HashMap<>();

	private final NpcScripts scripts = new NpcScripts();

	private String group = "";
	@Nullable
	private NpcClip clip;
	private boolean clipPlay;

	private final Map<UUID, Set<String>> flags = new HashMap<>();

	public CompoundTag missionDesign = new CompoundTag();

	private final Map<String, Integer> bought = new HashMap<>();
	@Nullable
	private UUID owner;
	private String ownerName = "";
	private boolean adminOnly;

	private final NpcSchedule schedule = new NpcSchedule();

	private String rawName = "";

	/** Moves every point of a saved path by the given offset. */
	private static void shiftPath(CompoundTag tag, Vec3 offset) {
		// Type 10 selects compound entries. Points are changed in place inside the given tag.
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
		// DEATH scripts fire before the respawn check, so they run for respawning NPCs too.
		if (!level().isClientSide && !scripts.list.isEmpty()) {
			scripts.fire(this, NpcScripts.On.DEATH, "",
					source.getEntity() instanceof ServerPlayer player ? player : null);
		}
		// Respawning NPCs heal and go back to their start instead of dying.
		if (!level().isClientSide && behavior.respawn) {
			level().broadcastEntityEvent(this, (byte) 60);
			setHealth(getMaxHealth());
			setTarget(null);
			setLastHurtByMob(null);
			clearFire();
			getNavigation().stop();
			// The NPC respawns at the first path point, then at home, and otherwise stays where it
			// is.
			Vec3 spawn = path.size() > 0 ? path.get(0).pos : home != null ? home : position();
			teleportTo(spawn.x, spawn.y, spawn.z);
			follower.reset();
			returning = false;
			// The synced progress is reset together with the follower, so clients do not
			// interpolate from the old spot.
			entityData.set(DATA_PROGRESS, 0.0F);
			return;
		}
		super.die(source);
	}

	public NpcPose currentPose(float partialTick) {
		// Order of precedence: preview, crouch, keyed path, then base.
		if (previewPose != null) {
			return previewPose;
		}
		// The base pose is copied so that crouching never changes the stored pose.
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
		float from = progressO;
		float to = progress;
		int segments = path.segmentCount();
		// On a looping path the synced progress can jump from near the end back to near zero, so
		// when the two values are more than half the segment count apart, the lower one is lifted
		// by one full loop. For example, with 4 segments, 3.9 and 0.1 become 3.9 and 4.1, and
		// halfway between them gives 4.0, which wraps to 0.0 instead of passing back through 2.0.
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
		// walkPos grows by walkSpeed each step, so this gives the previous value at partial tick 0
		// and the current value at 1.
		return walkPos - walkSpeed * (1.0F - partialTick);
	}

	public float walkAmount(float partialTick) {
		return Math.min(Mth.lerp(partialTick, walkSpeedO, walkSpeed), 1.0F);
	}

	public boolean isGhost() {
		return ghost;
	}

	public void makeGhost() {
		ghost = true;
	}

	public void setPreviewPose(@Nullable NpcPose pose) {
		previewPose = pose;
	}

	/** Moves the ghost to a position and eases its turn toward a direction. */
	public void ghostStep(Vec3 pos, float yaw, float gait) {
		xo = getX();
		yo = getY();
		zo = getZ();
		yBodyRotO = yBodyRot;
		yRotO = getYRot();
		setPos(pos.x, pos.y, pos.z);
		// The body turns 35% of the remaining angle per step, capped at 30 degrees. A 120 degree
		// gap gives 42, which is clamped to 30.
		float turn = getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()) * 0.35F, -30, 30);
		setYRot(turn);
		yHeadRot = yBodyRot = turn;
		yHeadRotO = yRotO;
		walkSpeedO = walkSpeed;
		float target = Math.min(gait * 4, 1);
		// walkSpeed eases 40% of the way toward the gait target. The target is capped at 1, so a
		// gait of 0.25 or more means full walking.
		walkSpeed += (target - walkSpeed) * 0.4F;
		walkPos += walkSpeed;
		tickCount++;
	}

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
		// Invulnerable NPCs take no knockback, and others take half.
		if (!behavior.invulnerable) {
			super.knockback(s * 0.5, xd, zd);
		}
	}

	@Override
	public boolean removeWhenFarAway(double dist) {
		// The NPC never despawns by distance.
		return false;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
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
		// Only cooldowns still in the future are written, so expired ones are gone after a reload.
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
			// Empty flag sets are not written.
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
		// Walking defaults to true when the key is absent.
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
			// The saved item is put back in the main hand, and heldBack is cleared.
			setItemSlot(EquipmentSlot.MAINHAND, ItemStack.parseOptional(registryAccess(), tag.getCompound("HeldBack")));
			heldBack = null;
		}
		jobs.clear();
		for (Tag nbt : tag.getList("Jobs", 10)) {
			CompoundTag e = (CompoundTag) nbt;
			// Jobs without a player UUID are dropped.
			if (!e.hasUUID("Player")) {
				continue;
			}
			Job job = new Job();
			job.player = e.getUUID("Player");
			job.name = e.getString("Name");
			job.entry = e.getInt("Entry");
			job.result = ItemStack.parseOptional(registryAccess(), e.getCompound("Item"));
			job.readyAt = e.getLong("Ready");
			// If Start is absent, the job's ready time is used in its place.
			job.start = e.contains("Start") ? e.getLong("Start") : job.readyAt;
			job.tried = e.getBoolean("Tried");
			if (e.contains("Errand")) {
				job.errand = NpcErrand.of(e.getCompound("Errand"));
			}
			job.direct = e.getBoolean("Direct");
			// Direct jobs never become ready through time, and they are the only jobs kept with an
			// empty result.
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
				// Flags are stored as one space-joined string. Splitting an empty string yields
				// one empty element, which is removed here.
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
		if (at.size() == 3) {
			Vec3 saved = new Vec3(at.getDouble(0), at.getDouble(1), at.getDouble(2));
			int turns = 0;
			if (tag.contains("SavedYaw")) {
				float turn = Mth.wrapDegrees(getYRot() - tag.getFloat("SavedYaw"));
				// wrapDegrees keeps the turn within -180..180, so this rounds to -2..2 quarter
				// turns. A turn counts only within 1 degree of a multiple of 90. A saved yaw of 10
				// and a current yaw of 100 give 1 turn, while a current yaw of 145 gives a
				// difference of 135, which rounds to 2, is 45 off and so counts as 0 turns.
				int right = Math.round(turn / 90.0F);
				if (Math.abs(turn - right * 90.0F) < 1.0F) {
					turns = right;
				}
			}
			// The world data moves if the entity has shifted by more than 0.1 blocks (0.01
			// squared) or has a net quarter turn. The transform runs before applyBehavior and
			// pathChanged, so both see the moved data.
			if (saved.distanceToSqr(position()) > 0.01 || Math.floorMod(turns, 4) != 0) {
				transformWorld(saved, position(), turns);
			}
		}
		applyBehavior();
		pathChanged();
	}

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
			// This gives about one chance in reducedTickDelay(100) per check to start wandering.
			if (getRandom().nextInt(reducedTickDelay(100)) != 0) {
				return false;
			}
			int radius = behavior.wanderRadius;
			// Outside the radius the NPC heads toward home. Inside it, it picks a spot at most 10
			// blocks away.
			Vec3 p = position().distanceToSqr(home) > radius * radius
					? LandRandomPos.getPosTowards(NpcEntity.this, 8, 3, home)
					: LandRandomPos.getPos(NpcEntity.this, Math.min(radius, 10), 3);
			// Targets more than radius + 1 from home are rejected. With a radius of 5, anything
			// past a squared distance of 36 fails.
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
			// Following starts only beyond 3 blocks (9 squared) and stops inside 2.5 blocks
			// (6.25). The gap keeps the goal from switching on and off at one distance. Following
			// is dropped beyond notice + 8 blocks.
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
			// repath starts at 0, so the first tick moves at once. After that it moves every
			// adjusted 10 ticks.
			if (who == null || --repath > 0) {
				return;
			}
			repath = adjustedTickDelay(10);
			getNavigation().moveTo(who, walkModifier(1.2F));
		}
	}

	private class LookGoal extends Goal {
		@Nullable
		private Player target;

		LookGoal() {
			setFlags(EnumSet.of(Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			// Looking at players is suppressed while glanceTicks is positive.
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
