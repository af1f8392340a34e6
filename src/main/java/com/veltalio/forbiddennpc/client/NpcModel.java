package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.client.anim.BbAnimation;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.veltalio.forbiddennpc.entity.NpcPart;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The humanoid every NPC is drawn as. It extends {@link PlayerModel}, so an NPC renders
 * with a player-shaped body. The whole point of that base is the BONES it already
 * exposes ({@code head}/{@code body}/{@code rightArm}/{@code leftArm}/{@code rightLeg}/
 * {@code leftLeg}, plus the cosmetic overlays): every stored {@link NpcPose} rotates
 * them here, so saved gestures drive this same rig instead of being a separate puppet.
 */
public class NpcModel extends PlayerModel<NpcEntity> {

    /**
     * Pose and keyframe angles are stored in degrees but ModelPart rotations are radians, so 90 *
     * DEG ≈ 1.5708.
     */
    private static final float DEG = (float) (Math.PI / 180d);

    public NpcModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Whole-model fade multiplier (1 = solid), applied to the alpha of the color each
     * draw uses.
     */
    public static float alphaMul = 1f;

    /**
     * alphaMul is static, so it applies to every NpcModel draw until it is set back to 1.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        if (alphaMul < 1f) {
            // Only the alpha byte is scaled and RGB is kept by the mask. For example, alpha 255
            // with alphaMul 0.5 gives round(127.5) = 128.
            int a = Math.round(FastColor.ARGB32.alpha(color) * alphaMul);
            color = (a << 24) | (color & 0x00FFFFFF);
        }
        super.renderToBuffer(poseStack, buffer, light, overlay, color);
    }

    /**
     * The pose, natural and animation steps below add onto bones with +=, so each pass must start
     * from the rest pose or offsets would pile up from frame to frame.
     */
    private void resetAll() {
        head.resetPose();
        hat.resetPose();
        body.resetPose();
        jacket.resetPose();
        rightArm.resetPose();
        leftArm.resetPose();
        rightSleeve.resetPose();
        leftSleeve.resetPose();
        rightLeg.resetPose();
        leftLeg.resetPose();
        rightPants.resetPose();
        leftPants.resetPose();
    }

    /**
     * Order matters. Two walk passes run first, then the stored pose, idle motion, animation
     * layers and head scale. Overlays are copied last so they pick up every change.
     */
    @Override
    public void setupAnim(NpcEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Partial tick within the current entity tick.
        float pt = Mth.clamp(ageInTicks - entity.tickCount, 0f, 1f);

        // Distance to the active camera — gates the natural-motion and animation modules.
        // The GUI preview counts as "close" so an open editor always shows the full rig.
        double camD2 = NpcRenderer.gui ? 0d
                : Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(entity.position());

        // Head-lag: the head's yaw eases toward its target instead of snapping.
        netHeadYaw = lagHead(entity, netHeadYaw);

        NpcPose pose = entity.currentPose(pt);
        float amount = entity.walkAmount(pt);
        float wp = entity.walkPos(pt);

        // Set before super.setupAnim, which reads crouching when it bends the body and legs.
        crouching = pose.crouch;

        // Pass 1 — the walk cycle scaled by the pose's leg amount, to read its leg rotations.
        resetAll();
        // With pose.legs 1 and pose.arms 0, the legs take the full stride while the arms and body
        // hang still.
        super.setupAnim(entity, wp, amount * pose.legs, ageInTicks, netHeadYaw, headPitch);
        float rl0x = rightLeg.xRot, rl0y = rightLeg.yRot, rl0z = rightLeg.zRot;
        float ll0x = leftLeg.xRot, ll0y = leftLeg.yRot, ll0z = leftLeg.zRot;

        // Pass 2 — body + arms cycle scaled by the pose's arm amount, with the pass-1 legs reinjected.
        resetAll();
        super.setupAnim(entity, wp, amount * pose.arms, ageInTicks, netHeadYaw, headPitch);
        // Pass 2 overwrote the legs with the arm-scaled swing, so the pass-1 legs are put back.
        rightLeg.xRot = rl0x; rightLeg.yRot = rl0y; rightLeg.zRot = rl0z;
        leftLeg.xRot = ll0x; leftLeg.yRot = ll0y; leftLeg.zRot = ll0z;

        // Stored pose angles in degrees are added on top of the walk cycle, not in place of it.
        apply(head, pose, NpcPart.HEAD);
        apply(body, pose, NpcPart.BODY);
        apply(rightArm, pose, NpcPart.RIGHT_ARM);
        apply(leftArm, pose, NpcPart.LEFT_ARM);
        apply(rightLeg, pose, NpcPart.RIGHT_LEG);
        apply(leftLeg, pose, NpcPart.LEFT_LEG);

        // 1. Natural life (idle sway / breathe / walk bob), only worth running close up.
        if (camD2 < 1024d) {
            // camD2 is a squared distance, so 1024 means 32 blocks.
            natural(entity, ageInTicks, wp, amount);
        }

        // 2. Animations layered on top of the stored pose, within a wider range.
        if (camD2 < 6400d) {
            // 6400 means 80 blocks. animate() applies its own configured range as well.
            animate(entity, pt, amount);
        }

        // Head size scale from the NPC's look.
        NpcLook look = entity.getLook();
        // For example, headSize 1.2 with width 1.5 and height 1 gives x/z scale 0.8 and y scale
        // 1.2.
        float k = look.headSize();
        head.xScale = k / look.width;
        head.yScale = k / look.height;
        head.zScale = k / look.width;

        // Overlays (hat/jacket/sleeves/pants) ride their bones exactly.
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
    }

    /**
     * Head-lag: blend the head's turn toward its target exponentially (stable at any
     * framerate) and return the lagged yaw. A jump of more than 120° snaps immediately.
     * The state is cached on the entity.
     */
    private static float lagHead(NpcEntity entity, float netHeadYaw) {
        // headLagTime and headLag are not updated here, so the in-world lag picks up from its own
        // last state.
        if (NpcRenderer.gui) return netHeadYaw; // a still inspection pose renders clean, even yaw
        long now = System.nanoTime();
        // A headLagTime of 0 means never sampled. dt 1 then gives a blend of about 0.9999, which
        // is nearly a snap. Gaps are capped at 0.25 s so a stall cannot overshoot.
        float dt = (entity.headLagTime == 0L) ? 1f : Math.min(0.25f, (now - entity.headLagTime) / 1.0E9f);
        entity.headLagTime = now;
        // A NaN headLag would never recover through the blend, so it is reseeded from the target.
        if (Float.isNaN(entity.headLag)
                || Math.abs(Mth.wrapDegrees(netHeadYaw - entity.headLag)) > 120f)
            entity.headLag = netHeadYaw;
        // wrapDegrees keeps the turn on the short way across ±180°. At 60 fps (dt ≈ 0.0167) each
        // frame closes about 14% of the gap, and at dt 0.25 about 89%.
        entity.headLag += Mth.wrapDegrees(netHeadYaw - entity.headLag)
                * (1f - (float) Math.exp(-dt * 9f));
        return entity.headLag;
    }

    // ── natural idle / walk motion ───────────────────────────────────────────

    private void natural(NpcEntity entity, float t, float wp, float amount) {
        // Riding / lying set their own pose — don't fight it.
        if (entity.isLying() || entity.isPassenger()) return;
        // Ids spread phases over 0 to about 700 ticks so nearby NPCs don't breathe in step.
        float p = t + (entity.getId() % 97) * 7.3f;      // per-id phase offset

        // Only idle when still; ease out as they start moving.
        float idle = 1f - Mth.clamp(amount * 2.5f, 0f, 1f);

        // Arms hang and breathe.
        float arm = 0.03f + 0.02f * Mth.sin(p * 0.08f);
        // The arm offset ranges 0.01 to 0.05 rad. Opposite signs on the two arms splay them
        // outward symmetrically. idle reaches 0 once amount hits 0.4.
        rightArm.zRot += arm * idle;
        leftArm.zRot -= arm * idle;
        rightArm.xRot += 0.025f * Mth.sin(p * 0.08f) * idle;
        leftArm.xRot -= 0.025f * Mth.sin(p * 0.08f) * idle;

        // Head: a slow nod + a slower tilt.
        head.xRot += 0.02f * Mth.sin(p * 0.045f) * idle;
        head.zRot += 0.015f * Mth.sin(p * 0.031f) * idle;
        body.zRot += 0.012f * Mth.sin(p * 0.027f) * idle; // body sway

        // Walking adds weight + a bob that ties to the swing.
        if (amount > 0.01f) {
            // Shoulders counter-rotate a touch as the legs swing (torso twist).
            float twist = Mth.cos(wp * 0.6662f) * 0.07f * amount;
            // 0.6662 is the vanilla humanoid walk-cycle frequency, so the twist stays in phase
            // with the leg swing. The head turns back 60% to keep its facing.
            body.yRot += twist;
            head.yRot -= twist * 0.6f;
            // Arms hang slightly out while walking.
            rightArm.zRot += 0.05f * amount;
            leftArm.zRot -= 0.05f * amount;
            // Vertical bob at each footfall (two bobs per stride).
            float bob = Math.abs(Mth.sin(wp * 0.6662f)) * 0.8f * amount;
            // |sin| peaks twice per cycle. Model Y points down, so subtracting lifts by up to 0.8
            // at full walk. The legs are not lifted, so the feet stay put.
            head.y -= bob; body.y -= bob; rightArm.y -= bob; leftArm.y -= bob;
        }
    }

    // ── code & loaded-animation presets ──────────────────────────────────────

    /** Apply the NPC's animation layers, then compose the torso's rotation change rigidly. */
    private void animate(NpcEntity entity, float pt, float walkAmount) {
        // Distance gate from the client config's animation range. The cinematic camera's
        // stand-in always animates.
        Minecraft mc = Minecraft.getInstance();
        int aRange = FnpcClientConfig.animRange();
        if (entity != CineCam.stand()
                && mc.gameRenderer.getMainCamera().getPosition()
                    .distanceToSqr(entity.position()) > (double) aRange * aRange) return;
        // Sample the layers RAW, then compose the torso's rotation delta as one rotation
        // about the torso pivot.
        float p0x = body.xRot, p0y = body.yRot, p0z = body.zRot;
        // The body rotation is captured before and after so only the layers' delta goes through
        // the rigid compose.
        animateRaw(entity, pt, walkAmount);
        float dx = body.xRot - p0x, dy = body.yRot - p0y, dz = body.zRot - p0z;
        torso(dx, dy, dz, p0x, p0y, p0z);
    }

    // Reused scratch for the rigid torso compose, allocated once per model.
    private final Quaternionf tq = new Quaternionf(), pq = new Quaternionf();
    private final Vector3f tv = new Vector3f(), te = new Vector3f();
    // Each bone's pose is rebuilt as a quaternion via `rotationZYX(...)` and converted back
    // with JOML's `getEulerAnglesZYX`, its inverse, so an unmoved pose round-trips.

    private float sampleT; // unwrapped sample time of the last sample() call

    /**
     * Apply the torso's rotation delta as a RIGID rotation: restore the torso's pre-animation
     * rotation, then rotate torso + head + arms about the torso pivot (12 px above the body
     * origin), composing the delta onto each piece's own rotation. The legs follow a third
     * of the yaw delta, orbiting about the same pivot.
     */
    private void torso(float dx, float dy, float dz, float p0x, float p0y, float p0z) {
        // Skipping near-zero deltas (< 1e-4 rad) avoids the quaternion cost and any Euler
        // round-trip drift on unmoved poses.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) < 1e-4f) return;
        // The body is restored so carry() composes the delta onto the original rotation instead of
        // applying it twice.
        body.xRot = p0x; body.yRot = p0y; body.zRot = p0z;

        // rotationZYX(rz,ry,rx) = rotZ·rotY·rotX.
        tq.rotationZYX(dz, dy, dx);

        // Rigid orbit of the upper body about the torso pivot.
        float px = body.x, py = body.y + 12f, pz = body.z;
        // The pivot is read before carry(body) moves the body. Model Y points down, so +12 lies
        // below the body origin.
        carry(body, px, py, pz);
        carry(head, px, py, pz);
        carry(rightArm, px, py, pz);
        carry(leftArm, px, py, pz);
        // The legs take a fraction of the yaw, orbiting the pivot horizontally.
        float ry = dy * 0.3f;
        // Legs only yaw, by 30% of the delta. Their origins orbit the pivot in the XZ plane.
        if (Math.abs(ry) > 1e-4f)
            for (ModelPart leg : new ModelPart[] { rightLeg, leftLeg }) {
                float c = Mth.cos(ry), s = Mth.sin(ry);
                float vx = leg.x - px, vz = leg.z - pz;
                leg.x = px + vx * c + vz * s;
                leg.z = pz - vx * s + vz * c;
                leg.yRot += ry;
            }
    }

    /** Orbit {@code b}'s position about the pivot by {@link #tq}, and compose the rigid
     *  orientation change onto its own rotation. */
    private void carry(ModelPart b, float px, float py, float pz) {
        // The offset from the pivot is rotated by tq and re-added, which moves the part's origin
        // along the arc.
        tv.set(b.x - px, b.y - py, b.z - pz);
        tq.transform(tv);
        b.x = px + tv.x; b.y = py + tv.y; b.z = pz + tv.z;
        pq.rotationZYX(b.zRot, b.yRot, b.xRot); // this part's own pose
        // tq is copied because mul() writes into its receiver, and tq must stay unchanged for the
        // next part. tq·pq applies the delta after the part's own rotation.
        new Quaternionf(tq).mul(pq).getEulerAnglesZYX(te);
        b.xRot = te.x; b.yRot = te.y; b.zRot = te.z;
    }

    /** Add the talk gesture, main, fade and idle animation layers onto the bones. */
    private void animateRaw(NpcEntity entity, float partialTick, float amount) {
        // Game time is in ticks. Every /20f below converts to seconds.
        long now = entity.level().getGameTime();
        float applied = 0f;

        // 1. Talk gesture — one-shot.
        BbAnimation talk = AnimationLibrary.get(entity.getTalkGesture());
        if (talk != null) {
            float l = sample(talk, "once",
                    (now - entity.getTalkGestureAt() + partialTick) / 20f, true);
            if (l > 0f) {
                play(talk, sampleT, l);
                applied = l;
            }
        }

        // Layer weights share a budget of 1. A talk gesture at 0.6 leaves at most 0.4 for the main
        // animation.
        float remain = 1f - applied;

        // 2. Main animation, capped by what the talk gesture left.
        BbAnimation main = AnimationLibrary.get(entity.getAnimation());
        if (main != null && remain > 0f) {
            float u = (now - entity.getAnimationStart() + partialTick) / 20f;
            float l = sample(main, AnimationLibrary.mode(entity.getAnimation()), u, true) * remain;
            if (l > 0f) play(main, sampleT, l);
            // Sounds and particles below fire only above weight 0.3, so a fading animation stops
            // emitting.
            applied += l;
            // Synced sound + particle emits keyed to the authored keyframes.
            if (l > 0.3f && (!main.sounds.isEmpty() || !main.particles.isEmpty()))
                AnimSounds.update(entity, main, sampleT, entity.getAnimationStart());
        }

        // 3. Fade pose — fades out over 0.35 s while keeping its own source time.
        BbAnimation fade = AnimationLibrary.get(entity.getFadeAnimation());
        if (fade != null) {
            // The weight falls linearly over 0.35 s, so it is 0.5 at 0.175 s after the fade time.
            float l = 1f - (((now - entity.getFadeTime() + partialTick) / 20f) / 0.35f);
            // A fade time in the future would make l exceed 1, so negative elapsed time is
            // skipped.
            if (l > 0f && ((now - entity.getFadeTime() + partialTick) / 20f) >= 0f) {
                float fu = (now - entity.getFadeAnimationStart() + partialTick) / 20f;
                l *= sample(fade, AnimationLibrary.mode(entity.getFadeAnimation()), fu, false)
                    * (1f - applied);
                if (l > 0f) {
                    play(fade, sampleT, l);
                    applied = Math.min(1f, applied + l);
                }
            }
        }

        // 4. Idle animation fills what's left, faded out while walking.
        if (applied < 1f) {
            BbAnimation idle = AnimationLibrary.get(entity.getIdleAnimation());
            if (idle != null) {
                // Idle is gone once walk amount reaches about 0.34.
                float l = (1f - applied) * Mth.clamp(1f - amount * 3f, 0f, 1f);
                // The loop length is floored at 0.05 s to avoid a modulo by zero. tickCount gives
                // each entity its own phase.
                float t = ((entity.tickCount + partialTick) / 20f) % Math.max(idle.length, 0.05f);
                if (l > 0f) play(idle, t, l);
            }
        }
    }

    // ── loaded-animation playback ────────────────────────────────────────────

    // Reused scratch for per-bone sampling.
    private final float[] tmp = new float[3];
    // Reused out-param for sample().
    private final float[] sampleTime = new float[1];

    /** The blend time passed to {@link AnimationLibrary#weight}. */
    private static final float LAYER_BLEND = 0.35f;

    /** Weight of {@code a} in {@code mode} at second {@code t}; {@link #sampleT} gets the
     *  sample time reported by {@link AnimationLibrary#weight}. */
    private float sample(BbAnimation a, String mode, float t, boolean latch) {
        // sampleTime is shared scratch, so sampleT must be read before the next sample() call
        // overwrites it.
        float l = AnimationLibrary.weight(a, mode, t, latch, sampleTime, LAYER_BLEND);
        sampleT = sampleTime[0];
        return l;
    }

    /**
     * Whether the NPC is currently playing its talk gesture or main animation with a
     * noticeable weight.
     */
    public static boolean playing(NpcEntity e, float pt) {
        // The method is static, so it allocates its own out-arrays instead of using the instance
        // scratch. The 0.01 threshold ignores near-finished blends.
        BbAnimation talk = AnimationLibrary.get(e.getTalkGesture());
        if (talk != null && AnimationLibrary.weight(talk, "once",
                (e.level().getGameTime() - e.getTalkGestureAt() + pt) / 20f, true, new float[1], LAYER_BLEND)
                > 0.01f) return true;
        BbAnimation main = AnimationLibrary.get(e.getAnimation());
        return main != null && AnimationLibrary.weight(main, AnimationLibrary.mode(e.getAnimation()),
                (e.level().getGameTime() - e.getAnimationStart() + pt) / 20f, true, new float[1], LAYER_BLEND)
                > 0.01f;
    }

    /** Rotate every bone of {@code a}, sampled at second {@code t}, blended by {@code l}. */
    private void play(BbAnimation a, float t, float l) {
        bone(a, "head", head, t, l);
        bone(a, "body", body, t, l);
        bone(a, "right_arm", rightArm, t, l);
        bone(a, "left_arm", leftArm, t, l);
        bone(a, "right_leg", rightLeg, t, l);
        bone(a, "left_leg", leftLeg, t, l);
    }

    private void bone(BbAnimation a, String name, ModelPart b, float t, float l) {
        if (a.sampleRotation(name, t, tmp)) {
            // Keyframe degrees are scaled by weight. For example, 90° at l 0.5 adds about 0.785
            // rad.
            b.xRot += tmp[0] * DEG * l;
            b.yRot += tmp[1] * DEG * l;
            b.zRot += tmp[2] * DEG * l;
        }
        // Translation; the model's Y axis points down.
        if (a.samplePosition(name, t, tmp)) {
            b.x += tmp[0] * l;
            // Keyframe Y is up while model Y is down, hence the subtraction.
            b.y -= tmp[1] * l;
            b.z += tmp[2] * l;
        }
    }

    private static void apply(ModelPart bone, NpcPose pose, NpcPart part) {
        // Pose channels 0, 1 and 2 are the x, y and z angles in degrees.
        bone.xRot += pose.get(part, 0) * DEG;
        bone.yRot += pose.get(part, 1) * DEG;
        bone.zRot += pose.get(part, 2) * DEG;
    }
}
