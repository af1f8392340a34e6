// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** A spawn egg whose entity type is looked up when first needed. */
public class DeferredSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final int background, highlight;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight, Item.Properties props) {
        super(props);
        this.type = type;
        this.background = background;
        this.highlight = highlight;
    }

    public EntityType<? extends Mob> getType() {
        return type.get();
    }

    /** Spawns the entity in front of the clicked face, turned at random; creative players keep the egg. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Mob mob = getType().create(level);
        if (mob == null) return InteractionResult.PASS;
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        float yaw = Mth.wrapDegrees(level.random.nextFloat() * 360.0F);
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0.0F);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        level.addFreshEntity(mob);
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? background : highlight;
    }
}
