package com.veltalio.forbiddennpc.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.registry.ModItems;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FnpcJeiPluginTest {
    final ExampleHost host = ExampleHost.start();

    @SuppressWarnings("unchecked")
    private static void opsOnly(boolean on) {
        for (ModConfigSpec.ConfigValue<?> v : FnpcClientConfig.SPEC.getValues())
            if (v.getPath().get(v.getPath().size() - 1).equals("opsOnly")) ((ModConfigSpec.ConfigValue<Boolean>) v).set(on);
    }

    @AfterEach
    void restore() {
        opsOnly(false);
        host.client.setPermissionLevel(4);
    }

    private static List<String> listed(IJeiRuntime rt) {
        return rt.getIngredientManager().getAllIngredients(VanillaTypes.ITEM_STACK).stream()
                .map(s -> s.getItem().toString()).toList();
    }

    @Test
    void checkHidesAndShowsTheModsItemsWithTheOpsOnlyOption() {
        List<ItemStack> all = new ArrayList<>(List.of(new ItemStack(Items.BREAD)));
        for (var item : ModItems.ITEMS.getEntries()) all.add(new ItemStack(item.get()));
        assertTrue(all.size() > 1, "the mod registered its items");
        IJeiRuntime rt = new IJeiRuntime();
        rt.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, all);
        new FnpcJeiPlugin().onRuntimeAvailable(rt);
        assertEquals(all.size(), listed(rt).size());

        opsOnly(true);
        FnpcJeiPlugin.check();
        assertEquals(all.size(), listed(rt).size(), "an operator still sees the mod");

        host.client.setPermissionLevel(0);
        assertTrue(FnpcClientConfig.hideMod());
        FnpcJeiPlugin.check();
        assertEquals(List.of("minecraft:bread"), listed(rt));

        opsOnly(false);
        FnpcJeiPlugin.check();
        FnpcJeiPlugin.check();  // acts only on a change: no doubles
        assertEquals(all.size(), listed(rt).size());
    }
}
