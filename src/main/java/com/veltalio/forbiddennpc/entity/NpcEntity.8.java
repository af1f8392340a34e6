package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.veltalio.forbiddennpc.util.TextFx;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.Vec3;

/**
 * Player-like mob that walks a stored path, runs orders and trades. Most state the client renders
 * travels through the synched data ids below.
 */
public class NpcEntity extends PathfinderMob implements Merchant {

    private static final EntityDataAccessor<String> DATA_SKIN = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_SLIM = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_BASE = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> DATA_PATH = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> DATA_PROGRESS = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> DATA_ANIM = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_ANIM_START = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_IDLE = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<CompoundTag> DATA_CINE = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> DATA_FX = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> DATA_STALL = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> DATA_PROP = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> DATA_NAME_SCALE = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_NAME_Y = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TITLE_SCALE = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> DATA_WORK = SynchedEntityData.defineId(NpcEntity.class,
            EntityDataSerializers.STRING);

    /** Who started the running animation. stopAnimation(source) only ends an
     * animation that the same source started. */
    public enum AnimSource { NONE, MANUAL, POINT, DIALOG, JOB, SCHEDULE }

    private final NpcPath path = new NpcPath();
    private final PathFollower follower = new PathFollower();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private final NpcDialog dialog = new NpcDialog();
    private NpcPose base = new NpcPose();
    private float speed = 3.0f;

    private boolean walking = true;
    private int talkTicks;

    private @Nullable Player talkTarget;

    private String fadeAnim = "";
    private int fadeAnimStart;
    private long fadeAt;

    /**
     * Merchant hooks: these trades give no XP and show no progress bar.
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

    public void playAnimation(String anim, AnimSource source) {
        entityData.set(DATA_ANIM, anim == null ? "" : anim);
        entityData.set(DATA_ANIM_START, (int) level().getGameTime());
        // An empty animation records NONE, so a later stopAnimation(source) cannot clear a newer
        // one.
        animSource = (anim == null || anim.isEmpty()) ? AnimSource.NONE : source;
    }

    /** Stop the animation, but only one this source started. */
    public void stopAnimation(AnimSource source) {
        // Does nothing if another source owns the running animation.
        if (animSource == source && !getAnimation().isEmpty()) playAnimation("", AnimSource.NONE);
    }

    /**
     * Clears any animation regardless of which source started it.
     */
    public void stopAnimation() { playAnimation(""); }

    public String getFadeAnimation() { return fadeAnim; }

    public int getFadeAnimationStart() { return fadeAnimStart; }

    public long getFadeTime() { return fadeAt; }

    private String talkGest = "";
    /**
     * Starts far in the past, so no gesture shows before the first one is set. At time 0, 0 -
     * (-10000) is over 200.
     */
    private long talkGestAt = -10_000L;

    /** Gesture shown while talking; it expires 200 ticks after it was set. */
    public void talkGesture(String gesture) {
        talkGest = gesture == null ? "" : gesture;
        talkGestAt = level().getGameTime();
    }

    public String getTalkGesture() {
        // 200 ticks is 10 seconds at 20 ticks per second.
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
        // Stall data is built only on the server. Clients use setStallLocal.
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
        // Follow range never drops below 4 blocks.
        setBase(Attributes.FOLLOW_RANGE, Math.max(behavior.notice, 4));
        // Lowering max health does not lower current health by itself.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        entityData.set(DATA_IDLE, behavior.idleAnim);
        entityData.set(DATA_PROP, behavior.prop.copy());
        // Bit flags that turn effects off: 1 when animFx is off, 2 when animSounds is off. Both
        // off gives 3, both on gives 0.
        entityData.set(DATA_FX, (behavior.animFx ? 0 : 1) | (behavior.animSounds ? 0 : 2));
        entityData.set(DATA_CINE, behavior.cine.copy());
        entityData.set(DATA_NAME_SCALE, behavior.nameScale);
        entityData.set(DATA_NAME_Y, behavior.nameY);
        entityData.set(DATA_TITLE_SCALE, behavior.titleScale);
        // With every combat option off, any current target is dropped.
        if (!behavior.attackMonsters && !behavior.attackPlayers && !behavior.retaliate) {
            setTarget(null);
        }
    }

    private void setBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, double v) {
        AttributeInstance inst = getAttribute(attr);
        // Attributes the entity lacks are skipped silently.
        if (inst != null) inst.setBaseValue(v);
    }

    public NpcPath getPath() { return path; }

    public PathFollower getFollower() { return follower; }

    public int addPoint(Vec3 pos) {
        int index = path.add(new Waypoint(pos));
        pathChanged();
        return index;
    }

    public void removePoint(int index) {
        path.remove(index);
        pathChanged();
    }

    public void setPoints(List<Waypoint> points) {
        path.setPoints(points);
        follower.reset();
        pathChanged();
    }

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
        // A pending wait from the old path would otherwise stall the new one.
        follower.waitTicks = 0;
        syncPath();
        // Progress is read after the clamp, so it stays within the new path.
        entityData.set(DATA_PROGRESS, (float) follower.u(path));
    }

    private void syncPath() {
        CompoundTag data = path.save();
        // Speed rides inside the path tag, which is how clients get it. setSpeed therefore
        // re-syncs the path.
        data.putFloat("NpcSpeed", speed);
        entityData.set(DATA_PATH, data);
    }

    public float clientSpeed() { return clientSpeed; }

    public void reversePath() {
        // Reverses a copy and then replaces the points through setPoints.
        List<Waypoint> points = new ArrayList<>(path.points());
        java.util.Collections.reverse(points);
        path.setPoints(points);
        pathChanged();
    }

    public void groundPath() {
        for (Waypoint p : path.points()) {
            // The ground search starts 1.5 blocks above each stored point.
            p.pos = new Vec3(p.pos.x, groundY(level(), p.pos.x, p.pos.y + 1.5, p.pos.z), p.pos.z);
        }
        pathChanged();
    }

    public void setAllWaits(int ticks) {
        for (Waypoint p : path.points()) p.waitTicks = ticks;
        pathChanged();
    }

    public void startPath() {
        // Keeps progress unless the path had finished. restartPath always starts over.
        if (follower.finished) follower.reset();
        walking = true;
    }

    public void stopPath() {
        walking = false;
        // Drops any pending waypoint wait, so resuming moves on at once.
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
        base = pose.copy();
        entityData.set(DATA_BASE, base.save());
    }

    private String rawName = "";

    public void setNpcName(String name) {
        // rawName keeps the text with '&' codes. The display name is parsed from the unchanged
        // input.
        rawName = name.replace('§', '&');
        setCustomName(TextFx.parse(name));
        setCustomNameVisible(true);
    }

    private AnimSource animSource = AnimSource.NONE;

    // ---- Orders ------------------------------------------------------------
    private enum JobState { IDLE, GOING, WORKING, RETURN, DELIVER, BACK }

    /**
     * One queued order. Direct jobs need no ticket and take errand time. Other jobs are redeemed
     * with an OrderTicketItem matching this entity and entry.
     */
    private static final class Job {
        java.util.UUID player;
        String name = "";
        int entry;
        net.minecraft.world.item.ItemStack result = net.minecraft.world.item.ItemStack.EMPTY;
        long readyAt;
        long start;
        boolean tried;
        /** For direct jobs the errand's time sets how long the work takes. */
        @Nullable NpcErrand errand;
        boolean direct;
        /** Work ticks before a non-direct order is ready. */
        int work;
    }

    private final List<Job> jobs = new ArrayList<>();
    private JobState jobState = JobState.IDLE;
    private int jobTicks;
    private @Nullable java.util.UUID deliverTo;
    private @Nullable Vec3 jobOrigin;
    private boolean handWaiting;
    /** The order currently being worked on. */
    private @Nullable Job current;
    private float clientSpeed;
    private @Nullable Vec3 faceLock;
    private @Nullable BlockPos pointFace;
    private @Nullable NpcPath jobWalk;

    private void beginWork() {
        jobState = JobState.WORKING;
        jobTicks = 0;
        getNavigation().stop();
        if (current != null) {
            long now = level().getGameTime();
            if (current.direct) {
                // Errand time is in seconds and counts as at least 1, so a missing errand still
                // takes 20 ticks.
                current.readyAt = now + Math.max(1, current.errand == null ? 0 : current.errand.time) * 20L;
            } else {
                // Non-direct work is counted in ticks, with a floor of 20. A work of 5 gives now +
                // 20.
                current.readyAt = now + Math.max(20, current.work);
            }
            // Synched as "start end" in game ticks. The end is at least start + 1, so the span is
            // never zero. Example: now 1000 and a direct errand of 3 gives "1000 1060".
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
            // 0.04 is 0.2 squared, so points closer than 0.2 blocks to the last kept one are
            // dropped. The first node after the start is always kept, which gives one usable node
            // a two-point route.
            if (node.pos.distanceToSqr(last) < 0.04 && route.size() > 1) continue;
            // Clears the action on the caller's waypoint object itself, not on a copy.
            node.action = "";
            route.add(node);
            last = node.pos;
        }
        // A route with only the start point means there is nothing to walk.
        jobWalk = route.size() >= 2 ? route : null;
        jobFollow.reset();
        pointFace = null;
        getNavigation().stop();
    }

    /** Advance the current job walk. True once it is finished or there is none. */
    private boolean tickWalk() {
        if (jobWalk == null) return true;
        boolean done = tickWalk(jobWalk, jobFollow);
        if (done) jobWalk = null;
        return done;
    }

    /** Step a walker along the given path. True when the walk is finished. */
    private boolean tickWalk(NpcPath route, PathFollower f) {
        // Talking or fighting pauses the walk without finishing it.
        if ((talkTicks > 0 && talkTarget != null) || getTarget() != null) return false;
        if (f.waitTicks <= 0) {
            f.clamp(route);
            Vec3 target = route.positionAt(f.segment, f.distance);
            double dx = target.x - getX(), dz = target.z - getZ();
            // Counts as off the path beyond 1.5 blocks horizontally or 2.5 vertically.
            if (dx * dx + dz * dz > 1.5 * 1.5 || Math.abs(target.y - getY()) > 2.5) {
                // Too far from the path: teleport when stuck, otherwise navigate back.
                if (stuck()) teleportTo(target.x, target.y, target.z);
                // Re-issues the move when navigation is idle, and once a second anyway.
                if (getNavigation().isDone() || tickCount % 20 == 0) {
                    getNavigation().moveTo(target.x, target.y, target.z, walkModifier(1));
                }
                return false;
            }
            // Back on the path, stepTo takes over, so vanilla navigation must not steer at the
            // same time.
            if (!getNavigation().isDone()) getNavigation().stop();
            // Simple local avoidance: a solid block ahead → stop and wait.
            Vec3 step = route.positionAt(f.segment, Math.min(route.segmentLength(f.segment), f.distance + 0.5));
            if (blockedAhead(step)) return false;
        }
        if (f.waitTicks > 0) {
            f.waitTicks--;
            if (pointFace != null) {
                faceLock = Vec3.atCenterOf(pointFace);
            } else if (!Float.isNaN(f.waitYaw)) {
                turnTo(f.waitYaw, 0.25f);
                setYHeadRot(getYRot());
            }
            // When the wait runs out, the waypoint's animation and facing end with it.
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
                    // Turns the aim vector into yaw where 0 faces +Z. An aim of (0, 0, 1) gives
                    // atan2 = 90°, minus 90 gives 0.
                    f.waitYaw = (float) (net.minecraft.util.Mth.atan2(aim.z, aim.x) * (180 / Math.PI)) - 90.0f;
                    // Only sets a wait when none is pending: 30 ticks to face, 60 if the point
                    // also plays an animation.
                    if (f.waitTicks <= 0) f.waitTicks = wp.anim.isEmpty() ? 30 : 60;
                }
                if (!wp.anim.isEmpty()) {
                    playAnimation(wp.anim, AnimSource.POINT);
                    if (f.waitTicks <= 0) f.waitTicks = 60;
                }
            });
        // advance has already moved the follower. At speed 3 and segment speed 1 this is 0.15
        // blocks per tick.
        Vec3 moved = route.positionAt(f.segment, f.distance);
        stepTo(moved.x, moved.y, moved.z);
        if (finished) return true;
        return false;
    }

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

    private boolean takeTicket(net.minecraft.server.level.ServerPlayer player, int entry) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(i);
            if (isTicket(stack, entry)) {
                // Uses one ticket from the first matching slot only.
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private boolean deliver(net.minecraft.server.level.ServerPlayer player, Job job) {
        // A non-direct job without a ticket fails here and stays in the list.
        if (!job.direct && !takeTicket(player, job.entry)) return false;
        restoreHand();
        // Hands over a copy, so the job's stored stack is never changed.
        net.minecraft.world.item.ItemStack result = job.result.copy();
        // Name is taken before add(), which can shrink the stack to empty.
        net.minecraft.network.chat.Component resultName = result.getHoverName();
        if (!job.direct) com.veltalio.forbiddennpc.compat.Compat
            .onOrderReady(this, player, result);
        // Whatever does not fit in the inventory is dropped at the player.
        if (!result.isEmpty() && !player.getInventory().add(result)) {
            player.drop(result, false);
        }
        // The job is removed only after the item has been handed over.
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
        // Loops over a copy because deliver removes jobs from the list.
        var pending = new java.util.ArrayList<>(jobs);
        for (var job : pending) {
            // An order counts as targeted once tried, or when it is the current job on its way
            // back or being delivered.
            boolean targeted = job.tried
                || (job == current && (jobState == JobState.RETURN || jobState == JobState.DELIVER));
            if (job.direct || !targeted || job.readyAt > now) continue;
            if (hasTicket(player, job.entry) && deliver(player, job)) any = true;
        }
        // If the current job was just delivered, its work animation ends.
        if (any && current != null && !jobs.contains(current)) stopAnimation(AnimSource.JOB);
        return any;
    }

    private void orderStatus(net.minecraft.server.level.ServerPlayer player) {
        long now = level().getGameTime();
        Job best = null;
        for (var job : jobs) {
            // Only orders of this player that are still in progress. The soonest ready one is
            // reported.
            if (job.readyAt > now && job.player.equals(player.getUUID())) {
                if (best == null || job.readyAt < best.readyAt) best = job;
            }
        }
        if (best != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "msg.forbiddennpc.order.wait", best.result.getHoverName(),
                time(best.readyAt - now)), true);
        }
    }

}
