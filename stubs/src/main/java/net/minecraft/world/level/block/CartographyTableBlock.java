// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.phys.shapes.VoxelShape;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock() {
        super(VoxelShape.BLOCK, false, true, Set.of());
    }
}
