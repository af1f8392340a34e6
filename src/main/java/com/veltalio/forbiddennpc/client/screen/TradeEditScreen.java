/*
 * Draws the shop editor's container background: a frame, twelve trade rows, and the player's
 * inventory below them. The menu owns the actual slots, and this class only paints boxes, labels
 * and tooltips. The boxes line up with real slots only where the menu places slots at these same
 * offsets.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.menu.TradeEditMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Shop editor: 12 bargain slots over the player's inventory. */
public class TradeEditScreen extends AbstractContainerScreen<TradeEditMenu> {

    public TradeEditScreen(TradeEditMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 234;
        // 234 − 93 = 141, which puts the inventory label just above the grid that starts at y+152.
        this.inventoryLabelY = imageHeight - 93;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        Panel.frame(g, x, y, imageWidth, imageHeight);

        /* Trade rows: two columns of six. Two input slots, an arrow, then the
         * output slot. */
        for (int i = 0; i < 12; i++) {
            // The first six trades fill the left column. For example i=7 gives col 1, row 1, so sx
            // = x+94 and sy = y+38.
            int col = i / 6, row = i % 6;
            int sx = x + 8 + col * 86;
            // The six rows at a 20px pitch run from y+18 to y+138, above the inventory label.
            int sy = y + 18 + row * 20;
            slot(g, sx, sy);
            slot(g, sx + 18, sy);
            g.drawString(font, "→", sx + 42, sy + 4, Panel.TITLE, false);
            slot(g, sx + 58, sy);
        }

        /* Player inventory + hotbar, to pull items for the shop from. */
        int py = y + 152;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) slot(g, x + 8 + col * 18, py + row * 18);
        // The three inventory rows end at py+54, so the hotbar at py+58 leaves the usual 4px gap.
        for (int col = 0; col < 9; col++) slot(g, x + 8 + col * 18, py + 58);
    }

    private static void slot(GuiGraphics g, int x, int y) {
        Panel.slot(g, x, y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, Panel.TITLE, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, Panel.MUTED, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the hovered item's tooltip appears above everything.
        renderTooltip(g, mouseX, mouseY);
    }
}
