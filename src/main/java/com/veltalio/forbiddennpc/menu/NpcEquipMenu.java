/*
 * Builds a container screen that edits an NPC's head, chest, legs, feet and both hand items above
 * the player's 27 storage and 9 hotbar slots. On the server, the six equipment slots read and
 * write the NPC directly through EquipContainer. On the client, the menu is built from just an
 * entity id over a plain six-slot container, and npc(Level) looks the entity up. SLOTS, POS and
 * EMPTY are parallel arrays, so menu slot i, container index i and SLOTS[i] line up.
 */
package com.veltalio.forbiddennpc.menu;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.registry.ModMenus;
import com.mojang.datafixers.util.Pair;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Six equipment slots of an NPC — empty slots show the vanilla armour/shield
 * outline icons — plus the player's own inventory in the rest of the window.
 */
public class NpcEquipMenu extends AbstractContainerMenu {
    /**
     * The order here fixes the menu indices: quickMoveStack relies on main hand and off hand being
     * indices 4 and 5.
     */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /** x/y of the six equipment slots. */
    public static final int[][] POS = {
            {8, 22}, {8, 40}, {8, 58}, {8, 76}, {104, 58}, {104, 76}};

    public static final int INV_Y = 112;

    /** Empty-slot outline icons, atlas-relative; null = draw no icon (main hand). */
    private static final ResourceLocation[] EMPTY = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            null,
            InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD};

    @Nullable
    private final NpcEntity npc;
    private final Container container;
    /**
     * The network entity id is kept so the client can find the NPC even though its menu is built
     * without one.
     */
    private final int npcId;

    public NpcEquipMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Only the entity id is read from the buffer, so the client menu starts without an NPC
        // reference.
        this(id, inventory, null, buf.readVarInt());
    }

    public NpcEquipMenu(int id, Inventory inventory, NpcEntity npc) {
        this(id, inventory, npc, npc.getId());
    }

    private NpcEquipMenu(int id, Inventory inventory, @Nullable NpcEntity npc, int npcId) {
        super(ModMenus.NPC_EQUIP.get(), id);
        this.npc = npc;
        this.npcId = npcId;
        this.container = npc != null ? new EquipContainer(npc) : new SimpleContainer(SLOTS.length);
        Player player = inventory.player;

        for (int i = 0; i < SLOTS.length; i++) {
            EquipmentSlot type = SLOTS[i];
            ResourceLocation icon = EMPTY[i];
            addSlot(new Slot(container, i, POS[i][0], POS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Body armour slots only take matching armour; head and hands take anything.
                    if (type == EquipmentSlot.CHEST || type == EquipmentSlot.LEGS || type == EquipmentSlot.FEET) {
                        // Asks the player which slot it would wear the stack in, so a chestplate
                        // passes the chest slot but a sword does not.
                        return player.getEquipmentSlotForItem(stack) == type;
                    }
                    return true;
                }

                @Override
                public int getMaxStackSize() {
                    // Head, chest, legs and feet are humanoid armour and hold one item each; the
                    // two hands hold up to 64.
                    return type.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? 1 : 64;
                }

                @Nullable
                @Override
                public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                    return icon == null ? null : Pair.of(InventoryMenu.BLOCK_ATLAS, icon);
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row*9 + 9 skips the hotbar at indices 0 to 8. For example,
                // row 1, col 2 is index 20, drawn at x 44, y 130.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, INV_Y + 58));
        }
    }

    @Nullable
    public NpcEntity npc(Level level) {
        if (npc != null) {
            return npc;
        }
        // Returns null if the id does not resolve to an NPC in this level.
        return level.getEntity(npcId) instanceof NpcEntity found ? found : null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int equipSlots = SLOTS.length;
        if (index < equipSlots) {
            // Equipment goes to the player slots, filled from the end so the hotbar is tried
            // first.
            if (!moveItemStackTo(stack, equipSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            EquipmentSlot dest = player.getEquipmentSlotForItem(stack);
            int matching = -1;
            for (int i = 0; i < equipSlots; i++) {
                if (SLOTS[i] == dest) {
                    matching = i;
                }
            }
            // Armour or an off-hand item goes to its own slot only when that slot is empty, so an
            // existing piece is not stacked onto. Main-hand items skip this step.
            boolean moved = matching >= 0 && dest != EquipmentSlot.MAINHAND
                    && !slots.get(matching).hasItem()
                    && moveItemStackTo(stack, matching, matching + 1, false);
            if (!moved) {
                // Falls back to the hands at indices 4 and 5. For example, a helmet whose head
                // slot is full, or a stick, lands in the main hand if that hand is free or
                // stackable, otherwise in the off hand.
                moved = moveItemStackTo(stack, 4, 6, false); // place into a free hand
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            // An emptied source slot is cleared through setByPlayer. A partly moved stack only
            // needs setChanged, because it was shrunk in place.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without an NPC, as on the client, stays open. On the server, the NPC must be
        // alive, and the player must be in creative mode and within 64 blocks.
        return npc == null || (npc.isAlive() && player.isCreative()
                && player.distanceToSqr(npc) < 64.0 * 64.0);
    }

    /**
     * Maps container index i straight onto the NPC's SLOTS[i] item, so every slot change lands on
     * the entity at once, with no copy to save back.
     */
    private static final class EquipContainer implements Container {
        private final NpcEntity npc;

        EquipContainer(NpcEntity npc) {
            this.npc = npc;
        }

        @Override
        public int getContainerSize() {
            return SLOTS.length;
        }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot slot : SLOTS) {
                if (!npc.getItemBySlot(slot).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int index) {
            return npc.getItemBySlot(SLOTS[index]);
        }

        @Override
        public ItemStack removeItem(int index, int amount) {
            ItemStack stack = npc.getItemBySlot(SLOTS[index]);
            if (stack.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            // split shrinks the NPC's own stack and returns up to amount items; the remainder, or
            // an empty stack, is then written back.
            ItemStack out = stack.split(amount);
            npc.setItemSlot(SLOTS[index], stack.isEmpty() ? ItemStack.EMPTY : stack);
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            ItemStack stack = npc.getItemBySlot(SLOTS[index]);
            npc.setItemSlot(SLOTS[index], ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            npc.setItemSlot(SLOTS[index], stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return npc.isAlive();
        }

        @Override
        public void clearContent() {
            for (EquipmentSlot slot : SLOTS) {
                npc.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }
}
