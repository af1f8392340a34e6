/*
 * Shows a snapshot of edit history taken from a compound tag: a "List" of entries with "Label" and
 * "Ago", plus a "Redo" count. init lays out up to 14 row buttons, undo and redo buttons and a back
 * button. Each action builds a small compound tag and hands it to ClientNpcState.send. The layout
 * fields computed in init are reused by renderBackground and render. open replaces a history
 * screen that is already showing while keeping its parent, so back leads to the screen that was
 * open before any history screen.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Lista de modificaciones con su antigüedad. Permite deshacer hasta un estado
 * anterior o rehacer.
 */
public class HistoryScreen extends Screen {
    private final Screen parent;
    /**
     * Read once in the constructor; fresh data arrives through open as a new screen.
     */
    private final ListTag list;
    private final int redo;
    private int left;
    private int top;
    private int w;
    private int h;

    public HistoryScreen(Screen parent, CompoundTag data) {
        super(Component.translatable("gui.forbiddennpc.history.title"));
        this.parent = parent;
        this.list = data.getList("List", Tag.TAG_COMPOUND);
        this.redo = data.getInt("Redo");
    }

    public static void open(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // When the current screen is already a history screen, its parent is inherited so repeated
        // opens do not stack history screens.
        Screen parent = mc.screen instanceof HistoryScreen history ? history.parent : mc.screen;
        mc.setScreen(new HistoryScreen(parent, data));
    }

    private static Component label(String key) {
        // An empty label maps to the generic "any" text.
        if (key.isEmpty()) {
            return Component.translatable("gui.forbiddennpc.hist.any");
        }
        String translation = "gui.forbiddennpc.hist." + key;
        // Label keys with no translation fall back to the "other" text, with the raw key passed as
        // its argument.
        return I18n.exists(translation)
                ? Component.translatable(translation)
                : Component.translatable("gui.forbiddennpc.hist.other", key);
    }

    /**
     * Integer division truncates: 59999 ms gives 59 seconds, 125000 ms gives "min" with 2, and
     * 7300000 ms gives "hour" with 2.
     */
    private static String ago(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return I18n.get("gui.forbiddennpc.history.sec", seconds);
        }
        if (seconds < 3600) {
            return I18n.get("gui.forbiddennpc.history.min", seconds / 60);
        }
        return I18n.get("gui.forbiddennpc.history.hour", seconds / 3600);
    }

    private void send(String key, int value) {
        CompoundTag data = new CompoundTag();
        // UndoTo carries the target row index, while Undo and Redo are sent as boolean flags set
        // to true.
        if (key.equals("UndoTo")) {
            data.putInt(key, value);
        } else {
            data.putBoolean(key, true);
        }
        ClientNpcState.send(data);
    }

    @Override
    protected void init() {
        this.w = Math.min(this.width - 10, 340);
        // Rows are clamped to the range 1 to 14 so that an empty list still leaves room for the
        // empty message. With 14 rows the height is 46 + 294 + 34 = 374, capped at the screen
        // height minus 10.
        int rows = Math.max(1, Math.min(14, this.list.size()));
        this.h = Math.min(this.height - 10, 46 + rows * 21 + 34);
        this.left = (this.width - this.w) / 2;
        this.top = (this.height - this.h) / 2;

        for (int i = 0; i < Math.min(14, this.list.size()); i++) {
            CompoundTag entry = this.list.getCompound(i);
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int index = i;
            Component row = Component.literal("↶ ")
                    .append(label(entry.getString("Label")))
                    .append(Component.literal("  " + ago(entry.getLong("Ago"))).withColor(0x8A92A2));
            this.addRenderableWidget(FlatButton.of(row, button -> this.send("UndoTo", index))
                    .bounds(this.left + 10, this.top + 30 + i * 21, this.w - 20, 19)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.history.back_hint",
                            Integer.valueOf(index + 1))))
                    .build());
        }

        int fy = this.top + this.h - 28;
        // Two buttons sit side by side with a 4-pixel gap: the left one starts at left + 10, and
        // the right one ends at left + 14 + 2 * half, which equals left + w - 10.
        int half = (this.w - 24) / 2;
        FlatButton undo = this.addRenderableWidget(FlatButton.of(
                Component.translatable("gui.forbiddennpc.history.undo"), button -> this.send("Undo", 0))
                .bounds(this.left + 10, fy, half, 20).build());
        // Undo is disabled when there are no entries, and redo is disabled when the redo count is
        // zero.
        undo.active = !this.list.isEmpty();
        FlatButton redoBtn = this.addRenderableWidget(FlatButton.of(
                Component.translatable("gui.forbiddennpc.history.redo", Integer.valueOf(this.redo)),
                button -> this.send("Redo", 0))
                .bounds(this.left + 14 + half, fy, half, 20).build());
        redoBtn.active = this.redo > 0;

        this.addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"),
                button -> this.onClose()).bounds(this.left + this.w - 66, this.top + 4, 60, 16).build());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(graphics);
        Panel.frame(graphics, this.left, this.top, this.w, this.h);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(this.font,
                Component.literal("⌚ ").append(this.title),
                this.left + 10, this.top + 9, Panel.TITLE, false);
        if (this.list.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("gui.forbiddennpc.history.empty"),
                    this.left + this.w / 2, this.top + 40, Panel.MUTED);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the saved parent rather than to the previous history screen.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
