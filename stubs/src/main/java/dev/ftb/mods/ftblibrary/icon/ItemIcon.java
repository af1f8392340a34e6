// Stand-in for the host (FTB Library), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftblibrary.icon;

import net.minecraft.world.item.ItemStack;

public class ItemIcon extends Icon {
    private final ItemStack stack;

    public ItemIcon(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }
}
