package com.veltalio.forbiddennpc.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

/**
 * Text-effect micro-syntax for NPC lines (and any other server text you want to be fancy).
 *
 * <pre>
 * Colours / styles:
 *   &6 &l &o &n &r ...                 legacy colour codes & formatting (§ also works)
 *   &#FF8000   /   §#FF8000            exact hex colour
 * Gradients / rainbow:
 *   &lt;#FF8000:#00FFAA&gt;text&lt;/&gt;          smooth gradient across the text
 *   &lt;#FF0000:#FFFF00:#00FF00&gt;...&lt;/&gt;  gradient through several stops
 *   &lt;rainbow&gt;text&lt;/&gt;                  full rainbow cycle
 * Item / image icons:
 *   [item:id]  [img:id]                an item / image reference
 * </pre>
 * Gradients auto-advance one colour per character.
 */
public final class TextFx {
    private TextFx() {}

    /** what we put in place of a [item:id]/[img:id] reference. */
    public static final char ICON = '￼';


    private static boolean code(char c) { return c == '&' || c == '§'; }

    /** A source character with its resolved style ({@code gradient} ≥ 0 = gradient index, -1 = none). */
    private record Ch(char c, Style style, int gradient) {}

    private static final class Grad { int[] stops; boolean rainbow; int count; }

    /** Single pass that resolves codes/hex/markers/icons into a per-character list. A marker may carry no chars. */
    private static List<Ch> chars(String raw, List<Grad> grads) {
        List<Ch> out = new ArrayList<>();
        Style style = Style.EMPTY;
        int grad = -1;
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            if (code(c) && i + 1 < raw.length()) {
                char n = raw.charAt(i + 1);
                // Needs the code char, '#' and six hex digits. Bad hex falls through to the legacy
                // lookup.
                if (n == '#' && i + 8 <= raw.length()) {
                    try {
                        style = style.withColor(TextColor.fromRgb(Integer.parseInt(raw.substring(i + 2, i + 8), 16)));
                        i += 8;
                        continue;
                    } catch (NumberFormatException ignored) { // fall through to legacy
                    }
                }
                ChatFormatting f = ChatFormatting.getByCode(Character.toLowerCase(n));
                if (f != null) {
                    // A legacy colour clears bold and other formats, while a hex colour keeps
                    // them.
                    style = f == ChatFormatting.RESET ? Style.EMPTY
                            : f.isColor() ? Style.EMPTY.withColor(f) : style.applyFormat(f);
                    i += 2;
                    continue;
                }
            }
            // Without a closing ']' the text stays literal. The id is kept in the icon's
            // insertion.
            if (c == '[' && (raw.startsWith("[item:", i) || raw.startsWith("[img:", i))) {
                int e = raw.indexOf(']', i);
                if (e > i) {
                    out.add(new Ch(ICON, style.withInsertion(raw.substring(i + 1, e)), -1));
                    i = e + 1;
                    continue;
                }
            }
            if (c == '<') {
                int e = raw.indexOf('>', i);
                if (e > i) {
                    String tag = raw.substring(i + 1, e).trim();
                    // Any closing tag ends the current gradient. Gradients do not nest, and a new
                    // opening tag replaces the current one.
                    if (tag.equals("/") || tag.equals("/g") || tag.equals("/rainbow")) {
                        grad = -1;
                        i = e + 1;
                        continue;
                    }
                    // Unrecognised tags stay as literal text.
                    Grad g = gradient(tag);
                    if (g != null) {
                        grads.add(g);
                        grad = grads.size() - 1;
                        i = e + 1;
                        continue;
                    }
                }
            }
            // Only visible characters inside the gradient are counted, so the colours spread over
            // the text and not over the markers.
            if (grad >= 0) grads.get(grad).count++;
            out.add(new Ch(c, style, grad));
            i++;
        }
        return out;
    }

    private static Grad gradient(String tag) {
        Grad g = new Grad();
        if (tag.equalsIgnoreCase("rainbow")) { g.rainbow = true; return g; }
        if (!tag.startsWith("#")) return null;
        String[] parts = tag.split(":");
        if (parts.length < 2 || parts.length > 5) return null;
        g.stops = new int[parts.length];
        for (int s = 0; s < parts.length; s++) {
            String h = parts[s].trim();
            if (!h.startsWith("#") || h.length() != 7) return null;
            try { g.stops[s] = Integer.parseInt(h.substring(1), 16); }
            catch (NumberFormatException e) { return null; }
        }
        return g;
    }

    private static int mix(int a, int b, float t) {
        return ((int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255)) << 16
                | ((int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255)) << 8
                | (int) Mth.lerp(t, a & 255, b & 255);
    }

    private static int colorAt(Grad g, int idx) {
        // A gradient of 0 or 1 characters uses t = 0, avoiding a divide by zero; for 5 characters,
        // index 2 gives t = 0.5.
        float t = g.count <= 1 ? 0f : (float) idx / (g.count - 1);
        // Hue stops at 0.85 rather than 1, so the last character does not wrap round to the first
        // character's red.
        if (g.rainbow) return Mth.hsvToRgb(t * 0.85f, 0.7f, 1f);
        float f = t * (g.stops.length - 1);
        // Clamping keeps n + 1 in range at t = 1. With 3 stops, the last character gets f = 2 and
        // n = 1, so mix weight 1 lands exactly on the final stop.
        int n = Math.min(g.stops.length - 2, (int) f);
        return mix(g.stops[n], g.stops[n + 1], f - n);
    }

    /** Parse a line into a styled {@link MutableComponent}, optionally only showing the first {@code maxChars} of it. */
    public static MutableComponent parse(String raw, int maxChars) {
        List<Grad> grads = new ArrayList<>();
        List<Ch> chars = chars(raw == null ? "" : raw, grads);
        // Per-gradient position counters. Colours are spread over the whole gradient even when
        // maxChars cuts the line, so a partly shown line keeps the same colours.
        int[] n = new int[grads.size()];
        MutableComponent out = Component.empty();
        StringBuilder buf = new StringBuilder();
        Style cur = null;
        // maxChars counts resolved characters: an icon counts as one and markers count as zero,
        // matching length().
        int limit = Math.min(maxChars, chars.size());
        for (int idx = 0; idx < limit; idx++) {
            Ch x = chars.get(idx);
            Style s = x.style;
            if (x.gradient >= 0) s = s.withColor(colorAt(grads.get(x.gradient), n[x.gradient]++));
            // Neighbouring characters with equal style are merged into one literal.
            if (cur != null && !s.equals(cur)) {
                out.append(Component.literal(buf.toString()).withStyle(cur));
                buf.setLength(0);
            }
            cur = s;
            buf.append(x.c);
        }
        if (cur != null && !buf.isEmpty()) out.append(Component.literal(buf.toString()).withStyle(cur));
        return out;
    }

    public static MutableComponent parse(String raw) { return parse(raw, Integer.MAX_VALUE); }

    /** The line with all markers stripped (item/image refs become the single {@link #ICON} char). */
    public static String plain(String raw) {
        StringBuilder b = new StringBuilder();
        for (Ch x : chars(raw == null ? "" : raw, new ArrayList<>())) b.append(x.c);
        return b.toString();
    }

    public static int length(String raw) { return plain(raw).length(); }

    /** Quick check: does this line use any tag or hex-colour markers (vs plain codes)? */
    public static boolean fancy(String raw) {
        // This is purely textual, so any '<' counts even if it is not a valid tag.
        return raw != null && (raw.indexOf('<') >= 0 || raw.contains("&#") || raw.contains("§#"));
    }
}
