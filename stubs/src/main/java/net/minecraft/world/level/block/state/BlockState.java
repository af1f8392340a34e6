// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; the block keeps one instance per combination. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.isInTag(tag.location()); }
    public boolean isAir() { return block == Blocks.AIR; }
    /**
     * Only air counts as replaceable here; in Minecraft, blocks such as water or tall grass can
     * also be replaced.
     */
    public boolean canBeReplaced() { return isAir(); }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    /**
     * Every non-air block gives MODEL here, though Minecraft gives ENTITYBLOCK_ANIMATED for
     * chests.
     */
    public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        @SuppressWarnings("unchecked")
        T out = (T) value;
        return out;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateOf(next);
    }

    public VoxelShape getShape(Level level, BlockPos pos) { return block.getShape(); }

    /** Open doors and gates let entities through. */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        // An open door has no collision here; in Minecraft an open door still collides as a thin
        // panel, and only an open gate lets entities through.
        return hasProperty(BlockStateProperties.OPEN) && getValue(BlockStateProperties.OPEN)
                ? VoxelShape.EMPTY : block.getShape();
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        return !shape.isEmpty() && shape.min(Direction.Axis.Y) == 0 && shape.max(Direction.Axis.Y) == 1
                && shape.bounds().getXsize() == 1 && shape.bounds().getZsize() == 1;
    }

    @Nullable
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return block.getMenuProvider(this, level, pos); }

    public BlockState rotate(Rotation rotation) {
        if (!hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return this;
        return setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
