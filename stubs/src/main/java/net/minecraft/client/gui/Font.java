// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Fixed metrics: every character is 6 px wide (5 + 1 spacing), a line is 9 px high. A font set on a style is
 * looked up once as font/<name>.json in the client resources; one not there is logged and recorded.
 */
public class Font {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<ResourceLocation> SEEN = new HashSet<>();
    private static final Set<ResourceLocation> MISSING = new LinkedHashSet<>();
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** One character and its style. */
    record Glyph(int cp, Style style) { }

    public int width(String text) {
        return text == null ? 0 : glyphs(text).size() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return glyphs(text).size() * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return glyphs(text).size() * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return n >= count ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<Glyph> all = glyphs(text);
        int n = Math.min(all.size(), Math.max(0, maxWidth / CHAR_WIDTH));
        if (n == all.size()) return text;
        StringBuilder sb = new StringBuilder();
        for (Glyph g : all.subList(0, n)) sb.appendCodePoint(g.cp);
        // The cut text loses its styles here, while Minecraft's substrByWidth keeps the styles of
        // the part it keeps.
        return FormattedText.of(sb.toString());
    }

    /** Word-wraps at spaces (or mid-word when a word is too long) and at line breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Glyph> all = glyphs(text);
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= all.size()) {
            int end = start, lastSpace = -1;
            while (end < all.size() && all.get(end).cp != '\n' && end - start < max) {
                if (all.get(end).cp == ' ') lastSpace = end;
                end++;
            }
            boolean broke = end < all.size() && all.get(end).cp != '\n';
            if (broke && lastSpace > start && all.get(end).cp != ' ') end = lastSpace;
            lines.add(sequence(all.subList(start, end)));
            if (end >= all.size()) break;
            start = end + (all.get(end).cp == '\n' || all.get(end).cp == ' ' ? 1 : 0);
        }
        return lines;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return wordWrapHeight(FormattedText.of(text), maxWidth);
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * lineHeight;
    }

    /** World text: accepted and not drawn; returns the end x like the real font. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    static List<Glyph> glyphs(String text) {
        return glyphs(FormattedCharSequence.forward(text, Style.EMPTY));
    }

    static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> out = new ArrayList<>();
        text.visit((style, piece) -> {
            out.addAll(glyphs(FormattedCharSequence.forward(piece, style)));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** The characters of a sequence, without legacy formatting codes. */
    static List<Glyph> glyphs(FormattedCharSequence text) {
        List<Glyph> out = new ArrayList<>();
        boolean[] code = {false};
        text.accept((index, style, cp) -> {
            if (style.getFont() != null) resolve(style.getFont());
            if (code[0]) code[0] = false;
            else if (cp == 0xA7) code[0] = true;
            else out.add(new Glyph(cp, style));
            return true;
        });
        return out;
    }

    private static void resolve(ResourceLocation font) {
        if (!SEEN.add(font)) return;
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(font.getNamespace(), "font/" + font.getPath() + ".json");
        if (Minecraft.getInstance().getResourceManager().getResource(file).isPresent()) return;
        LOGGER.warn("Missing font: {} ({} not found)", font, file);
        MISSING.add(font);
    }

    /** The fonts met on a style whose json was not found (for the host and tests). */
    public static Set<ResourceLocation> missing() {
        return Collections.unmodifiableSet(MISSING);
    }

    static FormattedCharSequence sequence(List<Glyph> glyphs) {
        List<Glyph> copy = List.copyOf(glyphs);
        return sink -> {
            for (int i = 0; i < copy.size(); i++)
                if (!sink.accept(i, copy.get(i).style, copy.get(i).cp)) return false;
            return true;
        };
    }
}
