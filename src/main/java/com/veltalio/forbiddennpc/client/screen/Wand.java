package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.registry.ModItems;

import net.minecraft.world.item.ItemStack;

/** Cached wand stack, used as an icon in the mod's screens. */
public final class Wand {
    private Wand() {}

    private static ItemStack icon;

    public static ItemStack icon() {
        // Built on first call and then the same stack is shared by every caller, so it must not be
        // modified.
        if (icon == null) icon = new ItemStack(ModItems.NPC_WAND.get());
        return icon;
    }
}
