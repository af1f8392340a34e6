/*
 * Checks that the mod's items leave and return to the JEI ingredient list as the client option
 * opsOnly and the player's permission level change. The option is set by finding the config entry
 * whose last path segment is opsOnly, and host ticks give the plugin time to react. restore resets
 * both the option and the permission level and then ticks, so later tests see the full list.
 */
package com.veltalio.forbiddennpc.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import host.ExampleHost;
import java.util.List;
import mezz.jei.api.constants.VanillaTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FnpcJeiPluginTest {
    final ExampleHost host = ExampleHost.start();

    @SuppressWarnings("unchecked")
    private static void opsOnly(boolean on) {
        // Matching only the last path segment finds the entry whatever section it is nested in.
        // The unchecked cast depends on that entry holding a Boolean.
        for (ModConfigSpec.ConfigValue<?> v : FnpcClientConfig.SPEC.getValues())
            if (v.getPath().get(v.getPath().size() - 1).equals("opsOnly")) ((ModConfigSpec.ConfigValue<Boolean>) v).set(on);
    }

    @AfterEach
    void restore() {
        opsOnly(false);
        host.client.setPermissionLevel(4);
        host.tick(40);
    }

    /** The ids JEI lists now. */
    private List<String> listed() {
        // The registry id of every item stack JEI holds at this moment.
        return host.jei.getIngredientManager().getAllIngredients(VanillaTypes.ITEM_STACK).stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
    }

    private long mods() {
        return listed().stream().filter(id -> id.startsWith("forbiddennpc:")).count();
    }

    @Test
    void theClientsCheckHidesAndShowsTheModsItemsWithTheOpsOnlyOption() {
        int all = listed().size();
        assertEquals(3, mods(), "JEI lists the wand, the spawn egg and the order ticket");

        opsOnly(true);
        host.tick(40);
        assertEquals(3, mods(), "an operator still sees the mod");

        // With opsOnly on, permission level 0 hides the mod's three items and nothing else, so the
        // total drops by exactly 3.
        host.client.setPermissionLevel(0);
        host.tick(40);
        assertEquals(0, mods());
        assertEquals(all - 3, listed().size(), "only the mod's items are hidden");
        assertTrue(listed().contains("minecraft:bread"));

        opsOnly(false);
        host.tick(80);  // acts only on a change: no doubles
        assertEquals(all, listed().size());
        // The permission is still 0 here, so hideMod turns false only because opsOnly was switched
        // off.
        assertFalse(FnpcClientConfig.hideMod());
    }
}
