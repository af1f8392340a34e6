package com.veltalio.forbiddennpc.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** One builder per NPC: a second edit session is refused, not overwritten. */
public final class EditLocks {

    /**
     * A lock lapses 60 s after it was taken. take() resets the time.
     */
    private static final long HOLD = 60_000;

    private EditLocks() {}

    private record Lock(UUID player, String name, long at) {}

    private static final Map<UUID, Lock> LOCKS = new HashMap<>();

    /** The other editor's name if the NPC is locked by somebody else right now, else null. */
    @Nullable
    public static String other(UUID npc, ServerPlayer player) {
        var lock = LOCKS.get(npc);
        // The holder is never blocked by its own lock.
        if (lock == null || lock.player.equals(player.getUUID())) {
            return null;
        }
        // A lock past HOLD, or one whose holder is offline, is dropped here, so the caller sees
        // the NPC as free.
        if (System.currentTimeMillis() - lock.at > HOLD || player.server.getPlayerList().getPlayer(lock.player) == null) {
            LOCKS.remove(npc);
            return null;
        }
        return lock.name;
    }

    public static void take(UUID npc, ServerPlayer player) {
        // Replaces any existing lock unchecked. other() is the check.
        LOCKS.put(npc, new Lock(player.getUUID(), player.getGameProfile().getName(), System.currentTimeMillis()));
    }

    public static void release(UUID player) {
        // Frees every NPC this player holds.
        LOCKS.values().removeIf(lock -> lock.player.equals(player));
    }
}
