/*
 * Checks NpcDialog's NBT save and load round trip, the clamping and fallbacks that load applies,
 * and that copy detaches every nested list and the design tag. sample builds two nodes, one rule,
 * a fully set answer and a blank answer, so that both set values and defaults pass through save
 * and load.
 */
package com.veltalio.forbiddennpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class NpcDialogTest {

    private static NpcDialog sample() {
        NpcDialog d = new NpcDialog();
        d.style = NpcDialog.Style.CINEMATIC;
        d.requires = "tag:guard";
        d.design.putInt("W", 200);
        NpcDialog.Node start = new NpcDialog.Node();
        start.id = "start";
        start.text = "Hello {player}";
        start.px = 10;
        start.py = 20;
        NpcDialog.Answer buy = new NpcDialog.Answer();
        buy.text = "Buy";
        buy.target = "trade";
        buy.command = "give @p minecraft:bread";
        buy.needItem = "minecraft:diamond";
        buy.needCount = 3;
        buy.take = false;
        start.answers.add(buy);
        // The blank answer is expected to load back with the target "end".
        start.answers.add(new NpcDialog.Answer());
        d.nodes.add(start);
        NpcDialog.Node k2 = new NpcDialog.Node();
        k2.id = "k2";
        // No position is set on k2, and it loads back with px -1.
        d.nodes.add(k2);
        d.rules.add(new NpcDialog.Rule("flag:met", "k2"));
        return d;
    }

    @Test
    void saveAndLoadKeepNodesAnswersAndRules() {
        CompoundTag tag = sample().save();
        // The command is saved under "Cmd". The 10 passed to getList is the compound tag type id.
        assertEquals("give @p minecraft:bread",
                tag.getList("Nodes", 10).getCompound(0).getList("Answers", 10).getCompound(0).getString("Cmd"));

        NpcDialog back = new NpcDialog();
        back.load(tag);
        // Equal saved tags show that load followed by save loses nothing.
        assertEquals(tag, back.save());
        NpcDialog.Answer buy = back.nodes.get(0).answers.get(0);
        assertEquals("give @p minecraft:bread", buy.command);
        assertEquals(3, buy.needCount);
        assertFalse(buy.take);
        assertEquals("end", back.nodes.get(0).answers.get(1).target);
        assertEquals(10, back.nodes.get(0).px);
        assertEquals(-1, back.nodes.get(1).px);
        assertEquals("flag:met", back.rules.get(0).condition);
        assertEquals("k2", back.rules.get(0).node);
        assertEquals(NpcDialog.Style.CINEMATIC, back.style);
    }

    @Test
    void loadClampsRangesAndFallsBackOnUnknownNames() {
        CompoundTag tag = new CompoundTag();
        // The unknown style falls back to WINDOW, Range 500 clamps to 32, Zoom 0 rises to 0.3, and
        // AnswerStyle TEXT turns buttons off.
        tag.putString("Style", "HOLOGRAM");
        tag.putInt("Range", 500);
        tag.putFloat("Zoom", 0.0F);
        tag.putString("AnswerStyle", "TEXT");
        NpcDialog d = sample();
        // Loading into the filled sample leaves no nodes and no rules, so load replaces those
        // lists rather than merging into them.
        d.load(tag);
        assertEquals(NpcDialog.Style.WINDOW, d.style);
        assertEquals(32, d.range);
        assertEquals(0.3F, d.zoom);
        assertFalse(d.buttons);
        assertEquals(0, d.nodes.size());
        assertEquals(0, d.rules.size());
    }

    @Test
    void copyIsDeep() {
        NpcDialog d = sample();
        NpcDialog c = d.copy();
        // Each nested level of the copy is changed, and the original must keep its two answers,
        // its command, its rule target and W 200.
        c.nodes.get(0).answers.get(0).command = "kill @s";
        c.nodes.get(0).answers.clear();
        c.rules.get(0).node = "start";
        c.design.putInt("W", 1);
        assertEquals(2, d.nodes.get(0).answers.size());
        assertEquals("give @p minecraft:bread", d.nodes.get(0).answers.get(0).command);
        assertEquals("k2", d.rules.get(0).node);
        assertEquals(200, d.design.getInt("W"));
    }
}
