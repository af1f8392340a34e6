package com.veltalio.forbiddennpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ClientQuests;
import com.veltalio.forbiddennpc.client.NpcPresets;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.server.NpcFiles;
import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NpcScreenTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
    }

    /** Creates an NPC, aims the wand at it and right clicks, as the player opens its editor. */
    private NpcScreen openEditor() {
        return openEditor("T3" + UUID.randomUUID().toString().substring(0, 6));
    }

    private NpcScreen openEditor(String name) {
        h.mc.setScreen(null);
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create " + name);
        npc = NpcSelection.get(h.player);
        h.give("forbiddennpc:npc_wand", 1);
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        h.tick(6);   // the wand's click cooldown
        h.click(true, false);
        h.tick(2);
        return assertInstanceOf(NpcScreen.class, h.mc.screen, h.screenText());
    }

    /** The visible widget whose text is the translation of key. */
    private AbstractWidget widget(String key) {
        String text = Component.translatable(key).getString();
        for (var c : h.mc.screen.children())
            if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().strip().equals(text)) return w;
        return fail("no " + text + " in " + h.screenText());
    }

    private EditBox box(String key) {
        String text = Component.translatable(key).getString();
        return (EditBox) h.mc.screen.children().stream()
                .filter(c -> c instanceof EditBox b && b.getMessage().getString().equals(text)).findFirst().orElseThrow();
    }

    /** The lock fields are advanced options: simple mode (the default of a new player) hides them. */
    private void advanced() {
        String simple = "\u2610 " + Component.translatable("gui.forbiddennpc.advanced").getString();
        h.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(simple))
                .findFirst().ifPresent(c -> h.clickScreen(((AbstractWidget) c).getX() + 4, ((AbstractWidget) c).getY() + 4));
    }

    /** Scrolls to the top (a tab keeps its scroll), then down a notch at a time until that widget sits in the upper half. */
    private void scrollTo(String key) {
        String text = Component.translatable(key).getString();
        h.scroll(40, h.mc.screen.width / 2.0, h.mc.screen.height / 2.0, "");
        h.tick(20);
        for (int i = 0; i < 40 && h.mc.screen.children().stream().noneMatch(c -> c instanceof AbstractWidget w && w.visible
                && w.getMessage().getString().strip().equals(text) && w.getY() < h.mc.screen.height / 2); i++) {
            h.scroll(-1, h.mc.screen.width / 2.0, h.mc.screen.height / 2.0, "");
            h.tick(10);   // the scroll eases in frame by frame
        }
    }

    private void press(String key) {
        AbstractWidget w = widget(key);
        h.clickScreen(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    @Test
    void theWandOnAnNpcOpensItsEditorInEnglish() {
        openEditor();
        assertEquals(npc.getId(), ClientNpcState.selectedId);
        assertEquals(npc.getRawName(), ClientNpcState.data.getString("Name"));
        for (var c : h.mc.screen.children())
            if (c instanceof AbstractWidget w)
                assertFalse(w.getMessage().getString().startsWith("gui.forbiddennpc."), w.getMessage().getString());
    }

    /** The home tab offers the ready-made NPCs only to an untouched NPC: no trade yet, and a shop's settings as saved. */
    @Test
    void theEditorSeesTheNpcsTradesAndStallSettingsAsSaved() {
        String blacksmith = Component.translatable("ready.forbiddennpc.blacksmith.name").getString();
        openEditor("NPC");
        press("gui.forbiddennpc.cat.home");
        assertTrue(h.screenText().contains(blacksmith), h.screenText());
        npc.getTrades().entries.get(0).result = new ItemStack(Items.BREAD);
        npc.getTrades().entries.get(0).costA = new ItemStack(Items.EMERALD);
        npc.getTrades().packAuto = false;
        npc.getTrades().outStyle = NpcTrades.Stand.OUT_STYLES[NpcTrades.Stand.OUT_STYLES.length - 1];
        h.mc.setScreen(null);
        h.tick(6);   // the wand's click cooldown
        h.click(true, false);
        h.tick(2);
        assertInstanceOf(NpcScreen.class, h.mc.screen);
        assertFalse(h.screenText().contains(blacksmith), h.screenText());
        assertFalse(ClientNpcState.data.getBoolean("StallPackAuto"));
        assertEquals(npc.getTrades().outStyle, ClientNpcState.data.getString("StallOutStyle"));
    }

    @Test
    void aLifePresetBecomesTheNpcsSchedule() {
        openEditor();
        press("gui.forbiddennpc.cat.behavior");
        press("gui.forbiddennpc.tab.life");
        press("gui.forbiddennpc.life.preset.guard");
        h.tick(2);
        assertEquals(List.of("6:0 PATH ", "12:0 SIT eat", "13:0 PATH ", "20:0 STAND guard"),
                npc.getSchedule().entries.stream().map(e -> e.hour + ":" + e.minute + " " + e.kind + " " + e.anim).toList());
    }

    @Test
    void questsAddedOnTheMissionsTabReachTheQuestBookAndALinkPickedShowsAtOnce() {
        openEditor();
        press("gui.forbiddennpc.cat.talk");
        press("gui.forbiddennpc.tab.missions");
        String ok = Component.translatable("gui.forbiddennpc.tip.ok").getString();   // the tab's tip covers the lower rows
        h.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(ok))
                .findFirst().ifPresent(c -> press("gui.forbiddennpc.tip.ok"));
        press("gui.forbiddennpc.quest.add");
        String title = Component.translatable("gui.forbiddennpc.quest.new_title", 1).getString();
        AbstractWidget header = (AbstractWidget) h.mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().startsWith(title)).findFirst().orElseThrow();
        h.clickScreen(header.getX() + 20, header.getY() + 10);   // the new quest's header: folds its editor away
        press("gui.forbiddennpc.quest.add");
        scrollTo("gui.forbiddennpc.quest.add_req");   // down to q2's editor
        press("gui.forbiddennpc.quest.add_req");   // the link picker asks for the book
        h.tick(2);
        assertInstanceOf(QuestLinkScreen.class, h.mc.screen);
        assertTrue(ClientQuests.BOOK.keySet().containsAll(List.of(npc.getUUID() + "/q1", npc.getUUID() + "/q2")),
                ClientQuests.BOOK.keySet().toString());
        AbstractWidget q1 = (AbstractWidget) h.mc.screen.children().stream()   // q1 is offered to q2
                .filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().contains(npc.getRawName())).findFirst().orElseThrow();
        h.clickScreen(q1.getX() + 20, q1.getY() + 9);
        String after = Component.translatable("gui.forbiddennpc.quest.after", "").getString().strip();
        assertTrue(h.screenText().contains(after), h.screenText());   // the editor shows the pick at once
    }

    @Test
    void writeNowWritesTheFilesWithoutAnUndoStep() {
        openEditor();
        press("gui.forbiddennpc.cat.tools");
        scrollTo("gui.forbiddennpc.files.button");
        press("gui.forbiddennpc.files.button");
        int steps = npc.historyList().size();
        press("gui.forbiddennpc.files.write_now");
        h.tick(2);
        assertTrue(Files.exists(NpcFiles.root(h.server).resolve(NpcFiles.folder(npc.getRawName(), npc.getUUID()))));
        assertEquals(steps, npc.historyList().size(), npc.historyList().toString());
    }

    /** A preset that packs to more than the 4 MiB the server joins, in fewer than 180 parts of 24,000 bytes. */
    @Test
    void aPresetTooBigForTheServerIsRefusedWithAWord() {
        byte[] noise = new byte[4_250_000];
        new Random(5).nextBytes(noise);   // random bytes pack to as many
        CompoundTag big = new CompoundTag();
        big.putByteArray("Noise", noise);
        NpcPresets.save("T5huge", big);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        try {
            openEditor();
            press("gui.forbiddennpc.cat.tools");
            scrollTo("T5huge");
            System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
            press("T5huge");
        } finally {
            System.setOut(out);
            NpcPresets.delete("T5huge");
        }
        assertTrue(seen.toString(StandardCharsets.UTF_8).contains(Component.translatable("msg.forbiddennpc.too_big").getString()));
    }

    /** The host's FTB Quests book holds one quest, 0000000000001A2B. */
    @Test
    void aQuestPickedWithTheStarShowsInTheLockField() {
        openEditor();
        press("gui.forbiddennpc.cat.talk");
        press("gui.forbiddennpc.tab.dialog");
        advanced();
        scrollTo("gui.forbiddennpc.dialog.requires");
        EditBox requires = box("gui.forbiddennpc.dialog.requires");
        h.clickScreen(requires.getX() + 4, requires.getY() + 4);
        h.type("tag:vip");
        press("★");
        EditBox search = assertInstanceOf(QuestPickerScreen.class, h.mc.screen).children().stream()
                .filter(c -> c instanceof EditBox).map(c -> (EditBox) c).findFirst().orElseThrow();
        h.clickScreen(search.getX() + 10, search.getY() + 32);   // the first row, under the search
        assertEquals("tag:vip quest:0000000000001A2B", box("gui.forbiddennpc.dialog.requires").getValue());
    }

    @Test
    void theDialogLockTypedInTheEditorReachesTheNpcOnClose() {
        openEditor();
        press("gui.forbiddennpc.cat.talk");
        press("gui.forbiddennpc.tab.dialog");
        advanced();
        EditBox requires = box("gui.forbiddennpc.dialog.requires");
        for (int i = 0; i < 200 && (!requires.visible || requires.getY() > h.mc.screen.height / 2); i++) {
            h.scroll(-1, h.mc.screen.width / 2.0, h.mc.screen.height / 2.0, "");   // the scroll eases in frame by frame
        }
        h.tick(20);
        for (String key : List.of("gui.forbiddennpc.dialog.requires", "gui.forbiddennpc.dialog.locked_text")) {
            EditBox b = box(key);
            h.clickScreen(b.getX() + 4, b.getY() + b.getHeight() / 2.0);
            h.type(key.endsWith("requires") ? "quest:00000000000000T3" : "Not yet");
        }
        h.key("ESCAPE");
        assertNull(h.mc.screen);
        h.tick(2);
        assertEquals("quest:00000000000000T3", npc.getDialog().requires);
        assertEquals("Not yet", npc.getDialog().lockedText);
    }

    @Test
    void searchingAWordOfTheStallTabDrawsItsHit() {
        NpcScreen screen = openEditor();
        EditBox search = box("gui.forbiddennpc.search");
        h.clickScreen(search.getX() + 4, search.getY() + 4);
        String word = Component.translatable("gui.forbiddennpc.tab.stall").getString();
        assertDoesNotThrow(() -> {
            h.type(word);
            h.frame(null);
        });
        assertTrue(h.screenText().contains("[" + word + "]"), h.screenText());   // the popup lists the stall tab's hits
        assertSame(screen, h.mc.screen);
        // The search is kept for the next editor; clear it as the player would.
        h.key("ctrl+a");
        h.key("BACKSPACE");
        assertFalse(h.screenText().contains("[" + word + "]"), h.screenText());
    }

    /** Typing in the search box builds every tab dry; a pose control moved afterwards still sends the edited pose. */
    @Test
    void aPoseControlMovedAfterASearchReachesTheNpc() {
        openEditor();
        search("zz");   // the session's first search asks for the quest book, whose reply rebuilds the editor
        search("");
        press("gui.forbiddennpc.cat.look");
        advanced();
        press("gui.forbiddennpc.tab.pose");
        search("zz");
        search("");
        CompoundTag before = npc.getBasePose().save();
        AbstractWidget turnX = (AbstractWidget) h.mc.screen.children().stream()
                .filter(c -> c instanceof ValueSlider).findFirst().orElseThrow();   // the pose editor's Turn X
        h.clickScreen(turnX.getX() + 8, turnX.getY() + turnX.getHeight() / 2.0);
        h.tick(2);
        assertNotEquals(before, npc.getBasePose().save());
    }

    /** The Tools tab's Paste of a behavior, closed at once, leaves the pasted busy text, not this editor's old one. */
    @Test
    void aBehaviorPastedOnTheToolsTabOutlastsEscape() {
        openEditor();
        npc.getBehavior().busyText = "Busy at the forge";
        clipboard("gui.forbiddennpc.copy.copy");
        openEditor();   // another NPC
        clipboard("gui.forbiddennpc.copy.paste");
        h.tick(2);
        h.key("ESCAPE");
        h.tick(2);
        assertEquals("Busy at the forge", npc.getBehavior().busyText);
    }

    /** On the Tools tab, sets the copy/paste row's part to the behavior and presses that row's button. */
    private void clipboard(String key) {
        press("gui.forbiddennpc.cat.tools");
        scrollTo("gui.forbiddennpc.copy.paste");   // another Copy sits higher up: the row is found by its Paste
        int row = widget("gui.forbiddennpc.copy.paste").getY();
        String text = Component.translatable(key).getString();
        List<AbstractWidget> inRow = h.mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.getY() == row).map(c -> (AbstractWidget) c).toList();
        FlatCycle<?> part = (FlatCycle<?>) inRow.stream().filter(w -> w instanceof FlatCycle).findFirst().orElseThrow();
        for (int i = 0; i < 5 && !"behavior".equals(part.getValue()); i++)
            h.clickScreen(part.getX() + part.getWidth() - 4, part.getY() + 4);
        AbstractWidget button = inRow.stream().filter(w -> w.getMessage().getString().equals(text)).findFirst().orElseThrow();
        h.clickScreen(button.getX() + 4, button.getY() + 4);
    }

    /** Clicks the editor's search box and replaces its text. */
    private void search(String text) {
        EditBox search = box("gui.forbiddennpc.search");
        h.clickScreen(search.getX() + 4, search.getY() + 4);
        h.key("ctrl+a");
        h.key("BACKSPACE");
        h.type(text);
        h.tick(2);
    }
}
