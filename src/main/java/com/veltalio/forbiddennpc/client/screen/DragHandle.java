package com.veltalio.forbiddennpc.client.screen;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A small ⋮⋮ grip at the left of a row. Dragging it slides the row through
 * the list: {@link #onDrag move} recomputes the target slot from the vertical
 * travel (one slot per step), and a thin accent line draws where the row will
 * land. {@link #onRelease} reports (from, to) once, if the slot changed.
 */
public class DragHandle extends AbstractWidget {
    /**
     * Slot of this row in the list; target and the drop line are measured relative to it.
     */
    private final int index;
    private final int count;
    private final int step;
    private final int rowW;
    private final BiConsumer<Integer, Integer> onMove;

    private double startY;
    /**
     * -1 means no drag is in progress; render and onRelease both treat target >= 0 as "dragging".
     */
    private int target = -1;

    public DragHandle(int x, int y, int height, int index, int count, int step, int rowW,
                      BiConsumer<Integer, Integer> onMove) {
        super(x, y, 12, height, Component.empty());
        this.index = index;
        this.count = count;
        this.step = step;
        this.rowW = rowW;
        this.onMove = onMove;
        setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.drag_hint")));
    }

    @Override
    public void onClick(double mx, double my) {
        startY = my;
        target = index;
    }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) {
        // Rounds to the nearest whole slot, so with step 24 a 30 px drag moves one slot and 36 px
        // moves two; the result is clamped to 0..count-1.
        int slots = (int) Math.round((my - startY) / step);
        target = Math.max(0, Math.min(count - 1, index + slots));
    }

    @Override
    public void onRelease(double mx, double my) {
        // A press that never left its own slot reports nothing, and resetting to -1 stops the drop
        // line.
        if (target >= 0 && target != index) onMove.accept(index, target);
        target = -1;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        boolean active = isHovered() || target >= 0;
        int dots = active ? Panel.ACCENT : Panel.MUTED;
        int cx = getX() + 3;
        int cy = getY() + getHeight() / 2 - 3;
        for (int r = 0; r < 3; r++) g.fill(cx, cy + r * 3, cx + 6, cy + r * 3 + 1, dots);

        // while dragging: mark where the row drops
        if (target >= 0) {
            // The line sits just below the target row when moving down and 2 px above it when
            // moving up. With index 2, target 4, step 24 and height 20 it lands at getY() + 48 +
            // 21.
            int insertY = getY() + (target - index) * step
                    + (target > index ? getHeight() + 1 : -2);
            g.pose().pushPose();
            // The line is raised in z so it draws over the rows rendered after this one.
            g.pose().translate(0.0F, 0.0F, 300.0F);
            g.fill(getX(), insertY, getX() + rowW, insertY + 2, Panel.ACCENT);
            g.fill(getX(), insertY - 2, getX() + 2, insertY + 4, Panel.ACCENT);
            g.pose().popPose();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {}
}
