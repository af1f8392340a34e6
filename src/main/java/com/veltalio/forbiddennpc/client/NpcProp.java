package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders an NPC's WORK ITEM (the item in its {@code prop} NBT).
 *
 * <p>The prop is anchored to the BODY's yaw, not a hand bone. With {@code When=0} it's always
 * shown; otherwise only while the NPC has an animation set.</p>
 */
public final class NpcProp {

    private NpcProp() { }

    /** The carried item's stack, or {@code null} if there's no prop / the id is unknown. */
    @Nullable
    public static ItemStack stack(CompoundTag p) {
        // tryParse returns null for a malformed id instead of throwing.
        ResourceLocation id = ResourceLocation.tryParse(p.getString("Item"));
        // ITEM is a defaulted registry, so get() alone would return air rather than null for an
        // unknown id.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id));
        return s.isEmpty() ? null : s;
    }

    /** Should the prop be drawn this frame: it has an item, the global WORK ITEMS toggle is on, it's
     *  within the detail range, and the rest/animating condition is met. */
    public static boolean visible(NpcEntity entity, CompoundTag p) {
        // Cheap checks run before the camera distance check.
        if (!p.contains("Item") || !FnpcClientConfig.workItems()) return false;
        // Beyond the detail range the prop is skipped entirely.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        int d = FnpcClientConfig.detailRange();
        // Compared squared, with the range in blocks.
        if (cam != null && cam.getPosition().distanceToSqr(entity.position()) > (double) d * d) return false;
        // When = 0 rest (always shown) · otherwise only while an animation is set.
        return p.getInt("When") == 0 || !entity.getAnimation().isEmpty();
    }

    /**
     * The prop's world offset from the entity's FEET. The offset is in the NPC's OWN frame —
     * forward / strafe / up — read from {@code yBodyRot}, scaled by the entity's scale.
     */
    public static Vec3 offset(NpcEntity entity, CompoundTag p, float pt) {
        // rotLerp interpolates across the 360° wrap, so the prop doesn't spin when yaw crosses it.
        float yRot = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        float rad = yRot * ((float) Math.PI / 180f);
        float s = entity.getScale();
        double f = p.getFloat("F") * s;   // along the body's forward
        double r = p.getFloat("S") * s;   // along the body's right
        double u = p.getFloat("U") * s;   // up (body-local)

        // Yaw 0 faces +Z, so at yaw 0 forward is (0,0,1) and right is (-1,0,0). At yaw 90, forward
        // is (-1,0,0) and right is (0,0,-1).
        double fx = -Mth.sin(rad), fz = Mth.cos(rad);   // forward
        double rx = -Mth.cos(rad), rz = -Mth.sin(rad);  // right
        // Up is not rotated. Only forward and strafe follow the body's yaw.
        return new Vec3(fx * f + rx * r, u, fz * f + rz * r);
    }

    /**
     * Draw the carried prop on {@code entity} for the current frame, in the current matrix space.
     * Respects visibility.
     */
    public static void render(NpcEntity entity, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        CompoundTag p = entity.getProp();
        if (!visible(entity, p)) return;
        ItemStack stack = stack(p);
        if (stack == null) return;

        Vec3 off = offset(entity, p, pt);
        float yRot = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        float size = p.getFloat("Size") * entity.getScale();

        ps.pushPose();
        ps.translate(off.x, off.y, off.z);
        // PoseStack Y rotation runs opposite to entity yaw, hence -yRot.
        ps.mulPose(Axis.YP.rotationDegrees(-yRot + p.getFloat("Yaw"))); // face like the body + yaw
        Minecraft mc = Minecraft.getInstance();
        // A misbehaving item model must never take the whole NPC down, so any failure is swallowed.
        // View=block draws a block item as its block; everything else renders as an item.
        try {
            if ("block".equals(p.getString("View")) && stack.getItem() instanceof BlockItem bi) {
                BlockState state = bi.getBlock().defaultBlockState();
                ps.scale(size, size, size);
                // The translate is applied after scale, so -0.5 is half a block at any size. It
                // centres the block horizontally and leaves its base at the anchor.
                ps.translate(-0.5f, 0f, -0.5f); // corner origin
                if (state.getRenderShape() != RenderShape.INVISIBLE)
                    mc.getBlockRenderer().renderSingleBlock(state, ps, buf, light, OverlayTexture.NO_OVERLAY);
            } else {
                // Tilt applies only to the item view.
                ps.mulPose(Axis.XP.rotationDegrees(p.getFloat("Tilt")));
                ps.scale(size, size, size);
                mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                    OverlayTexture.NO_OVERLAY, ps, buf,
                    entity.level(), entity.getId());
            }
        } catch (Throwable ignored) {
            // Drawing the prop is decoration; never let a bad item/block model break the NPC.
        }
        // The pop sits outside the try so the stack stays balanced even when rendering throws.
        ps.popPose();
    }
}
