package com.veltalio.forbiddennpc.dialog;

import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.entity.NpcErrand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * An NPC's dialog: a tree of nodes (node 0 is the start), each with the answers the player can
 * pick, plus the window settings. An answer's target is "end", "trade", "missions" or a node id.
 */
public class NpcDialog {

    /** How the dialog is shown to the player. */
    public enum Style { WINDOW, FREE, DESIGN, CINEMATIC, SUBTITLES }

    /** How the answers are drawn. */
    public enum AnswerStyle { BUTTONS, TEXT, MINIMAL }

    /** Where the answers sit; CUSTOM uses answerX/answerY. */
    public enum AnswerPos { BELOW, LEFT, RIGHT, CENTER, CUSTOM }

    /** One answer per line, all in one row, or two columns. */
    public enum Layout { LIST, ROW, GRID }

    /** Text alignment of the answers; AUTO centres them unless they form a plain list. */
    public enum Align { AUTO, LEFT, CENTER, RIGHT }

    /** The camera while talking: LOOK turns the player toward the NPC, ZOOM also narrows the view. */
    public enum Camera { NONE, LOOK, ZOOM }

    /** The typing blip. Stored by name; NpcLook.Bubble.VOICES lists the same names. */
    public enum Voice { NONE, BLIP, SOFT, BELL, WOOD, BASS, CLICK, CHIRP }

    public static class Node {
        public String id = "";
        public String text = "";
        public final List<Answer> answers = new ArrayList<>();
        /** Animation played while the node shows ("name@mode", "" = none). */
        public String anim = "";
        /** Voice line sound id; a bare name plays as forbiddennpc:<name>. */
        public String voice = "";
        /** One of NpcLook.MOODS ("" = none). */
        public String mood = "";
        /** Camera shot ("" = default). */
        public String shot = "";
        /** Position on the editor canvas; negative = not placed yet. */
        public int px = -1;
        public int py = -1;

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Text", text);
            ListTag list = new ListTag();
            for (Answer a : answers) list.add(a.save());
            tag.put("Answers", list);
            if (!anim.isEmpty()) tag.putString("Anim", anim);
            if (!voice.isEmpty()) tag.putString("Voice", voice);
            if (!mood.isEmpty()) tag.putString("Mood", mood);
            if (!shot.isEmpty()) tag.putString("Shot", shot);
            // Canvas positions are editor-only; the code view hides Gx and Gy.
            if (px >= 0 || py >= 0) {
                tag.putInt("Gx", px);
                tag.putInt("Gy", py);
            }
            return tag;
        }

        private static Node load(CompoundTag tag) {
            Node n = new Node();
            n.id = tag.getString("Id");
            n.text = tag.getString("Text");
            ListTag list = tag.getList("Answers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) n.answers.add(Answer.load(list.getCompound(i)));
            n.anim = tag.getString("Anim");
            n.voice = tag.getString("Voice");
            n.mood = tag.getString("Mood");
            n.shot = tag.getString("Shot");
            n.px = tag.contains("Gx") ? tag.getInt("Gx") : -1;
            n.py = tag.contains("Gy") ? tag.getInt("Gy") : -1;
            return n;
        }
    }

    public static class Answer {
        public String text = "";
        public String target = "end";
        /** Server-side action; clients only see "" or "*". */
        public String command = "";
        /** Shown and pickable only when this condition passes ("" = always). */
        public String condition = "";
        /** Flag changes on pick, "+a -b". */
        public String flags = "";
        /** Item id the player must carry ("" = none). */
        public String needItem = "";
        public int needCount = 1;
        /** Whether the needed items are taken. */
        public boolean take = true;
        /** Set by the server on the copy it sends when the condition fails. */
        public boolean hidden;
        /** Line the NPC says when this answer is picked. */
        public String reply = "";
        /** Script run on pick. */
        public String script = "";
        /** Quest given or advanced on pick. */
        public String quest = "";
        /** Gesture of the camera stand when picked ("" = guessed). */
        public String gesture = "";
        public NpcErrand errand = new NpcErrand();

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Text", text);
            tag.putString("Target", target);
            if (!command.isEmpty()) tag.putString("Cmd", command);
            if (!condition.isEmpty()) tag.putString("Cond", condition);
            if (!flags.isEmpty()) tag.putString("Flags", flags);
            // Count and Take are saved only together with an item.
            if (!needItem.isEmpty()) {
                tag.putString("Item", needItem);
                tag.putInt("Count", needCount);
                tag.putBoolean("Take", take);
            }
            if (hidden) tag.putBoolean("Hidden", true);
            if (!reply.isEmpty()) tag.putString("Reply", reply);
            if (!script.isEmpty()) tag.putString("Script", script);
            if (!quest.isEmpty()) tag.putString("Quest", quest);
            if (!gesture.isEmpty()) tag.putString("Gesture", gesture);
            if (errand.isSet()) tag.put("Errand", errand.save());
            return tag;
        }

        private static Answer load(CompoundTag tag) {
            Answer a = new Answer();
            a.text = tag.getString("Text");
            // A missing Target ends the talk.
            a.target = tag.contains("Target") ? tag.getString("Target") : "end";
            a.command = tag.getString("Cmd");
            a.condition = tag.getString("Cond");
            a.flags = tag.getString("Flags");
            a.needItem = tag.getString("Item");
            // An absent Count reads as 0 and becomes 1.
            a.needCount = Math.max(1, tag.getInt("Count"));
            a.take = !tag.contains("Take") || tag.getBoolean("Take");
            a.hidden = tag.getBoolean("Hidden");
            a.reply = tag.getString("Reply");
            a.script = tag.getString("Script");
            a.quest = tag.getString("Quest");
            a.gesture = tag.getString("Gesture");
            a.errand = NpcErrand.of(tag.getCompound("Errand"));
            return a;
        }
    }

    /** The start node for players whose condition passes (the first matching rule wins). */
    public static class Rule {
        public String condition = "";
        public String node = "";

        public Rule() {
        }

        public Rule(String condition, String node) {
            this.condition = condition;
            this.node = node;
        }
    }

    public final List<Node> nodes = new ArrayList<>();
    public final List<Rule> rules = new ArrayList<>();
    public boolean enabled = true;
    public Style style = Style.WINDOW;
    public AnswerStyle answerStyle = AnswerStyle.BUTTONS;
    /** Kept equal to answerStyle == BUTTONS. */
    public boolean buttons = true;
    /** Adds trade/missions answers when the dialog leads to neither. */
    public boolean autoButtons = true;
    public AnswerPos answerPos = AnswerPos.BELOW;
    /** CUSTOM position, 0-100 percent of the free space. */
    public int answerX = 50;
    public int answerY = 50;
    public Layout layout = Layout.LIST;
    public Align align = Align.AUTO;
    public Camera camera = Camera.NONE;
    /** FOV factor of the ZOOM camera, 0.3-1. */
    public float zoom = 0.7f;
    public Voice voice = Voice.BLIP;
    /** Blip pitch, 0.5-2. */
    public float pitch = 1.0f;
    /** Letters revealed per tick, 0.5-6. */
    public float speed = 1.0f;
    /** Text colour (RGB); 0xFFFFFF = the theme's. */
    public int color = 0xFFFFFF;
    /** Numbers the answers. */
    public boolean numbers;
    /** Blocks the player may walk away before the dialog closes, 3-32. */
    public int range = 8;
    /** Condition to talk at all ("" = anyone). */
    public String requires = "";
    /** Said to players who fail {@link #requires}. */
    public String lockedText = "";
    /** Start node for players already talked to ("" = none). */
    public String returnNode = "";
    /** The DESIGN style's window layout. */
    public CompoundTag design = new CompoundTag();

    /** No dialog to open: switched off or without nodes. */
    public boolean isEmpty() {
        return !enabled || nodes.isEmpty();
    }

    /** Index of the node with this id, -1 when there is none. */
    public int indexOf(String id) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /** A node id not used yet: k2, k3, ... */
    public String newId() {
        int n = nodes.size() + 1;
        while (indexOf("k" + n) >= 0) n++;
        return "k" + n;
    }

    /** Whether some answer already targets {@code target} ("trade", "missions"). */
    public boolean leadsTo(String target) {
        for (Node n : nodes) {
            for (Answer a : n.answers) {
                if (a.target.equals(target)) return true;
            }
        }
        return false;
    }

    /** A deep copy through save and load. */
    public NpcDialog copy() {
        NpcDialog d = new NpcDialog();
        d.load(save());
        return d;
    }

    /**
     * The keys Start and Theme are not used here: NpcNetwork.openDialog adds them to the saved tag.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Enabled", enabled);
        tag.putString("Style", style.name());
        tag.putString("AnswerStyle", answerStyle.name());
        tag.putBoolean("AutoButtons", autoButtons);
        tag.putString("AnswerPos", answerPos.name());
        tag.putInt("AnswerX", answerX);
        tag.putInt("AnswerY", answerY);
        tag.putString("Layout", layout.name());
        tag.putString("Align", align.name());
        tag.putString("Camera", camera.name());
        tag.putFloat("Zoom", zoom);
        tag.putString("Voice", voice.name());
        tag.putFloat("Pitch", pitch);
        tag.putFloat("Speed", speed);
        tag.putInt("Color", color);
        tag.putBoolean("Numbers", numbers);
        tag.putInt("Range", range);
        if (!requires.isEmpty()) tag.putString("Requires", requires);
        if (!lockedText.isEmpty()) tag.putString("Locked", lockedText);
        if (!returnNode.isEmpty()) tag.putString("Return", returnNode);
        if (!design.isEmpty()) tag.put("Design", design.copy());
        ListTag list = new ListTag();
        for (Node n : nodes) list.add(n.save());
        tag.put("Nodes", list);
        if (!rules.isEmpty()) {
            ListTag r = new ListTag();
            for (Rule rule : rules) {
                CompoundTag t = new CompoundTag();
                t.putString("Cond", rule.condition);
                t.putString("Node", rule.node);
                r.add(t);
            }
            tag.put("Rules", r);
        }
        return tag;
    }

    /** Replaces the whole dialog; absent keys take their defaults. */
    public void load(CompoundTag tag) {
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        style = NpcBehavior.parse(Style.class, tag.getString("Style"), Style.WINDOW);
        answerStyle = NpcBehavior.parse(AnswerStyle.class, tag.getString("AnswerStyle"), AnswerStyle.BUTTONS);
        buttons = answerStyle == AnswerStyle.BUTTONS;
        autoButtons = !tag.contains("AutoButtons") || tag.getBoolean("AutoButtons");
        answerPos = NpcBehavior.parse(AnswerPos.class, tag.getString("AnswerPos"), AnswerPos.BELOW);
        answerX = tag.contains("AnswerX") ? Mth.clamp(tag.getInt("AnswerX"), 0, 100) : 50;
        answerY = tag.contains("AnswerY") ? Mth.clamp(tag.getInt("AnswerY"), 0, 100) : 50;
        layout = NpcBehavior.parse(Layout.class, tag.getString("Layout"), Layout.LIST);
        align = NpcBehavior.parse(Align.class, tag.getString("Align"), Align.AUTO);
        camera = NpcBehavior.parse(Camera.class, tag.getString("Camera"), Camera.NONE);
        zoom = tag.contains("Zoom") ? Mth.clamp(tag.getFloat("Zoom"), 0.3f, 1.0f) : 0.7f;
        voice = NpcBehavior.parse(Voice.class, tag.getString("Voice"), Voice.BLIP);
        pitch = tag.contains("Pitch") ? Mth.clamp(tag.getFloat("Pitch"), 0.5f, 2.0f) : 1.0f;
        speed = tag.contains("Speed") ? Mth.clamp(tag.getFloat("Speed"), 0.5f, 6.0f) : 1.0f;
        color = tag.contains("Color") ? tag.getInt("Color") : 0xFFFFFF;
        numbers = tag.getBoolean("Numbers");
        range = tag.contains("Range") ? Mth.clamp(tag.getInt("Range"), 3, 32) : 8;
        requires = tag.getString("Requires");
        lockedText = tag.getString("Locked");
        returnNode = tag.getString("Return");
        design = tag.getCompound("Design").copy();
        nodes.clear();
        ListTag list = tag.getList("Nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) nodes.add(Node.load(list.getCompound(i)));
        rules.clear();
        ListTag r = tag.getList("Rules", Tag.TAG_COMPOUND);
        for (int i = 0; i < r.size(); i++) {
            CompoundTag t = r.getCompound(i);
            rules.add(new Rule(t.getString("Cond"), t.getString("Node")));
        }
    }
}
