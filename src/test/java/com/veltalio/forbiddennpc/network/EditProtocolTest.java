package com.veltalio.forbiddennpc.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcPresets;
import com.veltalio.forbiddennpc.client.screen.CodeScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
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

    /** Replaces the code view's text with the player's clipboard and applies it (ctrl+s). */
    private void paste(String text) {
        h.mc.keyboardHandler.setClipboard(text);
        h.key("ctrl+a");
        h.key("ctrl+v");
        h.key("ctrl+s");
        h.tick(2);
    }
}
