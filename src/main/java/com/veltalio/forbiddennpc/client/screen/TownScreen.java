/*
 * A client screen where the player picks a radius, a maximum count and a group name, then asks the
 * server to scan, make or remove. The settings and the last scan result live in static fields, so
 * they survive closing and reopening the screen. Every button goes through send, which packs the
 * current settings with an action name into one tag for the server. The server's scan reply
 * arrives through onScan, which stores the tally and rebuilds the widgets so init can work out
 * again whether Make is enabled. render reads the same stored tally to show the counts, a per-job
 * breakdown and how many Make would create.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.network.ToolPayload;

import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Town provisioning — scans a home area, lists what it found, and creates the job positions. */
public class TownScreen extends Screen {

    /* session settings, kept across openings */
    private static int radius = 40;
    /**
     * Upper bound on how many Make creates: render takes the smaller of this and the scan-based
     * count, and the slider limits it to 1–64.
     */
    private static int max = 12;
    /**
     * Never blank: the edit box responder falls back to "town" when the typed text trims to
     * nothing.
     */
    private static String group = "town";
    /** Last scan result; cleared when the radius changes. */
    private static CompoundTag scan;

    private final Screen parent;
    private int left, top, w, h;
    private int infoY;

    public TownScreen(Screen parent) {
        super(Component.translatable("gui.forbiddennpc.town.title"));
        this.parent = parent;
    }

    /** Server answered a scan — remember the tally and rebuild so "Make" enables. */
    public static void onScan(CompoundTag big) {
        // rebuildWidgets reruns init, which recomputes the Make button's active flag from the new
        // tally. The tally is stored even when another screen is showing, so it is still there
        // when this screen opens.
        scan = big;
        if (Minecraft.getInstance().screen instanceof TownScreen s) s.rebuildWidgets();
    }

    /**
     * Every action carries the current radius, max and group, so the server always receives
     * whatever the controls show, TownRemove included.
     */
    private static void send(String action) {
        CompoundTag big = new CompoundTag();
        big.putString("Action", action);
        big.putInt("Radius", radius);
        big.putInt("Max", max);
        big.putString("Group", group);
        PacketDistributor.sendToServer(new ToolPayload(big));
    }

    @Override
    protected void init() {
        // The panel is capped at 420×300 but keeps a 5px margin on small windows; a 300-wide
        // window gives w=290 and left=5.
        w = Math.min(width - 10, 420);
        h = Math.min(height - 10, 300);
        left = (width - w) / 2;
        top = (height - h) / 2;
        // Two columns with a 4px gap between them; with w=420, full=396 and half=196, so the right
        // column starts at bx+200.
        int bx = left + 12, full = w - 24, half = (full - 4) / 2, y = top + 64;

        // Radius runs 8–80 in steps of 2. ValueSlider reports only on release and only when the
        // value moved, so the tally is cleared once per real change.
        addRenderableWidget(new ValueSlider(bx, y, half, 8, 80, 2, radius,
                d -> Component.translatable("gui.forbiddennpc.town.radius", (int) d), d -> {
            radius = (int) d;
            scan = null; // a new radius means the old tally no longer applies
        }));
        addRenderableWidget(new ValueSlider(bx + half + 4, y, half, 1, 64, 1, max,
                d -> Component.translatable("gui.forbiddennpc.town.max", (int) d), d -> max = (int) d));

        y += 24;
        // The group box sits in the left column, beside the Scan button, on the row below the
        // sliders.
        EditBox g = addRenderableWidget(new FlatEdit(font, bx, y, half, 20, Component.translatable("gui.forbiddennpc.group")));
        g.setMaxLength(32);
        g.setValue(group);
        g.setHint(Component.translatable("gui.forbiddennpc.group").withStyle(ChatFormatting.DARK_GRAY));
        g.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.town.group_hint")));
        // Surrounding spaces are trimmed before storing, so "  farm " is sent as "farm".
        g.setResponder(v -> group = v.trim().isEmpty() ? "town" : v.trim());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.town.scan"),
                b -> send("TownScan")).bounds(bx + half + 4, y, half, 20).build());

        // Scan results are drawn from here down, starting 10px below the group/scan row.
        infoY = y + 30;

        /* Enabled only when the last scan found something. */
        int btnY = top + h - 30;
        FlatButton make = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.town.make"), b -> {
            // Closes to no screen at all rather than returning to the parent.
            send("TownMake");
            minecraft.setScreen(null);
        }).bounds(bx, btnY, half, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.town.make_hint"))).build());
        // Off with no tally, or when the scan found neither beds nor work spots.
        make.active = scan != null && (scan.getInt("Beds") > 0 || scan.getInt("Work") > 0);

        /* Shift-click required — this one deletes. */
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.town.remove"), b -> {
            // A plain click does nothing and shows nothing; only a shift-click sends the removal.
            if (!hasShiftDown()) return;
            send("TownRemove");
        }).bounds(bx + half + 4, btnY, half, 20).style(FlatButton.Style.DANGER)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.town.remove_hint"))).build());

        // Back goes through onClose, so it returns to the parent screen.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
                .bounds(left + w - 66, top + 4, 60, 16).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dim the world first, then draw the panel over it.
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The background and widgets are drawn first, so the text below sits on top.
        super.render(g, mouseX, mouseY, pt);
        g.drawString(font, Component.literal("⌂ ").append(title), left + 12, top + 8, Panel.TITLE, false);
        g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.town.intro"),
                left + 12, top + 24, w - 24, Panel.MUTED);

        int y = infoY;
        // Without a tally only the prompt is drawn; the counts and the Make preview are skipped.
        if (scan == null) {
            g.drawString(font, Component.translatable("gui.forbiddennpc.town.not_scanned"),
                    left + 12, y, Panel.DISABLED, false);
            return;
        }
        g.drawString(font, Component.translatable("gui.forbiddennpc.town.found",
                scan.getInt("Beds"), scan.getInt("Work"), scan.getInt("Seats"), scan.getInt("Meet")),
                left + 12, y, Panel.TEXT, false);
        y += 14;

        /* Per-job breakdown — names translated and sorted for a stable order. */
        CompoundTag jobs = scan.getCompound("Jobs");
        StringBuilder sb = new StringBuilder();
        // Sorted by raw key, not by the translated name, so the order is the same in every
        // language; keys "smith" and "farmer" list farmer first.
        for (String key : new TreeSet<>(jobs.getAllKeys())) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(Component.translatable("gui.forbiddennpc.town.job." + key).getString())
                    .append(" ×").append(jobs.getInt(key));
        }
        if (sb.length() > 0) {
            g.drawWordWrap(font, Component.literal(sb.toString()), left + 12, y, w - 24, 0xFFFFD27F);
        }
        // Moves down by the wrapped height of the breakdown plus 6, so the preview line clears
        // however many lines it wrapped to.
        y += font.wordWrapHeight(sb.toString(), w - 24) + 6;

        /* What "Make" will actually create — worth reading before committing. */
        int beds = scan.getInt("Beds");
        // Beds set the count when there are any; otherwise work spots set it, with a minimum of 1.
        // With max 12: 5 beds gives 5, 20 beds gives 12, and 0 beds with 3 work gives 3 under the
        // no-beds message.
        int n = Math.min(max, beds > 0 ? beds : Math.max(1, scan.getInt("Work")));
        g.drawString(font,
                Component.translatable(beds > 0 ? "gui.forbiddennpc.town.will" : "gui.forbiddennpc.town.no_beds", n),
                left + 12, y, beds > 0 ? 0xFF7CE0A8 : 0xFFF0A040, false);
    }

    @Override
    public void onClose() {
        // Escape and Back both return here to the screen that opened this one.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
