/*
 * Runs dialogs end to end through the host. An NPC is placed two blocks from the player, and a
 * right click with an empty hand opens its dialog. Key presses then pick answers whose commands,
 * errands and trade targets act on the NPC. Console output is captured where an outcome shows only
 * as chat, debug or action-bar text. cleanUp closes any open screen and free dialog and discards
 * the NPC, so no dialog or NPC carries into the next test.
 */
package com.veltalio.forbiddennpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.FreeDialog;
import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.client.screen.ShopScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TalkTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        FreeDialog.close(false);
        if (npc != null) npc.discard();
    }

    private void placeNpc(String name) {
        // NPCs within 64 blocks are cleared first so that the click can only land on this test's
        // NPC.
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create " + name);
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
    }

    private void rightClickNpc() {
        h.give("minecraft:air", 0);   // an empty hand: a held wand would take the click
        // Aims one block above the NPC's feet, into its body.
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        h.click(true, false);
    }

    @Test
    void aRightClickOpensTheDialogAndAnAnswerMovesToItsPageAndRunsItsCommand() throws Exception {
        placeNpc("Sage");
        npc.getDialog().load(TagParser.parseTag("{Nodes:[{Id:\"start\",Text:\"Hello\",Answers:[{Text:\"More\",Target:\"more\","
                + "Cmd:\"fnpc greeting Told\"}]},{Id:\"more\",Text:\"Long ago\",Answers:[{Text:\"Bye\",Target:\"end\",Cmd:\"fnpc name Sage2\"}]}]}"));
        rightClickNpc();
        assertInstanceOf(DialogScreen.class, h.mc.screen);

        h.key("ENTER");   // shows the whole text, then the answers take keys 1..9
        h.key("1");
        // The first answer's command has already run on the server when the key is pressed.
        assertEquals("Told", npc.getGreeting());
        h.key("ENTER");
        h.key("1");       // the server is on page "more" too, so it takes this page's answer
        assertEquals("Sage2", npc.getRawName());
        // The "end" target closes the dialog screen.
        assertNull(h.mc.screen);
    }

    @Test
    void anErrandAnsweredFromADialogIsNoOrderToWaitFor() throws Exception {
        placeNpc("Dara");
        npc.getDialog().load(TagParser.parseTag("{Nodes:[{Id:\"start\",Text:\"Hello\",Answers:[{Text:\"Fetch\",Target:\"end\","
                + "Errand:{X:" + (npc.getX() + 6) + "d,Y:" + npc.getY() + "d,Z:" + npc.getZ() + "d,Time:5}}]}]}"));
        rightClickNpc();
        h.key("ENTER");
        h.key("1");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            // The second click and the debug output are captured together. No action-bar wait
            // message appears, and debug reports one order with no "ready in" countdown.
            h.click(true, false);
            h.command("/fnpc debug");
        } finally {
            System.setOut(out);
        }
        String told = seen.toString(StandardCharsets.UTF_8);
        assertFalse(told.contains("[action bar]"), told);
        assertTrue(told.contains("orders: 1") && !told.contains("ready in"), told);
    }

    @Test
    void anOrderPlacedAfterAQueuedErrandStillTakesItsCraftTime() throws Exception {
        placeNpc("Dara");
        npc.getTrades().entries.get(0).result = new ItemStack(Items.BREAD);
        npc.getTrades().entries.get(0).costA = new ItemStack(Items.EMERALD);
        // A craft time of 10 makes the bought bread an order that takes time to finish.
        npc.getTrades().entries.get(0).craft = 10;
        npc.getDialog().load(TagParser.parseTag("{Nodes:[{Id:\"start\",Text:\"Hello\",Answers:[{Text:\"Fetch\",Target:\"trade\","
                + "Errand:{X:" + (npc.getX() + 6) + "d,Y:" + npc.getY() + "d,Z:" + npc.getZ() + "d,Time:5}}]}]}"));
        rightClickNpc();
        h.give("minecraft:emerald", 1);
        h.key("ENTER");
        h.key("1");       // queues the errand and opens the shop
        ShopScreen shop = assertInstanceOf(ShopScreen.class, h.mc.screen);
        // Mirrors the shop window size of at most 500 by 300, kept 20 pixels inside the screen and
        // centred. On a 427 by 240 screen, w is 407 and hh is 220, so the click lands at (367,
        // 74): 50 pixels left of the right edge and 64 below the top.
        int w = Math.min(500, shop.width - 20), hh = Math.min(300, shop.height - 20);
        h.clickScreen((shop.width + w) / 2.0 - 50, (shop.height - hh) / 2.0 + 64);   // the first row's Buy button
        // The one emerald spent confirms that the Buy click went through.
        assertEquals(0, h.player.getInventory().countItem(Items.EMERALD));
        h.mc.setScreen(null);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            rightClickNpc();   // the order is still being made, so the NPC tells how long to wait
        } finally {
            System.setOut(out);
        }
        String told = seen.toString(StandardCharsets.UTF_8);
        // The action-bar line is the wait message for the bread still being made, which the errand
        // queued before it did not suppress.
        assertTrue(told.contains("[action bar]"), told);
    }

    @Test
    void aCallingNpcLeavesItsPathToWalkUpToThePlayerAndOpensTheDialog() throws Exception {
        placeNpc("Crier");
        npc.getDialog().load(TagParser.parseTag("{Nodes:[{Id:\"start\",Text:\"Hello\",Answers:[{Text:\"Bye\",Target:\"end\"}]}]}"));
        h.give("minecraft:air", 0);   // a held wand spares the player from being called
        double x = h.player.getX(), y = h.player.getY(), z = h.player.getZ();
        // Walking to two points and using "path here" at each gives the NPC a path 14 blocks away,
        // 6 blocks wide, walked back and forth.
        h.walk(x - 3, y, z - 14);
        h.command("/fnpc path here");
        h.walk(x + 3, y, z - 14);
        h.command("/fnpc path here");
        h.command("/fnpc path mode pingpong");
        h.walk(x, y, z);
        // The NPC starts on the first path point, 14 blocks from the player and within the call
        // range of 20.
        npc.moveTo(x - 3, y, z - 14, 0, 0);   // on its path, 14 blocks off
        npc.getBehavior().callOut = 2;        // walk up to players in range
        npc.getBehavior().callRange = 20;
        // 150 ticks give the NPC time to leave its path and end up within 3 blocks of the player.
        h.tick(150);
        assertTrue(npc.distanceTo(h.player) < 3, "distance " + npc.distanceTo(h.player));
        assertTrue(FreeDialog.active());      // a call opens the dialog as a free one
    }
}
