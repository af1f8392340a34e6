/*
 * Plays a client-side purchase animation in which a payment item flies from a player's hand to an
 * NPC and the bought item flies back. Each purchase becomes a Run that holds its start time, the
 * two entity ids, both stacks and the stall's animation settings. The local player's run lives in
 * mine, and at most eight runs for other players live in others. tick moves each run one way
 * through its stages to fire the sound, NPC gesture and pickup sound. camera and renderHand steer
 * the local view, renderWorld draws the flying items from each run's elapsed time, and stop drops
 * every run.
 */
package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Animation d'achat côté client : le paiement vole du joueur vers le PNJ,
 * puis l'achat revient vers le joueur. Purement visuel.
 */
public final class BuyAnim {

    /**
     * step is a one-element array so tick can advance a stage (0 to 3) inside an otherwise
     * immutable record. t() uses nanoTime, so timing follows wall-clock time and not game ticks.
     * With speed 2 the 3-second timeline ends after 1.5 real seconds.
     */
    private record Run(long start, int npc, int player, ItemStack pay, ItemStack got,
                       String sound, int[] step, float speed, String gest, boolean cam) {
        /** Secondes depuis le départ, multipliées par la vitesse d'anim du stand. */
        float t() { return (System.nanoTime() - start) / 1e9f * speed; }
    }


    // Timeline de l'animation (secondes)
    private static final float LEN = 3.0f;
    /**
     * All thresholds are compared against the speed-scaled t(). tick only advances in the order
     * PAY, GIVE, CATCH, so these values must stay increasing and below LEN.
     */
    private static final float PAY  = 0.95f;  // son + le paiement part vers le PNJ
    private static final float GIVE = 1.20f;  // geste du PNJ
    private static final float FLY_BACK = 1.45f;
    /**
     * The item is caught 0.40 scaled seconds after FLY_BACK, which also sets the length of the
     * return flight.
     */
    private static final float CATCH = 1.85f;

    /**
     * mine is not cleared when its run expires, so every reader must go through active().
     */
    @Nullable
    private static Run mine;
    private static final List<Run> others = new ArrayList<>();

    private BuyAnim() {}

    /** Crée un Run en lisant les réglages d'anim du stand du PNJ. */
    private static Run run(int npc, int player, ItemStack pay, ItemStack got) {
        Minecraft mc = Minecraft.getInstance();
        // An NPC that is not loaded yields an empty tag, so every setting below falls back to its
        // default.
        CompoundTag stall = mc.level != null && mc.level.getEntity(npc) instanceof NpcEntity n
                ? n.getStall() : new CompoundTag();
        // The stall speed is clamped to [0.5, 2]: a stored 5 becomes 2, and a missing value gives
        // 1.
        float speed = stall.contains("ASpeed") ? Mth.clamp(stall.getFloat("ASpeed"), 0.5f, 2f) : 1f;
        // A missing AGest falls back to "give", and the camera is on unless ACam is stored as
        // false.
        return new Run(System.nanoTime(), npc, player, pay, got, stall.getString("Sound"), new int[1], speed,
                stall.contains("AGest") ? stall.getString("AGest") : "give",
                !stall.contains("ACam") || stall.getBoolean("ACam"));
    }

    public static boolean active() {
        // The run counts as active only while its scaled time is below LEN.
        return mine != null && mine.t() < LEN;
    }

    public static boolean busyFor(NpcEntity npc) {
        // active() comes first, so mine is non-null when it is dereferenced.
        return active() && npc.getId() == mine.npc;
    }

    /** Lance l'animation d'achat du joueur local. */
    public static void start(NpcEntity npc, ItemStack pay, ItemStack got) {
        Minecraft mc = Minecraft.getInstance();
        // The stacks are copied, so later changes to the caller's stacks cannot alter the
        // animation.
        mine = run(npc.getId(), mc.player == null ? -1 : mc.player.getId(),
                pay.copy(), got.copy());
    }

    /** Achat d'un autre joueur. */
    public static void other(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The local player's own purchase is already animated through start.
        if (tag.getInt("Player") == mc.player.getId()) return; // pas les achats du joueur local
        var regs = mc.level.registryAccess();
        others.add(run(tag.getInt("Npc"), tag.getInt("Player"),
                ItemStack.parseOptional(regs, tag.getCompound("Pay")),
                ItemStack.parseOptional(regs, tag.getCompound("Got"))));
        // The oldest run sits at index 0, so a ninth add evicts it.
        if (others.size() > 8) others.remove(0); // au plus 8 anims, la plus vieille part
    }

    public static void stop() { mine = null; others.clear(); }

    @Nullable
    private static SoundEvent sound(String kind) {
        // "none" maps to null, which callers treat as silence.
        return switch (kind) {
            case "none"    -> null;
            case "coins"   -> SoundEvents.CHAIN_HIT;
            case "bell"    -> SoundEvents.BELL_BLOCK;
            case "levelup" -> SoundEvents.PLAYER_LEVELUP;
            /* valeur inconnue => carillon par défaut */
            default        -> SoundEvents.AMETHYST_BLOCK_CHIME;
        };
    }

    /** Joue le son choisi en UI. */
    public static void playSound(String kind) {
        SoundEvent se = sound(kind);
        // forUI plays without position, at pitch 1.4 and volume 0.6.
        if (se != null) Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(se, 1.4f, 0.6f));
    }

    /** Smoothstep borné à [0, 1]. */
    private static float ease(float x) {
        float c = Mth.clamp(x, 0f, 1f);
        // Smoothstep worked values: x=0.5 gives 0.5, and x=0.25 gives 0.0625·2.5 = 0.15625.
        return c * c * (3f - 2f * c);
    }

    /** Déclenche son, geste et ramassage selon la timeline. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Expired runs from other players are dropped here, while mine is only left out through
        // active().
        others.removeIf(r -> r.t() > LEN);
        // The list is copied so mine can be added for this pass without being stored in others.
        List<Run> all = new ArrayList<>(others);
        if (active()) all.add(mine);
        for (Run r : all) {
            float t = r.t();
            boolean mine = r == BuyAnim.mine;
            // Each stage checks the step that the previous block may have just set. After a late
            // tick, several stages can therefore fire in the same call, still in order.
            if (r.step[0] == 0 && t > PAY) {
                r.step[0] = 1;
                SoundEvent se = sound(r.sound);
                // For the local buyer the sound plays flat in the UI. For other players it plays
                // at the NPC, one block up, at volume 0.5 and pitch 1.4.
                if (se != null && mine) mc.getSoundManager().play(SimpleSoundInstance.forUI(se, 1.4f, 0.6f));
                else if (se != null && mc.level != null && mc.level.getEntity(r.npc) instanceof NpcEntity n)
                    mc.level.playLocalSound(n.getX(), n.getY() + 1.0, n.getZ(), se,
                            SoundSource.NEUTRAL, 0.5f, 1.4f, false);
            }
            if (r.step[0] == 1 && t > GIVE) {
                r.step[0] = 2;
                if (!"none".equals(r.gest) && mc.level != null
                        && mc.level.getEntity(r.npc) instanceof NpcEntity n)
                    n.talkGesture(r.gest);
            }
            if (r.step[0] == 2 && t > CATCH) {
                r.step[0] = 3;
                // The pickup sound plays only for the local buyer and is muted when the stall
                // sound is "none".
                if (mine && !"none".equals(r.sound))
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                            SoundEvents.ITEM_PICKUP, 1.1f, 0.7f));
            }
        }
    }


    // ------------------------------------------------------------------
    // Caméra
    // ------------------------------------------------------------------

    /** Regard vers le PNJ pendant l'achat.
     *  Renvoie {œil, cible} ou null. */
    @Nullable
    public static Vec3[] camera(Vec3 eye) {
        // The camera is steered only during the first 2.6 scaled seconds and only when the stall
        // allows it.
        if (!active() || mine.t() > 2.6f || !mine.cam) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(mine.npc) instanceof NpcEntity npc)) return null;
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // The look target is the NPC's interpolated position raised to 58% of its hitbox height.
        return new Vec3[] { eye, npc.getPosition(pt).add(0, npc.getBbHeight() * 0.58, 0) };
    }

    // ------------------------------------------------------------------
    // Main en 1re personne
    // ------------------------------------------------------------------

    /**
     * {levée, avancée} de la main selon t.
     */
    private static float[] hand(float t) {
        // raise ramps up from 0.20 to 0.65. bob ramps up from 0.65 to 0.95, holds until 1.85, then
        // falls until 2.25. For example, t=0.425 gives ease(0.5) = 0.5.
        float raise = t < 0.20f ? 0f : t < 0.65f ? ease((t - 0.20f) / 0.45f) : 1f;
        float bob = t < 0.65f ? 0f
                : t < 0.95f ? ease((t - 0.65f) / 0.30f)
                : t < 1.85f ? 1f
                : 1f - ease((t - 1.85f) / 0.40f);
        // Past 2.25 the hand lowers again, reaching 0 at 2.65.
        if (t > 2.25f) raise = 1f - ease((t - 2.25f) / 0.40f);
        return new float[] { raise, bob };
    }

    /**
     * Dessine la main droite et l'item tenu en 1re personne.
     * Renvoie true tant que l'animation gère les mains.
     */
    public static boolean renderHand(RenderHandEvent ev) {
        if (!active() || !mine.cam) return false;
        // While the animation runs, the off hand is claimed but draws nothing.
        if (ev.getHand() != InteractionHand.MAIN_HAND) return true; // main gauche : rien
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lp = mc.player;
        if (lp == null) return true;
        float t = mine.t();
        float[] ab = hand(t);
        // Nothing is drawn before t=0.20 or after about 2.65, yet true is still returned.
        if (ab[0] <= 0.001f) return true; // main pas encore levée

        /* paiement avant l'envol, achat une fois rattrapé */
        ItemStack item = t < PAY ? mine.pay : t >= CATCH ? mine.got : ItemStack.EMPTY;

        PoseStack poseStack = ev.getPoseStack();

        MultiBufferSource multiBufferSource = ev.getMultiBufferSource();
        int packedLight = ev.getPackedLight();

        // drop is -0.7 with the hand down and 0 when fully raised.
        float drop = (1f - ab[0]) * -0.7f; // main abaissée tant qu'elle n'est pas levée
        // le bras
        poseStack.pushPose();
        // As bob grows the arm moves left, up and forward; at bob=1 it shifts by (-0.10, +0.10,
        // -0.32).
        poseStack.translate(0.64f - 0.10f * ab[1], -0.60f + drop + 0.10f * ab[1],
                -0.72f - 0.32f * ab[1]);
        poseStack.mulPose(Axis.YP.rotationDegrees(45f - 22f * ab[1]));
        // These translations and rotations are applied in sequence, so their order decides the
        // final arm pose.
        poseStack.translate(-1.0f, 3.6f, 3.5f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(120f));
        poseStack.mulPose(Axis.XP.rotationDegrees(200f + 14f * ab[1]));
        poseStack.mulPose(Axis.YP.rotationDegrees(-135f));
        poseStack.translate(5.6f, 0f, 0f);
        // Any failure in the player renderer is swallowed, and popPose in finally keeps the pose
        // stack balanced.
        try {
            if (mc.getEntityRenderDispatcher().getRenderer(lp) instanceof PlayerRenderer pr) {
                pr.renderRightHand(poseStack, multiBufferSource, packedLight, lp);
            }
        } catch (Throwable ignored) {
        } finally {
            poseStack.popPose();
        }
        // l'item tenu
        if (!item.isEmpty()) {
            poseStack.pushPose();
            // The item follows the arm's motion with slightly larger offsets and is scaled to 0.8.
            poseStack.translate(0.50f - 0.12f * ab[1], -0.46f + drop + 0.12f * ab[1],
                    -0.78f - 0.34f * ab[1]);
            poseStack.mulPose(Axis.YP.rotationDegrees(-20f * ab[1]));
            poseStack.scale(0.8f, 0.8f, 0.8f);
            try {
                ItemInHandRenderer hr = mc.getEntityRenderDispatcher().getItemInHandRenderer();
                hr.renderItem(lp, item, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false,
                        poseStack, multiBufferSource, packedLight);
            } catch (Throwable ignored) {
            } finally {
                poseStack.popPose();
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Rendu dans le monde
    // ------------------------------------------------------------------

    /** Position de la main du joueur, devant lui en direction du PNJ.
     *  primary : joueur local. */
    private static Vec3 handOf(Entity player, NpcEntity npc, float pt, boolean primary) {
        // The hand point lies in front of the eye, horizontally toward the NPC's chest at 55%
        // height.
        Vec3 eye = player.getEyePosition(pt);
        Vec3 toNpc = npc.getPosition(pt).add(0, npc.getBbHeight() * 0.55, 0).subtract(eye);
        Vec3 flat = new Vec3(toNpc.x, 0, toNpc.z).normalize();
        // Rotating the flat direction a quarter turn gives the horizontal side vector.
        Vec3 right = new Vec3(-flat.z, 0, flat.x); // perpendiculaire horizontale
        // The local player's hand sits closer and higher (0.60 forward, 0.25 aside, 0.28 down)
        // than another player's (0.45, 0.32, 0.45).
        return eye.add(flat.scale(primary ? 0.60 : 0.45))
                .add(right.scale(primary ? 0.25 : 0.32))
                .add(0, primary ? -0.28 : -0.45, 0);
    }

    /** Dessine les items en vol entre le joueur et le PNJ :
     * - le paiement, du joueur vers le PNJ
     * - l'achat, du PNJ vers le joueur */
    public static void renderWorld(RenderLevelStageEvent ev) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        List<Run> all = new ArrayList<>(others);
        if (active()) all.add(mine);
        if (all.isEmpty()) return;
        float pt = ev.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = ev.getCamera().getPosition();
        PoseStack poseStack = StallRender.copy(ev.getPoseStack());
        MultiBufferSource.BufferSource multiBufferSource = mc.renderBuffers().bufferSource();
        for (Run r : all) {
            // Runs whose NPC or player entity is not loaded are skipped for this frame.
            if (!(mc.level.getEntity(r.npc) instanceof NpcEntity npc)) continue;
            if (!(mc.level.getEntity(r.player) instanceof Player who)) continue;
            float t = r.t();
            boolean mine = r == BuyAnim.mine;
            Vec3 hand = handOf(who, npc, pt, mine);
            // The NPC's hand is 0.45 horizontally from the NPC toward the player's hand, at 55% of
            // the NPC's height.
            Vec3 npcHand = npc.getPosition(pt)
                    .add(new Vec3(hand.subtract(npc.getPosition(pt))
                            .x, 0, hand.subtract(npc.getPosition(pt)).z).normalize().scale(0.45))
                    .add(0, npc.getBbHeight() * 0.55, 0);
            ItemStack item = ItemStack.EMPTY;
            Vec3 from = null, to = null;
            float prg = 0f;
            // The payment flies from 0.95 to 1.3, so prg runs over 0.35 s; t=1.125 gives prg 0.5.
            // Between 1.3 and 1.45 nothing is in flight.
            if (t >= PAY && t < 1.3f) { // paiement : joueur -> PNJ
                item = r.pay;
                from = hand;
                to = npcHand;
                prg = (t - PAY) / 0.35f;
            } else if (t >= FLY_BACK && t < CATCH) { // achat : PNJ -> joueur
                item = r.got;
                from = npcHand;
                to = hand;
                prg = (t - FLY_BACK) / (CATCH - FLY_BACK);
            }
            // An empty item skips the run, so from and to are only used once one of the two
            // branches has set them.
            if (item.isEmpty()) continue;
            float p = ease(prg);
            // The arc peaks 0.22 blocks above the straight line at p=0.5.
            Vec3 pos = from.lerp(to, p).add(0, Math.sin(p * Math.PI) * 0.22, 0); // petit arc, pas une ligne droite
            poseStack.pushPose();
            poseStack.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
            // The item spins 400 degrees per scaled second.
            poseStack.mulPose(Axis.YP.rotationDegrees(t * 400f)); /* tourne sur lui-même */
            // The scale goes from 0.272 at both ends to 0.32 at mid-flight.
            float sc = 0.32f * (0.85f + 0.15f * Mth.sin(p * (float) Math.PI)); // grossit au sommet de l'arc
            poseStack.scale(sc, sc, sc);
            mc.getItemRenderer().renderStatic(item, ItemDisplayContext.FIXED, 15728880,
                    OverlayTexture.NO_OVERLAY, poseStack,
                    multiBufferSource, mc.level, 0);
            poseStack.popPose();
        }
        // The buffered item draws are flushed once, after every run has been queued.
        multiBufferSource.endBatch();
    }
}
