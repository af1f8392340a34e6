package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.client.screen.MissionsScreen;
import com.veltalio.forbiddennpc.client.screen.ShopScreen;
import com.veltalio.forbiddennpc.client.screen.StallEditScreen;
import com.veltalio.forbiddennpc.client.screen.StallScreen;
import com.veltalio.forbiddennpc.client.shop.BuyAnim;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Cinematic camera for NPC dialogs, shops and previews. Intro/outro moves are driven by the
 * NPC's cine config ({@code In}, {@code Out}, {@code Path}, {@code Ease}, {@code Speed}, ...).
 * Gestures: {@code Gest} (player stand-in) or {@code NpcGest} (NPC talk gestures, on by default).
 */
public final class CineCam {

    private CineCam() {}

    private static final int IDLE = 0;
    private static final int ON = 1;
    private static final int OUT = 2;

    private static int phase = IDLE;
    private static @Nullable ArmorStand cam;
    private static int npcId = -1;
    private static int missing;
    private static int t;
    private static int outT;
    private static int walkT;
    private static int flip;
    /** Preview countdown in ticks; runs while no screen is open. */
    private static int previewLeft;
    private static @Nullable Screen previewBack;
    /** Entity id of the NPC being previewed. */
    private static int previewId = -1;
    /** Which shot key of the cine config applies: "Talk" or "Shop". */
    private static String kind = "";
    private static String out = "smooth";

    /** The shot key being filmed. */
    private static String curShot = "ots";
    /** True while a stall view run controls the HUD hiding. */
    private static boolean stallRun;
    /** Cine config of the current conversation. */
    private static CompoundTag cfg = new CompoundTag();
    /** Camera target goal: shot, leaving-hip, pull, home. */
    private static final int G_SHOT = 0;
    private static final int G_HIP = 1;
    private static final int G_PULL = 2;
    private static final int G_HOME = 3;
    private static int goalMode = G_SHOT;
    private static @Nullable Field eyeH;
    private static @Nullable Field eyeHOld;
    private static boolean eyeLookup;
    private static Vec3 pos = Vec3.ZERO;
    private static float yaw;
    private static float pitch;
    private static @Nullable Vec3 hip;
    private static Vec3 pullTo = Vec3.ZERO;

    /**
     * Time in ticks from the monotonic clock: 1e9 ns / 5e7 = 20 units per second, so tick
     * durations compare directly with elapsed wall time.
     */
    private static double now() {
        return System.nanoTime() / 5.0e7;
    }

    /** Speed multiplier of the cine config, 1 when unset. */
    private static float sp() {
        // Speed 2 halves every base duration that goes through sp().
        return cfg.contains("Speed") ? cfg.getFloat("Speed") : 1f;
    }

    /** Dialog IN ticks: authored {@code InTime} seconds (converted), else {@code base/S}. */
    private static int inTicks(int baseTicks) {
        float inTime = cfg.getFloat("InTime");
        // Below 0.01 counts as unset. Example: InTime 1.5 gives 30 ticks; unset with base 50 and
        // Speed 2 gives 25.
        return inTime > 0.01f ? Math.round(inTime * 20f) : Math.round(baseTicks / sp());
    }

    /** Dialog OUT ticks — same resolution with {@code OutTime}. */
    private static int outTicks(int baseTicks) {
        float outTime = cfg.getFloat("OutTime");
        return outTime > 0.01f ? Math.round(outTime * 20f) : Math.round(baseTicks / sp());
    }

    private static float ease(float t01) {
        float t = Mth.clamp(t01, 0f, 1f);
        // Default is cubic ease-in-out: t = 0.25 gives 0.0625 and t = 0.75 gives 0.9375. "quick"
        // is a quartic ease-out and "soft" a cosine.
        return switch (cfg.getString("Ease")) {
            case "linear" -> t;
            case "quick" -> 1f - (1f - t) * (1f - t) * (1f - t) * (1f - t);
            case "soft" -> 0.5f - 0.5f * Mth.cos(t * 3.1415927f);
            default -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
        };
    }

    /** Yaw the path keys are relative to: the NPC→player bearing when turning is on, else 0. */
    public static float baseYaw(NpcEntity npc, Vec3 player, boolean lockFacing) {
        if (!lockFacing) {
            return 0f;
        }
        // Face at the player: base yaw = the current NPC→player bearing.
        Vec3 toPlayer = player.subtract(npc.position());
        return (float) (Mth.atan2(toPlayer.z, toPlayer.x) * 57.2957763671875) - 90f;
    }

    /** Authored key → world position: X sideways, Z forward along {@code yaw}, Y up from {@code center}. */
    public static Vec3 keyPos(Vec3 center, float yaw, CompoundTag key) {
        Vec3 fwd = Vec3.directionFromRotation(0f, yaw);
        Vec3 left = new Vec3(-fwd.z, 0, fwd.x);
        return center.add(left.scale(key.getFloat("X"))).add(fwd.scale(key.getFloat("Z")))
            .add(0, key.getFloat("Y"), 0);
    }

    /** Camera state → a key relative to the anchor and its yaw (inverse of {@link #keyPos}). */
    public static CompoundTag toKey(Vec3 anchor, float anchorYaw, Vec3 waypoint, float yaw, float pitch) {
        Vec3 fwd = Vec3.directionFromRotation(0f, anchorYaw);
        Vec3 left = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 off = waypoint.subtract(anchor);
        CompoundTag key = new CompoundTag();
        // Offsets are rounded to 0.01 blocks and angles to 0.1 degrees; Yaw is stored relative to
        // the anchor yaw, wrapped to -180..180.
        key.putFloat("X", Math.round((float) off.dot(left) * 100f) / 100f);
        key.putFloat("Y", Math.round((float) off.y * 100f) / 100f);
        key.putFloat("Z", Math.round((float) off.dot(fwd) * 100f) / 100f);
        key.putFloat("Yaw", Math.round(Mth.wrapDegrees(yaw - anchorYaw) * 10f) / 10f);
        key.putFloat("Pitch", Math.round(pitch * 10f) / 10f);
        return key;
    }

    /** The config's {@code Path} keys (compound list). */
    private static ListTag keys() {
        // 10 is the NBT compound type id; a Path of any other type reads as empty.
        return cfg.getList("Path", 10);
    }

    // ── Moves: a keyframe flight (Catmull-Rom over positions, yaw and pitch) or a single tween
    // from the current pose to the goal. ──
    private static Vec3[] trkP = new Vec3[0];
    private static float[] trkY = new float[0];
    private static float[] trkX = new float[0];
    private static float[] trkAt = new float[0];
    private static double trkStart;
    private static boolean trkOn;
    private static int trkAfter;

    private static Vec3 tweenFrom = Vec3.ZERO;
    private static float tweenYaw;
    private static float tweenPitch;
    private static double tweenAt;
    private static int tweenLen;
    private static boolean tweenCut;
    /** Last shot key switched to. */
    private static String lastShot = "";
    /** Yaw base of the planned camera path. */
    private static float pathYaw;
    /** Direction the player turns to while walking away on a "hip" outro. */
    private static float awayYaw;
    /** Client-only stand-in of the local player, rendered with gestures. */
    private static @Nullable NpcEntity stand;
    /** Ticks until the stand returns to its idle animation. */
    private static int gestLeft;

    /**
     * Starts a keyframe flight. Yaws are unwrapped to be continuous; {@code at} holds leg lengths
     * (at least 2). {@code after}: 1 = ease onto the shot, 2 = go home, 0 = hold on the last key.
     */
    private static void track(List<Vec3> pts, List<float[]> party, List<Integer> at, int after) {
        int n = pts.size();
        trkP = pts.toArray(new Vec3[0]);
        trkY = new float[n];
        trkX = new float[n];
        trkAt = new float[n];
        for (int i = 0; i < n; i++) {
            float yaw = party.get(i)[0];
            // Yaw unwrap: keys at 170 then -170 become 170 then 190, so the spline turns 20
            // degrees instead of 340.
            trkY[i] = i == 0 ? yaw : trkY[i - 1] + Mth.wrapDegrees(yaw - trkY[i - 1]);
            trkX[i] = party.get(i)[1];
            // trkAt is cumulative and each leg lasts at least 2 ticks; at.get(0) is ignored.
            // Example: legs [0, 30, 1] give [0, 30, 32].
            trkAt[i] = i == 0 ? 0 : trkAt[i - 1] + Math.max(2, at.get(i));
        }
        trkStart = now();
        trkAfter = after;
        // With a single point nothing flies; any running tween is dropped either way, so callers
        // that want a fallback tween must start it after this call.
        trkOn = n > 1;
        tweenLen = 0;
        tweenCut = false;
    }

    /** Append the conversation's {@code Path} keys as keyframes after a pose. */
    private static void addKeys(List<Vec3> pts, List<float[]> party, List<Integer> at, NpcEntity npc, boolean reversed) {
        ListTag keys = keys();
        int n = keys.size();
        for (int k = 0; k < n; k++) {
            int src = reversed ? n - 1 - k : k;
            CompoundTag key = keys.getCompound(src);
            pts.add(keyPos(npc.position(), pathYaw, key));
            party.add(new float[]{pathYaw + key.getFloat("Yaw"), key.getFloat("Pitch")});
            // Reversed legs take the duration of the leg they retrace; forward legs use D as is.
            int legD = reversed ? (k == 0 ? keys.getCompound(n - 1).getInt("D") : keys.getCompound(src + 1).getInt("D"))
                : key.getInt("D");
            at.add(Math.round(Math.max(2, legD) / sp()));
        }
    }

    /** Ease from the current pose to the goal over {@code ticks}; 0 or less cuts on the next frame. */
    private static void tween(int ticks) {
        // A cut snaps the pose on the next frame and then falls back to following.
        if (ticks <= 0) {
            tweenLen = 0;
            tweenCut = true;
            return;
        }
        // The spring velocities restart at rest after any tween, so stall following does not
        // inherit old momentum.
        Arrays.fill(vel, 0.0);
        // A new tween starts from the live pose, so retargeting mid-move causes no jump.
        tweenFrom = pos;
        tweenYaw = yaw;
        tweenPitch = pitch;
        tweenAt = now();
        tweenLen = ticks;
        tweenCut = false;
    }

    /** Plays the NPC's cinematic without a screen, then reopens {@code back}. */
    public static void preview(int id, Screen back) {
        Minecraft mc = Minecraft.getInstance();
        if (ScenePlayer.active() || !FnpcClientConfig.cinematic()
            || mc.level == null || !(mc.level.getEntity(id) instanceof NpcEntity npc)) {
            return;
        }
        // Any running cinematic ends first. Closing the screen lets screenNpc() find the preview
        // target, since that branch needs no screen.
        release(mc);
        cfg = npc.getCine();
        previewId = id;
        float inTime = cfg.getFloat("InTime");
        // Preview length: InTime seconds as ticks, or 50, plus 70 ticks of hold. Custom intros
        // take the larger of that and the raw D sum divided by Speed, e.g. D 30 + 40 at Speed 1
        // gives max(120, 140) = 140.
        previewLeft = Math.round(inTime > 0.01f ? inTime * 20f : 50f) + 70;
        if ("custom".equals(cfg.getString("In"))) {
            int total = 0;
            for (int k = 0; k < keys().size(); k++) {
                total += keys().getCompound(k).getInt("D");
            }
            previewLeft = Math.max(previewLeft, Math.round(total / sp()) + 70);
        }
        previewBack = back;
        mc.setScreen(null);
    }

    public static boolean previewing() {
        return previewLeft > 0;
    }

    public static boolean active() {
        return phase != IDLE;
    }

    /** Whether the player stand-in is rendered. */
    public static boolean standShown() {
        return stand != null && phase != IDLE
            && cfg.getBoolean("Gest") && !walking() && FnpcClientConfig.gestures();
    }

    public static boolean walking() {
        return phase == OUT && walkT > 0;
    }

    public static @Nullable NpcEntity stand() {
        return stand;
    }

    /**
     * Sets kind as a side effect. The preview branch is checked before FreeDialog.
     */
    private static @Nullable NpcEntity screenNpc(@Nullable Screen screen) {
        // Shot source: dialogs use the "Talk" shot; shop, stall and missions screens use "Shop".
        if (screen instanceof StallScreen ss) {
            kind = "Shop";
            return ss.npcNow();
        }
        if (screen instanceof StallEditScreen se
            && se.camView()) {
            kind = "Shop";
            return se.npcNow();
        }
        if (screen instanceof DialogScreen ds) {
            kind = "Talk";
            return ds.npcNow();
        }
        if (screen instanceof ShopScreen ss) {
            kind = "Shop";
            return ss.npcNow();
        }
        if (screen instanceof MissionsScreen ms) {
            kind = "Shop";
            return ms.npcNow();
        }
        // A preview plays with no screen open.
        if (screen == null && previewLeft > 0
            && Minecraft.getInstance().level != null
            && Minecraft.getInstance().level.getEntity(previewId) instanceof NpcEntity npc) {
            kind = "Talk";
            return npc;
        }
        if (screen == null && FreeDialog.active()) {
            kind = "Talk";
            return FreeDialog.npcNow();
        }
        return null;
    }

    @SuppressWarnings("null")
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            reset();
            return;
        }

        // During a scene or with cinematics off there is no target, so a running shot moves into
        // its outro.
        NpcEntity npc = !ScenePlayer.active() && FnpcClientConfig.cinematic() ? screenNpc(mc.screen) : null;
        boolean previewing = npc != null && previewLeft > 0 && npc.getId() == previewId;
        // The preview countdown runs only while filming; opening any screen cancels the preview
        // and forgets the screen to return to.
        if (previewing && phase == ON) {
            previewLeft--;
        } else if (previewLeft > 0 && mc.screen != null) {
            previewLeft = 0;
            previewBack = null;
        }
        boolean stall = StallScreen.stallView();
        if (stall) {
            stallRun = true;
        }
        // With On false there is no shot, unless this is a preview or a stall view.
        final String shotKey = npc != null && (npc.getCine().getBoolean("On") || previewing || stall)
            ? npc.getCine().getString(kind) : "none";
        String want = stall && npc != null
            ? StallScreen.shotKey() : shotKey;
        if (previewing && ("none".equals(want) || want.isEmpty())) {
            want = "ots"; // a preview always shows a framing, even with coverage off
        }
        if (npc == null || want.isEmpty() || "none".equals(want)) {
            // Three ticks in a row without a target are needed before the outro, so a brief gap
            // with no camera target does not end the shot; missing only counts up while ON.
            if (phase == ON && ++missing > 2) {
                beginOut(mc, player);
            }
        } else {
            if (phase == IDLE) {
                cfg = npc.getCine();
                npcId = npc.getId();
                begin(mc, player);
            }
            if (phase == OUT) {
                // Re-entered during the outro: go back to filming.
                phase = ON;
                walkT = 0;
                trkOn = false;
                // Speed is read from the NPC itself because cfg is refreshed only below.
                float s = npc.getCine().contains("Speed") ? npc.getCine().getFloat("Speed") : 1f;
                tween(Math.round(24 / s));
            }
            if (npcId != npc.getId()) {
                // On a new NPC, alternation starts again from "ots".
                flip = 0;
            }
            npcId = npc.getId();
            cfg = npc.getCine();
            missing = 0;
        }
        if (phase == IDLE) {
            return;
        }

        if (mc.level.getEntity(npcId) instanceof NpcEntity target
            && cam != null && player.distanceToSqr(target) <= 48 * 48) {
            npc = target;
            t++;
            float sp = cfg.contains("Speed") ? cfg.getFloat("Speed") : 1f;
            boolean finished = false;

            if (phase == ON) {
                String shotSel = cfg.getString(kind);
                if (mc.screen instanceof DialogScreen d
                    && !d.shotNow().isEmpty()) {
                    shotSel = d.shotNow(); // per-line shot override
                }
                if (StallScreen.stallView()) {
                    shotSel = StallScreen.shotKey();
                }
                boolean alt = "alternate".equals(shotSel);
                if (alt) {
                    shotSel = flip % 2 == 0 ? "ots" : "rev"; // flips on each answer pick
                }
                // While a flight runs, shot changes wait: lastShot stays old, so the change is
                // picked up on the first tick after trkOn clears.
                if (!shotSel.equals(lastShot) && !trkOn) {
                    if (!lastShot.isEmpty()) {
                        // "alternate" cuts hard; other changes ease, except stall shots,
                        // which follow with their own damping.
                        if (alt) {
                            tween(0);
                        } else if (!shotSel.startsWith("stall:")) {
                            tween(Math.round(26 / sp));
                        }
                    }
                    lastShot = shotSel;
                }
                curShot = shotSel;
                goalMode = G_SHOT;
            } else {
                outT++;
                switch (out) {
                    case "hip" -> {
                        // While walking, both yaw fields are pinned so the player keeps facing
                        // away without interpolation wobble. When walkT reaches 0 the camera eases
                        // home.
                        if (walkT > 0) {
                            walkT--;
                            // Keep the player facing away while the camera sits at the hip.
                            player.setYRot(awayYaw);
                            player.yRotO = awayYaw;
                            goalMode = G_HIP;
                            if (walkT == 0) {
                                goalMode = G_HOME;
                                tween(outTicks(34));
                            }
                        } else {
                            goalMode = G_HOME;
                            finished = true;
                        }
                    }
                    case "pull" -> {
                        // 22 ticks matches the tween(22) started in beginOut(); then the camera
                        // eases home.
                        if (outT < 22) {
                            goalMode = G_PULL;
                        } else if (outT == 22) {
                            goalMode = G_HOME;
                            tween(outTicks(30));
                        } else {
                            goalMode = G_HOME;
                            finished = true;
                        }
                    }
                    default -> { goalMode = G_HOME; finished = true; } // smooth = straight back
                }
            }

            // Release waits for the home tween and any flight to end; frame() zeroes tweenLen when
            // u reaches 1, so an outro only finishes while frames are being rendered.
            if (phase == OUT && finished && tweenLen == 0 && !trkOn) {
                release(mc);
                return;
            }
            tickStand(mc, player, npc);
        } else {
            release(mc);
        }
    }

    private static final double[] vel = new double[5];
    private static float bars;

    /** Critically damped spring step; returns the new value and velocity. */
    private static double[] damp(double cur, double target, double curVel, double smoothTime, double dt) {
        // Spring step in the form of the common SmoothDamp approximation: the cubic in x stands in
        // for e^-x, which keeps it stable at large steps.
        double w = 2.0 / smoothTime;
        double x = w * dt;
        double exp = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
        double change = cur - target;
        double temp = (curVel + w * change) * dt;
        double newCur = target + (change + temp) * exp;
        double newVel = (curVel - w * temp) * exp;
        return new double[]{newCur, newVel};
    }

    /** Uniform 1-D Catmull-Rom (tension 0.5). */
    private static double cr(double a, double b, double c, double d, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        // Returns b at t = 0 and c at t = 1; a and d only shape the tangents.
        return 0.5 * (2 * b + (-a + c) * t + (2 * a - 5 * b + 4 * c - d) * t2
            + (-a + 3 * b - 3 * c + d) * t3);
    }

    public static void frame(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (phase == IDLE || cam == null || player == null || mc.level == null
            || event.getCamera().getEntity() != cam) {
            return;
        }
        NpcEntity npc = mc.level.getEntity(npcId) instanceof NpcEntity found ? found : null;
        if (npc == null) {
            return;
        }
        float pt = (float) event.getPartialTick();
        float dt;
        Vec3 goal;
        Vec3 lookAt;

        double frameNow = now();
        // Frame step in ticks, clamped to 0..4 so a long stall does not fling the smoothing
        // forward.
        dt = (float) Mth.clamp(frameNow - lastFrame, 0, 4);
        lastFrame = frameNow;

        Vec3 eyeP = player.getEyePosition(pt);
        Vec3 eyeN = npc.getEyePosition(pt);
        switch (goalMode) {
            case G_SHOT -> {
                Vec3[] framing = shot(curShot, eyeP, eyeN, player);
                Vec3[] buy = curShot.startsWith("stall:") ? BuyAnim.camera(eyeP) : null;
                if (buy != null) {
                    framing = buy;
                }
                goal = framing[0];
                lookAt = framing[1];
            }
            case G_HIP -> {
                goal = hip == null ? eyeP : hip;
                lookAt = player.getPosition(pt).add(0, player.getBbHeight() * 0.55, 0);
            }
            case G_PULL -> {
                goal = pullTo;
                lookAt = eyeP;
            }
            default -> {
                goal = eyeP;
                lookAt = null; // home: take the player's own view
            }
        }
        // Hip, pull and built-in shots are pulled in front of blocks; custom and stall poses are
        // placed as authored.
        if (lookAt != null && (goalMode != G_SHOT || !"custom".equals(curShot) && !curShot.startsWith("stall:"))) {
            goal = clear(mc, lookAt, goal);
        }
        float lookYaw;
        float lookPitch;
        if (lookAt == null) {
            lookYaw = player.getViewYRot(pt);
            lookPitch = player.getViewXRot(pt);
        } else {
            Vec3 look = lookAt.subtract(goal);
            lookYaw = (float) (Mth.atan2(look.z, look.x) * 57.2957763671875) - 90f;
            lookPitch = (float) -(Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * 57.2957763671875);
        }
        if (trkOn) {
            int n = trkP.length;
            float total = trkAt[n - 1];
            // Easing is applied over the whole path, not per leg, so inner keys are passed at full
            // speed.
            float uLin = (float) Mth.clamp((frameNow - trkStart) / total, 0, 1);
            float u = ease(uLin);
            float e = u * total;
            int i = 0;
            // Finds the leg with trkAt[i] <= e < trkAt[i+1], capped at n-2 so i+1 stays valid.
            // Example: trkAt [0, 30, 60] and e = 45 give i = 1, w = 0.5.
            while (i < n - 2 && trkAt[i + 1] <= e) {
                i++;
            }
            float seg = Math.max(0.001f, trkAt[i + 1] - trkAt[i]);
            float w = Mth.clamp((e - trkAt[i]) / seg, 0, 1);
            // Catmull-Rom with repeated endpoints as ghost keys.
            int a = Math.max(0, i - 1);
            // Ghost keys: at the ends the end key is repeated, so the first and last legs do not
            // need extra points.
            int d = Math.min(n - 1, i + 2);
            pos = new Vec3(
                cr(trkP[a].x, trkP[i].x, trkP[i + 1].x, trkP[d].x, w),
                cr(trkP[a].y, trkP[i].y, trkP[i + 1].y, trkP[d].y, w),
                cr(trkP[a].z, trkP[i].z, trkP[i + 1].z, trkP[d].z, w));
            yaw = (float) cr(trkY[a], trkY[i], trkY[i + 1], trkY[d], w);
            // Catmull-Rom can overshoot between keys, so pitch is kept within -90..90.
            pitch = Mth.clamp((float) cr(trkX[a], trkX[i], trkX[i + 1], trkX[d], w), -90, 90);
            if (uLin >= 1) {
                trkOn = false;
                // The custom shot already sits on the last key, so only other shots ease onto the
                // live framing.
                if (trkAfter == 1 && !"custom".equals(curShot)) {
                    tween(Math.round(26 / sp())); // land on the current shot, not the last key
                } else if (trkAfter == 2) {
                    tween(outTicks(30));
                    goalMode = G_HOME;
                }
                // trkAfter 0 = hold on the path's last key.
            }
        } else if (tweenLen > 0) {
            float u = (float) Mth.clamp((frameNow - tweenAt) / tweenLen, 0, 1);
            float e = ease(u);
            pos = tweenFrom.lerp(goal, e);
            // Yaw eases along the shortest turn; pitch is a plain lerp.
            yaw = tweenYaw + Mth.wrapDegrees(lookYaw - tweenYaw) * e;
            pitch = tweenPitch + (lookPitch - tweenPitch) * e;
            if (u >= 1) {
                tweenLen = 0;
            }
        } else if (!tweenCut && goalMode != G_HOME) {
            if (goalMode == G_SHOT && curShot.startsWith("stall:")) {
                // Stall shots follow their goal with a damped spring; buy animations are quicker.
                double ride = BuyAnim.active() ? 0.11
                    : Math.max(0.08, StallScreen.glideTicks() / 20.0 / 3.2);
                double h = dt / 20.0;
                double[] dx = damp(pos.x, goal.x, vel[0], ride, h);
                double[] dy = damp(pos.y, goal.y, vel[1], ride, h);
                double[] dz = damp(pos.z, goal.z, vel[2], ride, h);
                // The yaw target is unwrapped next to the current yaw so the spring crosses ±180
                // the short way. vel holds x, y, z, yaw, pitch in that order.
                double[] dyaw = damp(yaw, yaw + Mth.wrapDegrees(lookYaw - yaw), vel[3], ride, h);
                double[] dp = damp(pitch, lookPitch, vel[4], ride, h);
                pos = new Vec3(dx[0], dy[0], dz[0]);
                yaw = (float) dyaw[0];
                pitch = (float) dp[0];
                vel[0] = dx[1];
                vel[1] = dy[1];
                vel[2] = dz[1];
                vel[3] = dyaw[1];
                vel[4] = dp[1];
            } else {
                // Frame-rate-independent follow: each tick keeps 75% of the remaining position gap
                // and 70% of the angle gap. At dt = 2 the position keeps 56.25%.
                float fr = 1f - (float) Math.pow(0.75, dt);
                float fr3 = 1f - (float) Math.pow(0.7, dt);
                pos = pos.add(goal.subtract(pos).scale(fr));
                yaw += Mth.wrapDegrees(lookYaw - yaw) * fr3;
                pitch += (lookPitch - pitch) * fr3;
            }
        } else {
            pos = goal;
            yaw = lookYaw;
            pitch = lookPitch;
            // The cut lasts one frame; the next frame resumes following.
            tweenCut = false; // one-shot cut
        }
        place(eye(event.getCamera(), pt));
        event.setYaw(yaw);
        event.setPitch(pitch);
    }


    private static double lastFrame;

    /** The camera's eye height, frame-lerped like the vanilla camera. */
    private static float eye(Camera cc, float pt) {
        lookupEye();
        try {
            if (eyeH != null && eyeHOld != null) {
                return Mth.lerp(pt, eyeHOld.getFloat(cc), eyeH.getFloat(cc));
            }
        } catch (Exception ex) {
            // fall back to the camera entity's eye height
        }
        return cam == null ? 0 : cam.getEyeHeight();
    }

    private static void lookupEye() {
        if (eyeLookup) {
            return;
        }
        // Set before the lookup so a failed lookup is not retried every frame.
        eyeLookup = true;
        try {
            eyeH = ObfuscationReflectionHelper.findField(Camera.class, "eyeHeight");
            eyeHOld = ObfuscationReflectionHelper.findField(Camera.class, "eyeHeightOld");
        } catch (Exception ex) {
            eyeH = null;
            eyeHOld = null;
        }
    }

    /** Snap the main camera's eye height to the player's, so it doesn't lerp from the stand's. */
    private static void settleEye(Minecraft mc) {
        lookupEye();
        if (mc.player == null || eyeH == null || eyeHOld == null) {
            return;
        }
        try {
            Camera main = mc.gameRenderer.getMainCamera();
            eyeH.setFloat(main, mc.player.getEyeHeight());
            eyeHOld.setFloat(main, mc.player.getEyeHeight());
        } catch (Exception ex) {
            // leave the camera as it is
        }
    }

    /** Camera position and look target for a shot between player eye {@code a} and NPC eye {@code b}. */
    private static Vec3[] shot(String s, Vec3 a, Vec3 b, LocalPlayer player) {
        // a is the player's eye, b the NPC's. fwd is the horizontal direction from player to NPC
        // and falls back to the player's facing when they stand within 0.01 blocks.
        Vec3 v = new Vec3(b.x - a.x, 0, b.z - a.z);
        double len = v.length();
        // X axis example: NPC due +Z gives fwd (0, 0, 1) and left (-1, 0, 0); Left negates it.
        Vec3 fwd = len < 0.01 ? Vec3.directionFromRotation(0f, player.getYRot()) : v.scale(1 / len);
        Vec3 left = new Vec3(-fwd.z, 0, fwd.x);
        if (cfg.getBoolean("Left")) {
            left = left.scale(-1);
        }
        Vec3 half = a.add(b).scale(0.5);
        if (s.startsWith("stall:")) {
            Vec3[] scripted = StallScreen.pose(a);
            if (scripted != null) {
                return scripted; // Dist/Height tunings don't apply
            }
            s = "ots"; // no pose for this tag — fall back
        }
        if ("custom".equals(s)) {
            ListTag keys = keys();
            NpcEntity target = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(npcId) instanceof NpcEntity found ? found : null;
            if (keys.isEmpty() || target == null) {
                s = "ots";
            } else {
                // The custom shot holds on the last key, aiming 4 blocks along that key's yaw and
                // pitch.
                CompoundTag look = keys.getCompound(keys.size() - 1); // hold on the last key
                Vec3 eye = keyPos(target.getPosition(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(false)), pathYaw, look);
                Vec3 aim = eye.add(Vec3.directionFromRotation(look.getFloat("Pitch"),
                    pathYaw + look.getFloat("Yaw")).scale(4));
                return new Vec3[]{eye, aim};
            }
        }
        Vec3[] f = switch (s) {
            case "rev" -> new Vec3[]{b.add(fwd.scale(1.25)).add(left.scale(-0.6)).add(0, 0.12, 0), a};
            case "side" -> new Vec3[]{half.add(left.scale(Math.max(2.3, len * 1.15))).add(0, 0.15, 0), half};
            case "close" -> new Vec3[]{
                b.subtract(fwd.scale(1.25)).add(left.scale(0.28)).add(0, 0.02, 0),
                b.subtract(0, 0.05, 0)};
            // Low angle beside and below, looking up at the NPC.
            case "low" -> new Vec3[]{
                half.add(left.scale(1.9)).subtract(fwd.scale(0.4)).add(0, -0.95, 0),
                b.add(0, 0.15, 0)};
            // Slow orbit around the midpoint of the two.
            case "orbit" -> {
                // 0.012 rad per tick is 0.24 rad per second, about 26 seconds per full circle.
                double swirl = now() * 0.012;
                double rad = Math.max(2.6, len * 1.2);
                Vec3 dir = left.scale(Math.cos(swirl)).add(fwd.scale(Math.sin(swirl)));
                yield new Vec3[]{half.add(dir.scale(rad)).add(0, 0.5, 0), half};
            }
            default -> new Vec3[]{
                a.subtract(fwd.scale(1.3)).add(left.scale(0.62)).add(0, 0.18, 0),
                b.subtract(0, 0.08, 0)}; // ots
        };
        // Dist scales the distance from the look target, Height lifts the camera.
        float dist = cfg.contains("Dist") ? cfg.getFloat("Dist") : 1f;
        float height = cfg.getFloat("Height");
        // Dist 1.5 puts the camera 1.5 times as far from the look target along the same line;
        // Height then lifts it straight up. Dist defaults to 1 because getFloat reads a missing
        // key as 0.
        Vec3 back = f[0].subtract(f[1]).scale(dist).add(0, height, 0);
        return new Vec3[]{f[1].add(back), f[1]};
    }

    /** Pull {@code point} in front of the first block between {@code eye} and it. */
    private static Vec3 clear(Minecraft mc, Vec3 eye, Vec3 point) {
        if (mc.level == null || mc.player == null) {
            return point;
        }
        BlockHitResult hit = mc.level.clip(new ClipContext(
            eye, point, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) {
            return point;
        }
        Vec3 close = hit.getLocation();
        Vec3 back = eye.subtract(close);
        // On a hit the camera sits 0.25 blocks back from the block toward the eye. VISUAL shapes
        // are used and fluids never block.
        return close.add(back.normalize().scale(0.25));
    }

    private static void begin(Minecraft mc, LocalPlayer player) {
        phase = ON;
        t = 0;
        outT = 0;
        walkT = 0;
        missing = 0;
        // Start from where the game camera currently is.
        Camera gc = mc.gameRenderer.getMainCamera();
        // Starting from the live game camera pose means the first frame does not jump.
        pos = gc.isInitialized() ? gc.getPosition() : player.getEyePosition();
        yaw = gc.isInitialized() ? gc.getYRot() : player.getYRot();
        pitch = gc.isInitialized() ? gc.getXRot() : player.getXRot();
        lastFrame = now();
        goalMode = G_SHOT;
        // "alternate" opens on "ots"; tick() picks up the alternation afterwards.
        curShot = cfg.getString(kind).isEmpty() ? "ots" : cfg.getString(kind).replace("alternate", "ots");
        if (StallScreen.stallView()) {
            curShot = StallScreen.shotKey();
        }
        trkOn = false;
        // Empty lastShot means the first shot selection in tick() takes no tween and does not
        // disturb the intro move.
        lastShot = "";
        NpcEntity npc = mc.level.getEntity(npcId) instanceof NpcEntity found ? found : null;
        String in = cfg.getString("In");
        if (npc != null) {
            pathYaw = baseYaw(npc, player.position(), cfg.getBoolean("Turn"));
        }
        if ("custom".equals(in) && (npc == null || keys().isEmpty())) {
            in = "glide";
        }
        if ("custom".equals(curShot) && keys().isEmpty()) {
            curShot = "ots";
        }
        // Stall intro flight: "path" flies the conversation's keys, anything else the stall's own poses.
        String intro = StallScreen.intro();
        boolean lh = false;
        if (npc != null && !intro.isEmpty()) {
            List<Vec3> pts = new ArrayList<>();
            List<float[]> party = new ArrayList<>();
            List<Integer> at = new ArrayList<>();
            pts.add(pos);
            party.add(new float[]{yaw, pitch});
            at.add(0);
            if ("path".equals(intro) && !keys().isEmpty()) {
                addKeys(pts, party, at, npc, false);
            } else {
                for (Vec3[] pose : StallScreen.introFlight(player.getEyePosition())) {
                    pts.add(pose[0]);
                    Vec3 v = pose[1].subtract(pose[0]);
                    party.add(new float[]{(float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90f,
                        (float) -(Mth.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)) * 57.2957763671875)});
                    // The third vector of an intro pose carries the leg length in ticks in its x
                    // component.
                    at.add((int) pose[2].x);
                }
            }
            if (pts.size() > 1) {
                track(pts, party, at, 1); // then ease onto the first shot
                lh = true;
            }
        }
        if (lh) {
            tweenLen = 0;
        } else if (npc != null && "custom".equals(in)) {
            List<Vec3> pts = new ArrayList<>();
            List<float[]> party = new ArrayList<>();
            List<Integer> at = new ArrayList<>();
            pts.add(pos);
            party.add(new float[]{yaw, pitch});
            at.add(0);
            addKeys(pts, party, at, npc, false);
            float inDur = cfg.getFloat("InTime");
            if (inDur > 0.01f) { // retime so the whole flight takes InTime seconds
                int sum = 0;
                for (int dt2 : at) {
                    sum += dt2;
                }
                // Retime example: InTime 2 s = 40 ticks and legs [0, 30, 50] sum to 80, so k2 =
                // 0.5 and the legs become [0, 15, 25]; track() still keeps each leg at least 2.
                float k2 = inDur * 20f / Math.max(1, sum);
                for (int ci = 0; ci < at.size(); ci++) {
                    at.set(ci, Math.round(at.get(ci) * k2));
                }
            }
            track(pts, party, at, 1);
        } else {
            if (npc != null && !"glide".equals(in) && !in.isEmpty()) {
                Vec3 c = player.getEyePosition();
                Vec3 r = npc.getEyePosition();
                Vec3 horiz = new Vec3(r.x - c.x, 0, r.z - c.z);
                Vec3 fwd = horiz.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, player.getYRot())
                    : horiz.normalize();
                Vec3[] shot = shot(curShot, c, r, player);
                Vec3 look = shot[1];
                Vec3 start = switch (in) {
                    case "cut" -> shot[0];
                    case "crane" -> c.add(0, 4.5, 0).subtract(fwd.scale(2.5));
                    case "npc" -> {
                        look = c; // from the NPC's eyes, looking at the player
                        yield r.subtract(fwd.scale(0.35));
                    }
                    default -> r.add(fwd.scale(3.2)).add(0, 0.6, 0); // swoop from beyond the NPC
                };
                // Starts other than "npc" are pulled in front of blocks as seen from the midpoint
                // of the two heads; "npc" starts inside the NPC's head on purpose.
                pos = "npc".equals(in) ? start : clear(mc, c.add(r).scale(0.5), start);
                Vec3 toLook = look.subtract(pos);
                yaw = (float) (Mth.atan2(toLook.z, toLook.x) * 57.2957763671875) - 90f;
                pitch = (float) -(Mth.atan2(toLook.y, Math.sqrt(toLook.x * toLook.x + toLook.z * toLook.z)) * 57.2957763671875);
            }
            if ("cut".equals(in)) {
                tween(0);
            } else {
                // Base length is 34 ticks for glide or unset and 50 for the moving starts, both
                // scaled by InTime or Speed.
                tween(inTicks("glide".equals(in) || in.isEmpty() ? 34 : 50));
            }
        }
        // The camera is an invisible, gravity-free armor stand that is never added to the level;
        // it only serves as the render viewpoint.
        cam = new ArmorStand(mc.level, pos.x, pos.y, pos.z);
        cam.setInvisible(true);
        cam.setNoGravity(true);
        // Placed before becoming the camera entity, so the first rendered frame is already at the
        // start pose.
        place(cam.getEyeHeight());
        mc.setCameraEntity(cam);
    }

    private static void beginOut(Minecraft mc, LocalPlayer player) {
        phase = OUT;
        outT = 0;
        out = cfg.getString("Out").isEmpty() ? "smooth" : cfg.getString("Out");
        trkOn = false;
        if ("cut".equals(out)) {
            release(mc);
            return;
        }
        float sp = sp();
        NpcEntity npc = mc.level.getEntity(npcId) instanceof NpcEntity found ? found : null;
        // Without an NPC or keys, a custom outro becomes "smooth".
        if ("custom".equals(out) && (npc == null || keys().isEmpty())) {
            out = "smooth";
        }
        if ("custom".equals(out)) {
            List<Vec3> pts = new ArrayList<>();
            List<float[]> party = new ArrayList<>();
            List<Integer> at = new ArrayList<>();
            pts.add(pos);
            party.add(new float[]{yaw, pitch});
            at.add(0);
            addKeys(pts, party, at, npc, true);
            // Drop the first key if the camera already sits on it.
            if (pts.size() > 2 && pts.get(0).distanceToSqr(pts.get(1)) < 0.04) {
                pts.remove(1);
                party.remove(1);
                at.remove(1);
            }
            // The goal is set before track() so that, if no flight starts, the fallback tween
            // heads home.
            goalMode = G_HOME;
            track(pts, party, at, 2);
            if (!trkOn) {
                tween(outTicks(30));
            }
        } else if ("pull".equals(out)) {
            Vec3 head = player.getEyePosition();
            Vec3 back = pos.subtract(head);
            Vec3 away = back.lengthSqr() < 1.0e-4 ? player.getLookAngle().scale(-1) : back.normalize();
            // The pull target is 1.8 blocks further from the player's head than the camera plus
            // 0.9 up, clipped as seen from the head. The 22-tick tween matches the outT == 22
            // switch in tick().
            pullTo = clear(mc, head, pos.add(away.scale(1.8)).add(0, 0.9, 0));
            goalMode = G_PULL;
            tween(22);
        } else {
            if (!"hip".equals(out)) {
                goalMode = G_HOME;
                tween(outTicks(30));
            }
        }
        if ("hip".equals(out)) {
            // Camera moves to the player's hip while the player walks away from the NPC.
            tween(Math.round(14 / sp));
            NpcEntity camNpc = mc.level.getEntity(npcId) instanceof NpcEntity found ? found : null;
            // Outward is the horizontal direction from the NPC to the player; when they overlap it
            // falls back to the reverse of the player's facing.
            Vec3 outward = camNpc == null ? player.getLookAngle().scale(-1)
                : player.position().subtract(camNpc.position());
            Vec3 hz = new Vec3(outward.x, 0, outward.z);
            if (hz.lengthSqr() < 1e-4) { hz = Vec3.directionFromRotation(0, player.getYRot() + 180); }
            Vec3 fwd = hz.normalize();
            awayYaw = (float) (Mth.atan2(fwd.z, fwd.x) * 57.2957763671875) - 90f;
            // The hip point is 0.85 above the feet, 0.75 to the side and 0.55 behind along the
            // walk-away direction.
            Vec3 focal = player.position().add(0, 0.85, 0).add(new Vec3(-fwd.z, 0, fwd.x).scale(0.75));
            hip = focal.subtract(fwd.scale(0.55));
            // 30 ticks of walk-away; tick() counts it down.
            walkT = 30;
            goalMode = G_HIP;
            player.setYRot(awayYaw);
            player.yRotO = awayYaw;
        }
    }

    private static void place(float eye) {
        if (cam == null) {
            return;
        }
        // Set current and previous positions/rotations alike so no interpolation happens.
        Vec3 at = pos.subtract(0, eye, 0);
        cam.setPos(at.x, at.y, at.z);
        cam.xo = at.x;
        cam.yo = at.y;
        cam.zo = at.z;
        cam.xOld = at.x;
        cam.yOld = at.y;
        cam.zOld = at.z;
        cam.setYRot(yaw);
        cam.yRotO = yaw;
        cam.setXRot(pitch);
        cam.xRotO = pitch;
        cam.setYHeadRot(yaw);
        cam.yHeadRotO = yaw;
    }

    private static void release(Minecraft mc) {
        // Restores the view only if our stand is still the camera entity. itemUsed replays the
        // hand raise on both hands.
        if (mc.player != null && mc.getCameraEntity() == cam) {
            mc.setCameraEntity(mc.player);
            settleEye(mc);
            if (phase != IDLE) {
                // Replay the hand raise animation for both hands.
                mc.gameRenderer.itemInHandRenderer.itemUsed(InteractionHand.MAIN_HAND);
                mc.gameRenderer.itemInHandRenderer.itemUsed(InteractionHand.OFF_HAND);
            }
        }
        // Captured before phase is reset; the preview screen returns only when a cinematic
        // actually ran and no other screen has opened.
        boolean was = phase != IDLE;
        cam = null;
        phase = IDLE;
        stallRun = false;
        trkOn = false;
        // A finished preview returns to the screen it was started from.
        if (was && previewBack != null && mc.screen == null) {
            Screen back = previewBack;
            previewBack = null;
            previewLeft = 0;
            mc.setScreen(back);
        }
        npcId = -1;
        walkT = 0;
        hip = null;
        stand = null;
    }

    public static void reset() {
        release(Minecraft.getInstance());
    }

    /** Spawn the client-only player stand-in and copy the local player's position and gear each tick. */
    private static void tickStand(Minecraft mc, LocalPlayer player, NpcEntity npc) {
        if (!cfg.getBoolean("Gest")) {
            stand = null;
            return;
        }
        if (stand == null || stand.level() != mc.level) {
            // Created from the entity type and never added to the level, so nothing else ticks it;
            // it is recreated after a level change.
            stand = ModEntities.NPC.get().create(mc.level); // never added to the level
            if (stand == null) {
                return;
            }
            stand.setCustomNameVisible(false);
            stand.setSlim(player.getSkin().model() == PlayerSkin.Model.SLIM);
            stand.playAnimation("breathe");
        }
        // tickCount is advanced here because the level never ticks the stand.
        stand.tickCount++;
        // Previous positions come from the player, so render interpolation follows the player's
        // motion.
        stand.xo = player.xo;
        stand.yo = player.yo;
        stand.zo = player.zo;
        stand.setPos(player.getX(), player.getY(), player.getZ());
        // Turn body and head toward the NPC.
        Vec3 toMe = npc.position().subtract(player.position());
        float faceYaw = (float) (Mth.atan2(toMe.z, toMe.x) * 57.2957763671875) - 90f;
        stand.yBodyRotO = stand.yBodyRot;
        // Body and head ease toward the NPC at 25% and 35% of the gap per tick.
        stand.yBodyRot += Mth.wrapDegrees(faceYaw - stand.yBodyRot) * 0.25f;
        stand.yHeadRotO = stand.yHeadRot;
        stand.yHeadRot += Mth.wrapDegrees(faceYaw - stand.yHeadRot) * 0.35f;
        stand.setYRot(stand.yHeadRot);
        // Pitch toward the NPC's eyes, at 60%.
        stand.xRotO = stand.getXRot();
        Vec3 toHead = npc.getEyePosition().subtract(player.getEyePosition());
        stand.setXRot((float) -(Mth.atan2(toHead.y, Math.sqrt(toHead.x * toHead.x + toHead.z * toHead.z))
            * 57.2957763671875) * 0.6f);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) {
                continue;
            }
            // An item being tried on in the stall shows in its own slot.
            ItemStack want = StallScreen.tryStack();
            ItemStack cand = want != null
                && player.getEquipmentSlotForItem(want) == slot ? want : player.getItemBySlot(slot);
            // Gear is copied only when it differs.
            if (!ItemStack.matches(stand.getItemBySlot(slot), cand)) {
                stand.setItemSlot(slot, cand.copy());
            }
        }
        // Counts down the 45 ticks set in answered(), then returns to idle breathing.
        if (gestLeft > 0 && --gestLeft == 0) {
            stand.playAnimation("breathe");
        }
    }

    /** A dialog answer was picked → the stand gestures (authored gesture, else a guess from the text). */
    public static void answered(NpcDialog.Answer answer) {
        // flip advances even with no stand, so "alternate" swaps on every answer.
        flip++;
        if (stand == null) {
            return;
        }
        String anim = !answer.gesture.isEmpty() ? answer.gesture : auto(answer.text);
        if (!anim.isEmpty()) {
            stand.playAnimation(anim);
            gestLeft = 45;
        }
    }

    /**
     * NPC dialog lines without an authored animation get a guessed talk gesture, unless the
     * cine config sets {@code NpcGest} to false.
     */
    public static void npcSays(@Nullable NpcEntity npc, NpcDialog.Node node, String body) {
        if (npc == null || !node.anim.isEmpty()) {
            return;
        }
        if (!FnpcClientConfig.gestures()) {
            return;
        }
        CompoundTag cine = npc.getCine();
        // A missing NpcGest counts as on.
        if (cine.contains("NpcGest") && !cine.getBoolean("NpcGest")) {
            return;
        }
        npc.talkGesture(npcAuto(body));
    }

    private static String npcAuto(String text) {
        // Drops § format codes with their following character. (?U) makes \b and \w treat
        // non-ASCII letters as word letters. The first matching rule wins.
        String s = text.replaceAll("§.", "").toLowerCase(Locale.ROOT);
        if (s.matches("(?U).*\\b(haha\\w*|hehe\\w*|xd)\\b.*")) {
            return "laugh";
        }
        if (s.matches("(?U).*\\b(cześć|czesc|hej|siema|witaj\\w*|dzień dobry|hello|hi|hey|welcome|greetings)\\b.*")) {
            return "wave";
        }
        if (s.matches("(?U).*\\b(dzięk\\w*|dziek\\w*|thanks?|thank you)\\b.*")) {
            return "bow";
        }
        if (s.contains("!!") || s.matches("(?U).*\\b(precz|wynoś\\w*|get out|how dare)\\b.*")) {
            return "angry";
        }
        // Negation and agreement count only at the start of the line.
        if (s.matches("(?U)^\\W*(nie|no|nope|never|nigdy)\\b.*")) {
            return "shake_head";
        }
        if (s.matches("(?U)^\\W*(tak|yes|ok|okej|dobrze|sure|zgoda|jasne|oczywiście)\\b.*")) {
            return "nod";
        }
        if (s.matches("(?U).*\\b(hmm+|zastanów|myślę|think|wonder)\\b.*")) {
            return "think";
        }
        if (s.matches("(?U).*\\b(chodź\\w*|tutaj|come here|follow me|this way)\\b.*")) {
            return "beckon";
        }
        if (s.contains("?")) {
            // The hash parity makes a given line always get the same gesture.
            return Math.floorMod(s.hashCode(), 2) == 0 ? "shrug" : "talk";
        }
        if (s.contains("!")) {
            return "point";
        }
        return "talk";
    }

    private static String auto(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        // Unlike npcAuto(), words match anywhere, and a negation outranks every other rule.
        if (s.matches("(?U).*\\b(nie|no|nope|never|nigdy)\\b.*")) {
            return "shake_head";
        }
        if (s.matches("(?U).*\\b(dzięk\\w*|dziek\\w*|thanks?|thank you)\\b.*")) {
            return "bow";
        }
        if (s.matches("(?U).*\\b(cześć|czesc|hej|siema|witaj|hello|hi|hey)\\b.*")) {
            return "wave";
        }
        if (s.matches("(?U).*\\b(tak|yes|ok|okej|dobrze|sure|zgoda|jasne)\\b.*")) {
            return "nod";
        }
        if (s.contains("?")) {
            return "shrug";
        }
        if (s.contains("!")) {
            return "point";
        }
        return "talk";
    }

    /**
     * Hide the local player while the cinematic runs and either the stand-in is shown
     * or the camera is right at the player's head.
     */
    public static boolean hidePlayer(Player player) {
        if (player != Minecraft.getInstance().player || phase == IDLE) {
            return false;
        }
        return standShown() || nearHead(player);
    }

    /** Whether the camera is within 0.85 blocks of the player's eyes. */
    private static boolean nearHead(Player player) {
        // 0.85 squared is 0.7225.
        return cam != null && pos.distanceToSqr(player.getEyePosition()) < 0.85 * 0.85;
    }

    /** Draw the stand-in through the entity render dispatcher (it isn't in the level). */
    public static void renderStand(PoseStack pose, Vec3 camPos, float partial) {
        if (!standShown() || stand == null) {
            return;
        }
        // The stand is skipped when the camera sits inside the player's head.
        if (Minecraft.getInstance().player != null && nearHead(Minecraft.getInstance().player)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            double x = Mth.lerp(partial, stand.xo, stand.getX()) - camPos.x;
            double y = Mth.lerp(partial, stand.yo, stand.getY()) - camPos.y;
            double z = Mth.lerp(partial, stand.zo, stand.getZ()) - camPos.z;
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            int light = mc.getEntityRenderDispatcher().getPackedLightCoords(stand, partial);
            mc.getEntityRenderDispatcher()
                .render(stand, x, y, z, Mth.lerp(partial, stand.yRotO, stand.getYRot()), partial, pose, buffers, light);
            // Flushes right away because the stand is drawn outside the level's entity pass.
            buffers.endBatch();
        } catch (Throwable ex) { // a render failure drops the stand instead of the frame
            stand = null;
        }
    }

    /** Letterbox bars, fading in and out. */
    public static void renderBars(GuiGraphics g, float partial) {
        // Eases 12% of the gap per rendered frame; full bars cover 9% of the GUI height at top and
        // bottom.
        bars += ((phase == ON && cfg.getBoolean("Bars") ? 1f : 0f) - bars) * 0.12f;
        if (bars < 0.01f) {
            return;
        }
        int h = Math.round(g.guiHeight() * 0.09f * bars);
        g.fill(0, 0, g.guiWidth(), h, 0xFF000000);
        g.fill(0, g.guiHeight() - h, g.guiWidth(), g.guiHeight(), 0xFF000000);
    }

    /**
     * Which GUI layers to hide during the cinematic: always the crosshair; vanilla layers except
     * chat during stall runs, or when the cine config sets {@code Hud}.
     */
    public static boolean hideLayer(ResourceLocation id) {
        if (phase == IDLE) {
            return false;
        }
        if (id.equals(VanillaGuiLayers.CROSSHAIR)) {
            return true;
        }
        if (Minecraft.getInstance().screen instanceof StallScreen) {
            return "minecraft".equals(id.getNamespace())
                && !id.equals(VanillaGuiLayers.CHAT);
        }
        // stallRun stays set from the first stall view until release, so the HUD stays hidden for
        // the rest of that run.
        if (stallRun) {
            return "minecraft".equals(id.getNamespace())
                && !id.equals(VanillaGuiLayers.CHAT);
        }
        return cfg.getBoolean("Hud") && "minecraft".equals(id.getNamespace())
            && !id.equals(VanillaGuiLayers.CHAT);
    }

    /** Cut a running intro flight short and ease onto the shot. */
    public static void skipIntro() {
        if (phase != ON || !trkOn) {
            return;
        }
        trkOn = false;
        // Only an intro can be skipped: the outro flight runs while phase is OUT.
        tween(Math.round(18 / sp()));
    }

    /** Whether an intro flight is running. */
    public static boolean flying() {
        return phase == ON && trkOn;
    }
}
