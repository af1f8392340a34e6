/*
 * Draws the mod's NPC entity on the client. Each frame it picks the wide or slim humanoid model
 * and then draws the NPC in one of four ways: as a ghost, as a Blockbench model, as a disguise
 * mob, or as the normal humanoid with armor and custom layers. After that it adds props, an
 * overhead icon, a speech bubble and a work progress bar. Per-NPC transparency reaches the model
 * and layers through the static fields NpcModel.alphaMul and NpcLayers.alpha, which render sets
 * before drawing and resets to 1 afterwards. Overhead elements stack upward from labelsTop, each
 * adding room for whatever is shown beneath it. Bubble text is translated, stripped of its effect
 * tag, revealed typewriter-style and given icon placeholders before it is wrapped and drawn.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class NpcRenderer extends HumanoidMobRenderer<NpcEntity, NpcModel> {

    private static final ResourceLocation GHOST = ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/entity/ghost.png");
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/entity/ghost_halo.png");
    /**
     * Both models are built once in the constructor, and render swaps this.model between them
     * every frame.
     */
    private final NpcModel wide;
    private final NpcModel slim;
    /** Set while rendering an NPC preview inside a GUI. */
    public static boolean gui = false;

    public NpcRenderer(EntityRendererProvider.Context ctx) {
        // The super constructor bakes the wide model and installs it as this.model, so wide just
        // keeps that reference.
        super(ctx, new NpcModel(ctx.bakeLayer(ClientSetup.NPC_LAYER), false), 0.5f);
        wide = this.model;
        slim = new NpcModel(ctx.bakeLayer(ClientSetup.NPC_SLIM_LAYER), true);
        // Layers draw in the order they are added: armor first, then the face, outfit and cape
        // layers, then any curios layers.
        addLayer(new HumanoidArmorLayer<>(this,
            new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
            ctx.getModelManager()));
        addLayer(new NpcLayers.Face(this));
        addLayer(new NpcLayers.Outfit(this, ctx.getModelSet()));
        addLayer(new NpcLayers.Cape(this));
        NpcLayers.addCurios(this);
    }

    /** Per-NPC transparency in [0.02,1]; "fade" makes it fade in over 15 ticks after it is first seen. */
    private static float alphaOf(NpcEntity npc, float partial) {
        // Example of the fade: with alpha 1 and fade on, a frame 7.5 ticks after seenAt gives 1 ×
        // clamp(7.5 / 15) = 0.5.
        float alpha = npc.getLook().alpha;
        if (npc.getLook().fade && !NpcRenderer.gui) {
            long time = npc.level().getGameTime();
            // seenAt below zero means the NPC has not been seen yet. A game time earlier than
            // seenAt (the clock moved back) also restarts the fade from this frame.
            if (npc.seenAt < 0 || time < npc.seenAt) {
                npc.seenAt = time;
            }
            alpha *= Mth.clamp((time - npc.seenAt + partial) / 15f, 0f, 1f);
        }
        // The 0.02 floor keeps even a fully faded or zero-alpha NPC barely drawn rather than
        // invisible.
        return Math.max(0.02f, alpha);
    }

    @Override
    protected RenderType getRenderType(NpcEntity npc, boolean visible, boolean transparent, boolean glow) {
        // NpcModel.alphaMul is set by render just before super.render, so below-1 transparency
        // switches to the translucent entity render type; otherwise the vanilla choice stands.
        return NpcModel.alphaMul < 1f && visible
            ? RenderType.entityTranslucent(getTextureLocation(npc))
            : super.getRenderType(npc, visible, transparent, glow);
    }

    /** Simulates full brightness when the NPC is set to "glow". */
    @Override
    protected int getBlockLightLevel(NpcEntity entity, BlockPos pos) {
        // Only bit 0 of the glow field is tested, and light level 15 is returned in place of the
        // real block light.
        return (entity.getLook().glow & 1) != 0 ? 15 : super.getBlockLightLevel(entity, pos);
    }

    private void renderIcon(NpcEntity entity, String icon, float partial, PoseStack pose, MultiBufferSource buffers) {
        double distSq = this.entityRenderDispatcher.distanceToSqr(entity);
        // Icons are skipped beyond 40 blocks, compared on squared distances (1600).
        if (distSq > 40 * 40) return;

        Font font = this.getFont();
        float bob = entity.tickCount + partial;
        // The icon sits 0.35 above the labels and bobs by ±0.04. It is lifted 0.45 more when a
        // bubble is shown and 0.3 more when a work bar is shown, so it clears both.
        float y = labelsTop(entity) + 0.35f;
        y += Mth.sin(bob * 0.12f) * 0.04f;
        if (entity.getBubble() != null) y += 0.45f;
        if (entity.workProgress() != null) y += 0.3f;

        pose.pushPose();
        pose.translate(0, y, 0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // The negative Y scale flips font space, whose Y grows downward, to world up. 0.045 is
        // nearly twice the 0.025 used for name text.
        float s = 0.045f;
        pose.scale(s, -s, s);

        Matrix4f matrix = pose.last().pose();
        int color;
        // "?" and "…" always get fixed colors. Any other icon uses the look's iconColor with the
        // alpha byte forced to 0xFF, so a color given without alpha still shows.
        if (icon.equals("?")) color = 0xFFFFD34D;
        else if (icon.equals("…")) color = 0xFFB8BECB;
        else color = (entity.getLook().iconColor | 0xFF000000);

        if (icon.startsWith("img:")) {
            ResourceLocation lid = NpcSkins.icon(icon.substring(4));
            if (lid != null) {
                // The 16×16-unit image quad is emitted in both windings, full bright, so it shows
                // whatever face culling the text render type applies.
                VertexConsumer buf = buffers.getBuffer(RenderType.text(lid));
                float r = 8f;
                buf.addVertex(matrix, -r, -r, 0).setColor(-1).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, -r, r, 0).setColor(-1).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, r, r, 0).setColor(-1).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, r, -r, 0).setColor(-1).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, r, -r, 0).setColor(-1).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, r, r, 0).setColor(-1).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, -r, r, 0).setColor(-1).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
                buf.addVertex(matrix, -r, -r, 0).setColor(-1).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
            }
            // This pops the pose pushed above before returning early, including when the image
            // cannot be resolved, so the pose stack stays balanced.
            pose.popPose();
            return;
        }

        String text = icon;
        if (icon.equals("Zz")) {
            // "Zz" cycles every 15 ticks: ticks 0–14 give "z", 15–29 give "zZ", 30–44 give "zZz",
            // then it repeats.
            text = switch ((entity.tickCount / 15) % 3) {
                case 0 -> "z";
                case 1 -> "zZ";
                default -> "zZz";
            };
        }
        // Centering on half the text width and drawing at y -4 puts the middle of the roughly
        // 8-unit-tall glyphs on the anchor point.
        float x = -font.width(text) / 2f;
        font.drawInBatch(text, x, -4.0f, color, true, matrix, buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    @Override
    public void render(NpcEntity npc, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // The model is chosen before the ghost branch, because renderGhost draws with this.model.
        this.model = npc.isSlim() ? slim : wide;
        if (npc.isGhost()) {
            renderGhost(npc, partial, pose, buffers);
            return;
        }

        // Transparency is handed to the model and layers through static fields. They must be reset
        // to 1 after drawing, or the next entity rendered would inherit this NPC's alpha.
        float alpha = alphaOf(npc, partial);
        NpcModel.alphaMul = alpha;
        NpcLayers.alpha = alpha;
        LivingEntity disguise = npc.disguise();
        // a puppet disguise yields to the NPC model while animating, posed, lying down or riding
        if (disguise instanceof NpcPuppet && (NpcModel.playing(npc, partial)
                || !npc.currentPose(partial).isDefault() || npc.isLying() || npc.isPassenger())) {
            disguise = null;
        }
        // "bb:" models are rendered from a Blockbench model
        BbModel parts = npc.getModel().startsWith("bb:") ? BbModel.get(npc.getModel().substring(3)) : null;
        if (parts != null) {
            float rot = Mth.rotLerp(partial, npc.yBodyRotO, npc.yBodyRot);
            // Example: alpha 0.5 gives round(127.5) = 128 in the top byte, which makes 0x80FFFFFF.
            // An opaque NPC passes -1 (opaque white, no tint).
            int tint = alpha < 1f ? (Math.round(alpha * 255) << 24) | 0xFFFFFF : -1;
            parts.render(npc, rot, partial, pose, buffers, (npc.getLook().glow & 1) != 0 ? LightTexture.FULL_BRIGHT : light, getOverlayCoords(npc, 0), tint);
            // The Blockbench path bypasses super.render, so the name tag is drawn here explicitly.
            if (shouldShowName(npc)) renderNameTag(npc, npc.getDisplayName(), pose, buffers, light, partial);
        } else if (disguise != null) renderDisguise(npc, disguise, yaw, partial, pose, buffers, light);
        else super.render(npc, yaw, partial, pose, buffers, light);
        NpcModel.alphaMul = 1f;
        NpcLayers.alpha = 1f;
        // Props are drawn after the alpha fields are reset, so they are always opaque.
        if (!gui) NpcProp.render(npc, partial, pose, buffers, light);

        // the automatic "!" quest marker is derived from quest state
        String iconText = npc.getIcon();
        // Only an icon of "!" whose look icon setting is "auto" is replaced by the quest marker.
        // That marker may be empty, and then no icon is drawn.
        if (iconText.equals("!") && npc.getLook().icon.equals("auto")) {
            iconText = ClientQuests.marker(npc);
        }
        if (!iconText.isEmpty() && !npc.isInvisible()) {
            renderIcon(npc, iconText, partial, pose, buffers);
        }

        String line = npc.getBubble();
        int range = FnpcClientConfig.detailRange();
        // Bubbles need the NPC within the configured detail range, compared squared, and the
        // bubble setting enabled. renderBubble may then apply its own per-look range on top.
        boolean nearBy = entityRenderDispatcher.distanceToSqr(npc) <= (double) range * range;
        if (line != null && nearBy && FnpcClientConfig.bubbles()) renderBubble(npc, line, pose, buffers);

        float[] work = npc.workProgress();
        // The work bar has a fixed 32-block limit, independent of the detail range.
        if (work != null && entityRenderDispatcher.distanceToSqr(npc) < 32 * 32) renderWork(npc, work, pose, buffers);
    }

    /** Whether Entity Model Features is loaded. */
    private static final boolean EMF = ModList.get() != null && (
        ModList.get().isLoaded("entity_model_features")
            || ModList.get().isLoaded("emf"));

    /**
     * Matches hovering, flying and swimming mob types. renderDisguise freezes these into a still
     * pose unless Entity Model Features is loaded.
     */
    private static boolean calm(LivingEntity e) {
        return e instanceof FlyingAnimal || e instanceof WaterAnimal || e instanceof Blaze || e instanceof Ghast
            || e instanceof Vex || e instanceof Phantom || e instanceof Bat || e instanceof Allay
            || e instanceof Breeze;
    }

    @Override
    protected void setupRotations(NpcEntity npc, PoseStack pose, float tick, float yaw, float partial, float scale) {
        boolean lying = npc.hasPose(Pose.SLEEPING);

        long now = System.nanoTime();
        // dt is wall-clock seconds since the previous call, capped at 0.25 so a long pause cannot
        // skip the transition in one frame. The first call, with lieTime still 0, uses dt 1, so an
        // NPC first seen already lying appears fully lain down.
        float dt = npc.lieTime == 0 ? 1 : Math.min(0.25f, (now - npc.lieTime) / 1_000_000_000f);
        npc.lieTime = now;
        // At 2.2 per second, lieAnim moves between 0 and 1 in about 0.45 s, whichever direction
        // the NPC is going.
        npc.lieAnim = Mth.clamp(npc.lieAnim + (lying ? dt : -dt) * 2.2f, 0, 1);
        // Vanilla rotations take over in a GUI, while dying, or once the transition has finished
        // in the current direction. Vanilla already handles the finished sleeping pose.
        if (gui || npc.deathTime > 0 || (lying ? npc.lieAnim >= 1 : npc.lieAnim <= 0)) {
            super.setupRotations(npc, pose, tick, yaw, partial, scale);
            return;
        }
        // Smoothstep easing: lieAnim 0.25 gives t = 0.0625 × 2.5 = 0.15625, and 0.5 gives exactly
        // 0.5.
        float t = npc.lieAnim * npc.lieAnim * (3 - 2 * npc.lieAnim);
        Direction bed = npc.getBedOrientation();
        float facing;
        // With no bed, the NPC lies along its current yaw. With a bed, a fixed angle per bed
        // direction lines the body up with the bed.
        if (bed == null) facing = yaw;
        else facing = switch (bed) {
            case SOUTH -> 90;
            case WEST -> 0;
            case NORTH -> 270;
            case EAST -> 180;
            default -> 0;
        };

        // The rotation blends from the standing yaw rotation to the lying rotation (bed facing,
        // tipped 90° on Z, turned 270° on Y) by t, so the body tips over smoothly.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw).slerp(new Quaternionf(Axis.YP.rotationDegrees(facing))
            .mul(Axis.ZP.rotationDegrees(90)).mul(Axis.YP.rotationDegrees(270)), t));
    }

    @Override
    protected boolean shouldShowName(NpcEntity npc) {
        // Name tags show only when the custom name is marked visible and vanilla also allows it.
        return npc.isCustomNameVisible() && super.shouldShowName(npc);
    }

    /** Top of the name and title labels; icons, bubbles and work bars stack above it. */
    private static float labelsTop(NpcEntity npc) {
        // Without a visible name, the stack starts 0.25 above the hitbox.
        if (!npc.isCustomNameVisible()) return npc.getBbHeight() + 0.25f;
        float y = npc.getBbHeight() + 0.27f + npc.getNameY();
        if (!npc.getTitle().isEmpty()) y += 0.17999999f * npc.getTitleScale() + 0.04f; // title above the name
        // Example: height 1.8, name offset 0, no title and name scale 1 give 1.8 + 0.27 + 0.225 =
        // 2.295. These increments match the ones renderNameTag uses to place the title and name.
        return y + 0.22500001f * npc.getNameScale();
    }

    private void renderDisguise(NpcEntity npc, LivingEntity disguise, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Current and previous positions and rotations are copied so the disguise's own renderer
        // interpolates exactly as the NPC would.
        disguise.setPos(npc.getX(), npc.getY(), npc.getZ());
        disguise.xo = npc.xo;
        disguise.yo = npc.yo;
        disguise.zo = npc.zo;
        disguise.xOld = npc.xOld;
        disguise.yOld = npc.yOld;
        disguise.zOld = npc.zOld;
        disguise.setYRot(npc.getYRot());
        disguise.yRotO = npc.yRotO;
        disguise.setXRot(npc.getXRot());
        disguise.xRotO = npc.xRotO;
        disguise.yBodyRot = npc.yBodyRot;
        disguise.yBodyRotO = npc.yBodyRotO;
        disguise.yHeadRot = npc.yHeadRot;
        disguise.yHeadRotO = npc.yHeadRotO;
        disguise.hurtTime = npc.hurtTime;
        disguise.attackAnim = npc.attackAnim;
        disguise.oAttackAnim = npc.oAttackAnim;
        disguise.swinging = npc.swinging;
        disguise.swingTime = npc.swingTime;
        disguise.swingingArm = npc.swingingArm;
        // A no-gravity NPC counts as grounded, so the disguise does not play falling or flying
        // animations while hovering.
        disguise.setOnGround(npc.onGround() || npc.isNoGravity());
        disguise.tickCount = npc.tickCount;
        disguise.setDeltaMovement(npc.getDeltaMovement());
        disguise.setSprinting(npc.isSprinting());
        disguise.setShiftKeyDown(npc.isShiftKeyDown());

        if (disguise instanceof WaterAnimal) {
            // water mobs are marked as being in water
            Puppets.inWater(disguise);
        }

        // hovering and aquatic mobs, and any disguise in a GUI, hold a still rest pose
        boolean frozen = calm(disguise) && !EMF || gui;
        if (frozen) {
            // Current and previous values are set to the same interpolated angle, and render is
            // later called with partial 0, so any lerp the disguise renderer does gives that
            // angle.
            disguise.yBodyRot = disguise.yBodyRotO = Mth.rotLerp(partial, npc.yBodyRotO, npc.yBodyRot);
            disguise.yHeadRot = disguise.yHeadRotO = Mth.rotLerp(partial, npc.yHeadRotO, npc.yHeadRot);
            disguise.setYRot(disguise.yBodyRot);
            disguise.yRotO = disguise.yBodyRot;
            disguise.setXRot(Mth.lerp(partial, npc.xRotO, npc.getXRot()));
            disguise.xRotO = disguise.getXRot();
            // A zero tick count and zero motion hold animations that run off age or movement at
            // their start.
            disguise.tickCount = 0;
            disguise.setDeltaMovement(Vec3.ZERO);
        }

        if (disguise instanceof NpcPuppet) {
            // puppets only mirror crouching
            disguise.setPose(npc.currentPose(partial).crouch ? Pose.CROUCHING : Pose.STANDING);
        }

        // sync equipment so disguise mobs that render with items show it
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Animal armor slots are skipped. Any other slot is copied only when it differs from
            // the NPC's, so unchanged gear is not re-copied every frame.
            if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) continue;
            ItemStack want = npc.getItemBySlot(slot);
            if (!ItemStack.matches(disguise.getItemBySlot(slot), want)) {
                disguise.setItemSlot(slot, want.copy());
            }
        }

        // match the NPC's scale
        float ratio = npc.getScale() / Math.max(0.01f, disguise.getScale());
        pose.pushPose();
        pose.scale(ratio, ratio, ratio);
        try {
            var disguiseRenderer = entityRenderDispatcher.getRenderer(disguise);
            disguiseRenderer.render(disguise, frozen ? disguise.yBodyRot : yaw, frozen ? 0 : partial, pose, buffers, light);

            // draw the NPC's face layer onto humanoid puppet heads
            if (disguise instanceof NpcPuppet
                && disguiseRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                && livingRenderer.getModel() instanceof HumanoidModel<?> human) {
                float body = frozen ? disguise.yBodyRot : Mth.rotLerp(partial, disguise.yBodyRotO, disguise.yBodyRot);
                pose.pushPose();
                try {
                    // These steps rebuild the living-entity transform (turn to face, flip, 0.9375
                    // player size, -1.501 offset) so the face layer lands on the puppet's head
                    // part. Crouching lowers it by 0.125.
                    if (disguise.isCrouching()) pose.translate(0, -0.125f, 0);
                    pose.mulPose(Axis.YP.rotationDegrees(180 - body));
                    pose.scale(-1, -1, 1);
                    pose.scale(0.9375f, 0.9375f, 0.9375f);
                    pose.translate(0, -1.501f, 0);
                    NpcLayers.Face.draw(pose, buffers, light, npc, partial, human.head, true);
                } finally {
                    pose.popPose();
                }
            }
        } catch (RuntimeException ignored) {
            // a broken disguise clears the model instead of crashing the render
            npc.setModel("");
        }
        pose.popPose();
        // The disguise renderer draws the disguise's own name handling, so the NPC's tag is drawn
        // after the scaled pose is popped, unscaled.
        if (shouldShowName(npc)) renderNameTag(npc, npc.getDisplayName(), pose, buffers, light, partial);
    }

    @Override
    protected void renderNameTag(NpcEntity npc, Component name, PoseStack pose, MultiBufferSource buffers, int light, float partial) {
        double distSq = this.entityRenderDispatcher.distanceToSqr(npc);
        // Name tags are culled beyond 64 blocks, and the title line beyond 32.
        if (distSq > 64 * 64) return;
        float y = npc.getBbHeight() + 0.27f + npc.getNameY();
        String title = npc.getTitle();
        if (!title.isEmpty() && distSq < 32 * 32) {
            float s = npc.getTitleScale();
            // A title without its own color is drawn in a gold tone, and the next line moves up by
            // the title's height plus a 0.04 gap.
            drawLabel(TextFx.parse(title).withStyle(st ->
                st.getColor() == null ? st.withColor(0xFFD27F) : st), y, 0.02f * s, pose, buffers);
            y += 0.17999999f * s + 0.04f;
        }
        // the custom name takes precedence over the given component
        drawLabel(npc.getCustomName() != null ? npc.getCustomName() : name, y, 0.025f * npc.getNameScale(), pose, buffers);
    }

    /** A floating name tag line, billboarded onto the camera around y. */
    private void drawLabel(Component text, float y, float scale, PoseStack pose, MultiBufferSource buffers) {
        Font font = this.getFont();
        pose.pushPose();
        // Lifting by 9 font units (one line) times the scale makes y the label's bottom, because
        // the flipped scale draws text downward from the anchor.
        pose.translate(0, y + 9 * scale, 0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.scale(scale, -scale, scale);
        Matrix4f matrix = pose.last().pose();
        float x = -font.width(text) / 2f;
        // The background alpha comes from the player's text background opacity option, with 0.25
        // as the default, turned into an alpha byte.
        int bg = (int) (Minecraft.getInstance().options.getBackgroundOpacity(0.25f) * 255) << 24;
        // Drawing twice gives a faint see-through pass with background, visible through walls, and
        // a normal opaque pass where there is a clear line of sight.
        font.drawInBatch(text, x, 0, 0x20FFFFFF, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH, bg, LightTexture.FULL_BRIGHT);
        font.drawInBatch(text, x, 0, 0xFFFFFFFF, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** The work progress display: gold "working 2:05" text with a green bar underneath, above the labels. */
    private void renderWork(NpcEntity npc, float[] work, PoseStack pose, MultiBufferSource buffers) {
        Font font = this.getFont();
        pose.pushPose();
        float y = labelsTop(npc) + 0.3f;
        if (npc.getBubble() != null) y += 0.35f; // stack on top of a bubble
        pose.translate(0, y, 0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.scale(0.02f, -0.02f, 0.02f);
        Matrix4f matrix = pose.last().pose();

        // work[1] is rounded up to whole seconds at 20 ticks per second. Example: 2500 ticks gives
        // 125 s, shown as "2:05".
        long seconds = (long) Math.ceil(work[1] / 20f);
        String label = "⚒ " + I18n.get("gui.forbiddennpc.working") + " " + String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        font.drawInBatch(label, -font.width(label) / 2f, 0, 0xFFFFE08A, false, matrix, buffers, Font.DisplayMode.NORMAL, 0x60000000, LightTexture.FULL_BRIGHT);

        int barWidth = 40;
        // work[0] is the filled fraction: 0.5 fills 20 of the 40 units. The dark frame is 1 unit
        // larger on each side than the bar.
        int filled = Math.round(barWidth * work[0]);
        VertexConsumer buf = buffers.getBuffer(RenderType.textBackground());
        quad(buf, matrix, -barWidth / 2f - 1, 10, barWidth / 2f + 1, 14, 0xC0000000);
        quad(buf, matrix, -barWidth / 2f, 11, -barWidth / 2f + filled, 13, 0xFF4CC38A);
        pose.popPose();
    }

    private static void quad(VertexConsumer buf, Matrix4f m, float x1, float y1, float x2, float y2, int color) {
        // Every quad is emitted in both windings so it shows from either side. z -0.01 keeps the
        // fills off the text plane (0) and the icon plane (0.01).
        buf.addVertex(m, x1, y1, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x1, y2, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x2, y2, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x2, y1, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x2, y1, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x2, y2, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x1, y2, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(m, x1, y1, -0.01f).setColor(color).setLight(LightTexture.FULL_BRIGHT);
    }

    /** "#tr:key|arg" lines are translated before typewriter, wrap and voice measure the text. */
    private void renderBubble(NpcEntity npc, String raw, PoseStack pose, MultiBufferSource buffers) {
        Font font = this.getFont();
        NpcLook.Bubble cfg = npc.getLook().bubble;
        String text = raw;
        // "#tr:key|a|b" lines follow each player's language
        if (text.startsWith("#tr:")) {
            // Example: "#tr:npc.greet|3" looks up key npc.greet with the single argument "3".
            // Translation happens before effect tags are read, so a translated string can carry
            // its own tag.
            String[] parts = text.substring(4).split("\\|");
            text = I18n.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        double dist = gui ? 0 : Math.sqrt(entityRenderDispatcher.distanceToSqr(npc));
        // A range of 0 or less means no per-look limit. In a GUI the distance counts as 0, so this
        // check always passes there.
        if (cfg.range > 0 && dist > cfg.range) return;

        // render does not pass its partial tick down to this method, so it is read again from the
        // game timer.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float age = npc.bubbleAge(partial);
        float left = npc.bubbleLeft(partial);
        String fx = "";
        Matcher fxMatcher = FX.matcher(text);
        // Only a tag at the very start of the text counts, and it is removed from the text that is
        // shown.
        if (fxMatcher.lookingAt()) {
            fx = fxMatcher.group(1);
            text = text.substring(fxMatcher.end());
        }
        // animated bubbles fade in over 3 ticks and out over the last 15
        float alpha = !cfg.anim.equals("none")
            ? Mth.clamp(left / 15, 0, 1) * Mth.clamp(age / 3, 0, 1)
            : (left > 0 ? 1 : 0);
        if (alpha <= 0.02f) return;

        float grow = Mth.clamp(age / 5, 0, 1);
        float scale = switch (cfg.anim) {
            // pop: tiny overshoot past 1× before settling
            case "pop", "typepop" -> 1 + 0.12f * Mth.sin(grow * Mth.PI) - (1 - grow) * 0.4f;
            // zoom: grows from small with a slight overshoot
            case "zoom" -> {
                float smooth = Mth.clamp(age / 7, 0, 1);
                // Example values: age 0 gives 0, raised to the 0.05 floor; age 3.5 gives 1 − 0.3 +
                // 0.35 = 1.05; age 7 or more gives 1.
                yield Math.max(0.05f, 1 + 2.4f * (float) Math.pow(smooth - 1, 3) + 1.4f * (float) Math.pow(smooth - 1, 2));
            }
            default -> 1;
        };
        float yOff = switch (cfg.anim) {
            case "float" -> Mth.sin(age * 0.12f) * 0.04f;
            case "bounce" -> { // landing bounces: diminishing arcs while appearing
                float bp = Mth.clamp(age / 10, 0, 1);
                // Example values: age 0 gives 0.6, age 2 gives 0 (the cosine is zero), age 4 gives
                // 0.36, and age 10 or more gives 0.
                yield (1 - bp) * 0.6f * Math.abs(Mth.cos(bp * Mth.PI * 2.5f));
            }
            case "slide" -> (1 - Mth.clamp(age / 6, 0, 1)) * -0.35f; // glides up into place
            default -> 0;
        };

        // shake/shout jitter the bubble
        float sx = 0, sy = 0;
        if (fx.equals("shake") || fx.equals("shout")) {
            // Shake jitters harder than shout. The offsets are in font units, applied after
            // scaling, so they shrink along with the bubble.
            float amp = fx.equals("shake") ? 1.2f : 0.5f;
            sx = (Mth.sin(age * 2.7f) + Mth.sin(age * 5.3f) * 0.5f) * amp;
            sy = Mth.cos(age * 3.1f) * amp * 0.7f;
        }
        if (fx.equals("shout")) scale *= 1.3f;
        if (fx.equals("whisper")) { scale *= 0.8f; alpha *= 0.75f; }
        float charsPerTick = fx.equals("slow") ? 0.6f : 1.6f;
        // Voice runs on the full text with the reveal count, before typed() cuts it. Example: age
        // 10 at 1.6 chars per tick reveals 16 positions.
        voice(npc, cfg, text, (int) (age * charsPerTick));
        // typing animations reveal the text gradually; icon markers count as one character
        if (cfg.anim.equals("type") || cfg.anim.equals("typepop") || fx.equals("slow")) {
            text = typed(text, (int) (age * charsPerTick));
        }
        // shout is bold, whisper italic
        if (fx.equals("shout")) text = "§l" + text;
        if (fx.equals("whisper")) text = "§o" + text;

        // With "far" on, the bubble grows with distance so it stays readable. Below 9 blocks it is
        // 1×, at 18 blocks 2×, and it caps at 2.2× from about 19.8 blocks.
        float farScale = cfg.far ? Mth.clamp((float) dist / 9f, 1f, 2.2f) : 1f;
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (cfg.name) lines.add(npc.getDisplayName().getVisualOrderText());
        List<String> icons = new ArrayList<>();
        // Icon markers are swapped for single placeholder glyphs before wrapping, so a marker
        // never splits across lines. tokens is filled in the order the markers appear.
        for (FormattedCharSequence part : font.split(withIcons(text, icons), cfg.width)) lines.add(part);

        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        // Each line takes 10 units. The box spans from -height - 3 up to 2, so the last line's
        // bottom sits just above the tail.
        int height = lines.size() * 10;

        pose.pushPose();
        pose.translate(0, labelsTop(npc) + 0.3f + cfg.y + yOff, 0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        float s = 0.025f * scale * farScale * cfg.scale;
        pose.scale(s, -s, s);
        pose.translate(sx, sy, 0);
        Matrix4f matrix = pose.last().pose();

        // Only the alpha byte is scaled by the fade. Example: bg 0x80000000 at alpha 0.5 becomes
        // 0x40000000.
        int bg = Math.round(((cfg.bg >>> 24) & 0xFF) * alpha) << 24 | (cfg.bg & 0xFFFFFF);
        int border = Math.round(((cfg.border >>> 24) & 0xFF) * alpha);
        int outline = border << 24 | (cfg.border & 0xFFFFFF);
        VertexConsumer buf = buffers.getBuffer(cfg.through ? RenderType.textBackgroundSeeThrough() : RenderType.textBackground());

        float boxLeft = -width / 2f - 4;
        float right = width / 2f + 4;
        float top = -height - 3;
        float bottom = 2;
        if (!cfg.shape.equals("none")) {
            int shape = cfg.shape.equals("box") ? 0 : 2; // every other shape gets rounded corners
            box(buf, matrix, boxLeft, top, right, bottom, shape, bg);
            // tail position along the bottom edge
            float center = switch (cfg.tail) {
                case "left" -> boxLeft + 8;
                case "right" -> right - 8;
                default -> 0;
            };
            boolean tip = !cfg.tail.equals("none") && !cfg.shape.equals("thought");
            // the outline leaves a gap where a speech tail joins
            if (border > 4) outline(buf, matrix, boxLeft, top, right, bottom, shape, outline, tip ? center - 4 : Float.NaN);
            if (!cfg.tail.equals("none")) {
                if (cfg.shape.equals("thought")) {
                    // A thought bubble's tail is two separate small squares, not a pointed tail.
                    quad(buf, matrix, center - 2, bottom + 1, center + 1, bottom + 4, bg);
                    quad(buf, matrix, center - 4, bottom + 5, center - 2, bottom + 7, bg);
                } else {
                    // The speech tail is three rows 6, 4 and 2 units wide. The outline pixels sit
                    // just outside each row and cover the 8-unit gap left in the bottom edge, from
                    // center - 4 to center + 4.
                    quad(buf, matrix, center - 3, bottom, center + 3, bottom + 1, bg);
                    quad(buf, matrix, center - 2, bottom + 1, center + 2, bottom + 2, bg);
                    quad(buf, matrix, center - 1, bottom + 2, center + 1, bottom + 3, bg);
                    if (border > 4) {
                        quad(buf, matrix, center - 4, bottom, center - 3, bottom + 1, outline); // row 0
                        quad(buf, matrix, center + 3, bottom, center + 4, bottom + 1, outline);
                        quad(buf, matrix, center - 3, bottom + 1, center - 2, bottom + 2, outline); // row 1
                        quad(buf, matrix, center + 2, bottom + 1, center + 3, bottom + 2, outline);
                        quad(buf, matrix, center - 2, bottom + 2, center - 1, bottom + 3, outline); // row 2
                        quad(buf, matrix, center + 1, bottom + 2, center + 2, bottom + 3, outline);
                        quad(buf, matrix, center - 1, bottom + 3, center + 1, bottom + 4, outline); // tip
                    }
                }
            }
        }
        // text alpha never drops below 5
        int textAlpha = Math.max(5, Math.round(((cfg.text >>> 24) & 0xFF) * alpha));
        Font.DisplayMode mode = cfg.through ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL;
        int lineY = -height;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            float lineX = -font.width(line) / 2f;
            // When the name is shown, the first line is the name and is always gold. Whisper
            // replaces the text color with a pale grey but keeps the faded alpha.
            int col = cfg.name && i == 0 ? (textAlpha << 24) | 0xFFD27F : (textAlpha << 24) | ((fx.equals("whisper") ? 0xB8B8C8 : cfg.text) & 0xFFFFFF);
            // Wave and rainbow go glyph by glyph. The name line is always drawn as one piece.
            if ((fx.equals("wave") || fx.equals("rainbow")) && !(cfg.name && i == 0)) {
                letters(font, line, lineX, lineY, col, cfg.shadow, matrix, buffers, mode, fx, age, i);
            } else {
                font.drawInBatch(line, lineX, lineY, col, cfg.shadow, matrix, buffers, mode, 0, LightTexture.FULL_BRIGHT);
            }
            if (!icons.isEmpty()) drawIcons(font, line, lineX, lineY, icons, matrix, buffers, cfg.through, textAlpha);
            lineY += 10;
        }
        pose.popPose();
    }

    /** Leading tag selecting the bubble text effect. */
    public static final Pattern FX = Pattern.compile("\\{(shout|whisper|shake|wave|rainbow|slow)\\}");

    /** Bubble text with the leading effect tag removed. */
    public static String plainFx(String key) {
        Matcher m = FX.matcher(key);
        // lookingAt only matches a tag at index 0. Text without a leading tag is returned
        // unchanged.
        return m.lookingAt() ? key.substring(m.end()) : key;
    }

    /** Per-character pass for wave/rainbow: advances glyph by glyph so phase follows the string index. */
    private static void letters(Font font, FormattedCharSequence line, float startX, float y, int col, boolean shadow,
                                Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, String fx, float age, int row) {
        float[] x = {startX};
        int[] i = {0};
        line.accept((pos, style, cp) -> {
            FormattedCharSequence one = FormattedCharSequence.forward(new String(Character.toChars(cp)), style);
            // Adding row × 7 shifts each wrapped line's phase, so line two carries on the wave as
            // if it were seven glyphs further along.
            int idx = i[0]++ + row * 7;
            float dy = fx.equals("wave") ? Mth.sin(age * 0.35f + idx * 0.6f) * 1.6f : 0;
            int color = col;
            if (fx.equals("rainbow")) {
                // The hue moves with age and glyph index and wraps with % 1. The alpha byte is
                // kept from col, so the fade still applies.
                color = (col & 0xFF000000) | (Color.HSBtoRGB((age * 0.02f + idx * 0.07f) % 1f, 0.65f, 1f) & 0xFFFFFF);
            }
            font.drawInBatch(one, x[0], y + dy, color, shadow, matrix, buffers, mode, 0, LightTexture.FULL_BRIGHT);
            // x advances by each glyph's width, so the glyphs land where a single whole-line draw
            // would have placed them.
            x[0] += font.width(one);
            return true;
        });
    }

    /** Icon markers: [item:id], [img:name] and emotes [:name:]. */
    private static final Pattern ICON = Pattern.compile("\\[(item|img):([^\\]\\s]{1,80})\\]|\\[:([a-z_]{1,16}):\\]");

    /** Emote names, in column order of the emote texture. */
    public static final String[] EMOTES = {"heart", "smile", "sad", "angry", "star", "note", "exclaim", "question",
        "coin", "sword", "sleep", "skull", "fire", "drop", "check", "cross"};
    private static final ResourceLocation ICON_FONT = ResourceLocation.fromNamespaceAndPath("forbiddennpc", "bubble");
    private static final ResourceLocation EMOTE_TEX = ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/gui/emotes.png");
    /**
     * voice() only checks this when gui is true.
     */
    public static boolean voiceInGui;

    /** Replaces icon markers with private-use characters in the bubble font so wrapping treats each
     * icon as one glyph; the marker tokens are collected in order. */
    private static FormattedText withIcons(String key, List<String> tokens) {
        Matcher m = ICON.matcher(key);
        List<FormattedText> parts = new ArrayList<>();
        int cur = 0;
        // At most 64 markers become placeholders. After that the loop stops, and the remaining
        // text, markers included, is kept as plain text.
        while (m.find() && tokens.size() < 64) {
            if (m.start() > cur) parts.add(FormattedText.of(key.substring(cur, m.start())));
            // Example: "Hi [:heart:] [item:minecraft:apple]" collects "emote:heart" as U+E000 and
            // "item:minecraft:apple" as U+E001.
            tokens.add(m.group(3) != null ? "emote:" + m.group(3) : m.group(1) + ":" + m.group(2));
            parts.add(FormattedText.of(String.valueOf((char) (0xE000 + tokens.size() - 1)), Style.EMPTY.withFont(ICON_FONT)));
            cur = m.end();
        }
        // Text without markers comes back as a single plain piece, and no composite is built.
        if (tokens.isEmpty()) return FormattedText.of(key);
        if (cur < key.length()) parts.add(FormattedText.of(key.substring(cur)));
        return FormattedText.composite(parts);
    }

    /** Draws the icons over their placeholder characters. */
    private void drawIcons(Font font, FormattedCharSequence line, float startX, float y, List<String> tokens,
                           Matrix4f matrix, MultiBufferSource buffers, boolean through, int alpha) {
        float[] x = {startX};
        line.accept((pos, style, cp) -> {
            FormattedCharSequence one = FormattedCharSequence.forward(new String(Character.toChars(cp)), style);
            // Only code points in U+E000 up to U+E000 + tokens.size() - 1 are treated as
            // placeholders. The token index is the code point minus 0xE000.
            if (cp >= 0xE000 && cp < 0xE000 + tokens.size()) {
                icon(tokens.get(cp - 0xE000), x[0] + 1, y - 0.5f, matrix, buffers, through, alpha);
            }
            x[0] += font.width(one);
            return true;
        });
    }

    private void icon(String key, float x, float y, Matrix4f matrix, MultiBufferSource buffers, boolean through, int alpha) {
        ResourceLocation tex;
        float u0, u1, v0, v1;
        if (key.startsWith("emote:")) {
            // An unknown emote name draws nothing. Example: "star" is index 4, so it uses u from
            // 0.25 to 0.3125.
            int i = Arrays.asList(EMOTES).indexOf(key.substring(6));
            if (i < 0) return;
            tex = EMOTE_TEX;
            u0 = (float) i / EMOTES.length;
            u1 = (float) (i + 1) / EMOTES.length;
            v0 = 0;
            v1 = 1;
        } else if (key.startsWith("item:")) {
            ResourceLocation id = ResourceLocation.tryParse(key.substring(5));
            // Unparsable or unregistered item ids draw nothing. Registered items use the particle
            // sprite of their model on its atlas.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return;
            ItemStack st = new ItemStack(BuiltInRegistries.ITEM.get(id));
            TextureAtlasSprite sprite = Minecraft.getInstance().getItemRenderer()
                .getModel(st, null, null, 0).getParticleIcon();
            tex = sprite.atlasLocation();
            u0 = sprite.getU0();
            u1 = sprite.getU1();
            v0 = sprite.getV0();
            v1 = sprite.getV1();
        } else {
            // Every other token starts with "img:" and shows the whole image. A name NpcSkins
            // cannot resolve draws nothing.
            tex = NpcSkins.icon(key.substring(4));
            if (tex == null) return;
            u0 = v0 = 0;
            u1 = v1 = 1;
        }
        VertexConsumer buf = buffers.getBuffer(through ? RenderType.textSeeThrough(tex) : RenderType.text(tex));
        // The fade alpha is applied on white, so the texture's own colors show unchanged.
        int col = (alpha << 24) | 0xFFFFFF;
        float s = 8;
        buf.addVertex(matrix, x, y, 0.01f).setColor(col).setUv(u0, v0).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x, y + s, 0.01f).setColor(col).setUv(u0, v1).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x + s, y + s, 0.01f).setColor(col).setUv(u1, v1).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x + s, y, 0.01f).setColor(col).setUv(u1, v0).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x + s, y, 0.01f).setColor(col).setUv(u1, v0).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x + s, y + s, 0.01f).setColor(col).setUv(u1, v1).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x, y + s, 0.01f).setColor(col).setUv(u0, v1).setLight(LightTexture.FULL_BRIGHT);
        buf.addVertex(matrix, x, y, 0.01f).setColor(col).setUv(u0, v0).setLight(LightTexture.FULL_BRIGHT);
    }

    /** The voice blips follow only the revealed text. */
    private static void voice(NpcEntity npc, NpcLook.Bubble cfg, String text, int revealed) {
        // A voice of "NONE" is silent. In a GUI, blips play only when voiceInGui is set.
        if (cfg.voice.equals("NONE") || gui && !voiceInGui) return;
        // icon markers count as one sound position
        String key = ICON.matcher(StringUtil.stripColor(text)).replaceAll("#");
        int shown = Math.min(revealed, key.length());
        // npc.bubbleVoiced remembers how far the text has already been voiced, so each position is
        // considered only once across frames.
        if (shown <= npc.bubbleVoiced) return;
        boolean talk = false;
        for (int i = npc.bubbleVoiced; i < shown; i++) {
            // A blip is due when any newly revealed letter or digit sits at an even index, which
            // gives about one blip per two characters.
            if (Character.isLetterOrDigit(key.charAt(i)) && i % 2 == 0) talk = true;
        }
        // The counter moves forward before the voice name is checked, so an unknown voice skips
        // these positions for good instead of retrying every frame.
        npc.bubbleVoiced = shown;
        if (talk) {
            NpcDialog.Voice voice;
            try {
                voice = NpcDialog.Voice.valueOf(cfg.voice);
            } catch (IllegalArgumentException ex) {
                return; // unknown voice
            }
            Voice.playAt(voice, cfg.pitch, npc.getX(), npc.getEyeY(), npc.getZ());
        }
    }

    /** Codes and icon markers pass through whole; the counter advances only on visible glyphs. */
    private static String typed(String s, int visible) {
        StringBuilder out = new StringBuilder();
        int seen = 0;
        for (int i = 0; i < s.length() && seen < visible; i++) {
            char c = s.charAt(i);
            Matcher m;
            // A complete icon marker is copied whole and counts as a single visible glyph.
            if (c == '[' && (m = ICON.matcher(s).region(i, s.length())).lookingAt()) {
                out.append(m.group());
                i = m.end() - 1;
                seen++;
            } else {
                out.append(c);
                // A § code and the character after it pass through without counting. Example:
                // typed("§aHi [:heart:]", 4) returns the whole string, and with 3 it returns "§aHi
                // ".
                if (c == '§' && i + 1 < s.length()) out.append(s.charAt(++i));
                else seen++;
            }
        }
        return out.toString();
    }

    /** Plain rectangle for shape 0, otherwise one with rounded pixel corners. */
    private static void box(VertexConsumer b, Matrix4f m, float x1, float y1, float x2, float y2, int shape, int color) {
        if (shape == 0) {
            quad(b, m, x1, y1, x2, y2, color);
            return;
        }
        // The rounded shape is a center column of full height, two side strips inset 2 units at
        // top and bottom, and four single pixels that fill in the inner corner steps.
        quad(b, m, x1 + 2, y1, x2 - 2, y2, color);
        quad(b, m, x1, y1 + 2, x1 + 2, y2 - 2, color);
        quad(b, m, x2 - 2, y1 + 2, x2, y2 - 2, color);
        quad(b, m, x1 + 1, y1 + 1, x1 + 2, y1 + 2, color);
        quad(b, m, x2 - 2, y1 + 1, x2 - 1, y1 + 2, color);
        quad(b, m, x1 + 1, y2 - 2, x1 + 2, y2 - 1, color);
        quad(b, m, x2 - 2, y2 - 2, x2 - 1, y2 - 1, color);
    }

    /** 1px outline tracing the box shape; a non-NaN gapX leaves an 8px gap in the bottom edge for the tail. */
    private static void outline(VertexConsumer b, Matrix4f m, float x1, float y1, float x2, float y2, int shape, int color, float gapX) {
        // On the bottom edge, the plain box outline reaches 1 unit beyond the fill on each side.
        // The rounded one stops 2 units inside, where the corner pixels take over.
        float l = shape == 0 ? x1 - 1 : x1 + 2;
        float r = shape == 0 ? x2 + 1 : x2 - 2;
        if (Float.isNaN(gapX)) {
            quad(b, m, l, y2, r, y2 + 1, color);
        } else {
            // The gap runs from gapX to gapX + 8. With gapX = center - 4, it is centered on the
            // tail.
            quad(b, m, l, y2, gapX, y2 + 1, color);
            quad(b, m, gapX + 8, y2, r, y2 + 1, color);
        }
        if (shape == 0) {
            quad(b, m, x1 - 1, y1 - 1, x2 + 1, y1, color); // top
            quad(b, m, x1 - 1, y1, x1, y2, color);          // left
            quad(b, m, x2, y1, x2 + 1, y2, color);          // right
            return;
        }
        // rounded: one pixel stepped outward just beyond the fill's corner offsets
        quad(b, m, x1 + 2, y1 - 1, x2 - 2, y1, color);
        quad(b, m, x1 - 1, y1 + 2, x1, y2 - 2, color);
        quad(b, m, x2, y1 + 2, x2 + 1, y2 - 2, color);
        // Eight single pixels, two per corner, trace the rounded corners diagonally.
        quad(b, m, x1 + 1, y1, x1 + 2, y1 + 1, color);
        quad(b, m, x1, y1 + 1, x1 + 1, y1 + 2, color);
        quad(b, m, x2 - 2, y1, x2 - 1, y1 + 1, color);
        quad(b, m, x2 - 1, y1 + 1, x2, y1 + 2, color);
        quad(b, m, x1 + 1, y2 - 1, x1 + 2, y2, color);
        quad(b, m, x1, y2 - 2, x1 + 1, y2 - 1, color);
        quad(b, m, x2 - 2, y2 - 1, x2 - 1, y2, color);
        quad(b, m, x2 - 1, y2 - 2, x2, y2 - 1, color);
    }

    private void renderGhost(NpcEntity npc, float partial, PoseStack pose, MultiBufferSource buffers) {
        NpcModel model = this.model;
        pose.pushPose();
        // The interpolated body yaw is applied here because this path skips super.render and its
        // rotation setup.
        float yaw = Mth.rotLerp(partial, npc.yBodyRotO, npc.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        // This reproduces the flip, the 0.9375 player scale and the -1.501 offset that the
        // living-entity renderer applies before drawing a model.
        pose.scale(-0.9375f, -0.9375f, 0.9375f);
        pose.translate(0, -1.501f, 0);

        // idle animation driven only by the tick count
        model.attackTime = 0;
        model.riding = false;
        model.young = false;
        model.setupAnim(npc, 0, 0, npc.tickCount + partial, 0, 0);

        pose.pushPose();
        // The halo is scaled by about 7% wide and 4% tall around a pivot 0.75 down in model space,
        // so it surrounds the body. It is drawn faint (alpha 0x33) and the body mostly opaque
        // (alpha 0xA0), both full bright.
        pose.translate(0, 0.75f, 0);
        pose.scale(1.07f, 1.04f, 1.07f);
        pose.translate(0, -0.75f, 0);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(HALO)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0x3355DDFF);
        pose.popPose();

        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(GHOST)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xA0FFFFFF);
        pose.popPose();
    }

    @Override
    protected void scale(NpcEntity npc, PoseStack pose, float partial) {
        NpcLook look = npc.getLook();
        // The look's width scales X and Z and its height scales Y, multiplied on top of the 0.9375
        // player size. Example: width 1 and height 2 give 0.9375 × 1.875 × 0.9375.
        pose.scale(0.9375f * look.width, 0.9375f * look.height, 0.9375f * look.width);
    }

    @Override
    public ResourceLocation getTextureLocation(NpcEntity npc) {
        // The skin is chosen by NpcSkins for each NPC. getRenderType also asks for it when it
        // picks the translucent type.
        return NpcSkins.skinFor(npc);
    }
}
