/*
 * A cycling value widget that holds a list of values and an index into it. Clicks, key activation
 * and the mouse wheel all move the index through cycle, which wraps around, rebuilds the message
 * and calls the change listener. Builder collects the format, values, initial value and flags, and
 * create copies the list into a new widget. Rendering picks one of three styles: a classic switch
 * with a sliding cap, a flat track switch, or a centred label with left and right arrow zones.
 * Hover and knob motion are eased through the Smooth fields.
 */
package com.veltalio.forbiddennpc.client.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Valor rotatorio plano. En modo interruptor se dibuja como pista de color
 * con bolita deslizante. Fuera de ese modo, la rueda del ratón también rota el valor.
 */
public class FlatCycle<T> extends AbstractButton {
    /**
     * The current entry is values.get(index); setValue and cycle are the only places that move
     * index after construction.
     */
    private final List<T> values;
    private final Function<T, Component> format;
    private final Component name;
    /**
     * When set, the message is just the formatted value rather than "name: value".
     */
    private final boolean onlyValue;
    private final boolean toggle;
    private final OnValueChange<T> onChange;
    private int index;

    private FlatCycle(int x, int y, int width, int height, Component name, List<T> values, int index,
            Function<T, Component> format, boolean onlyValue, boolean toggle, OnValueChange<T> onChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.format = format;
        this.onlyValue = onlyValue;
        this.toggle = toggle;
        this.onChange = onChange;
        // Builds the message right away so the label matches the starting index before the first
        // render or narration.
        this.updateMessage();
    }

    /**
     * The values are false then true, so a forward cycle from false lands on true. The toggle
     * field is package-private in Builder, which is why it is set directly here.
     */
    public static Builder<Boolean> onOffBuilder(boolean initial) {
        Builder<Boolean> builder = builder((Boolean value) -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(false, true)
                .withInitialValue(initial);
        builder.toggle = true;
        return builder;
    }

    public static <T> Builder<T> builder(Function<T, Component> format) {
        return new Builder<>(format);
    }

    public T getValue() {
        return this.values.get(this.index);
    }

    /**
     * A value that is not in the list is ignored. Unlike cycle, this does not call onChange, so
     * programmatic changes do not reach the listener.
     */
    public void setValue(T value) {
        int i = this.values.indexOf(value);
        if (i >= 0) {
            this.index = i;
            this.updateMessage();
        }
    }

    private void updateMessage() {
        Component value = this.format.apply(this.getValue());
        this.setMessage(this.onlyValue ? value
                : Component.empty().append(this.name).append(": ").append(value));
    }

    private void cycle(int delta) {
        if (this.values.isEmpty()) {
            return;
        }
        // floorMod keeps the index in range for negative steps: with 3 values at index 0, delta -1
        // gives floorMod(-1, 3) = 2, the last value.
        this.index = Math.floorMod(this.index + delta, this.values.size());
        this.updateMessage();
        // The listener runs after the message is updated, and on every cycle, even when a single
        // value leaves the index unchanged.
        this.onChange.onValueChange(this, this.getValue());
    }

    @Override
    public void onPress() {
        // Keyboard activation steps backward while shift is held.
        this.cycle(Screen.hasShiftDown() ? -1 : 1);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left (0) and right (1) buttons are handled; any other button returns false so
        // it can pass on to other widgets.
        if (!this.active || !this.visible || !this.isMouseOver(mouseX, mouseY)
                || (button != 0 && button != 1)) {
            return false;
        }
        this.playDownSound(Minecraft.getInstance().getSoundManager());
        // A switch always steps forward; with its two values, either direction gives the same
        // result.
        if (this.toggle) {
            this.cycle(1);
        } else if (button == 1 || mouseX < this.getX() + this.arrowZone()) {
            this.cycle(-1);
        } else {
            this.cycle(Screen.hasShiftDown() ? -1 : 1);
        }
        // Drops focus after a mouse click so that isHoveredOrFocused in render reflects hover
        // only.
        this.setFocused(false);
        return true;
    }

    /** Ancho de la zona clicable de cada flecha. */
    private int arrowZone() {
        // A quarter of the width, capped at 22: width 60 gives 15 and width 200 gives 22. The same
        // value drives both the click test and the arrow highlights, so the hit area matches what
        // is drawn.
        return Math.min(22, this.getWidth() / 4);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (this.active && this.visible && vertical != 0 && !this.toggle) {
            // Scrolling up (positive vertical) steps backward and scrolling down steps forward;
            // switches ignore the wheel.
            this.cycle(vertical > 0 ? -1 : 1);
            return true;
        }
        return false;
    }

    /**
     * Eased values for the hover glow, the switch knob position and the two arrow highlights; each
     * is moved toward a 0 or 1 target on every frame.
     */
    private final Smooth glow = new Smooth(18f);
    private final Smooth knob = new Smooth(14f);
    private final Smooth left = new Smooth(18f);
    private final Smooth right = new Smooth(18f);
    private boolean knobSet;

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.knobSet) {
            // La bolita nace ya en su sitio, sin animar desde cero.
            this.knob.set(this.toggle && Boolean.TRUE.equals(this.getValue()) ? 1f : 0f);
            this.knobSet = true;
        }
        Font font = Minecraft.getInstance().font;
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();
        boolean hover = this.active && this.isHoveredOrFocused();

        float g = this.glow.to(hover ? 1f : 0f);
        // k eases toward 1 only for a switch whose value is true, and is used below as the
        // fraction of the knob's travel.
        float k = this.knob.to(this.toggle && Boolean.TRUE.equals(this.getValue()) ? 1f : 0f);

        Panel.round(graphics, x, y, w, h,
                this.active ? Smooth.mix(Panel.SURFACE, Panel.SURFACE_HOVER, g) : Panel.SURFACE_OFF,
                Smooth.mix(Panel.LINE, Panel.ACCENT, g));
        int color = this.active ? Panel.TEXT : Panel.DISABLED;

        if (this.toggle && Panel.classic) {
            // Estilo clásico: interruptor con tapa deslizante.
            boolean on = Boolean.TRUE.equals(this.getValue());
            int bw = 26;
            // Track height is at most 14 and leaves a 2-pixel margin top and bottom: h = 20 gives
            // 14, and h = 12 gives 8.
            int bh = Math.min(14, h - 4);
            int bx = x + w - bw - 4;
            int by = y + (h - bh) / 2;
            graphics.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF161616);
            int half = bw / 2;
            // La tapa recorre media pista según k.
            int knobX = bx + Math.round(half * k);
            graphics.fill(bx, by, bx + bw, by + bh, 0xFF262626);
            if (k > 0.01f) {
                graphics.fill(bx, by, knobX, by + bh, this.active ? Panel.ACCENT : Panel.ACCENT_DIM);
            }
            // I/O por crossfade, nunca de golpe.
            if (k > 0.5f) {
                graphics.drawString(font, "I", bx + half / 2 - 1, by + (bh - 8) / 2,
                        Smooth.alpha(Panel.ON_ACCENT, (k - 0.5f) * 2f), false);
            } else {
                graphics.drawString(font, "O", bx + half + half / 2 - 2, by + (bh - 8) / 2,
                        Smooth.alpha(0xBDBDBD, (0.5f - k) * 2f), false);
            }
            graphics.fill(knobX, by, knobX + half, by + bh, hover ? 0xFFFFFFFF : 0xFFDADADA);
            graphics.fill(knobX, by + bh - 2, knobX + half, by + bh, 0xFF8E8E8E);
            Panel.text(graphics, font, this.name, x + 6, y, bx - 4, y + h, color, false);
        } else if (this.toggle) {
            boolean on = Boolean.TRUE.equals(this.getValue());
            int tw = 20;
            int th = 10;
            int tx = x + w - tw - 5;
            int ty = y + (h - th) / 2;
            graphics.fill(tx, ty, tx + tw, ty + th,
                    Smooth.mix(0xFF3A3F4B, this.active ? Panel.ACCENT : Panel.ACCENT_DIM, k));
            // La bolita se desliza de lado a lado según k, no salta.
            int kx = tx + 1 + Math.round((tw - 10) * k);
            graphics.fill(kx, ty + 1, kx + 8, ty + th - 1,
                    Smooth.mix(0xFFB8BECB, 0xFFFFFFFF, Math.max(k, g * 0.5f)));
            Panel.text(graphics, font, this.name, x + 6, y, tx - 4, y + h, color, false);
        } else {
            // Arrows and their hover shading appear only when there is more than one value to
            // cycle through.
            if (this.values.size() > 1) {
                int zone = this.arrowZone();
                boolean leftHot = hover && mouseX < x + zone;
                boolean rightHot = hover && mouseX >= x + w - zone;
                float la = this.left.to(leftHot ? 1f : 0f);
                float ra = this.right.to(rightHot ? 1f : 0f);
                if (la > 0f) {
                    graphics.fill(x + 1, y + 1, x + zone, y + h - 1, Smooth.alpha(0xFFFFFF, 0.13f * la));
                }
                if (ra > 0f) {
                    graphics.fill(x + w - zone, y + 1, x + w - 1, y + h - 1, Smooth.alpha(0xFFFFFF, 0.13f * ra));
                }
                int fy = y + (h - 8) / 2;
                graphics.drawString(font, "◀", x + 4, fy,
                        leftHot ? Panel.ACCENT : (this.active ? Panel.MUTED : Panel.DISABLED), false);
                graphics.drawString(font, "▶", x + w - 10, fy,
                        rightHot ? Panel.ACCENT : (this.active ? Panel.MUTED : Panel.DISABLED), false);
            }
            // The text is inset 13 pixels on each side to clear the arrows. The name gets the
            // muted colour with its alpha byte masked off by & 0xFFFFFF.
            Panel.text(graphics, font, this.onlyValue ? this.format.apply(this.getValue())
                    : Component.empty().append(this.name.copy().withColor(Panel.MUTED & 0xFFFFFF)).append(": ")
                            .append(this.format.apply(this.getValue())),
                    x + 13, y, x + w - 13, y + h, color, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    /**
     * Can be reused: create copies the value list, so later withValues calls do not change widgets
     * already built.
     */
    public static class Builder<T> {
        private final Function<T, Component> format;
        private final List<T> values = new ArrayList<>();
        private T initial;
        private boolean onlyValue;
        /**
         * Package-private so that onOffBuilder can turn on switch rendering.
         */
        boolean toggle;

        Builder(Function<T, Component> format) {
            this.format = format;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            // Both withValues overloads replace the list rather than appending to it.
            this.values.clear();
            this.values.addAll(Arrays.asList(values));
            return this;
        }

        public Builder<T> withValues(Collection<? extends T> values) {
            this.values.clear();
            this.values.addAll(values);
            return this;
        }

        public Builder<T> withInitialValue(T initial) {
            this.initial = initial;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public FlatCycle<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onChange) {
            List<T> values = new ArrayList<>(this.values);
            // An initial value that is not in the list gives indexOf = -1, which clamps to 0, so
            // the first value is selected.
            int index = Math.max(0, values.indexOf(this.initial));
            // With no values but a non-null initial, the initial becomes the only value at index
            // 0.
            if (values.isEmpty() && this.initial != null) {
                values.add(this.initial);
            }
            return new FlatCycle<>(x, y, width, height, name, values, index, this.format,
                    this.onlyValue, this.toggle, onChange);
        }

        public FlatCycle<T> create(int x, int y, int width, int height, Component name) {
            // Uses a listener that does nothing, for callers that only read getValue.
            return this.create(x, y, width, height, name, (cycle, value) -> {
            });
        }
    }

    public interface OnValueChange<T> {
        void onValueChange(FlatCycle<T> button, T value);
    }
}
