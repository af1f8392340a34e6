package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.compat.Compat;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.veltalio.forbiddennpc.quest.QuestBook;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * The NPC: a server-side walker that steps through its {@link NpcPath} and looks at nearby players.
 * Path progress is synced to the client for rendering.
 */
public class NpcEntity extends PathfinderMob implements Merchant {
    private static final EntityDataAccessor<Float> DATA_PROGRESS =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private final NpcLook look = new NpcLook();
    private final NpcPath path = new NpcPath();
    private final PathFollower follower = new PathFollower();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private final NpcDialog dialog = new NpcDialog();

    // Movement
    private float speed = 3.0F;                 // blocks per second along the path
    private boolean walking = true;             // path walking on/off
    private boolean returning;                  // walking back to the path after leaving it

    private String greeting = "";
    private int talkTicks;
    @Nullable
    private Player talkTarget;
    private int glanceTicks;
    @Nullable
    private Player glanceTarget;
    private final Map<UUID, Long> greeted = new HashMap<>(); // when each player was last hailed
    @Nullable
    private Vec3 home;                          // where the NPC settles while idle

    // Economy
    @Nullable
    private Player tradingPlayer;               // player currently trading

    private float walkPos;
    private float walkSpeed;
    private float walkSpeedO;
    private float progressO;
    private float progress;
    @Nullable
    private String bubble;
    private int bubbleTicks;

    public enum AnimSource {
        NONE,
        MANUAL,
        POINT,
        DIALOG,
        JOB,
        SCHEDULE
    }

    private boolean bookDirty;
    @Nullable
    private LivingEntity disguise;
    private float walkTarget;
    @Nullable
    private Vec3 stallGaze;
    private int stallGazeTicks;
    private int heldTicks;
    @Nullable
    private NpcSchedule.Entry schedEntry;
    private boolean schedArrived;

    @Override
    public void tick() {
        super.tick();
        // Runs every 10 ticks at phase 3. Restock and shout use the same phase every 20 ticks, so
        // they always land on a stall-sync tick.
        if (!level().isClientSide && (tickCount % 10) == 3 && (!trades.stands.isEmpty() || !getStall().isEmpty())) {
            if (tickCount % 20 == 3) {
                tickRestock();
                tickShout();
            }
            syncStall();
        }
        // ---- client: purely cosmetic, interpolate walking ----
        if (level().isClientSide) {
            NpcEntity.this.tickWalkAnim();
            // the disguise's legs swing in step with the real ones
            if (disguise != null) {
                disguise.walkAnimation.update(walkTarget, 0.4F);
                disguise.tickCount = tickCount;
            }
            progressO = progress;
            progress = this.entityData.get(DATA_PROGRESS);
            // A bubble only expires when a running countdown reaches zero; one set with a zero
            // count stays.
            if (bubbleTicks > 0 && --bubbleTicks == 0) bubble = null;
            NpcEntity.this.tickParticles();
            return;
        }

        // ---- server: movement + AI ----
        if (heldTicks > 0) heldTicks--;
        // Updated at most once per tick, and only when a server is present.
        if (bookDirty && getServer() != null) {
            bookDirty = false;
            QuestBook.get(getServer()).update(this); // keep the quest book in sync
        }
        if (tickCount % 20 == 7) NpcEntity.this.tickIcon();
        // Home is taken lazily as the first server-side position.
        if (home == null) home = position();
        // the facing lock is rebuilt every tick
        faceLock = null;
        // Rescanned once a second. The field starts true, so chatter and greeting run before the
        // first scan.
        if ((tickCount % 20) == 3) playerNear = level().getNearestPlayer(this, 72.0) != null;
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
        // The clip runs before schedule, path and home, and each of those checks for it and
        // yields.
        NpcEntity.this.tickClip(); // authored motion wins while playing
        NpcEntity.this.tickSchedWalk();
        NpcEntity.this.tickPath();
        NpcEntity.this.tickHome();

        // Schedule beats (except sleep) face their target once arrived
        if (faceLock == null && schedArrived && schedEntry != null && schedEntry.face != null && talkTicks <= 0
                && !jobBusy() && schedEntry.kind != NpcSchedule.Kind.SLEEP) {
            faceLock = Vec3.atCenterOf(schedEntry.face);
        }
        // script glance lock
        if (scriptFaceTicks > 0) {
            scriptFaceTicks--;
            if (scriptFaceAt != null) faceLock = scriptFaceAt;
        }
        if (faceLock != null) NpcEntity.this.applyFace(faceLock);
    }

    private final NpcScripts scripts = new NpcScripts(); // event → run-tree bindings
    @Nullable
    private Vec3 scriptFaceAt;
    private int scriptFaceTicks;

    public NpcScripts scripts() {
        return scripts;
    }

    private String group = "";
    @Nullable
    private Vec3 faceLock;
    public float lieAnim;
    public long lieTime;

    public String getGroup() {
        return group;
    }

    public void setGroup(String newName) {
        // Null becomes empty. Otherwise the name is trimmed and capped at 32 characters.
        group = newName == null ? "" : newName.trim().length() > 32 ? newName.trim().substring(0, 32) : newName.trim();
    }

    public void scriptWalk(Vec3 pos, double mult) {
        this.getNavigation().moveTo(pos.x, pos.y, pos.z, this.walkModifier((float) mult));
    }

    public void scriptFace(Vec3 pos, int ticks) {
        scriptFaceAt = pos;
        // At least 1 tick, so the lock always takes effect once.
        scriptFaceTicks = Math.max(1, ticks);
    }

    public Vec3 homePos() {
        return home != null ? home : position();
    }

    @Override
    public boolean hurt(DamageSource src, float amt) {
        boolean hit = super.hurt(src, amt);
        // HURT fires only on the server, only for damage that landed, and passes the attacker only
        // when it is a server player.
        if (hit && !level().isClientSide && !scripts.list.isEmpty())
            scripts.fire(this, NpcScripts.On.HURT, "", src.getEntity() instanceof ServerPlayer sp ? sp : null);
        return hit;
    }

    private void tickParticles() {
        if (look.particle.isEmpty() || isInvisible()) return;
        // particleRate is the chance out of 20 per tick
        if (random.nextInt(20) >= look.particleRate) return;
        var type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.tryParse(look.particle));
        // Only simple types are emitted, since they need no extra options. Ids that do not resolve
        // to one are skipped.
        if (!(type instanceof SimpleParticleType sp)) return;
        level().addParticle(sp, getRandomX(0.6), getY() + random.nextDouble() * getBbHeight(),
                getRandomZ(0.6), 0, 0.02, 0);
    }

    private void applyFace(Vec3 at) {
        Vec3 eye = getEyePosition();
        Vec3 d = at.subtract(eye);
        // Yaw measured from +Z, so subtracting 90° from the atan2 angle gives Minecraft's
        // convention: a target straight along +Z gives atan2(1, 0) = 90°, so the yaw is 0.
        float yaw = (float)(Mth.atan2(d.z, d.x) * (180F / Math.PI)) - 90F;
        float pitch = (float)-(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (180F / Math.PI));
        // The body and head turn at most 25° per tick toward the target. Pitch is clamped to ±60°
        // so the NPC never looks straight up or down.
        float ny = Mth.approachDegrees(getYRot(), yaw, 25F);
        setYRot(ny);
        yBodyRot = ny;
        yHeadRot = ny;
        setXRot(Mth.clamp(pitch, -60F, 60F));
    }

    public float headLag = Float.NaN;
    public long headLagTime;
    private boolean playerNear = true; // someone within chatter range · pays for the talk/greet scans

    // Idle ones (STAND) walk back home when they are left away from it.
    private void tickHome() {
        // Checked every 40 ticks. 2.25 is 1.5², so the NPC walks home only when more than 1.5
        // blocks away.
        if ((tickCount % 40) != 0 || home == null || !freeToRoam()) return;
        if (behavior.idle != NpcBehavior.Idle.STAND || !this.getNavigation().isDone()) return;
        if (position().distanceToSqr(home) > 2.25D) this.getNavigation().moveTo(home.x, home.y, home.z, walkModifier(1.0F));
    }

    // True while nothing else owns the navigator · the NPC may roam freely when this holds.
    private boolean freeToRoam() {
        return path.segmentCount() == 0 && talkTicks <= 0 && getTarget() == null
                && tradingPlayer == null && !jobBusy() && schedEntry == null
                && !((clipPlay || clipSched) && clip != null);
    }

    // Navigator speed modifier for the configured speed, divided by the movement-speed attribute.
    private double walkModifier(float speedMult) {
        double base = this.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Example: speed 3, mult 1, attribute 0.25 gives sqrt(3 / 44) ≈ 0.261, and 0.261 / 0.25 ≈
        // 1.04. The 0.5 floor keeps a zero speed moving, and the 0.01 floor avoids dividing by
        // zero.
        return Math.sqrt(Math.max(speed * speedMult, 0.5D) / 44.0D) / Math.max(base, 0.01D);
    }

    // Step the walk-cycle amplitude: ease it toward "walking" while moving, back to idle otherwise,
    // and advance the cycle phase off the resulting speed.
    private void tickWalkAnim() {
        walkSpeedO = walkSpeed;
        double vx = getX() - xo;
        double vz = getZ() - zo;
        // Horizontal speed times 4, capped at 1: full stride at 0.25 blocks per tick, eased 40%
        // per tick.
        float target = Math.min((float)Math.sqrt(vx * vx + vz * vz) * 4.0F, 1.0F);
        walkTarget = target;
        walkSpeed += (target - walkSpeed) * 0.4F;
        walkPos += walkSpeed;
    }

    // While talking to a player the NPC faces them.
    private void tickTalk() {
        if (glanceTicks > 0) {
            --glanceTicks;
            if (glanceTarget != null && behavior.look != NpcBehavior.Look.NEVER) {
                getLookControl().setLookAt(glanceTarget, 40.0F, 40.0F);
            }
        }

        if (talkTicks <= 0) return;
        --talkTicks;

        Player p = talkTarget;
        // Moving 10 blocks away, dying or logging out ends the conversation.
        if (p == null || !p.isAlive() || distanceToSqr(p) >= 10.0 * 10.0) {
            talkTicks = 0; // walked away / left · end the conversation
        } else if (behavior.look != NpcBehavior.Look.NEVER) {
            getLookControl().setLookAt(p, 30.0F, 30.0F);
            turnTo(yawTo(p.position()), 0.3F); // settle body facing the speaker
        }
        if (talkTicks == 0) talkTarget = null;
        if (stallGazeTicks > 0 && stallGaze != null) {
            --stallGazeTicks;
            getLookControl().setLookAt(stallGaze.x, stallGaze.y, stallGaze.z, 40.0F, 40.0F);
        }
    }

    // Periodically hail a player who has come close
    private void tickGreet() {
        // Greets at most one player per check, every 10 ticks, and never while talking.
        if (!behavior.greet || greeting.isEmpty() || (tickCount % 10) != 0 || talkTicks > 0) return;
        long now = level().getGameTime();
        for (var p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(behavior.greetRange))) {
            if (p.isSpectator()) continue;
            Long last = greeted.get(p.getUUID());
            // 1200 ticks is 60 seconds at 20 ticks per second.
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
    private int callTicks;
    @Nullable
    private NpcClip clip;       // authored reference animation, or null = autonomous
    private boolean clipPlay;   // play it back
    private int clipTick;       // playback clock, 2 ticks per frame
    private boolean clipSwing;  // fire a swing only on rising-edge frames
    private boolean clipSched;  // drives the NPC because a schedule beat says so
    @Nullable
    private BlockPos pointFace; // face this block while waiting at a waypoint

    private void tickCallOut() {
        if (behavior.callOut == 0 || dialog.isEmpty()) {
            calling = null;
            return;
        }
        // Already walking up to a player
        if (calling != null) {
            Player p = level().getPlayerByUUID(calling);
            // The chase is dropped 8 blocks beyond the call range.
            double leash = behavior.callRange + 8;
            if (!(p instanceof ServerPlayer sp) || !p.isAlive() || --callTicks <= 0 || distanceToSqr(p) > leash * leash
                    || getTarget() != null) {
                calling = null;
                getNavigation().stop();
                return;
            }
            talkTicks = Math.max(talkTicks, 5); // hold still · no autonomous walking
            getLookControl().setLookAt(p, 30.0F, 30.0F);
            // Arrival is within 3 blocks.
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
        // Past 200 entries every cooldown is reset at once.
        if (called.size() > 200) called.clear();
        for (var p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(behavior.callRange))) {
            if (!(p instanceof ServerPlayer sp) || p.isSpectator() || WandItem.holding(p)) continue;
            Long last = called.get(p.getUUID());
            // 6000 ticks is 5 minutes.
            if (last != null && now - last < 6000L) continue; // ~5 min cooldown per player
            // Only a player in sight who meets the dialog's requirements is called. Holding the
            // wand exempts a player.
            if (!hasLineOfSight(p) || !test(dialog.requires, p)) continue;
            called.put(p.getUUID(), now);
            // Mode 2 walks up to anyone farther than 3.5 blocks; everyone else gets the dialog
            // opened from where they stand.
            if (behavior.callOut == 2 && distanceToSqr(p) > 3.5 * 3.5) {
                calling = p.getUUID();
                // Counted down only on calls to this method, which run only while a player is
                // near.
                callTicks = 400;                // give up if they never come
                if (!greeting.isEmpty()) say(greeting);
                return;
            }
            openDialog(sp, true);
            return;
        }
    }

    private boolean onPathMode() {
        return walking && path.segmentCount() > 0 && getTarget() == null && !returning && !jobBusy();
    }

    // ---- animation clip control ----

    @Nullable
    public NpcClip getClip() {
        return clip;
    }

    public void setClip(@Nullable NpcClip c) {
        clip = c;
        clipTick = 0;
        if (c == null) {
            clipPlay = false;
            clipSched = false;
            stopClip();
        }
    }

    public void setClipPlay(boolean on) {
        clipPlay = on && clip != null;
        clipTick = 0;
        if (clipPlay) {
            // Manual playback ends the current schedule beat.
            if (schedEntry != null) leaveSchedule(); // manual playback cancels the schedule beat
        }
        if (!clipPlay && !clipSched) stopClip();
    }

    /** Autonomous re-arm for schedule beats · never touches the manual flag. */
    private void setClipSched(boolean on) {
        // Turning the schedule flag off leaves a manual playback running.
        clipSched = on && clip != null;
        clipTick = 0;
        if (!clipSched && !clipPlay) stopClip();
    }

    private void stopClip() {
        setNoGravity(false);
        setPose(Pose.STANDING);
    }

    private boolean playingClip() {
        return (clipPlay || clipSched) && clip != null && clip.frames() > 1
                && talkTicks <= 0 && tradingPlayer == null && !jobBusy() && getTarget() == null;
    }

    /** Per-tick authored playback. Takes the NPC over entirely while it runs — priority above wander / path / home. */
    private void tickClip() {
        if (!playingClip()) {
            // A clip paused by talk, trade, a job or a target gives gravity back so the NPC does
            // not hang in the air.
            if (isNoGravity() && (clipPlay || clipSched)) setNoGravity(false);
            return;
        }
        int n = clip.frames();
        // Example: 5 frames gives 8 ticks of motion. The NPC then holds the last frame for 40 more
        // ticks before it loops or stays frozen.
        int total = (n - 1) * 2; // 2 ticks per segment
        if (clipTick > total + 40) {
            // A non-looping clip is sent back to the last frame's tick, so it keeps holding that
            // pose.
            if (clip.loop) clipTick = 0; else clipTick = total;
        }
        int t = Math.min(clipTick, total);
        // Capping seg at n - 2 keeps seg + 1 a valid frame. At t = total, a is 1, so the pose is
        // exactly the last frame; with 5 frames, t = 8 gives seg 3 and a = 1.0.
        int seg = Math.min(n - 2, t / 2);
        float a = (t - seg * 2) / 2.0f;
        NpcClip.Frame f0 = clip.frame(seg);
        NpcClip.Frame f1 = clip.frame(seg + 1);

        Vec3 pos = f0.pos().lerp(f1.pos(), a);
        // Stopping navigation, zeroing velocity and disabling gravity keep physics from fighting
        // the interpolated position.
        this.getNavigation().stop();     // the clip owns movement for its duration
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        float yaw = Mth.rotLerp(a, f0.bodyYaw(), f1.bodyYaw());
        float headY = Mth.rotLerp(a, f0.headYaw(), f1.headYaw());
        moveTo(pos.x, pos.y, pos.z, yaw, Mth.lerp(a, f0.pitch(), f1.pitch()));
        yBodyRot = yaw;
        yHeadRot = headY;
        // flag bit 1 = crouch, bit 2 = swing
        setPose((f0.flags() & 1) != 0 ? Pose.CROUCHING : Pose.STANDING);

        boolean swing = (f0.flags() & 2) != 0;
        // Swing only when the bit turns on, so a run of swing frames swings once.
        if (swing && !clipSwing) swing(InteractionHand.MAIN_HAND);
        clipSwing = swing;

        clipTick++;
    }

    // ================= walk path playback =================

    /** Advance along the path, returning to it first when the NPC has left it. */
    private void tickPath() {
        if (playingClip()) return;       // authored clip owns movement right now
        if (path.segmentCount() == 0 || !walking || talkTicks > 0) return; // stand still to talk
        if (jobBusy()) return;
        LivingEntity chase = getTarget();
        if (chase != null) {
            returning = true;
            return;
        }

        follower.clamp(path); // stay valid if the path was edited

        // Where on the path the NPC should be
        Vec3 tp = path.positionAt(follower.segment, follower.distance);
        double tdx = tp.x - getX(), tdz = tp.z - getZ();
        double toTarget = Math.sqrt(tdx * tdx + tdz * tdz);

        // Once nearly back on the path, hand control back to the follower.
        if (returning) {
            // Within 1 block horizontally the follower takes over again.
            if (toTarget < 1.0) {
                returning = false;
                this.getNavigation().stop();
            } else {
                // A new route is only requested once the last one finished, so it is not
                // recomputed every tick.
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

        // Example: speed 3 with a waypoint factor of 1 gives 0.15 blocks per tick.
        double perTick = (speed / 20.0) * path.speedAt(follower.segment); // blocks/tick · waypoint speed override

        // Three bands: more than 3 blocks off hands over to navigation, 0.75–3 blocks steps
        // straight back, and below that the follower advances.
        if (toTarget > 3.0) { // too far off the path → navigate back
            returning = true;
            return;
        }
        if (toTarget > 0.75) { // small position error → close the gap straight to the path
            // s is the fraction of the gap covered this tick. Example: a 2-block gap at 0.15
            // blocks per tick gives s = 0.075, a 0.15-block step. Height snaps to the path.
            double s = Math.min(perTick, toTarget) / toTarget;
            stepTo(getX() + tdx * s, tp.y, getZ() + tdz * s);
            return;
        }

        // Aligned with the path. Before stepping, check the ground just ahead; if blocked, wait here.
        Vec3 ahead = path.positionAt(follower.segment,
                Math.min(path.segmentLength(follower.segment), follower.distance + 0.5));
        if (blockedAhead(ahead)) return;

        // Reaching the end turns walking off, so the path stays idle until walking is turned on
        // again.
        if (follower.advance(path, perTick, this::onArrive)) walking = false; // reached the end → stop walking
        Vec3 p = path.positionAt(follower.segment, follower.distance);
        stepTo(p.x, p.y, p.z);
        // Progress is synced only on ticks that actually advance.
        this.entityData.set(DATA_PROGRESS, (float) follower.u(path)); // synced path progress
    }

    // A waypoint was reached. Face its target, run its action and pose, then notify compat and scripts.
    private void onArrive(int idx, Waypoint arrived) {
        pointFace = arrived.face; // aim at it for the whole stay · null at a plain waypoint
        if (arrived.face != null) {
            Vec3 toG = Vec3.atCenterOf(arrived.face).subtract(arrived.pos);
            // The yaw is measured from the waypoint, not from where the NPC stands.
            follower.waitYaw = (float) (Mth.atan2(toG.z, toG.x) * (180F / Math.PI)) - 90F;
            // A wait the follower already set is kept. Otherwise the NPC waits 30 ticks, or 60
            // when a pose plays.
            if (follower.waitTicks <= 0) follower.waitTicks = arrived.anim.isEmpty() ? 30 : 60; // stand and look
        }
        if (!arrived.action.isEmpty()) runAction(arrived.action);
        if (!arrived.anim.isEmpty()) {
            playAnimation(arrived.anim, AnimSource.POINT);
        } else {
            stopAnimation(AnimSource.POINT);
        }
        Compat.onReachedPoint(this, idx);
        // Scripts receive waypoint numbers starting at 1.
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.POINT, String.valueOf(idx + 1), null);
    }

    // ================= arrival action (command) =================

    /**
     * Run a {@code ;}-separated list of server commands as the NPC, with permission level 2
     * and suppressed output.
     */
    public void runAction(String action) {
        runAction(action, null);
    }

    /** Same, but substitutes the player's name for {@code {player}}. */
    public void runAction(String action, @Nullable Player near) {
        MinecraftServer srv = this.getServer();
        if (srv == null) return;
        CommandSourceStack src = this.createCommandSourceStack().withPermission(2).withSuppressedOutput();
        // Empty pieces are skipped. A ';' inside a single command would split it.
        for (String raw : action.split(";")) {
            String cmd = raw.trim();
            // Without a player, {player} stays in the command literally.
            if (near != null) cmd = cmd.replace("{player}", near.getGameProfile().getName());
            if (!cmd.isEmpty()) srv.getCommands().performPrefixedCommand(src, cmd);
        }
    }

    private final Map<BlockPos, Long> openedDoors = new HashMap<>(); // door → game tick it was opened
    private int blockWait;

    private void openDoorAt(double x, double y, double z) {
        for (int dy = 0; dy <= 1; dy++) {
            // The +0.2 keeps an exact block-boundary y inside the feet block. Example: y 64.0
            // checks blocks 64 and 65.
            BlockPos pos = BlockPos.containing(x, y + 0.2 + dy, z);
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand() && !state.getValue(DoorBlock.OPEN)) {
                door.setOpen(this, level(), state, pos, true);
                // remember the lower half
                openedDoors.put(state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos,
                        level().getGameTime());
            } else if (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) {
                // Flags 2 | 8 send the change to clients and re-render without a neighbour update.
                level().setBlock(pos, state.setValue(FenceGateBlock.OPEN, true), 10);
                level().playSound(null, pos, SoundEvents.FENCE_GATE_OPEN, SoundSource.BLOCKS, 0.8F, 1.0F);
                openedDoors.put(pos, level().getGameTime());
            }
        }
    }
}
