// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Sends changed slots to the viewer; the client sees the same objects, so nothing to send. */
    public void broadcastChanges() {
    }

    public void slotsChanged(Container container) {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * A click on a slot: with Shift it moves the stack across (quickMoveStack); else the left button picks up, puts
     * down, adds to or swaps the whole stack in the cursor, and the right button takes half or puts down one.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            for (ItemStack moved = quickMoveStack(player, slotId);
                 !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); moved = quickMoveStack(player, slotId)) {
            }
            return;
        }
        ItemStack there = slot.getItem();
        if (carried.isEmpty()) {
            if (!there.isEmpty()) carried = slot.remove(button == 0 ? there.getCount() : (there.getCount() + 1) / 2);
        } else if (slot.mayPlace(carried)) {
            if (there.isEmpty() || ItemStack.isSameItemSameComponents(there, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - there.getCount());
                if (there.isEmpty()) slot.setByPlayer(carried.split(n));
                else {
                    there.grow(carried.split(n).getCount());
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.setByPlayer(carried);
                carried = there;
            }
        }
    }

    /** Called when the menu closes: what the cursor holds goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves the stack into slots [start, end): first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int max = slot.getMaxStackSize(there);
                    int room = max - there.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        stack.shrink(n);
                        there.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(n));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
