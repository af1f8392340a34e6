package com.veltalio.forbiddennpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.client.screen.RadialScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TestModeTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
        h.give("air", 1);
        moveTo(0.5, 0.5);
        if (h.player.getPersistentData().contains("fnpc_test")) {  // left on by a failure
            h.player.getPersistentData().remove("fnpc_test");
            h.player.setGameMode(GameType.CREATIVE);
            TestMode.on = false;
        }
    }

    private void moveTo(double x, double z) {
        h.player.teleportTo(x, 0, z);  // as a /tp does: the server moves the player, the client follows
    }

    /** What the player is told during a right click (shift held or not) on what they aim at. */
    private String use(boolean shift) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            h.tick(10);  // past the wand's click cooldown
            h.click(true, shift);
        } finally {
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    @Test
    void testModeIsAdventureWithoutTheEditorAndOffGivesTheGameModeBack() {
        moveTo(-20.5, -17.5);
        h.command("/fnpc create Tess");
        npc = NpcSelection.get(h.player);
        moveTo(-20.5, -20.5);
        h.give("forbiddennpc:npc_wand", 1);
        h.look(-20.5, 1, -17.5);

        use(true);  // the radial menu; its ninth of ten slots is "test"
        assertInstanceOf(RadialScreen.class, h.mc.screen);
        double a = Math.PI * 2 * 8 / 10 - Math.PI / 2;
        h.clickScreen(h.mc.screen.width / 2.0 + 50 * Math.cos(a), h.mc.screen.height / 2.0 + 50 * Math.sin(a));
        assertEquals(GameType.ADVENTURE, h.player.gameMode.getGameModeForPlayer());

        String said = use(false);  // a right click on the NPC opens the editor, out of test mode
        assertFalse(h.mc.screen instanceof NpcScreen);
        assertTrue(said.contains(Component.translatable("msg.forbiddennpc.creative_only").getString()), said);

        use(true);  // in test mode shift + right click with the wand ends it
        assertEquals(GameType.CREATIVE, h.player.gameMode.getGameModeForPlayer());
    }
}
