// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StonecutterBlock extends Block {
    public StonecutterBlock() {
        super(new VoxelShape(new AABB(0, 0, 0, 1, 0.5625, 1)), false, true, Set.of());
    }
}
