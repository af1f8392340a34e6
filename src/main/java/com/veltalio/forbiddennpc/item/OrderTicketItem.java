/*
 * Defines an item whose stack records one NPC trade entry in a compound inside its custom data.
 * create writes the NPC's UUID and name, the entry index, and the item id and count; matches
 * compares the UUID and index; and the display name and tooltip are built from the same compound.
 * Stacks without that compound fall back to plain item behaviour.
 */
package com.veltalio.forbiddennpc.item;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/** A ticket bound to one trade entry of an NPC, naming the item it stands for. */
public class OrderTicketItem extends Item {
    private static final String KEY = "fnpc_ticket";

    public OrderTicketItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(NpcEntity npc, int entry, ItemStack item, int price) {
        // The stack size is the price, with at least one ticket even for a price of zero or less.
        ItemStack ticket = new ItemStack(ModItems.ORDER_TICKET.get(), Math.max(1, price));
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Npc", npc.getUUID());
        tag.putString("NpcName", npc.getDisplayName().getString());
        tag.putInt("Entry", entry);
        tag.putString("Item", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        tag.putInt("Count", item.getCount());
        // The compound is stored under KEY, so other custom data on the stack stays beside it.
        CustomData.update(DataComponents.CUSTOM_DATA, ticket, custom -> custom.put(KEY, tag));
        return ticket;
    }

    private static CompoundTag data(ItemStack stack) {
        var custom = stack.get(DataComponents.CUSTOM_DATA);
        // A missing custom-data component reads as an empty tag, which getName and appendHoverText
        // treat as an unbound ticket.
        return custom == null ? new CompoundTag() : custom.copyTag().getCompound(KEY);
    }

    public static boolean matches(ItemStack stack, UUID npc, int entry) {
        CompoundTag tag = data(stack);
        // hasUUID guards getUUID, which needs the key present; a missing Entry reads as 0, so only
        // the UUID check separates unbound stacks.
        return tag.hasUUID("Npc") && tag.getUUID("Npc").equals(npc) && tag.getInt("Entry") == entry;
    }

    private static Component itemName(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Item"));
        Component name = id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id).getDescription() : Component.literal("?");
        int count = tag.getInt("Count");
        // An unknown or unparseable id shows as "?". A count of 3 puts "3× " before the name,
        // while a count of 1 or less shows just the name.
        return count > 1 ? Component.literal(count + "× ").append(name) : name;
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = data(stack);
        if (tag.isEmpty()) {
            return super.getName(stack);
        }
        return Component.translatable("item.forbiddennpc.order_ticket.named", itemName(tag))
                .withStyle(ChatFormatting.YELLOW);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = data(stack);
        if (tag.isEmpty()) {
            return;
        }
        tooltip.add(Component.translatable("item.forbiddennpc.order_ticket.from", tag.getString("NpcName"))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.forbiddennpc.order_ticket.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
