/*
 * Keeps the latest order data received for each NPC entity id and draws it as a translucent panel
 * with up to three rows per NPC, each row holding a scaled item icon, a status line and a progress
 * bar. set and clear change the shared static map, and render reads it in insertion order. render
 * counts the rows before drawing so the background can be filled behind them, and it returns the
 * height used so the caller can place other elements below.
 */
package com.veltalio.forbiddennpc.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Client-side HUD listing the active orders of each NPC. */
public final class OrdersHud {
    /**
     * Insertion order fixes the on-screen order of NPCs, and replacing an existing id keeps that
     * NPC in its original position.
     */
    private static final Map<Integer, CompoundTag> BY_NPC = new LinkedHashMap<>();

    private OrdersHud() {
    }

    public static void set(int entityId, CompoundTag tag) {
        // An empty or absent compound "Orders" list drops the NPC, so it takes no rows and no
        // space.
        if (tag.getList("Orders", 10).isEmpty()) {
            BY_NPC.remove(entityId);
        } else {
            BY_NPC.put(entityId, tag);
        }
    }

    public static void clear() {
        BY_NPC.clear();
    }

    private static String time(long ticks) {
        // Rounds up to whole seconds at 20 ticks per second and clamps negatives to zero, e.g.
        // 1201 ticks gives 61 seconds, shown as "1:01".
        long seconds = Math.max(0, (ticks + 19) / 20);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Draws the panel and returns the vertical space it used, or 0 when nothing is shown. */
    public static int render(GuiGraphics graphics, int left, int top, int width) {
        Minecraft minecraft = Minecraft.getInstance();
        if (BY_NPC.isEmpty() || minecraft.level == null) {
            return 0;
        }
        Font font = minecraft.font;
        long now = minecraft.level.getGameTime();
        int rows = 0;
        for (CompoundTag tag : BY_NPC.values()) {
            // Uses the same cap of three as the drawing loop, so the background height matches the
            // rows drawn.
            rows += Math.min(3, tag.getList("Orders", Tag.TAG_COMPOUND).size());
        }
        int rowHeight = 22;
        // A 14-pixel header plus 22 pixels per row, e.g. NPCs with 5 and 1 orders give 4 rows and
        // a height of 102.
        int height = 14 + rows * rowHeight;

        graphics.fill(left - 4, top - 4, left + width + 2, top + height, 0x88000000);
        graphics.drawString(font, Component.translatable("hud.forbiddennpc.orders"), left, top,
                0xFFE8C66A, false);

        int y = top + 13;
        for (CompoundTag tag : BY_NPC.values()) {
            String name = tag.getString("Npc");
            ListTag orders = tag.getList("Orders", Tag.TAG_COMPOUND);
            int shown = Math.min(3, orders.size());
            for (int i = 0; i < shown; i++) {
                CompoundTag order = orders.getCompound(i);
                ItemStack item = ItemStack.parseOptional(minecraft.level.registryAccess(),
                        order.getCompound("Item"));
                String state = order.getString("State");
                long start = order.getLong("Start");
                long ready = order.getLong("Ready");
                // A zero or negative duration counts as complete, which also avoids dividing by
                // zero; start 100, ready 300 and now 200 give 0.5.
                float fraction = ready <= start ? 1.0F
                        : Mth.clamp((float) (now - start) / (ready - start), 0.0F, 1.0F);
                boolean done = now >= ready;

                graphics.pose().pushPose();
                graphics.pose().translate(left, y, 0);
                // Scaling the 16-pixel item icon to 12 pixels keeps it clear of the text at left +
                // 15.
                graphics.pose().scale(0.75F, 0.75F, 1.0F);
                graphics.renderItem(item, 0, 0);
                graphics.pose().popPose();

                // WORKING and any unlisted state show the remaining time until the ready tick
                // passes, then switch to a finished wording.
                Component line = switch (state) {
                    case "PICKUP" -> Component.translatable("hud.forbiddennpc.order.pickup", name);
                    case "GOING" -> Component.translatable("hud.forbiddennpc.order.going", name);
                    case "WORKING" -> done
                            ? Component.translatable("hud.forbiddennpc.order.finishing", name)
                            : Component.translatable("hud.forbiddennpc.order.working", name,
                            time(ready - now));
                    case "RETURN" -> Component.translatable("hud.forbiddennpc.order.returning", name);
                    case "DELIVER", "BACK" -> Component.translatable("hud.forbiddennpc.order.bringing", name);
                    case "HANDOVER" -> Component.translatable("hud.forbiddennpc.order.handover", name);
                    default -> done
                            ? Component.translatable("hud.forbiddennpc.order.queued_ready", name)
                            : Component.translatable("hud.forbiddennpc.order.queued", name,
                            time(ready - now));
                };
                // Trimmed to width - 16 so text that starts at left + 15 stays inside the panel.
                graphics.drawString(font, font.plainSubstrByWidth(line.getString(), width - 16),
                        left + 15, y + 1, 0xFFFFFFFF, false);

                // Green bars mark the PICKUP, DELIVER and HANDOVER states, and every other state,
                // BACK included, gets the gold colour.
                boolean bringing = "PICKUP".equals(state) || "DELIVER".equals(state)
                        || "HANDOVER".equals(state);
                int barColor = bringing ? 0xFF6BCB6B : 0xFFE8C66A;
                graphics.fill(left + 15, y + 12, left + width, y + 14, 0xFF3A3F4B);
                // Width 120 and fraction 0.5 fill (105 * 0.5) truncated, which is 52 pixels.
                graphics.fill(left + 15, y + 12, left + 15 + (int) ((width - 15) * fraction),
                        y + 14, barColor);
                y += rowHeight;
            }
        }
        // Adds a 6-pixel margin below the panel.
        return height + 6;
    }
}
