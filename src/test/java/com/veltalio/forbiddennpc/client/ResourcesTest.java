package com.veltalio.forbiddennpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.client.shop.ElementFx;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.BubblePayload;
import com.veltalio.forbiddennpc.network.OpenDialogPayload;
import host.ExampleHost;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.gui.Font;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's shipped resources are found by the host's resource loading where the mod asks for them. */
class ResourcesTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
        h.walk(0.5, 0, 0.5);
        ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        h.mc.getTimer().setPartialTick(0f);
    }

    @Test
    void shaderTexturesAndFontOfTheModAreFound() throws Exception {
        assertNotNull(ElementFx.SHADER, "the filter shader is set only when shaders/core/filter.json is read");

        h.command("/fnpc create Shade");
        npc = NpcSelection.get(h.player);

        // A dialog in each textured theme; behind it the world renderer draws the NPC with its mood on the face
        // layer and a speech bubble holding an emote (bubble font, emote texture).
        PacketDistributor.sendToPlayer(h.player, new BubblePayload(npc.getId(), "Hello [:heart:]", 60));
        NpcDialog dialog = new NpcDialog();
        NpcDialog.Node node = new NpcDialog.Node();
        node.text = "Hi";
        node.mood = "happy";
        node.answers.add(new NpcDialog.Answer());
        node.answers.get(0).text = "Bye";
        dialog.nodes.add(node);
        h.mc.getTimer().setPartialTick(1f);   // frames a tick after the bubble came, so it has faded in
        for (String theme : List.of("parchment", "wood", "stone", "glass", "royal")) {
            CompoundTag tag = dialog.save();
            tag.putString("Theme", theme);
            PacketDistributor.sendToPlayer(h.player, new OpenDialogPayload(npc.getId(), tag));
            h.tick(10);
            assertInstanceOf(DialogScreen.class, h.mc.screen);
        }
        h.mc.setScreen(null);

        // The walk-along ghost: a path of two points, the wand held, shift + right click on the sky enters PATH mode.
        h.walk(3.5, 0, 0.5);
        h.command("/fnpc path here");
        h.walk(3.5, 0, 4.5);
        h.command("/fnpc path here");
        h.give("forbiddennpc:npc_wand", 1);
        h.look(h.client.getX() + 40, h.client.getY() + 40, h.client.getZ());
        h.tick(6);
        h.click(true, true);
        h.tick(2);
        assertNotNull(GhostPreview.entity(), "the ghost is placed and drawn by the world stage");
        h.frame(null);

        List<ResourceLocation> missing = Stream.concat(h.mc.getTextureManager().missing().stream(), Font.missing().stream())
                .filter(id -> id.getNamespace().equals("forbiddennpc")).toList();
        assertEquals(List.of(), missing);
    }
}
