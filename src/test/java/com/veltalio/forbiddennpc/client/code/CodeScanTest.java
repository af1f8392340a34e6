/*
 * Tests CodeScan, which finds each key in SNBT-like text with its dotted context path and pairs
 * brackets by index, and its static at lookup of what lies under a caret. It also tests
 * CodeSchema's resolution of a context path to a Ctx, with its key lookup and spelling
 * suggestions. The last test joins the two: text saved by NpcDialog is scanned, and every key
 * whose context the schema resolves must be known there.
 */
package com.veltalio.forbiddennpc.client.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import java.util.List;
import org.junit.jupiter.api.Test;

class CodeScanTest {
    /**
     * Nested compounds and lists, plus a single-quoted Cmd value that holds double quotes, so the
     * scan must skip quoted text; Pos sits at the root.
     */
    static final String CODE = "{Npc:{Dialog:{Nodes:[{Id:\"a\",Answers:[{Text:\"hi\",Cmd:'say \"x\"'}]}]}},Pos:[1,2,3]}";

    @Test
    void findsKeysWithTheirContextAndPairsBrackets() {
        CodeScan scan = new CodeScan(CODE);
        CodeScan.KeyRef cmd = scan.keys.stream().filter(k -> k.key().equals("Cmd")).findFirst().orElseThrow();
        // Compound keys are joined with dots, and a key whose value is a list gets "[]", so Cmd
        // inside an answer of a node reads Nodes[] then Answers[].
        assertEquals("Npc.Dialog.Nodes[].Answers[]", cmd.ctx());
        assertEquals(CODE.indexOf("Cmd"), cmd.start());
        // end is one past the key's last character (three letters), and value starts just after
        // the colon.
        assertEquals(cmd.start() + 3, cmd.end());
        assertEquals(cmd.end() + 1, cmd.value());
        assertEquals(List.of("Npc", "Dialog", "Nodes", "Id", "Answers", "Text", "Cmd", "Pos"),
                scan.keys.stream().map(CodeScan.KeyRef::key).toList());
        assertEquals("", scan.keys.get(7).ctx());

        // pair maps an opening bracket's index to its closing index, and the closing one back to
        // the opening one; the outer brace at 0 is closed by the last character.
        assertEquals(CODE.length() - 1, scan.pair[0]);
        int list = CODE.indexOf('[');
        // In "]}]}}" the first ']' closes Answers, and two further on is the ']' closing Nodes,
        // paired with the first '[' in the text.
        assertEquals(list, scan.pair[CODE.indexOf("]}]}}")  + 2]);
        // Index 1 holds a letter, not a bracket, so it pairs with nothing.
        assertEquals(-1, scan.pair[1]);

        // Indices: 0 '{', 4 stray ']', 5 '}', 6 '{', 9 '['.
        CodeScan broken = new CodeScan("{A:1]}{B:[");
        assertEquals(5, broken.pair[0]);   // the stray "]" is skipped
        assertEquals(-1, broken.pair[4]);
        assertEquals(-1, broken.pair[6]);  // never closed
    }

    @Test
    void atTellsKeySpotSiblingsAndValue() {
        String text = "{Npc:{Dialog:{Style:\"CIN\",Nodes:[{Id:\"a\",Text:\"x\"}]}}}";
        // Two characters into the key Text, so the caret is on a key.
        CodeScan.Here key = CodeScan.at(text, text.indexOf("Text") + 2);
        assertEquals("Npc.Dialog.Nodes[]", key.ctx());
        assertTrue(key.keySpot());
        assertEquals(List.of("Id"), List.copyOf(key.siblings()));  // the key under the caret is not its own sibling
        // valueOf names the key whose value holds the caret, so it is null on a key spot.
        assertNull(key.valueOf());

        // Just after CIN, still inside the quoted value of Style.
        CodeScan.Here value = CodeScan.at(text, text.indexOf("CIN") + 3);
        assertEquals("Npc.Dialog", value.ctx());
        assertFalse(value.keySpot());
        assertEquals("Style", value.valueOf());

        assertNull(CodeScan.at(text, text.indexOf("[{") + 1));  // between list elements
        assertNull(CodeScan.at("  {A:1}", 0));                   // before any compound
    }

    @Test
    void schemaResolvesTheMostSpecificContext() {
        // The context path is matched against the schema's patterns, and the Ctx found carries an
        // id.
        assertEquals("ans", CodeSchema.at("Npc.Dialog.Nodes[].Answers[]").id());
        assertEquals("root", CodeSchema.at("").id());
        assertEquals("step", CodeSchema.at("Npc.Scripts[].Steps[].Say[]").id());
        // Both the step and the layer patterns fit; the one with more literal text wins.
        assertEquals("layer", CodeSchema.at("Npc.Scripts[].Steps[].Look.Layers[]").id());
        assertNull(CodeSchema.at("Nowhere.Special"));

        CodeSchema.Ctx dlg = CodeSchema.at("Npc.Dialog");
        assertEquals(CodeSchema.Type.ENUM, dlg.find("Style").type());
        assertTrue(List.of(dlg.find("Style").values()).contains("CINEMATIC"));
        // find is case-sensitive: a lower-case key is not found.
        assertNull(dlg.find("style"));
        assertEquals("Style", CodeSchema.suggest(dlg, "Styl"));
        assertNull(CodeSchema.suggest(dlg, "Stlye"));            // two edits are too many for five letters
        // A difference only in letter case is still suggested.
        assertEquals("Nodes", CodeSchema.suggest(dlg, "nodes"));
        assertNull(CodeSchema.suggest(dlg, "Quux"));
    }

    /** The code view warns on every key the schema does not know: a saved dialog must raise none. */
    @Test
    void everyKeyOfASavedDialogIsKnown() {
        // The fields are filled so that save has them to write, and the scan meets their keys.
        NpcDialog d = new NpcDialog();
        d.requires = "tag:a";
        d.lockedText = "No.";
        d.returnNode = "a";
        d.design.putInt("W", 1);
        NpcDialog.Node node = new NpcDialog.Node();
        node.anim = "wave";
        node.voice = "hi";
        node.mood = "happy";
        node.shot = "close";
        NpcDialog.Answer a = new NpcDialog.Answer();
        a.command = "say x";
        a.condition = "tag:a";
        a.flags = "+met";
        a.needItem = "minecraft:bread";
        a.reply = "ok";
        a.script = "s";
        a.quest = "q";
        a.gesture = "nod";
        node.answers.add(a);
        d.nodes.add(node);
        d.rules.add(new NpcDialog.Rule("tag:a", "a"));

        // Wrapping the saved dialog in Npc and Dialog gives its keys the same context paths the
        // editor sees.
        CodeScan scan = new CodeScan("{Npc:{Dialog:" + d.save() + "}}");
        int checked = 0;
        for (CodeScan.KeyRef ref : scan.keys) {
            CodeSchema.Ctx ctx = CodeSchema.at(ref.ctx());
            if (ctx == null) continue;  // inside Design: the screen checks no keys there either
            assertNotNull(ctx.find(ref.key()), ref.ctx() + " / " + ref.key());
            checked++;
        }
        assertEquals(scan.keys.size() - 1, checked);  // all but Design's own W
    }
}
