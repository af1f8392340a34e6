/*
 * Draws a button whose look depends on its Style, on the Panel colours and on whether
 * Panel.classic is set, blending colours with two Smooth animators: glow eases toward 1 while the
 * button is active and hovered or focused, and press jumps to 1 on a click and eases back to 0.
 * After the style's fill the label is drawn as an item plus text, as an icon when the message
 * names one known to Icons, or as text through Panel.text; TAB buttons draw their own label and
 * return early. Buttons are made through Builder, which copies bounds, tooltip, style, selection
 * and item into the new button.
 */
package com.veltalio.forbiddennpc.client.screen;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A flat pill button. Draws state-keyed fills (surface → hover → pressed),
 * primary/tab/ghost/danger styles, and disabled as a dimmed pill that is
 * still visible.
 */
public class FlatButton extends Button {
    public enum Style { NORMAL, PRIMARY, DANGER, TAB, GHOST }

    private Style style;
    private boolean selected;
    private String icon = ""; // leading glyph, drawn by TAB buttons

    protected FlatButton(int x, int y, int w, int h, Component msg, OnPress onPress, Style style) {
        super(x, y, w, h, msg, onPress, DEFAULT_NARRATION);
        this.style = style;
    }

    public static Builder of(Component msg, OnPress onPress) {
        return new Builder(msg, onPress);
    }

    public FlatButton setSelected(boolean selected) { this.selected = selected; return this; }
    public boolean isSelected() { return selected; }

    /** A leading icon: a name known to {@link Icons}, or a plain text glyph. */
    public FlatButton icon(String icon) { this.icon = icon == null ? "" : icon; return this; }
    public FlatButton style(Style style) { this.style = style; return this; }

    /**
     * glow drives the hover blends in every style; press drives the white flash drawn after a
     * click.
     */
    private final Smooth glow = new Smooth(18f);
    private final Smooth press = new Smooth(7f);

    @Override
    public void onClick(double mx, double my) {
        // Press starts at full strength here; each frame renderWidget eases it back toward 0.
        press.set(1);
        super.onClick(mx, my);
    }

    private ItemStack item = ItemStack.EMPTY;

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Disabled buttons never glow, even under the mouse.
        boolean hot = active && isHoveredOrFocused();
        float gt = glow.to(hot ? 1 : 0);
        float pt = press.to(0);
        int text = Panel.TEXT;

        switch (style) {
            case PRIMARY -> {
                // In classic mode the break leaves the whole switch, so the modern primary drawing
                // below is skipped.
                if (Panel.classic) {
                    // classic: accent slab with a dark foot strip
                    int body = active ? Smooth.mix(Panel.ACCENT, Panel.ACCENT_HOT, gt) : Panel.SURFACE_OFF;
                    Panel.round(g, x, y, w, h, body, 0xFF1C1C1C);
                    if (active) g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, 0x40000000);
                    text = active ? Panel.ON_ACCENT : Panel.DISABLED;
                    break;
                }
                int fill = active ? Smooth.mix(Panel.ACCENT_DIM, Panel.ACCENT, gt) : Panel.SURFACE_OFF;
                Panel.round(g, x, y, w, h, fill, fill);
                if (active) g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x30FFFFFF); // inset top highlight
                text = Panel.ON_ACCENT;
            }
            case DANGER -> {
                int fill = active ? Smooth.mix(0xFF5E2529, 0xFF9A3034, gt) : Panel.SURFACE_OFF;
                Panel.round(g, x, y, w, h, fill, Smooth.mix(0xFF7A3034, Panel.DANGER, gt));
                text = 0xFFFFE0E0;
            }
            case TAB -> {
                // flat selectable row
                if (selected) {
                    g.fill(x, y, x + w, y + h, Panel.classic ? 0xFF4E4E4E : 0xFF252B38);
                    g.fill(x, y, x + (Panel.classic ? 3 : 2), y + h, Panel.ACCENT); // selection bar
                    text = 0xFFFFFFFF;
                } else {
                    if (gt > 0) g.fill(x, y, x + w, y + h, Smooth.alpha(0xFFFFFF, 0.10f * gt));
                    // The accent bar grows with the hover blend: Math.round(2 * gt) is 0 below gt
                    // = 0.25, 1 pixel at gt = 0.5 and 2 at full hover.
                    g.fill(x, y + 2, x + Math.round(2 * gt), y + h - 2, Smooth.alpha(Panel.ACCENT, gt));
                    text = Smooth.mix(Panel.MUTED, Panel.TEXT, gt);
                }
                // a leading glyph + left-aligned label
                Font font = Minecraft.getInstance().font;
                int lx = x + 8;
                if (!icon.isEmpty()) {
                    // Selected tabs show the icon in accent, hovered ones in normal text colour,
                    // the rest dimmed.
                    int ic = selected ? Panel.ACCENT : hot ? Panel.TEXT : Panel.DISABLED;
                    // Icons are 9 pixels tall, so at h = 20 the icon sits at y + 5.
                    if (Icons.has(icon)) Icons.draw(g, icon, x + 6, y + (h - 9) / 2, 1, ic);
                    else g.drawString(font, icon, x + 7, y + (h - 8) / 2, ic, false);
                    lx = x + 20;
                }
                Panel.text(g, font, getMessage(), lx, y, x + w - 4, y + h, text, false);
                // TAB buttons skip the disabled colour override, the press flash and the other
                // label paths below.
                return; // label handled
            }
            case GHOST -> {
                if (gt > 0) g.fill(x, y, x + w, y + h, Smooth.alpha(0xFFFFFF, 0.13f * gt));
                text = Smooth.mix(Panel.MUTED, 0xFFFFFFFF, gt);
            }
            case NORMAL -> {
                if (selected) {
                    // selected: accent-filled
                    int fill = Smooth.mix(Panel.classic ? Panel.ACCENT : Panel.ACCENT_DIM,
                            Panel.ACCENT_HOT, gt);
                    Panel.round(g, x, y, w, h, fill,
                            Smooth.mix(Panel.classic ? 0xFF1C1C1C : Panel.ACCENT, 0xFFFFFFFF, gt));
                    text = Panel.ON_ACCENT;
                } else {
                    int fill = active ? Smooth.mix(Panel.SURFACE, Panel.SURFACE_HOVER, gt) : Panel.SURFACE_OFF;
                    int edge = Smooth.mix(Panel.LINE, Panel.ACCENT, gt);
                    Panel.round(g, x, y, w, h, fill, edge);
                    if (active && h >= 14) g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x14FFFFFF); // top line
                }
            }
        }
        // Disabled buttons that are not selected get the dimmed text colour whatever the style
        // chose; selected ones keep theirs.
        if (!active && !selected) text = Panel.DISABLED;
        // The flash fades with pt and is skipped once it drops below 0.01.
        if (pt > 0.01f) g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Smooth.alpha(0xFFFFFF, 0.28f * pt));

        // item rows: the stack, then the label
        if (!item.isEmpty()) {
            // The 16-pixel item is centred vertically and the label starts at x + 21, just past
            // it.
            g.renderItem(item, x + 3, y + (h - 16) / 2);
            Panel.text(g, Minecraft.getInstance().font, getMessage(),
                    x + 21, y, x + w - 4, y + h, text, true);
            return;
        }
        // labels that name an icon draw the icon instead
        String label = getMessage().getString();
        // A message whose text matches an icon name is drawn as that icon, centred, instead of as
        // words.
        if (Icons.has(label)) {
            Icons.center(g, label, x + w / 2, y + h / 2, h >= 18 ? 1 : 1, text);
            return;
        }
        Panel.text(g, Minecraft.getInstance().font, getMessage(),
                x + 4, y, x + w - 4, y + h, text, true);
    }

    public static class Builder {
        private final Component msg;
        private final OnPress onPress;
        /**
         * Without bounds, pos or size a button sits at 0, 0 and is 150 by 20.
         */
        private int x, y, w = 150, h = 20;
        private @Nullable Tooltip tooltip;
        private Style style = Style.NORMAL;
        private boolean sel;

        Builder(Component msg, OnPress onPress) { this.msg = msg; this.onPress = onPress; }

        public Builder bounds(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int w, int h) { this.w = w; this.h = h; return this; }
        public Builder width(int w) { this.w = w; return this; }
        public Builder tooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder style(Style style) { this.style = style; return this; }
        private ItemStack stack = ItemStack.EMPTY;

        public Builder selected(boolean sel) { this.sel = sel; return this; }
        public Builder item(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; return this; }

        /**
         * The icon is not carried by Builder; it has to be set with icon on the built button.
         */
        public FlatButton build() {
            FlatButton btn = new FlatButton(x, y, w, h, msg, onPress, style);
            btn.setTooltip(tooltip);
            btn.selected = this.sel;
            btn.item = this.stack;
            return btn;
        }
    }
}
