package com.veltalio.forbiddennpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import net.minecraft.nbt.TagParser;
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

    @Test
    void aRightClickOpensTheDialogAndAnAnswerMovesToItsPageAndRunsItsCommand() throws Exception {
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create Sage");
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
        npc.getDialog().load(TagParser.parseTag("{Nodes:[{Id:\"start\",Text:\"Hello\",Answers:[{Text:\"More\",Target:\"more\","
                + "Cmd:\"fnpc greeting Told\"}]},{Id:\"more\",Text:\"Long ago\",Answers:[{Text:\"Bye\",Target:\"end\",Cmd:\"fnpc name Sage2\"}]}]}"));
        h.give("minecraft:air", 0);   // an empty hand: a held wand would take the click
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        h.click(true, false);
        assertInstanceOf(DialogScreen.class, h.mc.screen);

        h.key("ENTER");   // shows the whole text, then the answers take keys 1..9
        h.key("1");
        assertEquals("Told", npc.getGreeting());
        h.key("ENTER");
        h.key("1");       // the server is on page "more" too, so it takes this page's answer
        assertEquals("Sage2", npc.getRawName());
        assertNull(h.mc.screen);
    }
}
