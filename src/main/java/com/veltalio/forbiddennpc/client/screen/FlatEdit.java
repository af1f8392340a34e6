/*
 * A borderless text field that draws its own rounded panel. Its outline blends from the line
 * colour toward the hover colour and then toward the accent, driven by eased hover and focus
 * values. It then shifts and narrows itself for the length of each inherited render or click, so
 * text and cursor placement use a 5-pixel side inset, vertically centred for 8-pixel text. The
 * shifted flag keeps getInnerWidth consistent both inside and outside those calls.
 */
package com.veltalio.forbiddennpc.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Caja de texto tonal, sin marco dentado. */
public class FlatEdit extends EditBox {
    private boolean shifted;

    public FlatEdit(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.setBordered(false);
    }

    private final Smooth glow = new Smooth(18f);
    private final Smooth focusAnim = new Smooth(18f);

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.isVisible()) {
            return;
        }
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();
        boolean focused = this.isFocused();
        float g = this.glow.to(this.isHovered() ? 1f : 0f);
        float f = this.focusAnim.to(focused ? 1f : 0f);
        Panel.round(graphics, x, y, w, h, Panel.INPUT,
                Smooth.mix(Smooth.mix(Panel.classic ? 0xFF8A8A8A : Panel.LINE, Panel.INPUT_HOVER, g),
                        Panel.ACCENT, f));
        this.inner(() -> super.renderWidget(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Clicks get the same shift, so the cursor position is computed against the coordinates
        // the text is drawn at.
        this.inner(() -> super.onClick(mouseX, mouseY));
    }

    @Override
    public int getInnerWidth() {
        // While shifted, the width is already 10 smaller, so subtracting again would double the
        // inset. Width 100 gives an inner width of 90 (before the inherited calculation) in both
        // states.
        return this.shifted ? super.getInnerWidth() : super.getInnerWidth() - 10;
    }

    private void inner(Runnable render) {
        this.shifted = true;
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        this.setX(x + 5);
        this.setY(y + (this.getHeight() - 8) / 2);
        this.setWidth(w - 10);
        // finally restores the position and size even if the inner call throws; otherwise each
        // frame would push the box further right and narrower.
        try {
            render.run();
        } finally {
            this.shifted = false;
            this.setX(x);
            this.setY(y);
            this.setWidth(w);
        }
    }
}
