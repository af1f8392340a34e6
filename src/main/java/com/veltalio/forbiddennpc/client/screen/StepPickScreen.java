/*
 * Full-screen picker that lays out the op ids from ScriptScreen.GROUPS in one column per group; a
 * button passes its id to the callback and then returns to the parent screen. The back button and
 * Escape return to the parent without calling the callback. init computes the panel bounds into
 * left, top, w and h, which renderBackground and render reuse to draw the frame and group headers.
 */
package com.veltalio.forbiddennpc.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Step picker: the full op catalogue in columns, with a tooltip describing each step. Picking one hands its id to the
 * callback and returns to the parent screen.
 */
public class StepPickScreen extends Screen {

    private final Screen parent;
    private final Consumer<String> pick;
    private int left;
    private int top;
    private int w;
    private int h;

    public StepPickScreen(Screen parent, Consumer<String> pick) {
        super(Component.translatable("gui.forbiddennpc.script.pick"));
        this.parent = parent;
        this.pick = pick;
    }

    @Override
    protected void init() {
        int cols = ScriptScreen.GROUPS.length;
        // Each column gets 104 px plus a 6 px gap, plus 14 px of margin, capped to the screen
        // width minus 10; four groups give 454 px and colW (454-14)/4-6 = 104.
        w = Math.min(this.width - 10, cols * (104 + 6) + 14);
        int colW = (w - 14) / cols - 6;
        int rows = 0;
        for (String[] g : ScriptScreen.GROUPS) {
            // Rows come from the longest group minus its leading name entry.
            rows = Math.max(rows, g.length - 1);
        }
        // Height is a 46 px header, 21 px per row and a 10 px bottom margin, capped to the screen
        // height minus 10.
        h = Math.min(this.height - 10, 46 + rows * 21 + 10);
        left = (this.width - w) / 2;
        top = (this.height - h) / 2;

        for (int c = 0; c < cols; c++) {
            String[] group = ScriptScreen.GROUPS[c];
            int x = left + 10 + c * (colW + 6);
            // index 0 of each group is its name, the rest are step ids
            for (int i = 1; i < group.length; i++) {
                String id = group[i];
                this.addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.step." + id), b -> {
                    // The callback runs before the parent screen is restored, so it sees the
                    // choice while this screen is still open.
                    this.pick.accept(id);
                    this.minecraft.setScreen(this.parent);
                }).bounds(x, top + 40 + (i - 1) * 21, colW, 19)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.step." + id + "_hint"))).build());
            }
        }
        this.addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> this.onClose())
                .bounds(left + w - 66, top + 4, 60, 16).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        this.renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(this.font, this.title, left + 10, top + 8, Panel.TITLE, false);
        int cols = ScriptScreen.GROUPS.length;
        // Recomputes colW with the same formula as init so headers line up over the button
        // columns; both must change together.
        int colW = (w - 14) / cols - 6;
        for (int c = 0; c < cols; c++) {
            int x = left + 10 + c * (colW + 6);
            int color = ScriptScreen.GROUP_COLOR[c];
            g.drawString(this.font, ScriptScreen.GROUP_ICON[c] + " "
                    + Component.translatable("gui.forbiddennpc.step_group." + ScriptScreen.GROUPS[c][0]).getString(),
                    x, top + 26, color, false);
            // Draws a 1 px rule in the group colour at top+36, just above the first button row at
            // top+40.
            g.fill(x, top + 36, x + colW, top + 37, color);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in single-player while the picker is open.
        return false;
    }
}
