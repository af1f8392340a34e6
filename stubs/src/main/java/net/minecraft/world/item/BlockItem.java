// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** Places the block where the click puts it; a player in creative keeps the item. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockState state = place.canPlace() ? block.getStateForPlacement(place) : null;
        if (state == null) return InteractionResult.FAIL;
        place.getLevel().setBlock(place.getClickedPos(), state, 11);
        block.setPlacedBy(place.getLevel(), place.getClickedPos(), state, place.getPlayer(), place.getItemInHand());
        if (!place.getPlayer().getAbilities().instabuild) place.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(place.getLevel().isClientSide);
    }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
