/*
 * Converts an NPC data CompoundTag to editable text and back. print copies the tag and rewrites
 * Face/WorkFace packed longs into [x,y,z] lists. It then adds translated header and per-field
 * comment lines and walks the tree through compound, list and value, using inline for single-line
 * forms and order for key order. parse reverses this: stripComments blanks // comments while
 * keeping every character offset, TagParser reads the rest as SNBT, and listsToBlocks packs the
 * lists back into longs. A failure comes back as a message with a zero-based line and column in
 * the original text.
 */
package com.veltalio.forbiddennpc.client.code;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

/** JSON5-ish pretty printer + comment-tolerant parser + comment injection for the code view. */
public final class CodeFormat {

    private CodeFormat() {
    }

    /**
     * ok() is true only when tag is set; a failure carries the message and its position, while a
     * success has -1 for both.
     */
    public record Result(CompoundTag tag, String error, int line, int col) {
        public boolean ok() {
            return tag != null;
        }
    }

    /** Block-position fields (stored as packed longs in NBT) shown editable as [x,y,z]. */
    private static final Set<String> BLOCK_KEYS = Set.of("Face", "WorkFace");

    /** Pretty-print a tag as a commented, editable code view; block-position longs become [x,y,z] lists. */
    public static String print(CompoundTag tag) {
        // Working on a copy keeps the caller's longs intact while blocksToLists rewrites them.
        CompoundTag t = tag.copy();
        blocksToLists(t);
        StringBuilder sb = new StringBuilder();
        // Every header line starts with //, so stripComments removes it again before parsing.
        for (String l : I18n.get("code.forbiddennpc.header").split("\\n")) {
            sb.append("// ").append(l).append('\n');
        }
        sb.append('\n');
        compound(sb, t, 0, "");
        sb.append('\n');
        return sb.toString();
    }

    private static void compound(StringBuilder sb, CompoundTag c, int ind, String path) {
        if (c.isEmpty()) {
            sb.append("{}");
            return;
        }
        String inl = inline(c);
        // The top level, whose path is empty, always uses the multi-line form. A deeper compound
        // goes on one line when inline succeeds and its length plus the nesting depth is at most
        // 72.
        if (inl != null && !path.isEmpty() && inl.length() + ind <= 72) {
            sb.append(inl);
            return;
        }
        sb.append("{\n");
        List<String> keys = order(c);
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String p = path.isEmpty() ? k : path + "." + k;
            // The lookup key is the dotted field path, for example
            // code.forbiddennpc.c.Npc.Schedule for Schedule inside Npc; list elements reuse their
            // list's path.
            String ck = "code.forbiddennpc.c." + p;
            if (I18n.exists(ck)) {
                // Commented top-level fields after the first get a blank line in front, separating
                // them into sections.
                if (i > 0 && ind == 0) {
                    sb.append('\n');
                }
                for (String l : I18n.get(ck).split("\\n")) {
                    pad(sb, ind + 1).append("// ").append(l).append('\n');
                }
            }
            pad(sb, ind + 1).append(key(k)).append(": ");
            value(sb, c.get(k), ind + 1, p);
            // Commas go between entries only, never after the last one.
            if (i < keys.size() - 1) {
                sb.append(',');
            }
            sb.append('\n');
        }
        pad(sb, ind).append('}');
    }

    private static void value(StringBuilder sb, Tag t, int ind, String path) {
        if (t instanceof CompoundTag cc) {
            compound(sb, cc, ind, path);
        } else if (t instanceof ListTag lt) {
            list(sb, lt, ind, path);
        } else if (t instanceof StringTag st) {
            sb.append(StringTag.quoteAndEscape(st.getAsString()));
        } else {
            // Numbers and arrays print as their own SNBT text, whose type markers let TagParser
            // rebuild the same tag types.
            sb.append(t.toString());
        }
    }

    private static void list(StringBuilder sb, ListTag lt, int ind, String path) {
        if (lt.isEmpty()) {
            sb.append("[]");
            return;
        }
        String inl = inline(lt);
        // Uses the same limit as compound, but it applies at every depth.
        if (inl != null && inl.length() + ind <= 72) {
            sb.append(inl);
            return;
        }
        sb.append("[\n");
        for (int i = 0; i < lt.size(); i++) {
            pad(sb, ind + 1);
            value(sb, lt.get(i), ind + 1, path);
            if (i < lt.size() - 1) {
                sb.append(',');
            }
            sb.append('\n');
        }
        pad(sb, ind).append(']');
    }

    /** Single-line form if every leaf is scalar; null otherwise. */
    private static String inline(Tag t) {
        StringBuilder sb = new StringBuilder();
        if (t instanceof CompoundTag c) {
            sb.append('{');
            boolean first = true;
            for (String k : order(c)) {
                Tag v = c.get(k);
                // A compound is inlined only if no child is a non-empty compound or a list that
                // cannot itself be inlined: {X: 1, Tags: ["a"]} fits, {A: {B: 1}} does not.
                if (v instanceof CompoundTag vc && !vc.isEmpty() || v instanceof ListTag lv && inline(lv) == null) {
                    return null;
                }
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key(k)).append(": ");
                String s = v instanceof CompoundTag ? "{}" : v instanceof ListTag lv ? inline(lv) : v instanceof StringTag sv ? StringTag.quoteAndEscape(sv.getAsString()) : v.toString();
                if (s == null) {
                    return null;
                }
                sb.append(s);
            }
            return sb.append('}').toString();
        }
        if (t instanceof ListTag lt) {
            sb.append('[');
            for (int i = 0; i < lt.size(); i++) {
                Tag e = lt.get(i);
                // List elements must be scalars or empty containers, so a list of non-empty
                // compounds always prints multi-line.
                if (e instanceof CompoundTag ec && !ec.isEmpty() || e instanceof ListTag el && !el.isEmpty()) {
                    return null;
                }
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(e instanceof CompoundTag ? "{}" : e instanceof ListTag ? "[]" : e instanceof StringTag sv ? StringTag.quoteAndEscape(sv.getAsString()) : e.toString());
            }
            return sb.append(']').toString();
        }
        return null;
    }

    /** Stable display order so the file reads top-down predictably. */
    private static final List<String> FIRST = List.of("Pos", "Yaw", "Npc", "Name", "Title", "Greeting", "Skin", "Slim", "X", "Y", "Z");

    private static List<String> order(CompoundTag c) {
        // Copying the key set lets hidden keys be removed without touching the tag.
        List<String> keys = new ArrayList<>(c.getAllKeys());
        keys.removeAll(List.of("Gx", "Gy", "Sx", "Sy", "Ex", "Ey")); // hidden from the code view
        // Keys in FIRST come first in that order; all others rank 99 and sort alphabetically after
        // them. For example, Alpha, Name and Z sort as Name (3), Z (10), Alpha.
        keys.sort((a, b) -> {
            int ia = FIRST.indexOf(a), ib = FIRST.indexOf(b);
            if (ia < 0 && ib < 0) {
                return a.compareTo(b);
            }
            return Integer.compare(ia < 0 ? 99 : ia, ib < 0 ? 99 : ib);
        });
        return keys;
    }

    /**
     * Keys made only of letters, digits and . _ + - print bare; any other key, such as one
     * containing a space, is quoted and escaped.
     */
    private static final java.util.regex.Pattern PLAIN_KEY = java.util.regex.Pattern.compile("[A-Za-z0-9._+-]+");

    private static String key(String k) {
        return PLAIN_KEY.matcher(k).matches() ? k : StringTag.quoteAndEscape(k);
    }

    /**
     * Indents two spaces per nesting level.
     */
    private static StringBuilder pad(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append("  ");
        }
        return sb;
    }

    /** Turn every block-position long (a {@link #BLOCK_KEYS} field) into an editable [x,y,z] int list. */
    private static void blocksToLists(Tag t) {
        if (t instanceof CompoundTag c) {
            for (String k : c.getAllKeys()) {
                Tag v = c.get(k);
                // Only LongTag values under a BLOCK_KEYS name are converted; every other value is
                // searched recursively, so Face fields are found at any depth.
                if (BLOCK_KEYS.contains(k) && v instanceof LongTag lt) {
                    BlockPos bp = BlockPos.of(lt.getAsLong());
                    ListTag l = new ListTag();
                    l.add(IntTag.valueOf(bp.getX()));
                    l.add(IntTag.valueOf(bp.getY()));
                    l.add(IntTag.valueOf(bp.getZ()));
                    c.put(k, l);
                } else {
                    blocksToLists(v);
                }
            }
        } else if (t instanceof ListTag lt) {
            for (Tag e : lt) {
                blocksToLists(e);
            }
        }
    }

    /** Turn every [x,y,z] block-position list back into a packed long. */
    private static void listsToBlocks(Tag t) {
        if (t instanceof CompoundTag c) {
            for (String k : c.getAllKeys()) {
                Tag v = c.get(k);
                // Any three-element numeric collection under a block key is packed, for example
                // [1, 64, -3] becomes BlockPos.asLong(1, 64, -3); other shapes are left as they
                // are and searched further.
                if (BLOCK_KEYS.contains(k) && v instanceof CollectionTag col && col.size() == 3
                        && col.get(0) instanceof NumericTag nx && col.get(1) instanceof NumericTag ny && col.get(2) instanceof NumericTag nz) {
                    c.put(k, LongTag.valueOf(BlockPos.asLong(nx.getAsInt(), ny.getAsInt(), nz.getAsInt())));
                } else {
                    listsToBlocks(v);
                }
            }
        } else if (t instanceof ListTag lt) {
            for (Tag e : lt) {
                listsToBlocks(e);
            }
        }
    }

    public static Result parse(String text) {
        String cleaned = stripComments(text);
        try {
            // Text that is empty after comment removal parses as an empty compound instead of
            // failing.
            CompoundTag tag = TagParser.parseTag(cleaned.trim().isEmpty() ? "{}" : cleaned);
            listsToBlocks(tag);
            return new Result(tag, null, -1, -1);
        } catch (CommandSyntaxException e) {
            // stripComments keeps offsets, so counting newlines up to the cursor in the cleaned
            // text gives the same line and column as in the typed text; a negative cursor points
            // at the end.
            int cursor = e.getCursor() < 0 ? cleaned.length() : Math.min(e.getCursor(), cleaned.length());
            int line = 0, col = 0;
            for (int i = 0; i < cursor; i++) {
                if (cleaned.charAt(i) == '\n') {
                    line++;
                    col = 0;
                } else {
                    col++;
                }
            }
            String raw = e.getRawMessage().getString();
            return new Result(null, raw, line, col);
        }
    }

    /** Remove // line comments (outside strings) without disturbing string contents or positions. */
    public static String stripComments(String s) {
        // Output length always equals input length, because comment characters become spaces and
        // the newline ending a comment is kept.
        StringBuilder o = new StringBuilder(s.length());
        // q holds the open quote character, or 0 outside strings; inside a string, a backslash
        // also copies the next character, so an escaped quote does not close the string.
        char q = 0;
        boolean line = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (line) {
                if (ch == '\n') {
                    line = false;
                    o.append(ch);
                } else {
                    o.append(' ');
                }
                continue;
            }
            if (q != 0) {
                o.append(ch);
                if (ch == '\\' && i + 1 < s.length()) {
                    o.append(s.charAt(++i));
                } else if (ch == q) {
                    q = 0;
                }
                continue;
            }
            if (ch == '"' || ch == '\'') {
                q = ch;
                o.append(ch);
            } else if (ch == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                line = true;
                o.append(' ');
            } else {
                o.append(ch);
            }
        }
        return o.toString();
    }
}
