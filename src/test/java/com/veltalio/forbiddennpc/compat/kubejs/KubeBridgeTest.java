package com.veltalio.forbiddennpc.compat.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.compat.Compat;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KubeBridgeTest {
    /** What a server script sees; it cancels while cancel is set. */
    static final List<KubeBridge.NpcEvent> SEEN = new ArrayList<>();
    static boolean cancel;

    final ExampleHost host = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        cancel = false;
        if (npc != null) npc.discard();
    }

    @Test
    void scriptSeesTheClickAndCanCancelIt() {
        assertTrue(Compat.KUBEJS, "the host starts with KubeJS present (forbiddennpc.mods)");
        // A server script: ForbiddenNPCEvents.interact(e => ...), reached through the registered group.
        EventGroupRegistry.GROUPS.get("ForbiddenNPCEvents").handlers.get("interact").listen(e -> {
            SEEN.add((KubeBridge.NpcEvent) e);
            if (cancel) e.cancel();
        });
        // NPCs other tests left by the player would catch the click.
        host.level.getEntitiesOfClass(NpcEntity.class, host.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        host.command("/fnpc create Guard");
        npc = NpcSelection.get(host.player);
        npc.moveTo(0.5, 0, -2.5, 0, 0);
        host.command("/fnpc greeting Halt!");
        host.give("minecraft:air", 0);   // an empty hand on both sides: a held wand would take the click
        host.look(0.5, 1.2, -2.5);

        cancel = true;
        host.click(true, false);
        assertEquals(1, SEEN.size());
        assertSame(npc, SEEN.get(0).getNpc());
        assertSame(host.player, SEEN.get(0).getPlayer());
        assertNull(npc.getBubble(), "a cancelled click gets no reaction");

        cancel = false;
        host.click(true, false);
        assertEquals(2, SEEN.size());
        assertEquals("Halt!", npc.getBubble());
    }
}
