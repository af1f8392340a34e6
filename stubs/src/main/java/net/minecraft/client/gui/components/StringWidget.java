// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A line of text, cut to the widget's width; not clickable. */
public class StringWidget extends AbstractWidget {
    private final Font font;
    private float align = 0.5f;
    private int color = 0xFFFFFF;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget setColor(int color) {
        this.color = color;
        return this;
    }

    public StringWidget alignLeft() {
        align = 0f;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Component msg = getMessage();
        int w = Math.min(font.width(msg), width);
        int x = getX() + Math.round(align * (width - w));
        g.drawString(font, font.substrByWidth(msg, width).getString(), x, getY() + (height - 8) / 2, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
