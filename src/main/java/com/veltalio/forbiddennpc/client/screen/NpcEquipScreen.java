/*
 * Container screen for NpcEquipMenu: renderBg draws the panel, a slot frame for each equipment
 * slot at NpcEquipMenu.POS, a mouse-following preview of the NPC from menu.npc, and the player
 * inventory grid. The column of buttons on the right goes back, sends a clear-equipment request,
 * or closes. toPanel decides whether closing reopens NpcScreen on tab 3; only the close button
 * turns it off.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.menu.NpcEquipMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for the NPC's equipment: equipment slots with a live render of the NPC,
 * your own inventory below.
 */
public class NpcEquipScreen extends AbstractContainerScreen<NpcEquipMenu> {
    /**
     * True by default, so the back button and Escape both return to the editor panel.
     */
    private boolean toPanel = true;

    public NpcEquipScreen(NpcEquipMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Size of the textured area; inventoryLabelY 101 puts the inventory label just above the
        // player slots, which start at y 112.
        this.imageWidth = 176;
        this.imageHeight = 194;
        this.titleLabelY = 7;
        this.inventoryLabelY = 101;
    }

    @Override
    protected void init() {
        super.init();
        int bx = leftPos + 126;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.equip.back"), b -> onClose())
            .bounds(bx, topPos + 20, 44, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.equip.clear"), b -> {
                CompoundTag ops = new CompoundTag();
                ops.putBoolean("ClearEquip", true);
                // Only the request is sent through ClientNpcState; nothing in the menu changes
                // here.
                ClientNpcState.send(ops);
            }).bounds(bx, topPos + 42, 44, 18).style(FlatButton.Style.DANGER)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.equip.clear_hint"))).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.equip.close"), b -> {
                // Cleared before onClose, so onClose skips reopening the editor and the screen
                // simply closes.
                toPanel = false;
                onClose();
            }).bounds(bx, topPos + 76, 44, 18).build());
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        Panel.frame(g, x, y, imageWidth, imageHeight);
        // Indexes POS with the SLOTS count, so POS needs an entry for every slot.
        for (int i = 0; i < NpcEquipMenu.SLOTS.length; i++) {
            Panel.slot(g, x + NpcEquipMenu.POS[i][0], y + NpcEquipMenu.POS[i][1]);
        }

        // Live NPC preview that follows the cursor.
        Panel.inset(g, x + 28, y + 18, 72, 78);
        NpcEntity npc = menu.npc(minecraft.level);
        // With no NPC from menu.npc the preview is skipped and the frame stays empty.
        if (npc != null) {
            // The NpcRenderer flag is true only during this draw and is reset right after it.
            NpcRenderer.gui = true;
            // Draws into the area just inside the inset frame, at scale 30 with a y offset of
            // 0.0625, turning toward the cursor.
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x + 29, y + 19, x + 99, y + 95,
                30, 0.0625f, mx, my, npc);
            NpcRenderer.gui = false;
        }
        g.drawString(font, Component.translatable("gui.forbiddennpc.equip.hands"), x + 104, y + 46,
            Panel.MUTED, false);

        // Player inventory.
        for (int r = 0; r < 3; r++) {
            // Three rows of nine from y 112 end at 166; the hotbar row follows at 170, leaving a 4
            // px gap.
            for (int c = 0; c < 9; c++) {
                Panel.slot(g, x + 8 + c * 18, y + 112 + r * 18);
            }
        }
        for (int c = 0; c < 9; c++) {
            Panel.slot(g, x + 8 + c * 18, y + 112 + 58);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Both labels are drawn with the panel's colours and no shadow.
        g.drawString(font, title, titleLabelX, titleLabelY, Panel.TITLE, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, Panel.MUTED, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // The slot tooltip is drawn after super.render so it sits on top of everything.
        renderTooltip(g, mx, my);
    }

    @Override
    public void onClose() {
        // super.onClose closes the container first; only then can the editor screen replace it.
        super.onClose();
        // Reopening needs a selected NPC; the tab is stored in lastTab and passed to the new
        // screen.
        if (toPanel && ClientNpcState.selected() != null) {
            ClientNpcState.lastTab = 3;
            minecraft.setScreen(new NpcScreen(3));
        }
    }
}
