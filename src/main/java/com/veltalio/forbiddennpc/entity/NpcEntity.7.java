package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.Waypoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.Vec3;

/**
 * Villager-like NPC. It patrols a path, follows a time-of-day schedule, runs jobs that players
 * order and trades. A job in progress, talk, combat, trading and clip playback each hold back the
 * schedule or the walk.
 */
public class NpcEntity extends PathfinderMob implements Merchant {
    private static final EntityDataAccessor<String> DATA_WORK =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    private final NpcPath path = new NpcPath();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private boolean walking = true;
    private boolean returning;   // 순찰로에서 벗어나 서 있다 — 복귀 중
    private int talkTicks;       // 대화/알림 반응 끝나기까지 (이동·순찰 멈춤)
    @Nullable private Vec3 home; // 원위치 — 순찰로가 비어도 머물 자리
    @Nullable private Player tradingPlayer;

    public enum AnimSource { NONE, MANUAL, POINT, DIALOG, JOB, SCHEDULE }

    // ── 직업: 맡긴 채집/제작을 마치고 고객에게 되돌아온다 ──
    private static final class Job {
        java.util.UUID player;
        String name = "";
        int entry;
        ItemStack result = ItemStack.EMPTY;
        long readyAt, start;
        /**
         * Set when delivery failed: the owner was missing, dead, out of range, without a ticket or
         * could not be handed the item.
         */
        boolean tried;
        @Nullable NpcErrand errand;
        boolean direct;             // 티켓 없이 전달한다
        int work;
    }
    private final java.util.List<Job> jobs = new java.util.ArrayList<>();
    private enum JobState { IDLE, GOING, WORKING, RETURN, DELIVER, BACK }
    private JobState jobState = JobState.IDLE;
    private int jobTicks;
    @Nullable private java.util.UUID deliverTo;
    @Nullable private Vec3 jobOrigin;
    private boolean handWaiting;
    @Nullable private Job current;
    @Nullable private Vec3 faceLock;
    @Nullable private NpcClip clip;
    private boolean clipPlay;
    @Nullable private BlockPos pointFace;

    private final Map<UUID, String> orderSig = new HashMap<>();

    private void tickJobs() {
        // Runs once a second, on tick 7 of each 20. A non-empty orderSig keeps this syncing after
        // the last job is gone, so clients can be told the orders are cleared.
        if (tickCount % 20 == 7 && (!jobs.isEmpty() || !orderSig.isEmpty())) syncAllOrders();
        // Trading or death freezes the job state machine, but the order sync above still runs.
        if (tradingPlayer != null || dead) return; // 거래 중에는 일을 멈춘다
        if (jobState == JobState.IDLE && activeJob() == null) return;

        long now = level().getGameTime();
        // The field is trusted only while the job is still in the list. A job removed elsewhere
        // counts as no job.
        Job current = this.current != null && jobs.contains(this.current) ? this.current : null;
        jobTicks++;
        // A working state with no job left moves on to the next job, or finishes if none remains.
        if (current == null && (jobState == JobState.GOING || jobState == JobState.WORKING
                || jobState == JobState.RETURN || jobState == JobState.DELIVER)) {
            nextJob();
            return;
        }
        switch (jobState) {
            case IDLE -> startJob();
            case GOING -> { // 시설로 걷는다
                if (jobWalk != null) {
                    if (tickWalk()) beginWork();
                    break;
                }
                Vec3 place = jobPlace(current);
                if (place != null && stuck()) teleportTo(place.x, place.y, place.z);
                // Work starts when the NPC is within 1 block of the place or after 600 ticks (30
                // s). Within 2 blocks it is snapped onto the spot.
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
                // The job animation is re-issued at most every 100 ticks, never while talking.
                // Names containing "@" are never played here.
                if (talkTicks <= 0 && jobTicks % 100 == 0 && !anim.isEmpty()
                        && !anim.equals(getAnimation()) && !anim.contains("@"))
                    playAnimation(anim, AnimSource.JOB);
                // 일하는 동안 바라볼 곳을 고정한다
                if (current.errand != null && current.errand.face != null)
                    faceLock = Vec3.atCenterOf(current.errand.face);
                else if ((current.errand == null || current.errand.target() == null) && trades.workFace != null)
                    faceLock = Vec3.atCenterOf(trades.workFace);
                // The result is not ready until the game time reaches readyAt.
                if (now < current.readyAt) break;
                stopAnimation(AnimSource.JOB);
                entityData.set(DATA_WORK, "");
                Player owner = level().getPlayerByUUID(current.player);
                // Delivery needs a living server player within 48 blocks. Unless the job is
                // direct, that player must also hold the ticket for the entry.
                if (!(owner instanceof ServerPlayer sp) || !owner.isAlive()
                        || distanceToSqr(owner) >= 48.0 * 48.0
                        || (!current.direct && !hasTicket(sp, current.entry))) {
                    current.tried = true; // 고객이 없거나 멀다 — 다음 일감으로
                    nextJob();
                } else {
                    deliverTo = owner.getUUID();
                    // More than 2.5 blocks from the spot where the job was taken counts as far, so
                    // the NPC walks back before delivering.
                    boolean far = jobOrigin != null && position().distanceToSqr(jobOrigin) > 2.5 * 2.5;
                    jobState = far ? JobState.RETURN : JobState.DELIVER;
                    List<Waypoint> ret = current.errand == null ? List.of() : current.errand.wayPoints();
                    // Reverse route example: errand points [A, B, C] give back = [B, A, origin]. C
                    // is skipped because the NPC is standing there. Only positions are copied, so
                    // waits, animations and facing are not replayed.
                    if (far && ret.size() > 1) { // 다닌 길을 거꾸로 되짚는다
                        java.util.List<Waypoint> back = new java.util.ArrayList<>();
                        for (int i = ret.size() - 2; i >= 0; i--) back.add(new Waypoint(ret.get(i).pos));
                        back.add(new Waypoint(jobOrigin));
                        walkVia(back);
                    }
                    handWaiting = false;
                    jobTicks = 0;
                    if (current.errand == null || current.errand.hold) holdItem(current.result);
                }
            }
            case RETURN -> { // 일을 맡았던 자리로 돌아온다
                if (jobWalk != null) {
                    if (tickWalk()) { jobState = JobState.DELIVER; jobTicks = 0; }
                    break;
                }
                Vec3 o = jobOrigin;
                // Arrived within 1.2 blocks. After 600 ticks the NPC is teleported to the origin
                // instead.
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
                // Gives up after 1800 ticks (90 s) or when the owner is gone. The job is marked
                // tried.
                if (current == null || owner == null || !owner.isAlive() || jobTicks > 1800) {
                    if (current != null) current.tried = true;
                    nextJob();
                    break;
                }
                getLookControl().setLookAt(owner, 30, 30);
                // 고객이 일을 맡긴 자리 근처에 있으면 다가가 건넨다
                Vec3 at = jobOrigin != null ? jobOrigin : position();
                // An owner within 6 blocks of the origin is approached directly. Otherwise the NPC
                // waits at the origin holding the result.
                boolean near = owner.position().distanceToSqr(at) < 6.0 * 6.0;
                // Handing over happens within 2.5 blocks.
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
                    // handWaiting makes the "come here" message go out once per wait, not every
                    // tick.
                    if (!handWaiting && owner instanceof ServerPlayer sp) sp.displayClientMessage(
                            Component.translatable("msg.forbiddennpc.order.come", getDisplayName(), current.result.getHoverName()), false);
                    handWaiting = true;
                    if (position().distanceToSqr(at) > 1.5 * 1.5) {
                        if (jobTicks % 20 == 1) getNavigation().moveTo(at.x, at.y, at.z, walkModifier(1.0F));
                    } else getNavigation().stop();
                }
            }
            case BACK -> { // 원위치로 돌아온다
                // With a patrol path, returning hands the trip back to normal patrol instead of
                // walking home.
                if (path.segmentCount() > 0) { // 순찰로가 있으면 그리로 복귀한다
                    returning = true;
                    jobState = JobState.IDLE;
                    break;
                }
                if (home != null && stuck()) teleportTo(home.x, home.y, home.z);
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
    private final NpcSchedule schedule = new NpcSchedule();

    public NpcSchedule getSchedule() { return schedule; }
    private @Nullable NpcSchedule.Entry schedEntry;
    private boolean schedArrived;
    private @Nullable NpcSchedule.Entry schedForce;
    private int schedForceTicks;

    /** 일정표를 손보았다 — 지금 따라 서 있는 항목을 잊어 바뀐 일정이 즉시 적용된다 */
    public void scheduleChanged() {
        leaveSchedule();
        schedForce = null;
        schedForceTicks = 0;
    }

    /** 이 항목대로 1분간 돈다 */
    public void testSchedule(int index) {
        // An out-of-range index is ignored.
        if (index < 0 || index >= schedule.entries.size()) return;
        leaveSchedule();
        schedForce = schedule.entries.get(index);
        // 1200 ticks. tickSchedule takes 20 off per call, so this lasts 60 s only if that method
        // runs every 20 ticks.
        schedForceTicks = 60 * 20;
    }
    /**
     * One reused instance. The identity check against schedEntry then stays equal while the rain
     * lasts, so the rain stand is entered once, not every call.
     */
    private final NpcSchedule.Entry rainStand = new NpcSchedule.Entry();
    private @Nullable com.veltalio.forbiddennpc.path.NpcPath schedWalk;
    private final com.veltalio.forbiddennpc.path.PathFollower schedFollow
            = new com.veltalio.forbiddennpc.path.PathFollower();
    private boolean schedFollowing; // 일정 경로를 직접 따라 걷는 중
    private int schedStep, schedWander;
    private int chatTimer;
    private void startSchedWalk(NpcSchedule.Entry e) {
        com.veltalio.forbiddennpc.path.NpcPath walk = new com.veltalio.forbiddennpc.path.NpcPath();
        // 항목의 걸음 방식을 따른다
        walk.setMode(e.walk == 2 ? com.veltalio.forbiddennpc.path.NpcPath.Mode.LOOP
                : e.walk == 1 ? com.veltalio.forbiddennpc.path.NpcPath.Mode.PINGPONG
                : com.veltalio.forbiddennpc.path.NpcPath.Mode.ONCE);
        java.util.List<com.veltalio.forbiddennpc.path.Waypoint> pts = e.wayPoints();
        // 한 번만 가는 길이면 도착지의 멈춤·애니·시선을 지운다 — 도착 처리가 맡는다
        if (e.walk == 0) {
            // Only reached from tickSchedule when the entry has at least 2 way points, so the list
            // is not empty here.
            com.veltalio.forbiddennpc.path.Waypoint last = pts.get(pts.size() - 1);
            last.waitTicks = 0; last.anim = ""; last.face = null;
        }
        for (com.veltalio.forbiddennpc.path.Waypoint w : pts) walk.add(w);
        schedWalk = walk;
        schedFollow.reset();
        pointFace = null;
    }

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
        if (tickWalk(schedWalk, schedFollow)) {
            // The entry's place wins. Otherwise the last waypoint is the stopping spot.
            Vec3 dest = schedEntry.place != null ? schedEntry.place : schedWalk.get(schedWalk.size() - 1).pos;
            schedWalk = null; schedFollowing = false;
            arrive(schedEntry, dest);
        }
    }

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
        // A forced test entry is never replaced by the rain stand.
        if (schedule.rainHome && schedForce == null && active != null && level().isRaining() && outdoor) {
            rainStand.kind = NpcSchedule.Kind.STAND;
            rainStand.place = home;
            active = rainStand;
        }
        // FREE behaves like having no entry at all.
        if (active != null && active.kind == NpcSchedule.Kind.FREE) active = null;
        if (active == null) {
            if (schedEntry != null) leaveSchedule();
            // 일정이 없으면 원위치로 돌아간다
            walking = false;
            if (home != null && position().distanceToSqr(home) > 1.5 * 1.5 && getNavigation().isDone())
                getNavigation().moveTo(home.x, home.y, home.z, walkModifier(1.0F));
            return;
        }
        // Entries are compared by identity. A new entry leaves the old one, says its line once and
        // resets arrival.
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
        if (schedArrived) {
            // Every 4 to 9 calls, picks a spot up to 5 blocks off on each horizontal axis around
            // the target, home or the current position.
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
        // Compares squared distance with 1.2, so the radius is about 1.1 blocks.
        if (dest == null || position().distanceToSqr(dest) < 1.2) {
            getNavigation().stop();
            arrive(active, dest);
        } else {
            if (stuck()) teleportTo(dest.x, dest.y, dest.z);
            if (getNavigation().isDone()) getNavigation().moveTo(dest.x, dest.y, dest.z, walkModifier(1.0F));
        }
    }

    private void arrive(NpcSchedule.Entry e, @Nullable Vec3 dest) {
        schedArrived = true;
        // 방황 외에는 정한 자리에 바로 세운다
        if (dest != null && e.kind != NpcSchedule.Kind.WANDER)
            setPos(dest.x, dest.y, dest.z);
        if (e.face != null) { // 문·자리를 마주본다
            Vec3 d = net.minecraft.world.phys.Vec3.atCenterOf(e.face).subtract(position());
            // Converts the atan2 angle into entity yaw, where 0 faces +Z. Example: a target
            // straight along +Z gives 90 - 90 = 0.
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

    private void leaveSchedule() {
        stopAnimation(AnimSource.SCHEDULE);
        // Waking is needed because SLEEP entries set the pose directly.
        if (hasPose(net.minecraft.world.entity.Pose.SLEEPING)) setPose(net.minecraft.world.entity.Pose.STANDING);
        if (schedEntry != null && schedEntry.kind == NpcSchedule.Kind.CLIP)
            setClipSched(false);
        if (schedWalk != null) { stopAnimation(AnimSource.POINT); pointFace = null; } // 짚기 팔이 끝난 자리에 남지 않게
        schedWalk = null; schedFollowing = false; schedEntry = null; schedArrived = false;
    }

    public boolean isLying() { return hasPose(net.minecraft.world.entity.Pose.SLEEPING); }

    /**
     * The first chatter comes after 400 ticks (20 s) of accumulated checks.
     */
    private int chatNext = 400;
    /** 대기 중인 대사: {남은 틱, 들을 상대 이름, 대사} */
    private final java.util.List<Object[]> chatQueue = new java.util.ArrayList<>();

    /** 가끔 대사를 읊는다 — 근처에 플레이어가 있을 때만 */
    private void tickChatter() {
        if (!chatQueue.isEmpty()) { // 앞줄의 지연이 지나면 다음 대사를 읊는다
            Object[] head = chatQueue.get(0);
            // Only the head counts down. Each later delay starts once the line before it is
            // spoken, and nothing new is picked while the queue is non-empty.
            int left = (int) head[0] - 1;
            head[0] = left;
            if (left <= 0) { chatQueue.remove(0); speakAs((String) head[1], (String) head[2]); }
            return;
        }
        if (tickCount % 20 != 0 || behavior.chatter.isBlank() || talkTicks > 0 || isLying()) return;
        chatTimer += 20;
        if (chatTimer < chatNext) return;
        // The timer is kept, so a line fires as soon as a player comes within 14 blocks.
        if (level().getNearestPlayer(this, 14) == null) return; // 보는 사람이 없으면 다음에
        chatTimer = 0;
        // The next gap is chatterEvery seconds times 0.75 to 1.25. Example: 30 s gives 450 to 750
        // ticks.
        chatNext = (int) (behavior.chatterEvery * 20 * (0.75 + getRandom().nextFloat() * 0.5));
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String ln : behavior.chatter.split("\n")) if (!ln.isBlank()) lines.add(ln.trim());
        if (lines.isEmpty()) return;
        String line = lines.get(getRandom().nextInt(lines.size()));
        int accum = 1; // 첫 줄은 곧바로 읊는다
        // ">>" splits a line into parts spoken in turn. The first part waits 1 tick. Each next
        // part waits 50 + min(60, 2 × length) ticks, for example 90 after a 20-character part.
        for (String raw : line.split(">>")) {
            String t = raw.trim();
            // "@이름: 텍스트" — 말할 상대를 지목한다
            String to = null;
            // "> 1" requires at least one character of name between "@" and ":".
            if (t.startsWith("@") && t.indexOf(':') > 1) { to = t.substring(1, t.indexOf(':')).trim(); t = t.substring(t.indexOf(':') + 1).trim(); }
            if (!t.isEmpty()) chatQueue.add(new Object[]{accum, to, t});
            accum = 50 + Math.min(60, t.length() * 2); // 두 줄 사이는 숨 고르는 간격
        }
    }

    /** @이름 대사는 근처의 그 이름 NPC가 말한다 — 없으면 직접 말한다 */
    private void speakAs(@Nullable String listener, String line) {
        if (listener != null) {
            // Only NPCs within 16 blocks are searched. The first case-insensitive name match
            // speaks.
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

    private Vec3 stuckAt = Vec3.ZERO;
    private int stuckTicks;

    private int routeStep;
    @Nullable private com.veltalio.forbiddennpc.path.NpcPath jobWalk; // 도보 직업의 경로

    /** 5초 동안 거의 움직이지 못했으면 true (20틱마다 검사) */
    private boolean stuck() {
        // Returns true at most once per 20 ticks. 100 ticks under 0.3 blocks of movement trigger
        // it, and the count resets after firing.
        if (tickCount % 20 != 0) return false;
        if (position().distanceToSqr(stuckAt) < 0.3 * 0.3) stuckTicks += 20;
        else { stuckTicks = 0; stuckAt = position(); }
        if (stuckTicks >= 100) { stuckTicks = 0; return true; }
        return false;
    }

    private void nextJob() {
        restoreHand();
        if (activeJob() != null) startJob();
        else finishJobs();
    }

    private void startJob() {
        jobTicks = 0;
        routeStep = 0;
        jobWalk = null;
        // Set only while unset, so jobs chained through nextJob keep the spot where the first job
        // was taken.
        if (jobOrigin == null) jobOrigin = position();
        current = activeJob();
        Vec3 place = jobPlace(current);
        List<Waypoint> way = current != null && current.errand != null ? current.errand.wayPoints() : List.of();
        boolean walk = way.size() > 1;
        // With no place, or already within 1 block and no route to walk, work starts at once.
        if (place == null || (!walk && position().distanceToSqr(place) <= 1.0)) beginWork();
        else {
            jobState = JobState.GOING;
            if (walk) {
                // 마지막 웨이포인트의 멈춤·애니·시선을 지운다 — 일은 도착 후에 시작한다
                Waypoint end = way.get(way.size() - 1);
                // A NaN lookYaw drops any facing override, so the route ends without a pause and
                // work begins right on arrival.
                end.waitTicks = 0; end.anim = ""; end.face = null; end.lookYaw = Float.NaN;
                walkVia(way);
            } else getNavigation().moveTo(place.x, place.y, place.z, walkModifier(1.0F));
        }
    }

}
