// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Paints into a BufferedImage the size of the gui: fills, lines and text (6 px a character); textures (looked
 * up in the texture manager) and items are blank placeholder rectangles. The pose's 2D part moves and scales what
 * is drawn.
 */
public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final int TEXTURE = 0x60A0A0A0;

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        this.image = new BufferedImage(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setFont(AWT_FONT);
    }

    /** What has been painted so far (for saving as PNG). */
    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /**
     * Does nothing here because painting is immediate, while Minecraft's flush draws the batched
     * buffers.
     */
    public void flush() {
    }

    private Graphics2D paint(int argb) {
        Matrix4f m = pose.last().pose();
        g2.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g2.setColor(new Color(argb, true));
        return g2;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        paint(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {
        int h = Math.max(1, y2 - y1);
        for (int y = y1; y < y2; y++) fill(x1, y, x2, y + 1, mix(from, to, (y - y1) / (float) h));
    }

    private static int mix(int a, int b, float t) {
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 0xFF, cb = b >>> s & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << s;
        }
        return out;
    }

    public void renderOutline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // Textures: looked up in the texture manager as the game binds them, painted as blank placeholder rectangles.
    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        minecraft.getTextureManager().getTexture(tex);
        fill(x, y, x + w, y + h, TEXTURE);
    }

    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        minecraft.getTextureManager().getTexture(tex);
        fill(x, y, x + w, y + h, TEXTURE);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {
        fill(x, y, x + w, y + h, TEXTURE);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        renderOutline(x, y, 16, 16, 0xFF373737);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn here, and an empty stack is not skipped; Minecraft skips empty
        // stacks and also draws the durability bar and the cooldown overlay.
        if (stack.getCount() != 1) {
            String n = String.valueOf(stack.getCount());
            drawString(font, n, x + 17 - font.width(n), y + 9, 0xFFFFFFFF, true);
        }
    }

    // Text
    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? x : draw(Font.glyphs(text), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return draw(Font.glyphs(text), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return draw(Font.glyphs(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    private int draw(List<Font.Glyph> glyphs, float x, float y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            int dark = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
            glyphs(glyphs, x + 1, y + 1, dark);
        }
        glyphs(glyphs, x, y, color);
        return Math.round(x) + glyphs.size() * Font.CHAR_WIDTH + (shadow ? 1 : 0);
    }

    private void glyphs(List<Font.Glyph> glyphs, float x, float y, int color) {
        Graphics2D g = paint(color);
        for (int i = 0; i < glyphs.size(); i++) {
            int cp = glyphs.get(i).cp();
            if (cp == ' ') continue;
            // Styles are ignored here, so each glyph takes the call's color, while Minecraft
            // applies a style's own color, bold and other formatting.
            g.drawString(Character.toString(cp), x + i * Font.CHAR_WIDTH, y + 7);
        }
    }

    // Tooltips: a dark box with the lines, beside the mouse.
    public void renderTooltip(Font font, Component text, int mx, int my) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mx, my);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mx, int my) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        // The box always sits up and right of the mouse here, while Minecraft moves a tooltip so
        // it stays inside the screen.
        int x = mx + 12, y = my - 12, h = lines.size() * 10 - 2;
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, w + 6, h + 6, 0x505000FF);
        for (FormattedCharSequence l : lines) {
            drawString(font, l, x, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    public void renderTooltip(Font font, ItemStack stack, int mx, int my) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mx, my);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mx, int my) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mx, my);
    }

    // Scissor: clips painting to a rectangle in screen coordinates (the pose does not move it), nested ones intersect.
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        clip();
    }

    public void disableScissor() {
        scissors.pop();
        clip();
    }

    private void clip() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
    }
}
