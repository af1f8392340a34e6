// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** SNBT text of a tag: compact (toString) or indented with sorted keys (SnbtPrinterTagVisitor). */
final class SnbtWriter {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {}

    static String write(Tag tag) {
        StringBuilder sb = new StringBuilder();
        write(sb, tag, null, 0);
        return sb.toString();
    }

    static String pretty(Tag tag) {
        StringBuilder sb = new StringBuilder();
        write(sb, tag, "    ", 0);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Tag tag, String indent, int depth) {
        if (tag instanceof ByteTag t) sb.append(t.getAsByte()).append('b');
        else if (tag instanceof ShortTag t) sb.append(t.getAsShort()).append('s');
        else if (tag instanceof IntTag t) sb.append(t.getAsInt());
        else if (tag instanceof LongTag t) sb.append(t.getAsLong()).append('L');
        else if (tag instanceof FloatTag t) sb.append(t.getAsFloat()).append('f');
        else if (tag instanceof DoubleTag t) sb.append(t.getAsDouble()).append('d');
        else if (tag instanceof StringTag t) sb.append(StringTag.quoteAndEscape(t.getAsString()));
        else if (tag instanceof ByteArrayTag t) array(sb, "B", t, "B", indent);
        else if (tag instanceof IntArrayTag t) array(sb, "I", t, "", indent);
        else if (tag instanceof LongArrayTag t) array(sb, "L", t, "L", indent);
        else if (tag instanceof ListTag t) {
            sb.append('[');
            for (int i = 0; i < t.size(); i++) {
                if (i > 0) sb.append(',');
                newline(sb, indent, depth + 1);
                write(sb, t.get(i), indent, depth + 1);
            }
            if (!t.isEmpty()) newline(sb, indent, depth);
            sb.append(']');
        } else if (tag instanceof CompoundTag t) {
            sb.append('{');
            List<String> keys = new ArrayList<>(t.getAllKeys());
            if (indent != null) keys.sort(null);
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                newline(sb, indent, depth + 1);
                String k = keys.get(i);
                sb.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quoteAndEscape(k));
                sb.append(indent == null ? ":" : ": ");
                write(sb, t.get(k), indent, depth + 1);
            }
            if (!keys.isEmpty()) newline(sb, indent, depth);
            sb.append('}');
        } else {
            throw new IllegalArgumentException("Unknown tag " + tag.getId());
        }
    }

    private static void array(StringBuilder sb, String prefix, CollectionTag<?> t, String suffix, String indent) {
        sb.append('[').append(prefix).append(';');
        for (int i = 0; i < t.size(); i++) {
            sb.append(i > 0 ? "," : "").append(indent == null ? "" : " ");
            sb.append(((NumericTag) t.get(i)).getAsNumber()).append(suffix);
        }
        sb.append(']');
    }

    private static void newline(StringBuilder sb, String indent, int depth) {
        if (indent != null) sb.append('\n').append(indent.repeat(depth));
    }
}
