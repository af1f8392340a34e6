// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), then 4 armor slots, then the off hand. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private List<NonNullList<ItemStack>> compartments() { return List.of(items, armor, offhand); }

    /** Adds the whole stack into matching stacks, then into empty main slots; false if some is left. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Unlike the game, which first tops up the stack in the selected hotbar slot and then the
        // off hand, this merges only into the 36 main slots, in index order.
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                if (n > 0) { s.grow(n); stack.shrink(n); }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.split(stack.getMaxStackSize()));
        }
        return stack.isEmpty();
    }

    public int countItem(Item item) {
        int n = 0;
        for (NonNullList<ItemStack> list : compartments()) for (ItemStack s : list) if (s.is(item)) n += s.getCount();
        return n;
    }

    /** With max 0 counts the matching items; otherwise removes up to max of them (-1: all). Returns how many. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container craftSlots) {
        int done = 0;
        // Only the inventory and the given grid are scanned; the game also counts or clears the
        // stack held on the cursor of the open menu.
        for (int i = 0; i < getContainerSize() + craftSlots.getContainerSize(); i++) {
            ItemStack s = i < getContainerSize() ? getItem(i) : craftSlots.getItem(i - getContainerSize());
            if (s.isEmpty() || !test.test(s)) continue;
            int n = max < 0 ? s.getCount() : Math.min(s.getCount(), max - done);
            if (max != 0) s.shrink(n);
            else n = s.getCount();
            done += n;
            if (max > 0 && done >= max) break;
        }
        return done;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments()) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments()) {
            if (slot < list.size()) { list.set(slot, stack); return; }
            slot -= list.size();
        }
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) { return getItem(slot).split(amount); }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    /**
     * Does nothing here; the game bumps a change counter on each call.
     */
    @Override
    public void setChanged() {}
}
