/*
 * Drives the NPC list, backup, history, conversation and wand place-menu screens through the
 * example host. NPCs are made with the /fnpc create command, editor requests go through
 * ClientNpcState, and widgets are found by the start of their visible text and clicked at their
 * centre. Each NPC a test makes is collected in made and discarded after the test, when the screen
 * is also closed. Assertions read the NpcEntity directly, so each one checks that a click on the
 * client reached the entity.
 */
package com.veltalio.forbiddennpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The NPC list, backup and history screens: each lists what the server sent, and a row acts. */
class ListScreensTest {
    final ExampleHost h = ExampleHost.start();
    /**
     * Every NPC that create makes is collected here so that cleanUp can discard them, even after a
     * failed assertion.
     */
    final List<NpcEntity> made = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        made.forEach(NpcEntity::discard);
    }

    private NpcEntity create(String name) {
        // The command leaves the new NPC selected for the player, which is how NpcSelection finds
        // it on the next line.
        h.command("/fnpc create " + name);
        made.add(NpcSelection.get(h.player));
        return NpcSelection.get(h.player);
    }

    /** Sends one editor request for the NPC, as the editor's buttons do. */
    private void edit(NpcEntity npc, String snbt) throws Exception {
        // The SNBT is parsed into a compound and sent under the NPC's entity id; a malformed
        // string throws from parseTag before anything is sent.
        ClientNpcState.send(npc.getId(), TagParser.parseTag(snbt));
        h.tick(12);   // edits closer than 10 ticks make one undo step
    }

    /** The visible rows of the open screen whose text starts with a prefix. */
    private List<AbstractWidget> rows(String prefix) {
        List<AbstractWidget> out = new ArrayList<>();
        // Only visible AbstractWidget children count, so hidden rows are skipped; an empty prefix
        // matches every visible widget.
        for (var c : h.mc.screen.children())
            if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith(prefix)) out.add(w);
        return out;
    }

    private void click(AbstractWidget w) {
        h.clickScreen(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    @Test
    void theNpcListShowsTheNpcsAroundAndARowOpensThatNpc() {
        // Every NPC within 256 blocks is discarded first, so the list holds just the two made here
        // and the count of 2 is exact.
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(256)).forEach(NpcEntity::discard);
        NpcEntity first = create("Listed One");
        create("Listed Two");
        // One tick lets the server's reply arrive and open NpcListScreen.
        ClientNpcState.requestList();
        h.tick(1);
        assertInstanceOf(NpcListScreen.class, h.mc.screen);
        assertEquals(2, rows("Listed ").size(), h.screenText());

        click(rows("Listed One").get(0));
        assertSame(first, NpcSelection.get(h.player));
        assertInstanceOf(NpcScreen.class, h.mc.screen);
        assertEquals(first.getId(), ClientNpcState.selectedId);
    }

    @Test
    void theBackupScreenListsTheBackupAndASecondClickRestoresIt() throws Exception {
        NpcEntity npc = create("Backed");
        edit(npc, "{Dialog:{Nodes:[{Id:\"start\",Text:\"Hi\"}]}}");   // a dialog overwrites: a backup first
        edit(npc, "{ListBackups:1b}");
        assertInstanceOf(BackupScreen.class, h.mc.screen);
        List<AbstractWidget> backups = rows("");
        // Backup rows are told apart from the screen's other widgets by their " KB" size suffix.
        backups.removeIf(w -> !w.getMessage().getString().endsWith(" KB"));
        assertEquals(1, backups.size(), h.screenText());

        click(backups.get(0));   // asks to confirm
        click(backups.get(0));
        // The only backup was taken before the dialog was written, so restoring it leaves the
        // dialog empty.
        assertTrue(npc.getDialog().isEmpty(), "the backup from before the dialog");
    }

    @Test
    void theHistoryScreenListsTheStepsAndARowUndoesBackToIt() throws Exception {
        NpcEntity npc = create("Historic");
        edit(npc, "{Name:\"Renamed\"}");
        edit(npc, "{Greeting:\"Hello\"}");
        edit(npc, "{History:1b}");
        assertInstanceOf(HistoryScreen.class, h.mc.screen);
        // Undo rows start with the ↶ arrow and are listed newest first.
        List<AbstractWidget> steps = rows("↶ ");
        assertEquals(2, steps.size(), h.screenText());   // newest first
        assertTrue(steps.get(0).getMessage().getString().contains(Component.translatable("gui.forbiddennpc.hist.other", "Greeting").getString()));
        assertTrue(steps.get(1).getMessage().getString().contains(Component.translatable("gui.forbiddennpc.hist.other", "Name").getString()));

        // Clicking the older step, the rename, undoes back past both edits: the name returns and
        // the greeting is gone.
        click(steps.get(1));
        assertEquals("Historic", npc.getRawName());
        assertNotEquals("Hello", npc.getGreeting());
    }

    @Test
    void aConversationOnASignalKeepsItsOnceToggle() {
        create("Talk Partner");
        NpcEntity npc = create("Talker");   // selected, with its partner near
        h.mc.setScreen(new ConvoScreen(null, -1));
        String signal = Component.translatable("gui.forbiddennpc.convo.when.signal").getString();
        // Each click moves the trigger row to its next choice; the loop stops as soon as it shows
        // the signal choice, giving up after 9 clicks.
        for (int i = 0; i < 9 && !rows("⚡ ").get(0).getMessage().getString().contains(signal); i++) click(rows("⚡ ").get(0));
        assertTrue(rows("⚡ ").get(0).getMessage().getString().contains(signal), h.screenText());
        String once = Component.translatable("gui.forbiddennpc.convo.once").getString();
        // The once toggle shows ✖ when off and ✔ when on; it is clicked only when off, so the test
        // holds whatever the default is.
        if (rows("✖ " + once).size() == 1) click(rows("✖ " + once).get(0));
        assertEquals(1, rows("✔ " + once).size(), h.screenText());

        // One tick after Save lets the server store the script before it is read.
        click(rows(Component.translatable("gui.forbiddennpc.convo.save").getString()).get(0));
        h.tick(1);
        assertEquals(1, npc.scripts().list.size());
        assertEquals(NpcScripts.On.SIGNAL, npc.scripts().list.get(0).on);
        assertTrue(npc.scripts().list.get(0).once);
    }

    /** The wand's place menu on a block: a dialog's answers past the rows that fit are reached with the wheel. */
    @Test
    void theWandsPlaceMenuScrollsALongAnswerListToItsLastAnswerAndBack() throws Exception {
        NpcEntity npc = create("Answerer");
        StringBuilder answers = new StringBuilder();
        // Builds twelve answer compounds, "Answer 1" to "Answer 12", with commas only between
        // them.
        for (int i = 1; i <= 12; i++) answers.append(i > 1 ? "," : "").append("{Text:\"Answer ").append(i).append("\"}");
        edit(npc, "{Dialog:{Nodes:[{Id:\"start\",Text:\"Hi\",Answers:[" + answers + "]}]}}");
        h.give("forbiddennpc:npc_wand", 1);
        var start = h.client.position();
        h.walk(start.x + 2, start.y, start.z);   // out of the NPC, which stands where it was made
        h.look(start.x + 4, start.y, start.z);   // a ground block
        h.tick(10);   // the wand's click cooldown
        h.click(true, false);
        assertInstanceOf(PlaceMenuScreen.class, h.mc.screen);
        String spot = Component.translatable("gui.forbiddennpc.place.answer_spot").getString();
        String last = "#1 \u203A Answer 12";
        click(rows(spot).get(0));   // 12 answers and Back, 8 rows fit
        // Ten notches down bring the last answer into view: 13 rows with 8 visible leave 5 below.
        for (int i = 0; i < 10; i++) h.scroll(-1, 200, 120, "");
        assertEquals(1, rows(last).size(), h.screenText());
        click(rows(Component.translatable("gui.forbiddennpc.place.back").getString()).get(0));
        // Back returns to the main menu, where the spot row shows again and can be opened a second
        // time.
        assertEquals(1, rows(spot).size(), "back in the main menu: " + h.screenText());

        click(rows(spot).get(0));
        for (int i = 0; i < 10; i++) h.scroll(-1, 200, 120, "");
        click(rows(last).get(0));
        // Answer 12 sits at index 11, and its errand holds the looked-at block.
        assertTrue(npc.getDialog().nodes.get(0).answers.get(11).errand.isSet(), "the last answer got this spot");
        // The player is walked back to where it started, so later tests begin from the same place.
        h.walk(start.x, start.y, start.z);
    }
}
