/*
 * Draws the extra render layers of the NPC model: up to four tinted outfit overlays, a cape that
 * swings with walking, a face drawn as flat quads on the head, and an optional Curios layer added
 * by reflection. Every layer reads the NPC's look and state each frame. Outfit and Cape take their
 * pose from the parent model, while Face builds its own vertices in head space. Face reads the
 * talking NPC and mood from static fields on DialogScreen, and the static alpha below scales every
 * outfit tint.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class NpcLayers {

    private NpcLayers() {}

    /** Alpha multiplier applied to the outfit layer tints. */
    public static float alpha = 1f;
    /**
     * Only the alpha channel changes and RGB is kept, e.g. 0x80FF0000 with f = 0.5 gives alpha
     * round(128 * 0.5) = 64, so 0x40FF0000.
     */
    private static int tint(int argb, float f) {
        int a = Math.round(FastColor.ARGB32.alpha(argb) * f);
        return FastColor.ARGB32.color(a, FastColor.ARGB32.red(argb),
                FastColor.ARGB32.green(argb), FastColor.ARGB32.blue(argb));
    }
    /* ── outfit: tinted layers (up to 4) ─────── */
    public static class Outfit extends RenderLayer<NpcEntity, NpcModel> {
        /**
         * One model per layer slot, so layer i always uses model i. Wide models come from
         * ClientSetup.OUTFIT[0..3] and slim ones from OUTFIT[4..7].
         */
        private final NpcModel[] wide = new NpcModel[4];
        private final NpcModel[] slim = new NpcModel[4];

        public Outfit(RenderLayerParent<NpcEntity, NpcModel> parent, EntityModelSet models) {
            super(parent);
            for (int i = 0; i < 4; i++) {
                wide[i] = new NpcModel(models.bakeLayer(ClientSetup.OUTFIT[i]), false);
                slim[i] = new NpcModel(models.bakeLayer(ClientSetup.OUTFIT[i + 4]), true);
            }
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, NpcEntity npc,
                           float ls, float la, float pt, float age, float hy, float hp) {
            NpcLook look = npc.getLook();
            if (look.layers.isEmpty() || npc.isInvisible()) return;
            NpcModel parentModel = getParentModel();
            // Layers past the fourth are never drawn because only four models per arm width are
            // baked.
            for (int i = 0; i < look.layers.size() && i < 4; i++) {
                NpcLook.Layer l = look.layers.get(i);
                ResourceLocation tex = NpcSkins.outfit(l.tex);
                // A layer whose texture does not resolve is skipped, but its slot index is still
                // used up.
                if (tex == null) continue;
                NpcModel m = npc.isSlim() ? slim[i] : wide[i];
                // The parent's current pose is copied first, then the jacket, sleeve and pants
                // parts one by one, so the overlay follows the animated body exactly.
                parentModel.copyPropertiesTo(m);
                m.jacket.copyFrom(parentModel.jacket);
                m.leftSleeve.copyFrom(parentModel.leftSleeve);
                m.rightSleeve.copyFrom(parentModel.rightSleeve);
                m.leftPants.copyFrom(parentModel.leftPants);
                m.rightPants.copyFrom(parentModel.rightPants);
                m.setAllVisible(true);
                // Glowing layers use 0xF000F0, full block and sky light, in place of the world
                // light; the tint takes the layer colour with its alpha scaled by NpcLayers.alpha.
                m.renderToBuffer(pose,
                        buffer.getBuffer(RenderType.entityTranslucent(tex)),
                        l.glow ? 0xF000F0 : light,
                        LivingEntityRenderer.getOverlayCoords(npc, 0),
                        tint(l.color, NpcLayers.alpha));
            }
        }
    }

    /* ── cloak: cape, tilts with walking and sways over time ──────── */
    public static class Cape extends RenderLayer<NpcEntity, NpcModel> {
        public Cape(RenderLayerParent<NpcEntity, NpcModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, NpcEntity npc,
                           float ls, float la, float pt, float age, float hy, float hp) {
            String cape = npc.getLook().cape;
            // Nothing is drawn for an empty cape name, an invisible NPC or one lying down.
            if (cape.isEmpty() || npc.isInvisible() || npc.isLying()) return;
            ResourceLocation tex = NpcSkins.cape(cape);
            if (tex == null) return;
            NpcModel parentModel = getParentModel();
            pose.pushPose();
            // The cape hangs from the body part's transform and is then pushed 0.125 (two model
            // pixels) backwards in z.
            parentModel.body.translateAndRotate(pose);
            pose.translate(0f, 0f, 0.125f);
            float walk = npc.walkAmount(pt);
            // Tilt in degrees: standing still gives 6 ± 2, full walk (walk = 1) gives 61 ± 2, and
            // crouching adds 25 more.
            float kick = 6 + walk * 55 + Mth.sin(age * 0.07f) * 2f;
            // The sway amplitude grows with walking, from 2.5 * 0.3 = 0.75 degrees at rest to 3.25
            // at walk = 1.
            float spread = Mth.sin(age * 0.05f) * 2.5f * (0.3f + walk);
            if (npc.isCrouching()) kick += 25;
            pose.mulPose(Axis.XP.rotationDegrees(kick));
            pose.mulPose(Axis.ZP.rotationDegrees(spread / 2));
            // The 180-degree Y turn makes the cloak face backwards, and the sway is split evenly
            // between the Z and Y turns.
            pose.mulPose(Axis.YP.rotationDegrees(180 - spread / 2));
            parentModel.renderCloak(pose,
                    buffer.getBuffer(RenderType.entitySolid(tex)),
                    light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /* ── face: blinks, talking mouth and mood expressions ─ */
    public static class Face extends RenderLayer<NpcEntity, NpcModel> {
        private static final ResourceLocation PAL = ResourceLocation.fromNamespaceAndPath(
                "forbiddennpc", "textures/entity/face.png");

        // sprite indices (col + row*4) in the palette
        private static final int MOUTH = 0;
        private static final int DARK = 1;
        private static final int WHITE = 2;
        private static final int TONGUE = 3;
        /**
         * Index 4 is column 0 of row 1 in the palette grid, by col + row*4.
         */
        private static final int BLUSH = 4;
        public Face(RenderLayerParent<NpcEntity, NpcModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, NpcEntity npc,
                           float ls, float la, float pt, float age, float hy, float hp) {
            // Disguised NPCs get no face, since their model is not this one.
            if (npc.isInvisible() || npc.disguise() != null) return;
            draw(pose, buffer, light, npc, pt, getParentModel().head, false);
        }

        /** draw the expression onto the given head part */
        public static void draw(PoseStack pose, MultiBufferSource buffer, int light,
                                NpcEntity npc, float pt,
                                ModelPart head, boolean thirdOuter) {
            NpcLook look = npc.getLook();
            boolean talking = DialogScreen.talkingNpc == npc.getId();
            // A non-empty mood from the open dialog overrides the NPC's own mood while it is the
            // one being talked to.
            String mood = talking && !DialogScreen.talkingMood.isEmpty()
                    ? DialogScreen.talkingMood : look.mood;
            boolean lying = npc.isSleeping() || npc.isLying();
            boolean blink = look.blink && !lying && !thirdOuter && blinkAt(npc.getId(), npc.tickCount);
            // && binds tighter than ||, so the mouth moves either while the dialog is typing or
            // while a bubble is younger than min(60, 8 + 1.2 per char); a 20-char bubble gives 32,
            // a 50-char one is capped at 60.
            boolean talker = look.talk
                    && ((talking && DialogScreen.typing) || npc.getBubble() != null
                    && npc.bubbleAge(pt) < Math.min(60f, 8 + npc.getBubble().length() * 1.2f));
            // Steps are 3 ticks long, so in each 9-tick cycle the mouth is open for ticks 0-5 and
            // shut for 6-8.
            talker = talker && (npc.tickCount / 3) % 3 != 2; // mouth closes every third step
            // Returning here skips the pose push and buffer lookups when no quad would be drawn.
            if (!blink && !talker && !lying && mood.isEmpty()) return;

            pose.pushPose();
            head.translateAndRotate(pose);
            // Quads sit just beyond z = -0.25 (4 pixels, the plane the face quads use) so they
            // draw over the face; thirdOuter moves them further out.
            depth = thirdOuter ? -0.25625f : -0.251875f;
            VertexConsumer solid = buffer.getBuffer(
                    RenderType.entityCutoutNoCull(NpcSkins.skinFor(npc)));
            Matrix4f mat = pose.last().pose();
            PoseStack.Pose last = pose.last();
            int overlay = LivingEntityRenderer.getOverlayCoords(npc, 0);
            // eye position and width come from the look
            int eyeRow = look.eyeY;
            int eyeTl = look.eyeX;
            int eyeSpan = look.eyeW;
            // Mirrors the left eye, e.g. eyeX 1 and eyeW 2 give a right eye starting at column 5.
            int eyeTr = 8 - eyeTl - eyeSpan;
            // closed eyes are covered with skin from the row above; sleepy covers half
            boolean shut = blink || lying;
            // shade is the height in pixels covered with skin: 1 for closed eyes, 0.5 for sleepy,
            // and 0 for a wink, which takes the else branch and closes only the eye at eyeTl.
            if (shut || mood.equals("sleepy") || mood.equals("wink")) {
                float shade = shut ? 1f
                        : mood.equals("sleepy") ? 0.5f : 0f;
                if (shade > 0) {
                    skinQuad(solid, mat, last, eyeTl, eyeRow, eyeSpan, shade,
                            eyeTl, eyeRow - 1, light, overlay);
                    skinQuad(solid, mat, last, eyeTr, eyeRow, eyeSpan, shade,
                            eyeTr, eyeRow - 1, light, overlay);
                } else {
                    // winking: only one eye closes
                    skinQuad(solid, mat, last, eyeTl, eyeRow, eyeSpan, 1f,
                            eyeTl, eyeRow - 1, light, overlay);
                }
            }

            VertexConsumer sp = buffer.getBuffer(RenderType.entityCutoutNoCull(PAL));
            // mouth: talking animates open/close
            int mouthRow = look.mouthY;
            if (talker) {
                // The mouth is 2 pixels wide at columns 3-5; the tongue fills its lower half only
                // during step 0 of the 3-step cycle.
                quad(sp, mat, last, 3, mouthRow, 2, 1, MOUTH, light, overlay);
                if ((npc.tickCount / 3) % 3 == 0)
                    quad(sp, mat, last, 3, mouthRow + 0.5f, 2, 0.5f, TONGUE, light, overlay);
            }
            // mood-specific blush, brows and mouth layered on top
            switch (mood) {
                case "happy" -> {
                    // Blush spots sit one row below the eyes, centred on the outer eye edges, e.g.
                    // 0.5-1.5 and 6.5-7.5, symmetric about the face centre at 4.
                    quad(sp, mat, last, eyeTl - 0.5f, eyeRow + 1f, 1, 0.6f, BLUSH, light, overlay);
                    quad(sp, mat, last, eyeTr + eyeSpan - 0.5f, eyeRow + 1f, 1, 0.6f, BLUSH, light, overlay);
                    if (!talker) {
                        // Two raised corner dots at 2-2.6 and 5.4-6 make a smile; they are left
                        // out while talking so they do not clash with the open mouth.
                        quad(sp, mat, last, 2f, mouthRow - 0.4f, 0.6f, 0.6f, MOUTH, light, overlay);
                        quad(sp, mat, last, 5.4f, mouthRow - 0.4f, 0.6f, 0.6f, MOUTH, light, overlay);
                    }
                }
                case "sad" -> {
                    brow(sp, mat, last, eyeTl, eyeRow - 1.1f, eyeSpan, 0.35f, -0.5f, light, overlay);
                    brow(sp, mat, last, eyeTr, eyeRow - 1.1f, eyeSpan, 0.35f, -0.5f, light, overlay);
                }
                case "angry" -> {
                    brow(sp, mat, last, eyeTl, eyeRow - 1.0f, eyeSpan, 0.4f, 0.6f, light, overlay);
                    brow(sp, mat, last, eyeTr, eyeRow - 1.0f, eyeSpan, 0.4f, 0.6f, light, overlay);
                }
                case "surprised" -> {
                    brow(sp, mat, last, eyeTl, eyeRow - 1.7f, eyeSpan, 0.35f, 0f, light, overlay);
                    brow(sp, mat, last, eyeTr, eyeRow - 1.7f, eyeSpan, 0.35f, 0f, light, overlay);
                    // A 1.5-pixel-wide open mouth centred at 4 (3.25 to 4.75), drawn only when not
                    // talking.
                    if (!talker)
                        quad(sp, mat, last, 3.25f, mouthRow, 1.5f, 1f, MOUTH, light, overlay);
                }
                // Other moods, including sleepy and wink, add nothing past the eyelids.
                default -> {
                }
            }
            pose.popPose();
        }

        /** blink every 60-119 ticks, phased per entity so the crowd never blinks in sync */
        private static boolean blinkAt(int id, long t) {
            // A long multiply that can overflow; floorMod below keeps both results non-negative
            // even when phase wraps negative.
            long phase = (long) id * 341873128712L;
            int period = 60 + (int) Math.floorMod(phase, 60L);
            // Each blink lasts 3 ticks; e.g. id 0 gives phase 0 and period 60, so blinks at ticks
            // 0-2, 60-62 and so on.
            return Math.floorMod(t + phase, period) < 3;
        }

        /**
         * put reads this; draw sets it before emitting any vertex.
         */
        private static float depth = -0.251875f; // set on each draw
        // one vertex on the head's front face, positions in model pixels
        private static void put(VertexConsumer out, Matrix4f mat, PoseStack.Pose last,
                                float px, float py, float u, float v, int light, int overlay) {
            // Pixels become model units by dividing by 16; the -Z normal points out of the face
            // and white keeps the texture colours.
            out.addVertex(mat, px / 16f, py / 16f, depth)
                    .setColor(0xFFFFFFFF).setUv(u, v).setOverlay(overlay)
                    .setLight(light).setNormal(last, 0, 0, -1);
        }

        private static void rect(VertexConsumer sp, Matrix4f mat, PoseStack.Pose last, float l, float t,
                                 float w, float h, float u1, float v1, float u2, float v2, int light, int overlay) {
            // l counts pixels from the face edge at x = 4 and t from the top at y = -8, so l =
            // 0..8 spans x = 4..-4.
            float x1 = 4f - l, x2 = 4f - l - w;
            float y1 = -8f + t, y2 = -8f + t + h;
            put(sp, mat, last, x1, y1, u1, v1, light, overlay);
            put(sp, mat, last, x1, y2, u1, v2, light, overlay);
            put(sp, mat, last, x2, y2, u2, v2, light, overlay);
            put(sp, mat, last, x2, y1, u2, v1, light, overlay);
        }

        // sprite inside its cell of the 4x4 palette grid
        private static void quad(VertexConsumer sp, Matrix4f mat, PoseStack.Pose last, float l, float t,
                                 float w, float h, int sprite, int light, int overlay) {
            // Each palette cell is 4/16 of the texture; the UV starts 1/16 in and spans 2/16, e.g.
            // TONGUE (3) samples u 13/16-15/16, v 1/16-3/16.
            float u1 = (sprite % 4 * 4 + 1) / 16f;
            float v1 = (sprite / 4 * 4 + 1) / 16f;
            float s = 2f / 16f;
            rect(sp, mat, last, l, t, w, h, u1, v1, u1 + s, v1 + s, light, overlay);
        }

        // brow strip with a diagonal tilt, mirrored between the two eyes
        private static void brow(VertexConsumer sp, Matrix4f mat, PoseStack.Pose last, float l, float t,
                                 float w, float h, float tilt, int light, int overlay) {
            // These UVs are the same cell as DARK. The tilt offsets the end chosen by which half
            // of the face the brow starts in, so a mirrored pair uses the same sign.
            float u1 = 5 / 16f, v1 = 1 / 16f, s = 2 / 16f;
            // Only the inner end (nearer x = 0) of each brow shifts by tilt; with y growing
            // downward, angry's 0.6 lowers the inner ends and sad's -0.5 raises them.
            float x1 = 4f - l, x2 = 4f - l - w;
            boolean left = l < 4;
            float yl = -8f + t + (left ? 0 : tilt);
            float yr = -8f + t + (left ? tilt : 0);
            put(sp, mat, last, x1, yl, u1, v1, light, overlay);
            put(sp, mat, last, x1, yl + h, u1, v1 + s, light, overlay);
            put(sp, mat, last, x2, yr + h, u1 + s, v1 + s, light, overlay);
            put(sp, mat, last, x2, yr, u1 + s, v1, light, overlay);
        }

        // covers an area with a single skin pixel taken from the face at (u0, v0)
        private static void skinQuad(VertexConsumer sp, Matrix4f mat, PoseStack.Pose last, int l, int t,
                                     int w, float h, int u0, int v0, int light, int overlay) {
            // The face block of a 64-pixel skin starts at (8, 8); clamping keeps the sample inside
            // it, e.g. eyeRow 0 asks for row -1 and gets row 0. Sampling 0.3-0.7 of one texel
            // gives a single flat colour.
            int u = 8 + Mth.clamp(u0, 0, 7), v = 8 + Mth.clamp(v0, 0, 7);
            rect(sp, mat, last, l, t, w, h, (u + 0.3f) / 64f, (v + 0.3f) / 64f,
                    (u + 0.7f) / 64f, (v + 0.7f) / 64f, light, overlay);
        }
    }

    /* ── curios: optional, added through reflection ──────────── */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addCurios(LivingEntityRenderer renderer) {
        // Without the Curios mod nothing is attempted.
        if (!CuriosBridge.LOADED) return;
        try {
            // Loading by name means this code needs no compile-time link to Curios; the layer is
            // built through its constructor that takes a RenderLayerParent.
            Class<?> clazz = Class.forName("top.theillusivec4.curios.client.render.CuriosLayer");
            renderer.addLayer((RenderLayer) clazz.getConstructor(RenderLayerParent.class)
                    .newInstance(renderer));
        } catch (Throwable t) {
            ForbiddenNPCClientLog.warnOnce(new RuntimeException("Curios layer not added", t));
        }
    }
}
