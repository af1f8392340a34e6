/*
 * Draws one clickable color row with a name, the color as hex text and a swatch, and passes clicks
 * to the callbacks given at construction. A left click runs open through onPress. A right click
 * over the active, visible row runs clear when clear is non-null. A hover glow, eased by Smooth
 * toward 1 or 0 each frame, blends the background and border colors. compact() is a chained setter
 * that switches drawing to a swatch-only cell.
 */
package com.veltalio.forbiddennpc.client.screen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * {@link ColorRow}: linha de cor do painel, com nome, valor e amostra; ao ser
 * clicada executa {@code open}.
 */
public class ColorRow extends AbstractButton {
    private final Component name;
    private final int value;
    /**
     * True only when allowNone is set and the alpha byte is zero, so 0x00123456 reads as no color;
     * without allowNone the same value is still shown as a transparent color.
     */
    private final boolean empty;
    private final Runnable open;
    private final Runnable clear;

    private boolean compact;

    public ColorRow compact() {
        this.compact = true;
        return this;
    }

    public ColorRow(int x, int y, int width, int height, Component name, int value, boolean allowNone, Runnable open, Runnable clear) {
        super(x, y, width, height, name);
        this.name = name;
        this.value = value;
        this.empty = allowNone && (value >>> 24) == 0;
        this.open = open;
        this.clear = clear;
    }

    @Override
    public void onPress() {
        open.run();
    }

    /**
     * Botao direito executa {@code clear} (quando existe) sem precisar abrir
     * o seletor.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 1 && this.clear != null && this.active && this.visible && isMouseOver(mouseX, mouseY)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.clear.run();
            return true;
        }
        // Other buttons, or a right click when clear is null, fall back to the normal button
        // handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private final Smooth glow = new Smooth(18f);

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();
        boolean hovered = active && isHovered();
        float focus = glow.to(hovered ? 1f : 0f);

        Panel.round(graphics, x, y, width, height, Smooth.mix(Panel.SURFACE, Panel.SURFACE_HOVER, focus), Smooth.mix(Panel.LINE, Panel.ACCENT, focus));

        if (compact) {
            // Compact mode forces full alpha, so the cell shows the plain color with no
            // checkerboard and no none marker.
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF000000 | this.value);
            Panel.outline(graphics, x + 3, y + 3, width - 6, height - 6, hovered ? 0xFFFFFFFF : 0xFF14171D);
            return;
        }

        int swatch = 26;
        int sx = x + width - swatch - 4;
        int sy = y + 3;
        int sh = height - 6;

        // Opaque colors drop the alpha byte, so 0xFF3FB97F becomes #3FB97F, while 0x803FB97F keeps
        // all eight digits as #803FB97F.
        String hex = empty
                ? Component.translatable("gui.forbiddennpc.none").getString()
                : (value >>> 24) == 0xFF
                        ? String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF)
                        : String.format(Locale.ROOT, "#%08X", value);
        int hexW = font.width(hex);
        // The hex text ends 5 px left of the swatch, and its left edge also bounds the name area.
        int nameRight = sx - 5 - hexW;
        graphics.drawString(font, hex, nameRight, y + (height - 8) / 2, hovered ? Panel.TEXT : Panel.MUTED, false);

        // Fundo quadriculado para mostrar a transparencia da cor
        for (int row = 0; row < sh; row += 3) {
            for (int col = 0; col < swatch; col += 3) {
                // 3 px cells alternate between two grays by the parity of (col + row) / 3;
                // Math.min trims the last row and column to the swatch edge.
                graphics.fill(sx + col, sy + row, sx + Math.min(swatch, col + 3), sy + Math.min(sh, row + 3), ((col + row) / 3 % 2 == 0 ? 0xFF7A7A7A : 0xFFBDBDBD));
            }
        }

        if (empty) {
            graphics.fill(sx, sy, sx + swatch, sy + sh, 0xFF2A2E37);
            for (int col = 0; col < swatch; col++) {
                // Draws a one-pixel diagonal from the bottom-left to the top-right corner: col 0
                // lands on the bottom row and, with sh = 14, col 25 gives 25 * 14 / 26 = 13, the
                // top row.
                int ty = sy + sh - 1 - col * sh / swatch;
                graphics.fill(sx + col, ty, sx + col + 1, ty + 1, Panel.DANGER);
            }
        } else {
            // The value is drawn with its own alpha over the checkerboard, so translucent colors
            // let the pattern show through.
            graphics.fill(sx, sy, sx + swatch, sy + sh, this.value);
        }
        Panel.outline(graphics, sx - 1, sy - 1, swatch + 2, sh + 2, hovered ? 0xFFFFFFFF : 0xFF14171D);

        // The name is limited to the space ending 4 px before the hex text.
        Panel.text(graphics, font, this.name, x + 6, y, nameRight - 4, y + height, hovered ? 0xFFFFFFFF : Panel.TEXT, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
