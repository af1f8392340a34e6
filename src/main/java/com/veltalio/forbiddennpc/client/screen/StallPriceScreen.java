/*
 * Tunes prices for a fixed set of stall slots on one NPC. Each control builds a small op tag, and
 * send copies it, stamps Op "price" and the slot list, wraps it under "Stall" and sends it through
 * ClientNpcState.send for npcId, then plays a click. The step buttons send a fixed Pct, the slider
 * keeps a custom percent that Apply sends, and the set-price button opens an item picker whose
 * choice is sent as SetA with ClearB.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Price tuner for the selected stall slots: shift prices by a percentage,
 * apply an own percentage, or set a price item on every slot.
 */
public class StallPriceScreen extends Screen {
    private final int npcId;
    private final List<Integer> slots;
    private int left, top, w, h;
    private int own = 15;

    private static final int[] STEPS = {-50, -25, -10, -5, 5, 10, 25, 50, 100};

    public StallPriceScreen(int npcId, List<Integer> slots) {
        super(Component.translatable("gui.forbiddennpc.stall.price_title"));
        this.npcId = npcId;
        // A snapshot, so later changes to the caller's list do not change which slots are sent.
        this.slots = List.copyOf(slots);
    }

    private void send(CompoundTag op) {
        CompoundTag wrapper = new CompoundTag();
        // Works on a copy so the caller's tag does not gain the Op and List keys.
        op = op.copy();
        op.putString("Op", "price");
        op.putIntArray("List", slots.stream().mapToInt(Integer::intValue).toArray());
        wrapper.put("Stall", op);
        ClientNpcState.send(npcId, wrapper);
        UiFx.click();
    }

    private void pct(int p) {
        CompoundTag op = new CompoundTag();
        op.putInt("Pct", p);
        send(op);
    }

    @Override
    protected void init() {
        w = Math.min(width - 20, 300);
        h = 176;
        left = (width - w) / 2;
        top = (height - h) / 2;
        int x = left + 10;
        // Fits five buttons per row with four 4-pixel gaps inside 10-pixel margins: w 300 gives bw
        // (300-36)/5 = 52. Nine steps fill a row of 5 and a row of 4, with i/5 choosing the row
        // and i%5 the column.
        int bw = (w - 20 - 16) / 5;
        for (int i = 0; i < STEPS.length; i++) {
            int p = STEPS[i];
            addRenderableWidget(FlatButton.of(Component.literal((p > 0 ? "+" : "") + p + "%"),
                            b -> pct(p))
                    .bounds(x + (i % 5) * (bw + 4), top + 40 + (i / 5) * 24, bw, 20)
                    .style(p < 0 ? FlatButton.Style.NORMAL : FlatButton.Style.PRIMARY).build());
        }
        // Range -90..300 in steps of 1, starting from own. The callback writes back into own, so
        // Apply sends the latest value and a re-run of init keeps it.
        addRenderableWidget(new ValueSlider(x, top + 92, w - 20 - 84, -90, 300, 1, own,
                v -> Component.translatable("gui.forbiddennpc.stall.price_own",
                        (v > 0 ? "+" : "") + (int) v), v -> own = (int) v));
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.price_apply"),
                        b -> pct(own))
                .bounds(x + w - 20 - 80, top + 92, 80, 20).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.price_set"),
                        b -> minecraft.setScreen(new ItemPickerScreen(this, 1, (id, count) -> {
                            CompoundTag op = new CompoundTag();
                            CompoundTag a = new CompoundTag();
                            a.putString("Id", id);
                            // The picked count is clamped to 1..64 before it is sent.
                            a.putInt("Count", Mth.clamp(count, 1, 64));
                            op.put("SetA", a);
                            op.putBoolean("ClearB", true);
                            send(op);
                        }, null)))
                .bounds(x, top + 120, w - 20, 20)
                .tooltip(Tooltip.create(
                        Component.translatable("gui.forbiddennpc.stall.price_set_hint"))).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.done"), b -> onClose())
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
        g.drawString(font, Component.translatable("gui.forbiddennpc.stall.price_for", slots.size()),
                left + 10, top + 24, Panel.MUTED, false);
        g.drawString(font, font.plainSubstrByWidth(
                        Component.translatable("gui.forbiddennpc.stall.price_tip").getString(), w - 100),
                left + 10, top + h - 20, Panel.MUTED, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
