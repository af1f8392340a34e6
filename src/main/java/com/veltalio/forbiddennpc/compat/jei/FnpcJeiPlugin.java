package com.veltalio.forbiddennpc.compat.jei;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.ForbiddenNPC;
import com.veltalio.forbiddennpc.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** JEI plugin: takes the mod's items out of JEI's list while the "opsOnly" option hides the mod from this player. */
@JeiPlugin
public class FnpcJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(ForbiddenNPC.MODID, "jei");

    @Nullable
    private static IJeiRuntime runtime;
    /** Whether the mod's items are out of JEI's list right now. */
    private static boolean hidden;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // A new runtime lists every item again.
        runtime = jeiRuntime;
        hidden = false;
        check();
    }

    /** Hides the items while FnpcClientConfig.hideMod() is true and shows them when it turns false; acts only on a change. */
    public static void check() {
        boolean hide = FnpcClientConfig.hideMod();
        if (runtime == null || hide == hidden) return;
        hidden = hide;
        List<ItemStack> stacks = new ArrayList<>();
        for (var item : ModItems.ITEMS.getEntries()) stacks.add(new ItemStack(item.get()));
        if (hide) runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, stacks);
        else runtime.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, stacks);
    }
}
