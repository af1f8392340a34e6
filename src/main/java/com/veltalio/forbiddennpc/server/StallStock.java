package com.veltalio.forbiddennpc.server;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared stall-stock operations for a chest or other storage block, matched by item kind.
 */
public final class StallStock {
    private StallStock() {}

    /** The storage at the position - a double chest counts as one. Null when there is no position,
     * the chunk isn't loaded or the block holds no storage. */
    public static @Nullable Container open(Level level, @Nullable BlockPos pos) {
        // A missing position or an unloaded chunk gives null without reading the block, so this
        // never loads a chunk.
        if (pos == null || !level.isLoaded(pos)) return null;
        var state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chestBlock
                && level.getBlockEntity(pos) instanceof ChestBlockEntity) {
            // The last argument lets a chest whose lid is blocked still open, so both halves of a
            // double chest come back as one container.
            Container merged = ChestBlock.getContainer(chestBlock, state, level, pos, true);
            if (merged != null) return merged;
        }
        // This covers other storage blocks, and a chest whose merged container came back null.
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }

    /** How many items of this kind the storage holds. */
    public static int count(Container inv, ItemStack want) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Item and components must both match, so stacks that differ only in components are
            // not counted.
            if (ItemStack.isSameItemSameComponents(s, want)) n += s.getCount();
        }
        return n;
    }

    /** Pulls up to {@code amount} items of this kind out of the storage.
     * @return the pulled stacks; the storage is always marked changed */
    public static List<ItemStack> take(Container inv, ItemStack want, int amount) {
        List<ItemStack> got = new ArrayList<>();
        int left = amount;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!ItemStack.isSameItemSameComponents(s, want)) continue;
            int take = Math.min(left, s.getCount());
            // Split shrinks the slot's stack in place; writing it back tells the container, even
            // when the slot is now empty.
            got.add(s.split(take));
            left -= take;
            inv.setItem(i, s);
        }
        // This runs even when nothing matched or amount is zero or less; the list is then empty.
        inv.setChanged();
        return got;
    }

    /** Whether the storage could hold every one of these stacks on top of what it already has,
     * simulated without changing the storage. */
    public static boolean fits(Container inv, List<ItemStack> stacks) {
        int[] free = new int[stacks.size()];
        int empty = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) {
                empty++;
                continue;
            }
            for (int j = 0; j < stacks.size(); j++) {
                if (ItemStack.isSameItemSameComponents(s, stacks.get(j))) {
                    // Room left in stacks already of that kind, credited to the first requested
                    // stack of that kind and passed on to the next; an overfull stack adds nothing.
                    free[j] += Math.max(0, s.getMaxStackSize() - s.getCount());
                    break;
                }
            }
        }
        for (int j = 0; j < stacks.size(); j++) {
            ItemStack s = stacks.get(j);
            if (s.isEmpty()) continue;
            int rest = s.getCount() - free[j];
            while (rest > 0) {
                // Empty slots are shared by all stacks. Example: 100 items, max stack 64, 10 free
                // in existing stacks leaves 90, which uses two empty slots.
                if (empty-- <= 0) return false;
                rest -= s.getMaxStackSize();
            }
            // Room still left, in old stacks or in a slot just filled, goes to the next stack of
            // that kind, as put() would merge it there.
            if (rest < 0) {
                for (int k = j + 1; k < stacks.size(); k++) {
                    if (ItemStack.isSameItemSameComponents(s, stacks.get(k))) {
                        free[k] -= rest;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /** Merges the stack into existing same-kind stacks, then empty slots. */
    public static void put(Container inv, ItemStack stack) {
        // The caller's stack is never changed; only this copy is used up.
        ItemStack rest = stack.copy();
        for (int i = 0; i < inv.getContainerSize() && !rest.isEmpty(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, rest)) continue;
            int fit = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
            if (fit > 0) {
                s.grow(fit);
                rest.shrink(fit);
                inv.setItem(i, s);
            }
        }
        for (int i = 0; i < inv.getContainerSize() && !rest.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
                // Each empty slot takes at most one full stack; whatever remains after the last
                // slot is not stored.
                inv.setItem(i, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            }
        }
        inv.setChanged();
    }
}
