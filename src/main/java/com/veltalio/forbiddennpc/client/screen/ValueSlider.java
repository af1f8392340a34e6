package com.veltalio.forbiddennpc.client.screen;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Slider with a live value readout, custom-drawn to match Panel. */
public class ValueSlider extends AbstractSliderButton {
    private final double min, max, step;
    private final DoubleFunction<Component> label;
    private final DoubleConsumer onChange;
    /* last value reported to onChange */
    private double last;
    private boolean held;

    public ValueSlider(int x, int y, int w, double min, double max, double step, double current,
                       DoubleFunction<Component> label, DoubleConsumer onChange) {
        // Height is fixed at 20. max must exceed min, or the normalised value divides by zero.
        super(x, y, w, 20, Component.empty(), Mth.clamp((current - min) / (max - min), 0, 1));
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        // Seeded so that releasing without moving fires no onChange.
        this.last = get();
        updateMessage();
    }

    public double get() {
        double v = min + value * (max - min);
        // Snaps to multiples of step counted from 0, not from min. With 8..80 step 2, value 0.51
        // gives 44.72, which rounds to 44.
        return Mth.clamp(Math.round(v / step) * step, min, max);
    }

    /* Sets the value from code without reporting it, keeping the readout in step. */
    public void set(double v) {
        // Reports to neither onChange nor live.
        value = Mth.clamp((v - min) / (max - min), 0, 1);
        last = get();
        updateMessage();
    }

    /* Scrolling over the widget steps it, holding Shift steps ten times faster. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A horizontal-only scroll returns false so the parent can use it.
        if (!active || !visible || sy == 0) return false;
        double step = Screen.hasShiftDown() ? this.step * 10 : this.step;
        double nv = get() + Math.signum(sy) * step;
        // Steps from the snapped value: radius 40 with Shift and scroll up gives 60.
        value = Mth.clamp((Mth.clamp(nv, min, max) - min) / (max - min), 0, 1);
        updateMessage();
        // held is false here, so a scroll reports to onChange at once if the value moved.
        applyValue();
        return true;
    }

    /* Hover + value animations, like the rest of the mod's controls. */
    private final Smooth glow = new Smooth(18f);
    private final Smooth shown = new Smooth(22f);
    private boolean shownSet;
    private DoubleConsumer live;

    /** Also feed the new value while dragging, not just on release. */
    public ValueSlider live(DoubleConsumer live) {
        this.live = live;
        return this;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean hot = active && isHoveredOrFocused();
        float hp = glow.to(hot ? 1f : 0f);
        // The first frame starts the animated fill at the real value instead of sweeping from 0.
        if (!shownSet) {
            shown.set((float) value);
            shownSet = true;
        }
        float fill = shown.to((float) value);

        if (Panel.classic) {
            Panel.round(g, x, y, w, h, 0xFF262626, Smooth.mix(0xFF161616, Panel.ACCENT, hp));
            // The fill spans the inner width, inside the 1 px border.
            int fillW = Math.round(fill * (w - 2));
            if (fillW > 0)
                g.fill(x + 1, y + 1, x + 1 + fillW, y + h - 1,
                        active ? Smooth.mix(Panel.ACCENT_DIM, Panel.ACCENT, hp) : 0xFF555555);
            /* Thumb with a dark outline and a shaded base. */
            int tx = Math.min(x + w - 7, Math.max(x + 1, x + 1 + fillW - 3));
            g.fill(tx - 1, y, tx + 7, y + h, 0xFF161616);
            g.fill(tx, y + 1, tx + 6, y + h - 1, Smooth.mix(0xFFDADADA, 0xFFFFFFFF, hp));
            g.fill(tx, y + h - 3, tx + 6, y + h - 1, 0xFF8E8E8E);
            Panel.text(g, Minecraft.getInstance().font, getMessage(), x + 4, y, x + w - 4, y + h,
                    active ? 0xFFFFFFFF : Panel.DISABLED, true);
            return;
        }

        /* Flat track — soft accent fill + accent line at the value. */
        Panel.round(g, x, y, w, h, !active ? Panel.SURFACE_OFF : Smooth.mix(Panel.SURFACE, Panel.SURFACE_HOVER, hp),
                Smooth.mix(Panel.LINE, Panel.ACCENT, hp));
        int fillW = Math.round(fill * (w - 2));
        // Skipped below 3 px so a near-empty fill doesn't show as a sliver.
        if (fillW > 2) g.fill(x + 1, y + 1, x + 1 + fillW, y + h - 1, Panel.ACCENT_SOFT);
        // The 3 px value line is clamped inside the track.
        int tx = Math.min(x + w - 4, Math.max(x + 1, x + 1 + fillW - 2));
        g.fill(tx, y + 2, tx + 3, y + h - 2, active ? Panel.ACCENT : Panel.DISABLED);
        Panel.text(g, Minecraft.getInstance().font, getMessage(), x + 4, y, x + w - 4, y + h,
                active ? Panel.TEXT : Panel.DISABLED, true);
    }

    @Override
    protected void updateMessage() {
        setMessage(label.apply(get()));
    }

    /* The live listener sees every change; onChange fires only once released
     * and only when the value moved. */
    @Override
    protected void applyValue() {
        if (live != null) live.accept(get());
        // While dragging, onChange waits for onRelease.
        if (held) return; // release fires
        double v = get();
        // An exact compare is enough because get() always returns snapped values.
        if (v != last) {
            last = v;
            onChange.accept(v);
        }
    }

    @Override
    public void onClick(double mx, double my) {
        // Set before super.onClick, which moves the value and calls applyValue.
        held = true;
        super.onClick(mx, my);
    }

    @Override
    public void onRelease(double mx, double my) {
        // Cleared first so this applyValue reports the final value.
        held = false;
        applyValue();
        super.onRelease(mx, my);
    }
}
