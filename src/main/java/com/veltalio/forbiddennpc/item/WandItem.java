package com.veltalio.forbiddennpc.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The NPC wand: the editor tool. The client handles its clicks, the item itself does nothing. */
public class WandItem extends Item {

    public WandItem(Properties properties) {
        super(properties);
    }

    /** Whether the player holds the wand in the main hand. */
    public static boolean holding(Player player) {
        return player != null && player.getMainHandItem().getItem() instanceof WandItem;
    }
}
