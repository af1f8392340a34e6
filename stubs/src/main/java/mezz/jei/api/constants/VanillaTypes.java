// Stand-in for the host (JEI), not part of the mod: only what the mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    private VanillaTypes() {}

    public static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() {};
}
