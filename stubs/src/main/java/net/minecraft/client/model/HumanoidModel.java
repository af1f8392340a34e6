// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/** Head, body, arms and legs (in model pixels, y down), with a plain walk swing. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEG = (float) (Math.PI / 180);
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /**
     * The deformation is ignored and no cubes are added, unlike the game, where it grows every
     * part's cubes.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", PartPose.offset(-1.9f, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", PartPose.offset(1.9f, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /**
     * Only head turn, walk swing and crouch are posed here; ageInTicks, attackTime, riding and arm
     * poses play no part, unlike the game's model.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * DEG;
        head.xRot = headPitch * DEG;
        float swing = limbSwing * 0.6662f;
        rightArm.xRot = (float) Math.cos(swing + Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(swing) * limbSwingAmount;
        rightLeg.xRot = (float) Math.cos(swing) * 1.4f * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(swing + Math.PI) * 1.4f * limbSwingAmount;
        if (crouching) {
            body.xRot = 0.5f;
            rightArm.xRot += 0.4f;
            leftArm.xRot += 0.4f;
            rightLeg.z += 4f;
            leftLeg.z += 4f;
        }
        hat.copyFrom(head);
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart p : parts()) p.visible = visible;
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        for (ModelPart p : parts()) p.render(pose, buffer, light, overlay, color);
    }
}
