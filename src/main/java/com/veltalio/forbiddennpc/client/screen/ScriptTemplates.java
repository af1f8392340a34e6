/*
 * Builds ready-made NPC scripts as NBT for a named template kind, from small builders for steps,
 * step lists, positions and script headers. Spoken lines come from lang keys and are resolved in
 * the current language when make runs. Unrecognised kinds produce the counter template.
 */
package com.veltalio.forbiddennpc.client.screen;

import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

/**
 * One-click starter scripts. {@link #make(String)} returns the ready-made scripts for a template kind.
 */
public final class ScriptTemplates {

    /**
     * Only static helpers; no instances.
     */
    private ScriptTemplates() {}

    /** Lang text. */
    private static String t(String key, int line) {
        // For example t("greet", 1) reads "gui.forbiddennpc.tpl.greet.t1".
        return I18n.get("gui.forbiddennpc.tpl." + key + ".t" + line);
    }

    private static CompoundTag step(String action, Object... kv) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Do", action);
        // Arguments are read as key/value pairs; an odd trailing key is ignored. Only String,
        // Integer, Float, Boolean, ListTag and CompoundTag values are written, and other types are
        // skipped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String key = (String) kv[i];
            Object value = kv[i + 1];
            if (value instanceof String s) tag.putString(key, s);
            else if (value instanceof Integer n) tag.putInt(key, n);
            else if (value instanceof Float f) tag.putFloat(key, f);
            else if (value instanceof Boolean b) tag.putBoolean(key, b);
            else if (value instanceof ListTag l) tag.put(key, l);
            else if (value instanceof CompoundTag c) tag.put(key, c);
        }
        return tag;
    }

    private static ListTag list(CompoundTag... tags) {
        ListTag out = new ListTag();
        for (CompoundTag t : tags) out.add(t);
        return out;
    }

    /**
     * Holds three doubles; whether they are absolute or relative depends on the "Rel" flag of the
     * step that uses them.
     */
    private static ListTag pos(double x, double y, double z) {
        ListTag out = new ListTag();
        out.add(DoubleTag.valueOf(x));
        out.add(DoubleTag.valueOf(y));
        out.add(DoubleTag.valueOf(z));
        return out;
    }

    private static CompoundTag script(String name, String trigger, ListTag steps) {
        CompoundTag out = new CompoundTag();
        out.putString("Name", name);
        out.putString("On", trigger);
        out.put("Steps", steps);
        return out;
    }

    /** Builds the scripts for template {@code kind}. */
    public static List<CompoundTag> make(String kind) {
        return switch (kind) {
            case "greet" -> {
                // Fires on the NEAR trigger within range 5 and is flagged to run once.
                CompoundTag q = script("greet", "NEAR", list(
                        step("face", "Sec", 3F),
                        step("say", "Text", t(kind, 1)),
                        step("wait", "Sec", 2F),
                        step("say", "Text", t(kind, 2))));
                q.putFloat("Range", 5F);
                q.putBoolean("Once", true);
                yield List.of(q);
            }
            case "gate" -> {
                // On click, checks for an emerald; if found, it takes one, speaks and sends the
                // "open_gate" signal within range 32, otherwise it speaks and turns angry.
                CompoundTag q = script("gate", "CLICK", list(
                        step("if", "Cond", "item:minecraft:emerald", "Then", list(
                                step("take", "Item", "minecraft:emerald", "Count", 1),
                                step("say", "Text", t(kind, 1)),
                                step("signal", "Name", "open_gate", "Range", 32F)),
                                "Else", list(
                                step("say", "Text", t(kind, 2)),
                                step("mood", "Mood", "angry")))));
                q.putBoolean("Override", true);
                yield List.of(q);
            }
            case "patrol" -> {
                // A TIMER loop of relative walks and looks, ending with a walk back "home".
                CompoundTag q = script("patrol", "TIMER", list(
                        step("walk", "Pos", pos(4, 0, 0), "Rel", true),
                        step("face", "Pos", pos(8, 1, 0), "Rel", true, "Sec", 2F),
                        step("wait", "Sec", 2F),
                        step("walk", "Pos", pos(4, 0, 4), "Rel", true),
                        step("say", "Text", t(kind, 1)),
                        step("wait", "Sec", 2F),
                        step("walk", "To", "home")));
                q.putInt("Every", 60);
                yield List.of(q);
            }
            case "chatter" -> {
                CompoundTag q = script("chatter", "TIMER", list(
                        step("random", "Steps", list(
                                step("say", "Text", t(kind, 1)),
                                step("say", "Text", t(kind, 2)),
                                step("say", "Text", t(kind, 3))))));
                q.putInt("Every", 30);
                // Runs the random line only on a 50 percent chance each time the timer fires.
                q.putString("Cond", "chance:50");
                q.putBoolean("Hold", false);
                yield List.of(q);
            }
            case "hours" -> {
                CompoundTag open = script("open", "TIME", list(
                        step("var", "Name", "shop", "Set", "open"),
                        step("say", "Text", t(kind, 1)),
                        step("anim", "Name", "wave")));
                // Two TIME scripts set the shop variable to open at "8:00" and closed at "18:00".
                open.putString("Arg", "8:00");
                CompoundTag close = script("close", "TIME", list(
                        step("var", "Name", "shop", "Set", "closed"),
                        step("say", "Text", t(kind, 2))));
                close.putString("Arg", "18:00");
                yield List.of(open, close);
            }
            // Any unmatched kind, "counter" included, builds the click counter that changes its
            // reply once "talks" reaches 5.
            default -> {
                CompoundTag q = script("counter", "CLICK", list(
                        step("var", "Name", "talks", "Add", 1F),
                        step("if", "Cond", "var:talks>=5", "Then", list(
                                step("say", "Text", t("counter", 1)),
                                step("particle", "Id", "minecraft:heart", "Count", 8)),
                                "Else", list(step("say", "Text", t("counter", 2))))));
                q.putBoolean("Hold", false);
                yield List.of(q);
            }
        };
    }
}
