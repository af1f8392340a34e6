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

/** The humanoid plus the skin's outer layers (sleeves, pants, jacket) and the cloak. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final ModelPart cloak;

    /**
     * The slim flag is not kept here, unlike the game's model, which stores it.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
        cloak = root.getChild("cloak");
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(deformation, 0f);
        PartDefinition root = mesh.getRoot();
        float armY = slim ? 2.5f : 2f;
        root.addOrReplaceChild("right_arm", PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("left_arm", PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("right_sleeve", PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("left_sleeve", PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("right_pants", PartPose.offset(-1.9f, 12, 0));
        root.addOrReplaceChild("left_pants", PartPose.offset(1.9f, 12, 0));
        root.addOrReplaceChild("jacket", PartPose.ZERO);
        root.addOrReplaceChild("cloak", PartPose.offset(0, 0, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg,
                leftSleeve, rightSleeve, leftPants, rightPants, jacket);
    }

    /**
     * The cloak keeps its pose here, while the game's model moves it when the player crouches or
     * wears a chest item.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    public void renderCloak(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        cloak.render(pose, buffer, light, overlay);
    }
}
