/*
 * Draws a styled character sequence at a baseline. Consecutive characters that share a Style are
 * batched into one string draw, and each object replacement character that carries an insertion
 * becomes a 10×10 inline icon. draw walks the sequence, flush paints and clears the pending run
 * and returns the new x, and icon paints either an item or a loaded image.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.shop.ShopImages;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Renderiza texto enriquecido: {@code item:}/{@code img:} pintan su ICONO
 * inline y lo demás es texto vanilla con su estilo (color/negrita).
 */
public final class RichText {
    private RichText() {}

    public static void draw(GuiGraphics g, Font font, FormattedCharSequence seq,
                            int x, int baseline, int color, boolean shadow) {
        StringBuilder buf = new StringBuilder();
        // Single-element arrays let the lambda update the current style and the x cursor.
        Style[] style = {null};
        int[] cx = {x};
        seq.accept((i, s, cp) -> {
            // U+FFFC con inserción marca un icono inline
            if (cp == 0xFFFC && s.getInsertion() != null) {
                cx[0] = flush(g, font, buf, style[0], cx[0], baseline, color, shadow);
                icon(g, s.getInsertion(), cx[0], baseline - 1);
                // Each icon takes 11 px, 10 for the icon plus 1 of spacing; x advances this much
                // even when icon draws nothing.
                cx[0] += 11;
                // Clearing the style makes the next character start a fresh run instead of being
                // compared with the style from before the icon.
                style[0] = null;
                return true;
            }
            if (style[0] != null && !s.equals(style[0])) {
                cx[0] = flush(g, font, buf, style[0], cx[0], baseline, color, shadow);
            }
            style[0] = s;
            buf.appendCodePoint(cp);
            return true;
        });
        // Draws whatever run is still pending after the last character.
        flush(g, font, buf, style[0], cx[0], baseline, color, shadow);
    }

    private static int flush(GuiGraphics g, Font font, StringBuilder buf, Style style,
                             int cx, int baseline, int color, boolean shadow) {
        // With nothing to draw, x is returned unchanged.
        if (buf.isEmpty() || style == null) return cx;
        MutableComponent run = Component.literal(buf.toString()).withStyle(style);
        g.drawString(font, run, cx, baseline, color, shadow);
        cx += font.width(run);
        buf.setLength(0);
        return cx;
    }

    /** Icono 10×10 en (x,y). Objeto → stack 16 a 0,625; imagen → textura. */
    private static void icon(GuiGraphics g, String key, int x, int y) {
        if (key.startsWith("item:")) {
            ItemStack stack = ShopPainter.item(key.substring(5));
            if (stack.isEmpty()) return;
            g.pose().pushPose();
            g.pose().translate(x, y, 0.0F);
            // A 16 px item scaled by 0.625 is 10 px, which matches the icon box.
            g.pose().scale(0.625f, 0.625f, 1f);
            g.renderItem(stack, 0, 0); // pila intacta: la x se reserva por 11 DESPUÉS
            g.pose().popPose();
        } else if (key.startsWith("img:")) {
            String path = key.substring(4);
            // img:coin becomes coin.png; a path that already ends in .png, in any letter case, is
            // kept as is.
            if (!path.toLowerCase().endsWith(".png")) path += ".png";
            // An image that is not found is skipped, but draw still reserves its space.
            if (ShopImages.get(path) != null) {
                ShopPainter.image(g, path, x, y, 10.0F, 10.0F, 0xFFFFFFFF);
            }
        }
    }
}
