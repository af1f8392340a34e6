/*
 * A dialog that shows one button per entry of the Backups list in a received tag, labelled with
 * its time and size. A first click on a row only arms it: its timestamp is stored in confirm and
 * the buttons are rebuilt, relabelling that row as a danger-styled confirmation. A second click on
 * the same row sends a RestoreBackup request through ClientNpcState and closes all screens.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Lists the dated backups. Clicking one asks for confirmation; clicking it
 * again requests the restore.
 */
public class BackupScreen extends Screen {
    private final Screen parent;
    private final ListTag list;
    private int left, top, w, h;
    /**
     * Timestamp of the armed row; -1 while none is armed.
     */
    private long confirm = -1;

    public BackupScreen(Screen parent, CompoundTag tag) {
        super(Component.translatable("gui.forbiddennpc.backup.title"));
        this.parent = parent;
        // Type 10 selects the compound entries of the list.
        this.list = tag.getList("Backups", 10);
    }

    public static void open(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        // When a backup screen is already open its parent is reused, so closing goes back past it
        // instead of to the older backup screen.
        mc.setScreen(new BackupScreen(mc.screen instanceof BackupScreen s ? s.parent : mc.screen, tag));
    }

    @Override
    protected void init() {
        w = Math.min(width - 20, 300);
        // Height grows by 22 pixels per backup, reserving one row when the list is empty; 5
        // backups give 40 + 110 + 30 = 180, capped by the window.
        h = Math.min(height - 20, 40 + Math.max(1, list.size()) * 22 + 30);
        left = (width - w) / 2;
        top = (height - h) / 2;
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm:ss");
        int row = 0;
        // Only as many rows as fit between the 30-pixel header and the footer are shown; for h =
        // 180 that is (180 − 70) / 22 = 5.
        for (int i = 0; i < Math.min(list.size(), (h - 70) / 22); i++) {
            CompoundTag b = list.getCompound(i);
            long time = b.getLong("Time");
            // Size is shown in whole kilobytes, at least 1 KB.
            String label = fmt.format(new Date(time)) + "   " + Math.max(1, b.getLong("Size") / 1024) + " KB";
            addRenderableWidget(FlatButton.of(Component.literal(confirm == time ? "" : label)
                            .append(confirm == time ? Component.translatable("gui.forbiddennpc.backup.confirm") : Component.empty()), b2 -> {
                        if (confirm != time) {
                            // Arming only rebuilds the buttons; clicking another row afterwards
                            // makes that one the armed row instead.
                            confirm = time;
                            rebuildWidgets();
                            return;
                        }
                        CompoundTag pick = new CompoundTag();
                        pick.putLong("RestoreBackup", time);
                        ClientNpcState.send(pick);
                        // Closes all screens rather than returning to the parent.
                        minecraft.setScreen(null);
                    }).bounds(left + 10, top + 30 + row * 22, w - 20, 20)
                    .style(confirm == time ? FlatButton.Style.DANGER : FlatButton.Style.NORMAL).build());
            row++;
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.close"), b -> onClose())
                .bounds(left + w - 80, top + h - 26, 70, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title, left + 10, top + 10, Panel.TITLE, false);
        if (list.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.backup.none"), left + 10, top + 34, w - 20, Panel.MUTED);
        } else {
            g.drawString(font, Component.translatable("gui.forbiddennpc.backup.hint"), left + 10, top + h - 20, Panel.MUTED, false);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
