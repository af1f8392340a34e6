// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class AbstractFurnaceBlock extends Block {
    protected AbstractFurnaceBlock() {
        super(VoxelShape.BLOCK, true, true, Set.of());
    }
}
