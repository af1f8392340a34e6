// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs a living entity's render steps as the real renderer orders them: rotations, scale, the model's
 * setupAnim, the body's render type and buffer, then every layer. Vertices go nowhere.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        float body = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float head = entity.yHeadRotO + (entity.yHeadRot - entity.yHeadRotO) * partialTick;
        float age = entity.tickCount + partialTick;
        float pitch = entity.getViewXRot(partialTick);
        setupRotations(entity, pose, age, body, partialTick, entity.getScale());
        pose.scale(-1f, -1f, 1f);
        scale(entity, pose, partialTick);
        pose.translate(0f, -1.501f, 0f);
        // Limb swing and its amount are passed as zero, where the game takes both from the
        // entity's walk animation.
        model.setupAnim(entity, 0f, 0f, age, head - body, pitch);
        boolean visible = !entity.isInvisible();
        RenderType type = getRenderType(entity, visible, !visible, false);
        if (type != null)
            model.renderToBuffer(pose, buffers.getBuffer(type), light, getOverlayCoords(entity, 0f), visible ? -1 : 0x26FFFFFF);
        for (RenderLayer<T, M> layer : layers)
            layer.render(pose, buffers, light, entity, 0f, 0f, partialTick, age, head - body, pitch);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Glowing is ignored; the game gives a hidden glowing body an outline type and a visible body
     * the model's own type.
     */
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) return RenderType.entityTranslucent(texture);
        return bodyVisible ? RenderType.entityCutoutNoCull(texture) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    /**
     * Only yaw is applied; the game also rotates dying and sleeping entities.
     */
    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180f - yBodyRot));
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }
}
