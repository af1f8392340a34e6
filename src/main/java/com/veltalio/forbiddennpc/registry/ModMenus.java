/*
 * Registers two menu types under forbiddennpc through one deferred register.
 * IMenuTypeExtension.create takes a constructor that also reads a buffer, so each client menu is
 * rebuilt from extra data the server writes when it opens the menu.
 */
package com.veltalio.forbiddennpc.registry;

import com.veltalio.forbiddennpc.menu.NpcEquipMenu;
import com.veltalio.forbiddennpc.menu.TradeEditMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** I menu del mod, via IMenuTypeExtension.create. */
public final class ModMenus {

    private ModMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "forbiddennpc");

    public static final DeferredHolder<MenuType<?>, MenuType<TradeEditMenu>> TRADE_EDIT =
            MENUS.register("trade_edit", () -> IMenuTypeExtension.create(TradeEditMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NpcEquipMenu>> NPC_EQUIP =
            MENUS.register("npc_equip", () -> IMenuTypeExtension.create(NpcEquipMenu::new));
}
