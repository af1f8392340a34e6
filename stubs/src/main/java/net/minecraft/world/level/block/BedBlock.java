// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Placed as the game does: the foot where the player clicks, the head one block further the way the player faces. */
public class BedBlock extends Block {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    public BedBlock() {
        super(new VoxelShape(new AABB(0, 0, 0, 1, 0.5625, 1)), true, false, Set.of("minecraft:beds"),
                PART, BlockStateProperties.HORIZONTAL_FACING);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        return context.getLevel().getBlockState(context.getClickedPos().relative(facing)).canBeReplaced()
                ? defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING)), state.setValue(PART, BedPart.HEAD), 3);
    }
}
