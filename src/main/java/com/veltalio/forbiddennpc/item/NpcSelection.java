/*
 * Remembers one selected NPC per player in a static map from player UUID to NPC UUID. select
 * overwrites any earlier choice, get resolves the choice to a live NPC in the player's current
 * level, and clear drops it.
 */
package com.veltalio.forbiddennpc.item;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Which NPC each player currently has selected. */
public final class NpcSelection {
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();

    private NpcSelection() {
    }

    public static void select(ServerPlayer player, NpcEntity npc) {
        SELECTED.put(player.getUUID(), npc.getUUID());
        player.displayClientMessage(Component.translatable("msg.forbiddennpc.selected", npc.getDisplayName()), true);
    }

    @Nullable
    public static NpcEntity get(ServerPlayer player) {
        UUID id = SELECTED.get(player.getUUID());
        if (id == null) {
            return null;
        }
        // A dead, unloaded or non-NPC entity yields null, but the map entry stays until clear is
        // called.
        return player.serverLevel().getEntity(id) instanceof NpcEntity npc && npc.isAlive() ? npc : null;
    }

    public static void clear(Player player) {
        SELECTED.remove(player.getUUID());
    }
}
