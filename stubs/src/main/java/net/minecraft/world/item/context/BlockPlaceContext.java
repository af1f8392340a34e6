// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** A block item used on a block: the block goes in the clicked block if it can be replaced, else beside the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.hand, context.hit);
    }

    @Override
    public BlockPos getClickedPos() {
        BlockPos on = super.getClickedPos();
        return getLevel().getBlockState(on).canBeReplaced() ? on : on.relative(getClickedFace());
    }

    public boolean canPlace() { return getLevel().getBlockState(getClickedPos()).canBeReplaced(); }

    /** The way the player faces, on the horizontal plane. */
    public Direction getHorizontalDirection() {
        Vec3 look = getPlayer().getLookAngle();
        return Direction.getNearest(look.x, 0, look.z);
    }
}
