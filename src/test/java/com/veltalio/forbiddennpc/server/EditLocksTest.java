/*
 * Checks the per-NPC edit lock kept by EditLocks: the holder is never refused, other players are
 * told the holder's name, and the lock ends on release or when the holder leaves. Each test builds
 * a fresh server on a temporary folder with one overworld level and joins players through its
 * player list.
 */
package com.veltalio.forbiddennpc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditLocksTest {
    @TempDir
    Path dir;
    MinecraftServer server;
    ServerLevel level;
    /**
     * JUnit makes a new instance for each test, so each test locks its own random NPC id and
     * cannot collide with a lock left by another test.
     */
    final UUID npc = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(dir);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, level);
    }

    /**
     * Builds a player with a random id and the given name and places it in the player list, so it
     * counts as online.
     */
    private ServerPlayer online(String name) {
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    @Test
    void holderKeepsTheLockOthersAreRefusedUntilRelease() {
        ServerPlayer alex = online("Alex");
        ServerPlayer sam = online("Sam");
        EditLocks.take(npc, alex);
        assertEquals("Alex", EditLocks.other(npc, sam));
        assertNull(EditLocks.other(npc, alex));
        assertNull(EditLocks.other(UUID.randomUUID(), sam));  // other NPCs stay free
        EditLocks.release(alex.getUUID());
        assertNull(EditLocks.other(npc, sam));
    }

    @Test
    void offlineHoldersLockIsDropped() {
        ServerPlayer alex = online("Alex");
        ServerPlayer sam = online("Sam");
        EditLocks.take(npc, alex);
        // Leaving the player list makes the holder offline; the rejoin that follows must not bring
        // the lock back.
        server.getPlayerList().remove(alex);
        assertNull(EditLocks.other(npc, sam));
        server.getPlayerList().placeNewPlayer(alex);
        assertNull(EditLocks.other(npc, sam), "dropped, not just skipped");
    }
}
