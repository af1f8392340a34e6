// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The vanilla items the mod names (as constants or as ids), and the item form of every known block. */
public final class Items {
    public static final Item AIR = item("air", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item BUNDLE = item("bundle", 1);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item DIAMOND_SWORD = item("diamond_sword", 1);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item GOLD_NUGGET = item("gold_nugget", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item IRON_SWORD = item("iron_sword", 1);
    public static final Item WRITABLE_BOOK = item("writable_book", 1);

    static {
        for (String id : new String[] {"raw_iron", "coal", "cooked_beef", "compass", "map", "wheat", "arrow", "torch",
                "cooked_chicken", "glass_bottle", "clock"}) {
            item(id, 64);
        }
        for (String id : new String[] {"iron_axe", "shield", "saddle", "mushroom_stew", "cake"}) item(id, 1);
        item("honey_bottle", 16);
        item("ender_pearl", 16);
        // Armor here carries no armor material, so it has no defense or durability, unlike the
        // game's armor items.
        armor("iron_helmet", ArmorItem.Type.HELMET);
        armor("iron_chestplate", ArmorItem.Type.CHESTPLATE);
        armor("chainmail_chestplate", ArmorItem.Type.CHESTPLATE);
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getPath().equals("air")) {
                // Each block except air gets a plain BlockItem under its own id, whereas the game
                // uses special item classes for some blocks, such as beds and doors.
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private Items() {
    }

    public static void bootstrap() {
    }

    private static Item item(String id, int stack) {
        return register(id, new Item(new Item.Properties().stacksTo(stack)));
    }

    private static void armor(String id, ArmorItem.Type type) {
        register(id, new ArmorItem(type, new Item.Properties().stacksTo(1)));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
