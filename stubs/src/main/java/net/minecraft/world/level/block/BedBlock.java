// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends Block {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    public BedBlock() {
        super(new VoxelShape(new AABB(0, 0, 0, 1, 0.5625, 1)), true, false, Set.of("minecraft:beds"),
                PART, BlockStateProperties.HORIZONTAL_FACING);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }
}
