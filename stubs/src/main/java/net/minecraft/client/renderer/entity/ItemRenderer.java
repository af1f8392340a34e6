// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Items in the world: nothing is drawn; every item's model shows the missing sprite. */
public class ItemRenderer {
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(MissingTextureAtlasSprite.getLocation(), 0, 0, 1, 1);

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return () -> MISSING;
    }
}
