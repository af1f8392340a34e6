/*
 * Types /fnpc commands through an ExampleHost as a player would and reads the results from NPC
 * state or from console text captured while the commands run. NPCs come from create, which records
 * them in made, so cleanUp can discard them and return the player to 0.5, 0.5; this keeps
 * positions and selections from leaking between tests. Scripts are installed by sending an edit
 * tag through ClientNpcState and ticking once. Ticks then advance game time so that waits, time
 * triggers and signals can fire.
 */
package com.veltalio.forbiddennpc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcPart;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The pose, script, signal and debug commands, typed by the player. */
class NpcCommandsTest {
    final ExampleHost h = ExampleHost.start();
    final List<NpcEntity> made = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        made.forEach(NpcEntity::discard);
        // Resetting the position matters because later tests place NPCs relative to the player and
        // rely on distances from it.
        moveTo(0.5, 0.5);
    }

    /** What the player is told while the lines (commands, or tick N) are typed. */
    private String typed(String... lines) {
        // System.out is swapped for a buffer so that the text shown to the player can be searched,
        // and the finally block restores the real stream even when a command throws. A line such
        // as "tick 40" runs 40 ticks instead of a command.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines)
                if (line.startsWith("tick ")) h.tick(Integer.parseInt(line.substring(5)));
                else h.command(line);
        } finally {
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    private NpcEntity create(String name) {
        typed("/fnpc create " + name);
        // Relies on create selecting the new NPC for the player, so that NpcSelection.get returns
        // it.
        made.add(NpcSelection.get(h.player));
        return made.get(made.size() - 1);
    }

    private void moveTo(double x, double z) {
        h.player.teleportTo(x, 0, z);  // as a /tp does: the server moves the player, the client follows
    }

    /** Gives the NPC scripts as the editor sends them (SNBT of each script). */
    private void scripts(NpcEntity npc, String... snbt) throws Exception {
        ListTag list = new ListTag();
        for (String s : snbt) list.add(TagParser.parseTag(s));
        CompoundTag edit = new CompoundTag();
        edit.put("Scripts", list);
        ClientNpcState.send(npc.getId(), edit);
        // The single tick lets the sent edit reach the NPC before the test goes on.
        h.tick(1);
    }

    @Test
    void poseHoldsTheAnglesGivenAndResetClearsThem() {
        NpcEntity npc = create("Poser");
        typed("/fnpc pose right_arm 10 -20 30");
        // Indices 0, 1 and 2 hold the three typed angles in the order they were given.
        assertEquals(10, npc.getBasePose().get(NpcPart.RIGHT_ARM, 0));
        assertEquals(-20, npc.getBasePose().get(NpcPart.RIGHT_ARM, 1));
        assertEquals(30, npc.getBasePose().get(NpcPart.RIGHT_ARM, 2));
        typed("/fnpc pose reset");
        assertTrue(npc.getBasePose().isDefault());
    }

    @Test
    void scriptRunsWithTheVariableSetStopEndsItAndAnUnknownNameIsMissing() throws Exception {
        NpcEntity npc = create("Scripty");
        scripts(npc, "{Name:\"Greet\",On:\"MANUAL\",Steps:[{Do:\"wait\",Sec:1.0f},{Do:\"chat\",Text:\"I feel {var:mood}\"}]}");
        // Comparing against the resolved translation keeps the check independent of the message
        // wording.
        assertTrue(typed("/fnpc script run Nope").contains(Component.translatable("msg.forbiddennpc.script_missing", "Nope").getString()));
        // Greet waits one second before it chats, so stopping it before the 40 ticks run out
        // leaves nothing said.
        assertFalse(typed("/fnpc script var mood happy", "/fnpc script run Greet", "/fnpc script stop", "tick 40").contains("I feel"));
        assertTrue(typed("/fnpc script run Greet", "tick 40").contains("<Scripty> I feel happy"));
    }

    @Test
    void timeScriptsFireOnlyTheHourCrossedWhenTheDayWraps() throws Exception {
        h.tick((int) ((23900 - h.player.level().getDayTime() % 24000 + 24000) % 24000));  // shortly before 6:00
        NpcEntity npc = create("Clock");
        scripts(npc, "{Name:\"Dawn\",On:\"TIME\",Arg:\"6:00\",Steps:[{Do:\"chat\",Text:\"dawn\"}]}",
                "{Name:\"Noon\",On:\"TIME\",Arg:\"12:00\",Steps:[{Do:\"chat\",Text:\"noon\"}]}");
        String said = typed("tick 200");
        assertTrue(said.contains("<Clock> dawn") && !said.contains("noon"), said);
    }

    @Test
    void signalFiresOnlyItsNameWithinRange() throws Exception {
        // The NPC stands at x 310.5 and the player then moves 10 blocks off. The wrong name "gong"
        // and a range of 5 both miss, while a plain "bell" reaches the NPC.
        moveTo(310.5, 0.5);
        NpcEntity npc = create("Bell");
        scripts(npc, "{Name:\"Ring\",On:\"SIGNAL\",Arg:\"bell\",Steps:[{Do:\"chat\",Text:\"rung\"}]}");
        moveTo(300.5, 0.5);  // 10 blocks away
        assertFalse(typed("/fnpc signal gong", "tick 2").contains("rung"));
        assertFalse(typed("/fnpc signal bell 5", "tick 2").contains("rung"));
        assertTrue(typed("/fnpc signal bell", "tick 2").contains("<Bell> rung"));
    }

    @Test
    void debugNamesTheSelectedNpcBeforeANearerOneAndSaysWhenNoneIsNear() {
        // Far is made at x 200.5 and Near at 206.5. The select at 200.5 picks Far, and debug typed
        // while the player stands by Near must still report Far.
        moveTo(200.5, 0.5);
        create("Far");
        moveTo(206.5, 0.5);
        create("Near");
        moveTo(200.5, 0.5);
        typed("/fnpc select");  // the nearest: Far
        moveTo(206.5, 0.5);
        String said = typed("/fnpc debug");
        assertTrue(said.contains("== Far ==") && !said.contains("== Near =="), said);

        typed("/fnpc remove");  // no living selection left
        // Near still exists at 206.5, so this move has to put the player out of debug's reach of
        // it.
        moveTo(400.5, 0.5);
        assertTrue(typed("/fnpc debug").contains(Component.translatable("msg.forbiddennpc.none_near").getString()));
    }
}
