/*
 * A compact 20-pixel-high button that edits one stored animation value of the form name or
 * name@mode. Its list of names starts with an empty entry meaning no animation, followed by
 * AnimationLibrary's names; index points into that list and mode into MODES. Clicks and scrolls
 * pick a zone by the mouse's x position, the rightmost RW pixels being the mode zone, and step
 * that zone forwards or backwards. Name steps always report the new getValue() string through
 * onChange, while mode steps report only while an animation is set.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Animation picker: the name zone cycles the animation names, the mode zone on
 * the right cycles the repetition mode: auto, 1, infinity, hold, or an exact
 * count (x2/x3/x5). Right-click, the left arrow and shift+click cycle back.
 */
public class AnimPicker extends AbstractButton {

    /** Repetition modes in scroll order; "" = auto. */
    public static final String[] MODES = {"", "once", "loop", "hold", "2", "3", "5"};
    /**
     * Icon for the entry of MODES at the same index, so both arrays must keep the same length and
     * order.
     */
    private static final String[] ICONS = {"A", "1", "∞", "⏸", "×2", "×3", "×5"};
    /**
     * Width in pixels of the mode zone at the right edge; hit tests, scrolling and drawing all use
     * getX() + getWidth() - RW as its left border.
     */
    private static final int RW = 24;

    private final List<String> names = new ArrayList<>();
    private final Component label;
    private final Consumer<String> onChange;
    private int index;
    private int mode;

    public AnimPicker(int x, int y, int width, String value, Component label, Consumer<String> onChange) {
        super(x, y, width, 20, Component.empty());
        this.label = label;
        this.onChange = onChange;
        // Entry 0 is the empty name, drawn as "none"; setValue relies on indexOf("") returning 0.
        names.add("");
        names.addAll(AnimationLibrary.names());
        setValue(value);
        setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anim_repeat_hint")));
    }

    /** @return the bare animation name of a stored value (strips any "@mode") */
    public static String name(String value) {
        // A null value yields "", and a value without '@' is returned whole, so "wave@loop" gives
        // "wave" and "wave" stays "wave".
        int at = value == null ? -1 : value.indexOf('@');
        return value == null ? "" : at < 0 ? value : value.substring(0, at);
    }

    /** @return the explicit mode suffix of a stored value, or "" for auto */
    public static String mode(String value) {
        return com.veltalio.forbiddennpc.client.anim.AnimationLibrary.mode(value);
    }

    /** @return the stored value, the mode rides along as an "@mode" suffix */
    public String getValue() {
        String name = names.get(index);
        // With no animation the result is "" whatever the mode, and auto mode stores the bare
        // name; name "wave" with mode index 3 yields "wave@hold".
        return name.isEmpty() || MODES[mode].isEmpty() ? name : name + "@" + MODES[mode];
    }

    public void setValue(String value) {
        String name = name(value);
        // An unknown stored name is appended rather than dropped, so a value the library doesn't
        // list still comes back out of getValue.
        if (!name.isEmpty() && !names.contains(name)) names.add(name);
        index = Math.max(0, names.indexOf(name));
        mode = 0;
        String mode = mode(value);
        // A suffix that matches none of MODES leaves the mode at 0, auto.
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(mode)) this.mode = i;
    }

    private void cycleName(int direction) {
        // floorMod wraps both ways, so stepping back from index 0 lands on the last name.
        index = Math.floorMod(index + direction, names.size());
        onChange.accept(getValue());
    }

    private void cycleMode(int direction) {
        mode = Math.floorMod(mode + direction, MODES.length);
        // No callback while no animation is set, because getValue would still return "" and
        // nothing observable has changed.
        if (!names.get(index).isEmpty()) onChange.accept(getValue());
    }

    @Override
    public void onPress() {
        cycleName(Screen.hasShiftDown() ? -1 : 1);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (active && visible && isMouseOver(mx, my) && (button == 0 || button == 1)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            int d = button == 1 ? -1 : 1;
            // The right button steps back in either zone; in the name zone a left click within the
            // first 20 pixels, over the ◀ arrow, also steps back, and elsewhere shift reverses the
            // direction.
            if (mx >= getX() + getWidth() - RW) cycleMode(d);
            else if (button == 1 || mx < getX() + 20) cycleName(-1);
            else cycleName(Screen.hasShiftDown() ? -1 : 1);
            setFocused(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!active || !visible || sy == 0) return false;
        // Scrolling up (positive sy) steps backwards and scrolling down steps forwards, in
        // whichever zone the pointer's x falls.
        if (mx >= getX() + getWidth() - RW) cycleMode(sy > 0 ? -1 : 1);
        else cycleName(sy > 0 ? -1 : 1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        // The name zone ends 2 pixels before the mode zone, leaving a gap between the two rounded
        // panels.
        int nameWidth = getWidth() - RW - 2;
        int h = getHeight();
        boolean hovered = active && isHovered();
        // which zone and which arrow the mouse is over
        boolean overMode = hovered && mx >= getX() + getWidth() - RW;
        boolean overPrev = hovered && !overMode && mx < x + 20;
        boolean overNext = hovered && !overMode && mx >= x + nameWidth - 20;

        // name zone: current value between previous/next arrows
        Panel.round(g, x, y, nameWidth, h, hovered && !overMode ? Panel.SURFACE_HOVER : Panel.SURFACE,
                hovered && !overMode ? Panel.ACCENT : Panel.LINE);
        // Centres the 8-pixel glyph row vertically; with h = 20 the text sits 6 pixels below the
        // top.
        int textY = y + (h - 8) / 2;
        g.drawString(font, "◀", x + 4, textY, overPrev ? Panel.ACCENT : Panel.MUTED, false);
        g.drawString(font, "▶", x + nameWidth - 10, textY, overNext ? Panel.ACCENT : Panel.MUTED, false);
        String current = names.get(index);
        MutableComponent value = current.isEmpty() ? Component.translatable("gui.forbiddennpc.none")
                : Component.literal(current);
        // The label is drawn muted ahead of the value, with the alpha byte masked off because
        // withColor takes an RGB colour, and the text is kept between the two arrows, 13 pixels in
        // from each side.
        Panel.text(g, font, Component.empty().append(label.copy().withColor(Panel.MUTED & 0xFFFFFF))
                .append(": ").append(value), x + 13, y, x + nameWidth - 13, y + h, Panel.TEXT, true);

        // mode zone: highlighted on its own, icon disabled while no animation is set
        int mx0 = getX() + getWidth() - RW;
        boolean auto = current.isEmpty();
        Panel.round(g, mx0, y, RW, h, overMode ? Panel.SURFACE_HOVER : Panel.SURFACE,
                overMode ? Panel.ACCENT : Panel.LINE);
        // Greyed out while no animation is chosen, muted for auto, accented for any explicit mode.
        Panel.text(g, font, Component.literal(ICONS[mode]), mx0, y, mx0 + RW, y + h,
                auto ? Panel.DISABLED : (mode == 0 ? Panel.MUTED : Panel.ACCENT), true);
        if (overMode) {
            // While the mode zone is hovered, the tooltip is rebuilt each frame to name the
            // current mode above the usage hint set in the constructor.
            setTooltip(Tooltip.create(Component.translatable(
                            "gui.forbiddennpc.anim_repeat." + (MODES[mode].isEmpty() ? "auto" : MODES[mode]))
                    .append("\n").append(Component.translatable("gui.forbiddennpc.anim_repeat_hint"))));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
