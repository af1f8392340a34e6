/*
 * Builds an editor screen for twelve NPC trades that works on copies. The constructor copies each
 * entry's two costs and result into a 36-slot container, the player edits them there, and removed
 * writes them back on the server when the screen closes. Index trade*3 holds costA, trade*3+1
 * holds costB and trade*3+2 holds the result, in both the container and the menu, with the
 * player's inventory after slot 35.
 */
package com.veltalio.forbiddennpc.menu;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Editor for an NPC's twelve trades: two costs and a result each. */
public class TradeEditMenu extends AbstractContainerMenu {
    public static final int SLOTS = 36;
    public static final int INV_Y = 152;

    private final SimpleContainer container = new SimpleContainer(SLOTS);
    @Nullable
    private final NpcEntity npc;

    public TradeEditMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, (NpcEntity) null);
        // The trade id is read only to consume the buffer; the client menu stays empty until the
        // server syncs the slot contents.
        buf.readVarInt();
    }

    public TradeEditMenu(int id, Inventory inventory, @Nullable NpcEntity npc) {
        super(ModMenus.TRADE_EDIT.get(), id);
        this.npc = npc;

        if (npc != null) {
            NpcTrades trades = npc.getTrades();
            // entries must hold at least twelve items.
            for (int trade = 0; trade < 12; trade++) {
                NpcTrades.Entry entry = trades.entries.get(trade);
                container.setItem(trade * 3, entry.costA.copy());
                container.setItem(trade * 3 + 1, entry.costB.copy());
                container.setItem(trade * 3 + 2, entry.result.copy());
            }
        }

        // Two columns of six trades: costA, costB, then the result.
        for (int trade = 0; trade < 12; trade++) {
            int col = trade / 6;
            int row = trade % 6;
            // Trade 7, for example, is column 1, row 1, which places costA at x 94, y 38, costB at
            // x 112 and the result at x 152.
            int x = 8 + col * 86;
            int y = 18 + row * 20;
            addSlot(new Slot(container, trade * 3, x, y));
            addSlot(new Slot(container, trade * 3 + 1, x + 18, y));
            addSlot(new Slot(container, trade * 3 + 2, x + 58, y));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, INV_Y + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < SLOTS) {
            // Trade slots empty into the player's inventory from the hotbar end, while player
            // items fill the first matching or free trade slot.
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Client-side menus have no NPC and stay open; otherwise the NPC must be alive and the
        // player must be in creative mode and within 64 blocks.
        return npc == null || (npc.isAlive() && player.isCreative()
                && player.distanceToSqr(npc) < 64.0 * 64.0);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server writes back, since the client menu has no NPC and its container only
        // mirrors the server's.
        if (npc != null && !player.level().isClientSide) {
            NpcTrades trades = npc.getTrades();
            for (int trade = 0; trade < 12; trade++) {
                NpcTrades.Entry entry = trades.entries.get(trade);
                ItemStack costA = container.getItem(trade * 3);
                ItemStack costB = container.getItem(trade * 3 + 1);
                ItemStack result = container.getItem(trade * 3 + 2);
                boolean changed = !ItemStack.matches(entry.costA, costA)
                        || !ItemStack.matches(entry.costB, costB)
                        || !ItemStack.matches(entry.result, result);
                // Copies are stored so the entry shares no stacks with the discarded container.
                entry.costA = costA.copy();
                entry.costB = costB.copy();
                entry.result = result.copy();
                if (changed) {
                    // The use count resets only when a cost or result differs in item, count or
                    // components, so closing the editor without changes keeps the count.
                    entry.uses = 0;
                }
            }
        }
    }
}
