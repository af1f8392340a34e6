package com.veltalio.forbiddennpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import net.minecraft.nbt.TagParser;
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
        if (npc != null) npc.discard();
    }

    private void placeNpc(String name) {
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create " + name);
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
    }

    private void rightClickNpc() {
        h.give("minecraft:air", 0);   // an empty hand: a held wand would take the click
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
        assertEquals("Told", npc.getGreeting());
        h.key("ENTER");
        h.key("1");       // the server is on page "more" too, so it takes this page's answer
        assertEquals("Sage2", npc.getRawName());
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
            h.click(true, false);
            h.command("/fnpc debug");
        } finally {
            System.setOut(out);
        }
        String told = seen.toString(StandardCharsets.UTF_8);
        assertFalse(told.contains("[action bar]"), told);
        assertTrue(told.contains("orders: 1") && !told.contains("ready in"), told);
    }
}
