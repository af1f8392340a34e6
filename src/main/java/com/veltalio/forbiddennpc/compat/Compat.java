/*
 * Passes NPC events on to the KubeJS bridge: interactions, reaching a path point, trades, dialog
 * answers and ready orders. Every method checks the KUBEJS flag before it calls KubeBridge.
 * Without KubeJS the void methods do nothing.
 */
package com.veltalio.forbiddennpc.compat;

import com.veltalio.forbiddennpc.compat.kubejs.KubeBridge;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/** Integration facade; KubeJS classes are only touched when KubeJS is loaded. */
public final class Compat {
    /**
     * Computed once, when the class initializes, so the flag stays fixed for the rest of the run.
     */
    public static final boolean KUBEJS = ModList.get().isLoaded("kubejs");

    private Compat() {}

    /** True when a script handled the interaction. */
    public static boolean onInteract(NpcEntity npc, ServerPlayer player) {
        // Short-circuits: without KubeJS this returns false and KubeBridge.interact is never
        // evaluated, so the caller treats the interaction as unhandled.
        return KUBEJS && KubeBridge.interact(npc, player);
    }

    public static void onReachedPoint(NpcEntity npc, int index) {
        if (KUBEJS) KubeBridge.reachedPoint(npc, index);
    }

    public static void onTrade(NpcEntity npc, ServerPlayer player, int count) {
        if (KUBEJS) KubeBridge.trade(npc, player, count);
    }

    public static void onDialogAnswer(NpcEntity npc, ServerPlayer player, int option, int slideTo) {
        if (KUBEJS) KubeBridge.dialogAnswer(npc, player, option, slideTo);
    }

    public static void onOrderReady(NpcEntity npc, ServerPlayer player, ItemStack stack) {
        if (KUBEJS) KubeBridge.orderReady(npc, player, stack);
    }
}
