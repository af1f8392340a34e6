/*
 * Writes a one-cube Blockbench model into the mod's models folder, creates an NPC to render it on,
 * and checks that BbModel lists the file, loads it by its name without extension and draws it. A
 * VertexConsumer that records each vertex position stands in for real buffers, so the emitted
 * quads can be counted and their corners compared. The finally block discards the NPC and deletes
 * the file, so neither outlasts the test.
 */
package com.veltalio.forbiddennpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BbModelTest {
    final ExampleHost h = ExampleHost.start();

    @Test
    void aBlockbenchFileInTheModelsFolderIsListedLoadedAndDrawn() throws Exception {
        // A random suffix makes a file name no earlier run can have left behind, so list and get
        // see only this model.
        String name = "t3_" + UUID.randomUUID().toString().substring(0, 8);
        // The folder is resolved through ModFolders, the same place BbModel.list reads from; list
        // reports file names with the .bbmodel extension.
        Path file = ModFolders.get("models").resolve(name + ".bbmodel");
        // One cube placed by a "Head" group; its bottom face has no texture and is not drawn.
        Files.writeString(file, """
                {"resolution": {"width": 16, "height": 16},
                 "elements": [{"uuid": "c1", "from": [-4, 0, -4], "to": [4, 8, 4], "faces": {
                   "north": {"uv": [0, 0, 8, 8], "texture": 0}, "south": {"uv": [0, 0, 8, 8], "texture": 0},
                   "east": {"uv": [0, 0, 8, 8], "texture": 0}, "west": {"uv": [0, 0, 8, 8], "texture": 0},
                   "up": {"uv": [0, 0, 8, 8], "texture": 0}, "down": {"uv": [0, 0, 8, 8], "texture": null}}}],
                 "outliner": [{"name": "Head", "origin": [0, 8, 0], "rotation": [0, 0, 0], "children": ["c1"]}]}""");
        // render needs an entity to draw for, so an NPC is created and taken from the player's
        // selection.
        h.command("/fnpc create " + name);
        NpcEntity npc = NpcSelection.get(h.player);
        try {
            assertTrue(BbModel.list().contains(name + ".bbmodel"), BbModel.list().toString());
            BbModel model = BbModel.get(name);
            assertNotNull(model);
            List<String> points = new ArrayList<>();
            // Each vertex is stored as an "x,y,z" string so repeated corners compare equal inside
            // a HashSet; returning this keeps chained vertex calls going.
            VertexConsumer counter = new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    points.add(x + "," + y + "," + z);
                    return this;
                }
            };
            // The buffer source hands back the same counter for every render type; 0xF000F0 is the
            // usual full-bright packed light value.
            model.render(npc, 0f, 1f, new PoseStack(), type -> counter, 0xF000F0, 0, -1);
            // Six faces minus the down face, whose texture is null, leaves five; four vertices
            // each gives 5 × 4 = 20.
            assertEquals(20, points.size(), "five textured faces of the one cube, drawn once");
            for (int q = 0; q < 20; q += 4)
                assertEquals(4, new HashSet<>(points.subList(q, q + 4)).size(), "quad " + q / 4 + " has four corners");
            // Across all twenty vertices only eight positions remain, since the five faces share
            // the corners of one box.
            assertEquals(8, new HashSet<>(points).size(), "the cube's eight corners");
            // A name with no matching file gives null rather than an exception.
            assertNull(BbModel.get(name + "_missing"));
        } finally {
            // Runs even when an assertion fails, so the NPC and the model file are removed either
            // way.
            npc.discard();
            Files.deleteIfExists(file);
        }
    }
}
