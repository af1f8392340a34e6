// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public StairBlock() {
        super(VoxelShape.BLOCK, false, false, Set.of("minecraft:stairs"), HALF, BlockStateProperties.HORIZONTAL_FACING);
        registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
    }
}
