// Stand-in for the host (JEI), not part of the mod: only what the mod calls.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

/** The item stacks JEI lists; stacks are matched by item and components. */
public class IIngredientManager {
    private final List<ItemStack> stacks = new ArrayList<>();

    public void addIngredientsAtRuntime(IIngredientType<ItemStack> type, Collection<ItemStack> ingredients) {
        for (ItemStack stack : ingredients) stacks.add(stack.copy());
    }

    public void removeIngredientsAtRuntime(IIngredientType<ItemStack> type, Collection<ItemStack> ingredients) {
        for (ItemStack stack : ingredients) stacks.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
    }

    public List<ItemStack> getAllIngredients(IIngredientType<ItemStack> type) {
        return List.copyOf(stacks);
    }
}
