// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

/** Reads SNBT text: {key:value,...}, [lists], [B;/I;/L; arrays], "quoted"/'quoted'/bare strings, 1b 2s 3 4L 5f 6d. */
public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);

    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skipWs();
        p.expect('{');
        CompoundTag tag = p.compound();
        p.skipWs();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skipWs();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') {
            pos++;
            return compound();
        }
        if (c == '[') {
            pos++;
            return pos + 1 < s.length() && "BIL".indexOf(s.charAt(pos)) >= 0 && s.charAt(pos + 1) == ';' ? array() : list();
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        int start = pos;
        String word = unquoted();
        if (word.isEmpty()) {
            pos = start;
            throw error("Expected value");
        }
        return typed(word);
    }

    private static Tag typed(String w) {
        try {
            if (FLOAT.matcher(w).matches()) return FloatTag.valueOf(Float.parseFloat(w.substring(0, w.length() - 1)));
            if (BYTE.matcher(w).matches()) return ByteTag.valueOf(Byte.parseByte(w.substring(0, w.length() - 1)));
            if (LONG.matcher(w).matches()) return LongTag.valueOf(Long.parseLong(w.substring(0, w.length() - 1)));
            if (SHORT.matcher(w).matches()) return ShortTag.valueOf(Short.parseShort(w.substring(0, w.length() - 1)));
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (DOUBLE.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w.substring(0, w.length() - 1)));
            if (DOUBLE_NS.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
            if (w.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
            if (w.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, like the game
        }
        return StringTag.valueOf(w);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        skipWs();
        while (pos < s.length() && s.charAt(pos) != '}') {
            int start = pos;
            String key = pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) {
                pos = start;
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, value());
            if (!separator()) break;
            if (pos >= s.length()) throw error("Expected key");
        }
        expect('}');
        return tag;
    }

    private ListTag list() throws CommandSyntaxException {
        ListTag list = new ListTag();
        skipWs();
        while (pos < s.length() && s.charAt(pos) != ']') {
            int start = pos;
            Tag t = value();
            if (!list.isEmpty() && t.getId() != list.getElementType()) {
                pos = start;
                throw error("Can't insert " + name(t.getId()) + " into list of " + name(list.getElementType()));
            }
            list.add(t);
            if (!separator()) break;
            if (pos >= s.length()) throw error("Expected value");
        }
        expect(']');
        return list;
    }

    private Tag array() throws CommandSyntaxException {
        char kind = s.charAt(pos);
        pos += 2;
        byte want = kind == 'B' ? Tag.TAG_BYTE : kind == 'L' ? Tag.TAG_LONG : Tag.TAG_INT;
        List<Number> values = new ArrayList<>();
        skipWs();
        while (pos < s.length() && s.charAt(pos) != ']') {
            int start = pos;
            Tag t = value();
            if (t.getId() != want) {
                pos = start;
                throw error("Can't insert " + name(t.getId()) + " into " + name(want == Tag.TAG_BYTE ? Tag.TAG_BYTE_ARRAY : want == Tag.TAG_LONG ? Tag.TAG_LONG_ARRAY : Tag.TAG_INT_ARRAY));
            }
            values.add(((NumericTag) t).getAsNumber());
            if (!separator()) break;
            if (pos >= s.length()) throw error("Expected value");
        }
        expect(']');
        int n = values.size();
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
            return new ByteArrayTag(a);
        }
        if (kind == 'L') {
            long[] a = new long[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).longValue();
            return new LongArrayTag(a);
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = values.get(i).intValue();
        return new IntArrayTag(a);
    }

    private boolean separator() {
        skipWs();
        if (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            skipWs();
            return true;
        }
        return false;
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return s.substring(start, pos);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                if (pos >= s.length()) break;
                char e = s.charAt(pos);
                if (e != quote && e != '\\') throw error("Invalid escape sequence '\\" + e + "' in quoted string");
                sb.append(e);
                pos++;
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWs();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private static String name(byte id) {
        return new String[] {"TAG_End", "TAG_Byte", "TAG_Short", "TAG_Int", "TAG_Long", "TAG_Float", "TAG_Double",
                "TAG_Byte_Array", "TAG_String", "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array"}[id];
    }

    private CommandSyntaxException error(String message) {
        Component msg = Component.literal(message);
        return new CommandSyntaxException(new SimpleCommandExceptionType(msg), msg, s, pos);
    }
}
