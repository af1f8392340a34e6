/*
 * Draws an NPC schedule as a 24-hour strip and edits it with the mouse, mapping 0 to 1440 minutes
 * onto the widget width with px and back with minutesAt. Each entry colors the span from its time
 * to the next entry's time, and the span before the first entry takes the last entry's color.
 * Entries are changed in place while dragging. The owner hears of this through onPick with an
 * index into plan.entries, through onChange after a drag that moved an entry, and through onAdd
 * with a minute after a double click on empty space. onClick sets drag and moved, onDrag reads
 * them, and onRelease reports and clears them.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.entity.NpcSchedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/**
 * Timeline de 24h com as entradas arrastaveis. Clique seleciona, arrastar move
 * (em passos de 15min, sem passar por cima da vizinha), duplo clique em vazio
 * adiciona um horario ali.
 */
public class DayBar extends AbstractWidget {
    private final NpcSchedule plan;
    /**
     * Index into plan.entries, not into the time-sorted list, of the entry drawn at full opacity.
     */
    private final int selected;
    private final IntConsumer onPick;
    private final Runnable onChange;
    private final IntConsumer onAdd;

    /**
     * Entry whose handle was grabbed in onClick; null when the press started away from every
     * handle.
     */
    @Nullable
    private NpcSchedule.Entry drag;
    private boolean moved;
    /**
     * Time in milliseconds of the last click on empty space, used to detect a double click.
     */
    private long lastClick;

    public DayBar(int x, int y, int width, int height, NpcSchedule plan, int selected, IntConsumer onPick, Runnable onChange, IntConsumer onAdd) {
        super(x, y, width, height, Component.empty());
        this.plan = plan;
        this.selected = selected;
        this.onPick = onPick;
        this.onChange = onChange;
        this.onAdd = onAdd;
    }

    private int minutesAt(double mouseX) {
        // Inverse of px: with a width of 290 the inner span is 288 px, so a mouse 145 px right of
        // x gives round(144 / 288 * 1440) = 720, which is 12:00. Near the edges the result can
        // fall just outside 0 to 1440.
        return (int) Math.round((mouseX - getX() - 1.0) / (getWidth() - 2) * 1440.0);
    }

    @Nullable
    private NpcSchedule.Entry handleAt(double mouseX) {
        NpcSchedule.Entry best = null;
        // Only handles strictly closer than 5 px count; among equally near entries the first in
        // plan.entries wins.
        double bestDistance = 5.0;
        for (NpcSchedule.Entry entry : plan.entries) {
            double distance = Math.abs(px(entry.time()) - mouseX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        return best;
    }

    /**
     * Cor de fundo de cada tipo de entrada na barra do dia.
     */
    public static int color(NpcSchedule.Kind kind) {
        return switch (kind) {
            case PATH -> 0xFF3FB97F;
            case STAND -> 0xFF6C7FA8;
            case WORK -> 0xFFE09A3A;
            case WANDER -> 0xFF3BB3B3;
            case SIT -> 0xFF9C7A52;
            case SLEEP -> 0xFF5B4A9A;
            case CLIP -> 0xFFD8584E;
            case FREE -> 0xFF3A3F4B;
        };
    }

    private List<NpcSchedule.Entry> sorted() {
        // Sorts a copy, so the order of plan.entries, which the callback indexes refer to, is left
        // as it is.
        List<NpcSchedule.Entry> list = new ArrayList<>(plan.entries);
        list.sort(Comparator.comparingInt(NpcSchedule.Entry::time));
        return list;
    }

    private int px(int minutes) {
        // Leaves a 1 px border on each side, so 0 minutes maps to x + 1 and 1440 maps to x + width
        // - 1.
        return getX() + (int) ((getWidth() - 2) * (minutes / 1440f)) + 1;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int width = getWidth();
        // The lower 10 px are kept for hour ticks and labels.
        int bar = getHeight() - 10;

        Panel.round(graphics, x, y, width, bar, Panel.INPUT, Panel.LINE);

        List<NpcSchedule.Entry> list = sorted();
        if (list.isEmpty()) {
            Panel.text(graphics, font, Component.translatable("gui.forbiddennpc.life.empty_bar"), x, y, x + width, y + bar, Panel.MUTED, true);
        }
        for (int i = 0; i < list.size(); i++) {
            NpcSchedule.Entry entry = list.get(i);
            int start = entry.time();
            int end = i + 1 < list.size() ? list.get(i + 1).time() : 1440;
            int color = color(entry.kind);
            boolean sel = plan.entries.indexOf(entry) == selected;
            // Unselected spans keep their RGB but get alpha 0xB0.
            graphics.fill(px(start), y + 1, px(end), y + bar - 1, sel ? color : (0x00FFFFFF & color) | 0xB0000000);
            // O trecho ate a primeira entrada herda a ultima, porque o dia da NPC e um anel
            if (i == 0 && start > 0 && list.size() > 1) {
                // Drawn at alpha 0x80, dimmer than a normal span; with a single entry this is
                // skipped and the space before it stays empty.
                graphics.fill(px(0), y + 1, px(start), y + bar - 1, (color(list.get(list.size() - 1).kind) & 0xFFFFFF) | 0x80000000);
            }
            String label = Component.translatable("gui.forbiddennpc.life.kind." + entry.kind.name().toLowerCase(Locale.ROOT)).getString();
            // The kind label shows only when the span is at least 5 px wider than the text.
            if (px(end) - px(start) > font.width(label) + 4) {
                graphics.drawString(font, label, px(start) + 3, y + (bar - 8) / 2, 0xFFFFFFFF, true);
            }
            // A handle is highlighted while it is dragged or, when nothing is dragged, while it is
            // the one handleAt would grab under the mouse.
            boolean handle = entry == drag || (drag == null && isHovered() && handleAt(mouseX) == entry);
            int hx = px(start);
            graphics.fill(hx - (handle ? 1 : 0), y - 2, hx + (handle ? 2 : 1), y + bar + 2, handle ? Panel.ACCENT : 0xFFFFFFFF);
            graphics.fill(hx - 2, y + bar / 2 - 4, hx + 3, y + bar / 2 + 4, handle ? Panel.ACCENT : 0xFFE8ECF4);
            graphics.fill(hx - 1, y + bar / 2 - 2, hx + 2, y + bar / 2 + 2, Panel.INPUT);
            if (handle) {
                String tip = String.format("%02d:%02d", start / 60, start % 60);
                int tipW = font.width(tip);
                // Centers the HH:MM tip on the handle, clamped to the widget's width.
                int tx = Math.max(x, Math.min(x + width - tipW - 4, hx - tipW / 2 - 2));
                Panel.round(graphics, tx, y - 13, tipW + 4, 11, Panel.INPUT, Panel.ACCENT);
                graphics.drawString(font, tip, tx + 2, y - 11, 0xFFFFFFFF, false);
            }
        }

        // Ticks every 3 hours, nine of them from 0 to 24; labels only every 6 hours, with 24
        // printed as 00.
        for (int hour = 0; hour <= 24; hour += 3) {
            int tx = px(hour * 60);
            graphics.fill(tx, y + bar, tx + 1, y + bar + 2, Panel.MUTED);
            if (hour % 6 == 0) {
                String label = String.format("%02d", hour % 24);
                graphics.drawString(font, label, Math.min(x + width - font.width(label), Math.max(x, tx - font.width(label) / 2)), y + bar + 2, Panel.MUTED, false);
            }
        }

        // Marcador da hora atual do mundo
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // The marker uses the same px mapping as the entries, so it lines up with their spans.
            int nx = px(NpcSchedule.minutes(level.getDayTime()));
            graphics.fill(nx, y - 2, nx + 1, y + bar + 2, 0xFFFF5555);
            graphics.fill(nx - 2, y - 3, nx + 3, y - 1, 0xFFFF5555);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.moved = false;
        // A press on a handle starts a drag; whether it was a pick or a move is decided on
        // release.
        this.drag = handleAt(mouseX);
        if (this.drag != null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - this.lastClick < 350) {
            // Resetting to 0 makes a third quick click count as a new first click, not as another
            // add.
            this.lastClick = 0;
            // Floors to a 15-minute step and clamps to 00:00 through 23:45, so a click at minute
            // 437 adds at 435, which is 07:15.
            int minute = Math.max(0, Math.min(1425, minutesAt(mouseX) / 15 * 15));
            this.onAdd.accept(minute);
            return;
        }
        this.lastClick = now;
        int minutes = minutesAt(mouseX);
        List<NpcSchedule.Entry> list = sorted();
        // A click before the first entry falls in the span owned by the last entry, so that is the
        // default; the loop then keeps the last entry starting at or before the clicked minute.
        NpcSchedule.Entry picked = list.isEmpty() ? null : list.get(list.size() - 1);
        for (NpcSchedule.Entry entry : list) {
            if (entry.time() <= minutes) {
                picked = entry;
            }
        }
        if (picked != null) {
            this.onPick.accept(this.plan.entries.indexOf(picked));
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (this.drag == null) {
            return;
        }
        List<NpcSchedule.Entry> list = sorted();
        int i = list.indexOf(this.drag);
        // The time-ordered neighbors bound the move with a 15-minute gap each, so entries never
        // swap order or share a time.
        int min = i > 0 ? list.get(i - 1).time() + 15 : 0;
        int max = i + 1 < list.size() ? list.get(i + 1).time() - 15 : 1425;
        // Arredonda para passos de 15 minutos sem passar das entradas vizinhas
        int minute = Math.max(min, Math.min(max, Math.round(minutesAt(mouseX) / 15f) * 15));
        if (minute != this.drag.time()) {
            // The entry inside plan.entries is changed directly; the owner hears of it only
            // through onChange on release.
            this.drag.hour = minute / 60;
            this.drag.minute = minute % 60;
            this.moved = true;
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // A drag that changed the time reports onChange, while a press on a handle without
        // movement counts as selecting that entry.
        if (this.drag != null && this.moved) {
            this.onChange.run();
        } else if (this.drag != null) {
            this.onPick.accept(this.plan.entries.indexOf(this.drag));
        }
        this.drag = null;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
