/*
 * Checks TextFx markup: legacy & and § codes, hex colours, gradients, icons and malformed markup.
 * runs flattens each parsed Component into pieces of text, each with its full Style, so list
 * equality checks text and style together; rgb reads a run's colour.
 */
package com.veltalio.forbiddennpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.Test;

class TextFxTest {

    private record Run(String text, Style style) {}

    private static List<Run> runs(Component c) {
        List<Run> out = new ArrayList<>();
        // Returning empty keeps the visit going over every piece; pieces with no text, such as an
        // empty root, are dropped so that indices match the visible runs.
        c.visit((style, text) -> {
            if (!text.isEmpty()) out.add(new Run(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    private static int rgb(Run run) {
        // Throws for a run without a colour, so it is called only on coloured runs.
        return run.style().getColor().getValue();
    }

    @Test
    void legacyAndHexCodesStyleTheText() {
        Style gold = Style.EMPTY.withColor(ChatFormatting.GOLD);
        Style hex = Style.EMPTY.withColor(0xFF8000);
        assertEquals(List.of(
                new Run("Go", gold),
                new Run("d", gold.applyFormat(ChatFormatting.BOLD)),
                new Run("!", Style.EMPTY),
                new Run("x", hex),
                new Run("y", hex.applyFormat(ChatFormatting.BOLD)),
                new Run("z", Style.EMPTY.withColor(ChatFormatting.RED))),
                // &r resets; a hex colour keeps bold, a legacy colour clears it; § works like &.
                runs(TextFx.parse("&6Go&ld&r!&#FF8000x&ly§cz")));
    }

    @Test
    void gradientSpreadsOverTheWholeTextEvenWhenCut() {
        String raw = "<#000000:#FFFFFF>abc</>d";
        List<Run> all = runs(TextFx.parse(raw));
        // Three characters over black to white sit at fractions 0, 0.5 and 1; 0.5 of 255 is 127.5,
        // which lands on 0x7F.
        assertEquals(0x000000, rgb(all.get(0)));
        assertEquals(0x7F7F7F, rgb(all.get(1)));
        assertEquals(0xFFFFFF, rgb(all.get(2)));
        assertEquals(new Run("d", Style.EMPTY), all.get(3));

        List<Run> cut = runs(TextFx.parse(raw, 2));
        assertEquals("ab", TextFx.parse(raw, 2).getString());
        // Cut to two characters, the second still gets the midpoint colour, because the gradient
        // is spread over all three; spread over two, it would reach 0xFFFFFF.
        assertEquals(0x7F7F7F, rgb(cut.get(1)));

        // Three stops: the middle character lands on the middle stop.
        assertEquals(0x00FF00, rgb(runs(TextFx.parse("<#FF0000:#00FF00:#0000FF>abc")).get(1)));
    }

    @Test
    void iconsBecomeOneCharAndBrokenMarkupStaysLiteral() {
        List<Run> r = runs(TextFx.parse("[item:minecraft:apple] x"));
        // The icon becomes the single ICON character, and its id is kept as the run's insertion.
        assertEquals(TextFx.ICON + "", r.get(0).text());
        assertEquals("item:minecraft:apple", r.get(0).style().getInsertion());
        assertEquals(3, TextFx.length("[item:minecraft:apple] x"));
        // An icon counts as one character toward maxChars.
        assertEquals(TextFx.ICON + " ", TextFx.parse("[img:logo] x", 2).getString());

        String broken = "<b>&#GG0000[img:x <#FF0000>";
        // None of these pieces forms valid markup, so plain returns the input unchanged and the
        // first run has no colour.
        assertEquals("<b>&#GG0000[img:x <#FF0000>", TextFx.plain(broken));
        assertNull(runs(TextFx.parse(broken)).get(0).style().getColor());
        assertEquals("", TextFx.parse(null).getString());
    }
}
