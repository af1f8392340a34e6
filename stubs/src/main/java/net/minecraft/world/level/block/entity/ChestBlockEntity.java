// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int getContainerSize() { return items.getContainerSize(); }
    @Override
    public boolean isEmpty() { return items.isEmpty(); }
    @Override
    public ItemStack getItem(int slot) { return items.getItem(slot); }
    @Override
    public ItemStack removeItem(int slot, int amount) { return items.removeItem(slot, amount); }
    @Override
    public ItemStack removeItemNoUpdate(int slot) { return items.removeItemNoUpdate(slot); }
    @Override
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }
    /**
     * Always true here, whereas a Minecraft chest checks that it is still in the level and that
     * the player is close enough.
     */
    @Override
    public boolean stillValid(Player player) { return true; }
    @Override
    public void clearContent() { items.clearContent(); }
    @Override
    public void setChanged() {
    }
}
