package com.veltalio.forbiddennpc.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcPresets;
import com.veltalio.forbiddennpc.client.screen.CodeScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The editor's requests, sent as the client's editor sends them (through the edit payload's codec). */
class EditProtocolTest {
    final ExampleHost h = ExampleHost.start();
    final List<NpcEntity> made = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        made.forEach(NpcEntity::discard);
    }

    private NpcEntity create(String name) {
        h.command("/fnpc create " + name);
        made.add(NpcSelection.get(h.player));
        return NpcSelection.get(h.player);
    }

    private void edit(NpcEntity npc, String key, Tag value) {
        CompoundTag tag = new CompoundTag();
        tag.put(key, value);
        ClientNpcState.send(npc.getId(), tag);
        h.tick(12);   // edits closer than 10 ticks make one undo step
    }

    @Test
    void anEditIsUndoneThenRedone() {
        NpcEntity npc = create("Before");
        edit(npc, "Name", StringTag.valueOf("After"));
        assertEquals("After", npc.getRawName());
        edit(npc, "Undo", ByteTag.valueOf(true));
        assertEquals("Before", npc.getRawName());
        edit(npc, "Redo", ByteTag.valueOf(true));
        assertEquals("After", npc.getRawName());
    }

    @Test
    void aPresetExportedToTheClientsFolderImportsIntoAnotherNpc() {
        NpcEntity smith = create("Smith");
        h.command("/fnpc greeting Hammer time");
        edit(smith, "ExportPreset", StringTag.valueOf("ProtocolSmith"));
        CompoundTag preset = NpcPresets.load("ProtocolSmith");
        NpcPresets.delete("ProtocolSmith");
        assertNotNull(preset, "the server's preset is written on the client");

        NpcEntity blank = create("Blank");
        edit(blank, "ImportPreset", preset);
        assertEquals("Smith", blank.getRawName());
        assertEquals("Hammer time", blank.getGreeting());
    }

    /** A file put in the presets folder by hand keeps its own name, though save() would clean it to "Guard 1". */
    @Test
    void aPresetDroppedInByHandIsLoadedAndDeletedFromTheEditorsList() throws IOException {
        NpcEntity npc = create("Warden");
        edit(npc, "ExportPreset", StringTag.valueOf("ProtocolWarden"));
        Path dropped = NpcPresets.folder().resolve("Guard (1).nbt"), other = NpcPresets.folder().resolve("Guard 1.nbt");
        Files.move(NpcPresets.folder().resolve("ProtocolWarden.nbt"), dropped);
        edit(npc, "Name", StringTag.valueOf("Sentry"));
        edit(npc, "ExportPreset", StringTag.valueOf("Guard 1"));
        try {
            edit(npc, "Open", IntTag.valueOf(1));   // as the NPC list's "edit" does
            click(listed(Component.translatable("gui.forbiddennpc.cat.tools").getString()), "");
            click(listed("Guard (1)"), "");
            h.tick(4);
            assertEquals("Warden", npc.getRawName());
            int row = listed("Guard (1)").getY();
            click(h.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.visible
                    && w.getMessage().getString().equals("\u2715") && w.getY() == row).map(AbstractWidget.class::cast)
                    .findFirst().orElseThrow(), "shift");
            assertFalse(Files.exists(dropped));
            assertTrue(Files.exists(other), "the preset the cleaned name points at is left alone");
        } finally {
            Files.deleteIfExists(dropped);
            Files.deleteIfExists(other);
        }
    }

    /** Scrolls the open screen until the widget showing text is in its upper half. */
    private AbstractWidget listed(String text) {
        h.scroll(40, h.mc.screen.width / 2.0, h.mc.screen.height / 2.0, "");
        h.tick(20);
        for (int i = 0; i < 40; i++) {
            for (var c : h.mc.screen.children())
                if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().strip().equals(text)
                        && w.getY() < h.mc.screen.height / 2) return w;
            h.scroll(-1, h.mc.screen.width / 2.0, h.mc.screen.height / 2.0, "");
            h.tick(10);   // the scroll eases in frame by frame
        }
        return fail("no " + text + " in " + h.screenText());
    }

    private void click(AbstractWidget w, String mods) {
        h.clickScreen(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, mods);
    }

    @Test
    void theCodeViewAppliesChangedCodeAndRefusesASyntaxError() {
        NpcEntity npc = create("Coder");
        edit(npc, "Select", ByteTag.valueOf(true));
        CodeScreen.open(null);   // as the editor's "open code" button does
        h.tick(1);
        assertInstanceOf(CodeScreen.class, h.mc.screen);
        h.key("ctrl+a");
        h.key("ctrl+c");
        String code = h.mc.keyboardHandler.getClipboard();
        assertTrue(code.contains("\"Coder\""), code);

        paste(code.replace("\"Coder\"", "\"Coded\""));
        assertEquals("Coded", npc.getRawName());
        String broken = code.replace("\"Coder\"", "\"Broken\"");
        paste(broken.substring(0, broken.lastIndexOf('}')));   // the last brace gone
        assertEquals("Coded", npc.getRawName());
    }

    /** A find match left past the end of its shortened line, and an Hour too long for an int, are both taken in stride. */
    @Test
    void theCodeViewSurvivesAStaleFindMatchAndAnHourPastAnInt() {
        NpcEntity npc = create("Coder");
        edit(npc, "Select", ByteTag.valueOf(true));
        CodeScreen.open(null);
        h.tick(1);
        h.key("ctrl+a");
        h.key("ctrl+c");
        String code = h.mc.keyboardHandler.getClipboard();
        h.key("ctrl+f");
        h.type("Coder");   // the match is selected
        h.key("ctrl+f");   // back to the text
        h.key("BACKSPACE");
        h.key("shift+HOME");
        h.key("BACKSPACE");   // the line now ends before the match's column; each key paints a frame
        h.key("ctrl+f");
        h.key("ENTER");   // to the next match
        h.key("ESCAPE");   // find closed
        assertInstanceOf(CodeScreen.class, h.mc.screen);

        paste(code.replace("\"Coder\"", "\"Late\"").replace("Schedule: {Entries: []}", "Schedule: {Entries: [{Hour: 99999999999}]}"));
        assertEquals("Coder", npc.getRawName(), "the out of range hour blocks the apply");
    }

    /** Replaces the code view's text with the player's clipboard and applies it (ctrl+s). */
    private void paste(String text) {
        h.mc.keyboardHandler.setClipboard(text);
        h.key("ctrl+a");
        h.key("ctrl+v");
        h.key("ctrl+s");
        h.tick(2);
    }
}
