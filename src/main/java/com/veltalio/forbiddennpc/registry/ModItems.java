/*
 * Registers the mod's three items and one creative tab under the forbiddennpc namespace through
 * two deferred registers, ITEMS and TABS, which take effect only once attached to the mod event
 * bus. Each item is built lazily by its supplier. The tab's icon and contents call get() on the
 * item holders, so they resolve only after item registration. The order ticket is registered but
 * kept out of the tab.
 */
package com.veltalio.forbiddennpc.registry;

import com.veltalio.forbiddennpc.item.OrderTicketItem;
import com.veltalio.forbiddennpc.item.WandItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Tutte le item del mod: strumento, spawn egg, ticket + CreativeTab dedicato. */
public final class ModItems {

    private ModItems() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("forbiddennpc");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "forbiddennpc");

    /**
     * Stacks to one, so every wand is its own stack.
     */
    public static final DeferredItem<WandItem> NPC_WAND = ITEMS.register(
            "npc_wand",
            () -> new WandItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * The egg receives the entity holder rather than the entity type, so it can be created before
     * ModEntities.NPC resolves. The two hex values are its base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> NPC_SPAWN_EGG = ITEMS.register(
            "npc_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntities.NPC, 0x2A2D35, 0x4C8DFF, new Item.Properties()));

    public static final DeferredItem<OrderTicketItem> ORDER_TICKET = ITEMS.register(
            "order_ticket",
            () -> new OrderTicketItem(new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.forbiddennpc"))
                    .icon(() -> new ItemStack(NPC_WAND.get()))
                    .displayItems((params, output) -> {
                        // Only the wand and the spawn egg are listed, in this order.
                        output.accept(NPC_WAND.get());
                        output.accept(NPC_SPAWN_EGG.get());
                    })
                    .build());
}
