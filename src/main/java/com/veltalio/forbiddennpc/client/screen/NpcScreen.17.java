package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Screen for managing an NPC. */
public class NpcScreen extends Screen {

    /** Widgets of the current section. */
    private final List<AbstractWidget> content = new ArrayList<>();
    /**
     * Static, so the selected trade survives rebuildWidgets and reopening the screen.
     */
    private static int selectedTrade;
    /**
     * Index of the trade row being dragged; any negative value means no drag is in progress.
     */
    private static int dragTrade;
    /**
     * Last pointer position of the drag, read by the other rows to light up the drop target.
     */
    private static int dragX;
    private static int dragY;
    /**
     * Set once a reorder request is sent: the list is not reordered locally, only from the NPC
     * data that comes back.
     */
    private boolean rebuildOnData;

    /** Skin card: face preview, skin name and a button that opens the skin gallery. */
    private class SkinCard extends AbstractButton {
        SkinCard(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("gui.forbiddennpc.skin_pick"));
            setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skin_pick_hint")));
        }
        @Override public void onPress() { openSkinGallery(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            NpcEntity npc = ClientNpcState.selected();
            String skin = npc != null ? npc.getSkin() : "";
            ResourceLocation tex = NpcSkins.texture(skin, npc != null && npc.isSlim());
            // Square face preview, 4 px in from the card edge. A 40 px card gives a 32 px inset
            // and a 30 px face.
            int ps = height - 8;
            Panel.inset(g, x + 4, y + 4, ps, ps);
            // Face region of the 64x64 skin texture: 8x8 pixels at (8, 8).
            g.blit(tex, x + 5, y + 5, ps - 2, ps - 2, 8.0F, 8.0F, 8, 8, 64, 64);
            // Hat overlay at (40, 8), drawn over the face at the same size.
            g.blit(tex, x + 5, y + 5, ps - 2, ps - 2, 40.0F, 8.0F, 8, 8, 64, 64);
            // An empty skin id is labelled Steve and "alex" is labelled Alex. Any other id takes
            // its label from NpcSkins.
            String label = skin.isEmpty() ? "Steve" : skin.equals("alex") ? "Alex" : NpcSkins.label(skin);
            g.drawString(font, label, x + ps + 12, y + 9, Panel.TEXT, false);
            g.drawString(font, Component.translatable("gui.forbiddennpc.skin_pick_sub"), x + ps + 12, y + 23, Panel.MUTED, false);
            MutableComponent cta = Component.translatable("gui.forbiddennpc.skin_pick");
            int tw = font.width(cta) + 16;
            int bx = x + width - tw - 6;
            // Centres the 18 px tall button vertically in the card.
            int by = y + (height - 18) / 2;
            Panel.round(g, bx, by, tw, 18, isHoveredOrFocused() ? Panel.ACCENT : Panel.ACCENT_DIM, Panel.ACCENT);
            g.drawCenteredString(font, cta, bx + tw / 2, by + 5, 0xFFFFFFFF);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    private class Tile extends AbstractButton {
        private final String icon;
        private final int color;
        private final Component name;
        private final Component desc;
        private final Supplier<Component> badge;
        private final Runnable action;

        Tile(int x, int y, int w, int h, String icon, int color, Component name, Component desc,
             Supplier<Component> badge, Runnable action) {
            super(x, y, w, h, name);
            this.icon = icon;
            this.color = color;
            this.name = name;
            this.desc = desc;
            this.badge = badge;
            this.action = action;
        }

        @Override public void onPress() { action.run(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            int w = width;
            int h = height;
            boolean hov = isHovered();
            Panel.round(g, x, y, w, h, hov ? Panel.SURFACE_HOVER : Panel.SURFACE, hov ? color : Panel.LINE);
            // Color band at the top.
            g.fill(x + 1, y + 1, x + w - 1, y + 3, color);
            // Keeps the tile colour's RGB but swaps its alpha, giving a faint fill (0x30) and a
            // stronger border (0x70).
            Panel.round(g, x + 8, y + 10, 22, 22, (color & 0xFFFFFF) | 0x30000000, (color & 0xFFFFFF) | 0x70000000);
            if (Icons.has(icon)) Icons.draw(g, icon, x + 10, y + 12, 2, color);
            else {
                g.pose().pushPose();
                // Translates before scaling, so the 1.5x text stays centred on the middle of the
                // 22 px icon box.
                g.pose().translate(x + 19f, y + 16.5f, 0);
                g.pose().scale(1.5f, 1.5f, 1f);
                g.drawCenteredString(font, icon, 0, 0, color);
                g.pose().popPose();
            }
            g.drawString(font, name, x + 36, y + 11, 0xFFFFFFFF, false);
            Component badgeText = badge.get();
            if (badgeText != null) {
                // Badge text is cut to the width right of the icon, leaving 8 px at the edge (36 +
                // 8 = 44).
                g.drawString(font, font.plainSubstrByWidth(badgeText.getString(), w - 44),
                        x + 36, y + 22, (color & 0xFFFFFF) | 0xC0000000, false);
            }
            int wy = y + 38;
            for (var line : font.split(desc, w - 16)) {
                // Stops before a line would run into the 10 px bottom margin; extra description
                // lines are dropped.
                if (wy > y + h - 10) break;
                g.drawString(font, line, x + 8, wy, hov ? Panel.TEXT : Panel.MUTED, false);
                wy += 10;
            }
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Color chip: shows a color; a click runs the given action. */
    private class ColorChip extends AbstractButton {
        private final int color;
        private final Runnable next;

        ColorChip(int x, int y, int w, int h, int color, Runnable next) {
            super(x, y, w, h, Component.translatable("gui.forbiddennpc.color"));
            this.color = color;
            this.next = next;
            setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.color_hint")));
        }

        @Override public void onPress() { next.run(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            Panel.card(g, getX(), getY(), width, height, isHoveredOrFocused());
            g.fill(getX() + 4, getY() + 4, getX() + width - 4, getY() + height - 4, color);
            Panel.outline(g, getX() + 4, getY() + 4, width - 8, height - 8, 0x80000000);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Curio slot: shows what the NPC has there; a click fills or empties it. */
    private class CurioRow extends AbstractButton {
        private final String slot;

        CurioRow(int x, int y, int w, String slot) {
            super(x, y, w, 22, Component.translatable("curios.identifier." + slot));
            this.slot = slot;
        }

        @Override public void onPress() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Slot", slot);
            // Only the first slot of each curio type is edited. The row also displays index 0
            // only.
            tag.putInt("Index", 0);
            // Empty-handed, or with shift, the slot is emptied; with an item in hand, it is filled.
            tag.putBoolean("Clear", Screen.hasShiftDown() || minecraft.player.getMainHandItem().isEmpty());
            CompoundTag payload = new CompoundTag();
            payload.put("Curio", tag);
            ClientNpcState.send(payload);
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            Panel.slot(g, x + 3, y + 3);
            NpcEntity npc = ClientNpcState.selected();
            ItemStack stack = npc != null ? CuriosBridge.get(npc, slot, 0) : ItemStack.EMPTY;
            g.renderItem(stack, x + 3, y + 3);
            Panel.text(g, font, getMessage(), x + 24, y, x + width - 4, y + height,
                    stack.isEmpty() ? Panel.MUTED : Panel.TEXT, false);
            if (isHovered() && !stack.isEmpty()) g.renderTooltip(font, stack, mx, my);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Equipment slot: shows what the NPC wears; a click opens the equipment screen. */
    private class SlotRow extends AbstractButton {
        private final EquipmentSlot slot;

        SlotRow(int x, int y, int w, EquipmentSlot slot) {
            super(x, y, w, 22, Component.translatable("gui.forbiddennpc.slot." + slot.getName()));
            this.slot = slot;
        }

        @Override public void onPress() { openEquip(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            Panel.slot(g, x + 4, y + 3);
            NpcEntity npc = ClientNpcState.selected();
            ItemStack stack = npc != null ? npc.getItemBySlot(slot) : ItemStack.EMPTY;
            g.renderItem(stack, x + 4, y + 3);
            g.drawString(font, getMessage(), x + 28, y + 7, Panel.MUTED, false);
            Component value = stack.isEmpty()
                    ? Component.translatable("gui.forbiddennpc.equip.empty").withStyle(ChatFormatting.DARK_GRAY)
                    : stack.getHoverName();
            // The value column starts at least 60 px after the label start, or further when the
            // label is wider.
            int left = x + 28 + Math.max(60, font.width(getMessage()) + 8);
            Panel.text(g, font, value, left, y, x + width - 6, y + height, Panel.TEXT, false);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Trade row: input → result, markers for condition, cooldown and craft time, drag to reorder. */
    private class TradeRow extends AbstractButton {
        private final int index;
        private boolean moved;

        TradeRow(int x, int y, int w, int index) {
            super(x, y, w, 22, Component.empty());
            this.index = index;
        }

        @Override public void onPress() {
            selectedTrade = index;
            rebuildWidgets();
        }

        /**
         * Does not press here: the press is put off until release, so that a drag does not also
         * select the row.
         */
        @Override public void onClick(double mx, double my) {
            moved = false;
        }

        /**
         * Any drag marks the gesture as a move, so the release will not select the row.
         */
        @Override protected void onDrag(double mx, double my, double dx, double dy) {
            moved = true;
            dragTrade = index;
            dragX = (int) mx;
            dragY = (int) my;
        }

        @Override public void onRelease(double mx, double my) {
            if (!moved) {
                // A click without drag selects the row, as a plain button press would.
                onPress();
                return;
            }
            // Cleared before looking for a target, so the row stops drawing as dragged even when
            // dropped on no other row.
            dragTrade = -1;
            for (AbstractWidget other : content) {
                // Only another visible row under the pointer can take the drop; dropping on itself
                // or on empty space sends nothing.
                if (other instanceof TradeRow row && row != this && row.visible
                        && row.isMouseOver(mx, my)) {
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("From", index);
                    tag.putInt("To", row.index);
                    CompoundTag payload = new CompoundTag();
                    payload.put("MoveTrade", tag);
                    ClientNpcState.send(payload);
                    // The selection moves to the slot where the dragged trade will land.
                    selectedTrade = row.index;
                    rebuildOnData = true;
                    return;
                }
            }
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            ListTag trades = tradeRows();
            // The row can outlive a shorter trade list; an index past the end draws nothing.
            if (index >= trades.size()) return;
            CompoundTag tag = trades.getCompound(index);
            int x = getX();
            int y = getY();
            boolean selected = index == selectedTrade;
            // Lights up this row as the drop target while another row is dragged over it.
            boolean drop = dragTrade >= 0 && dragTrade != index && isMouseOver(dragX, dragY);
            // The dragged row is drawn only as an empty outlined placeholder.
            if (dragTrade == index) {
                Panel.round(g, x, y, width, height, Panel.SURFACE_OFF, Panel.ACCENT);
                return;
            }
            Panel.card(g, x, y, width, height, isHoveredOrFocused() || selected || drop);
            if (drop) Panel.outline(g, x - 1, y - 1, width + 2, height + 2, Panel.ACCENT);
            if (selected) g.fill(x, y, x + 2, y + height, Panel.ACCENT);
            // Input → result.
            ItemStack a = rowItem(tag, "A");
            ItemStack r = rowItem(tag, "R");
            g.renderItem(a, x + 4, y + 3);
            g.drawString(font, "→", x + 23, y + 7, Panel.MUTED, false);
            g.renderItem(r, x + 31, y + 3);
            g.renderItemDecorations(font, r, x + 31, y + 3);
            // Markers are laid out right to left, each 4 px wide plus a 2 px gap. With all three
            // present the name ends 18 px further left.
            int right = x + width - 6;
            if (!tag.getString("Cond").isEmpty()) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFFB57BFF);
                right -= 6;
            }
            if (tag.getInt("Cooldown") > 0) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFF4FC3F7);
                right -= 6;
            }
            if (tag.getInt("Craft") > 0) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFFF0B030);
                right -= 6;
            }
            Panel.text(g, font, r.getHoverName(), x + 52, y, right - 2, y + height, Panel.TEXT, false);
            if (isHovered()) {
                List<Component> tip = new ArrayList<>();
                tip.add(r.getHoverName());
                if (tag.getInt("Craft") > 0)
                    tip.add(Component.translatable("gui.forbiddennpc.trades.craft", time(tag.getInt("Craft"))).withColor(0xF0B030));
                if (tag.getInt("Cooldown") > 0)
                    tip.add(Component.translatable("gui.forbiddennpc.trades.cooldown", time(tag.getInt("Cooldown"))).withColor(0x4FC3F7));
                if (!tag.getString("Cond").isEmpty())
                    tip.add(Component.literal(tag.getString("Cond")).withColor(0xB57BFF));
                // Handed to the screen rather than drawn here, so the tooltip is drawn above the
                // rows painted after this one.
                NpcScreen.this.setTooltipForNextRenderPass(tip.stream().map(Component::getVisualOrderText).toList());
            }
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }
}
