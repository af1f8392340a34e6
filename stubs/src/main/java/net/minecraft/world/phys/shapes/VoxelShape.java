// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** One box in block-local coordinates, or nothing. */
public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }

    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }

    public double min(Direction.Axis axis) {
        return box == null ? Double.POSITIVE_INFINITY : axis.choose(box.minX, box.minY, box.minZ);
    }

    public double max(Direction.Axis axis) {
        return box == null ? Double.NEGATIVE_INFINITY : axis.choose(box.maxX, box.maxY, box.maxZ);
    }
}
