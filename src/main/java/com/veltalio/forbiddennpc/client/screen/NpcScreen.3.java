package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import com.veltalio.forbiddennpc.registry.ModEntities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;

public class NpcScreen extends Screen {
    /**
     * The index in this array is the tab number used everywhere else, including the case numbers
     * in findIssues and the keys for seen tips, so new tabs belong at the end.
     */
    private static final String[] TABS =
            {"general", "look", "model", "equipment", "pose", "path", "behavior", "life", "dialog", "trade", "missions", "tools", "code", "help", "scripts", "studio", "anims", "stall"};
    private void switchTab(int next) {
        // Text boxes only write back on saveText, so it runs before the tab changes or typed
        // values would be lost.
        saveText();
        home = false;
        // opening an advanced sub-tab turns the advanced mode on
        for (Sub s : CATS[catOf(next)].subs)
            if (s.tab == next && s.adv && !advanced) setAdvanced(true);
        tab = next;
        ClientNpcState.lastTab = next;
        // Both confirmations are reset so a half-confirmed removal or clear does not carry over to
        // another tab.
        confirmRemove = false; confirmClear = false; rebuildWidgets();
    }
    private boolean home;
    /**
     * Static and seeded from the prefs, so the advanced mode outlives the screen instance.
     */
    private static boolean advanced = UiPrefs.advanced();
    private int tab;
    private double scrollGoal;
    private boolean scrollAnim;
    private int cx;
    private int cy;
    private int cw;
    private int viewH;
    private final List<AbstractWidget> content = new ArrayList<>();
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();
    private int contentH;
    private double scroll;
    private String nameValue;
    private String greetingValue;
    private String titleValue;
    private boolean confirmRemove;
    private boolean confirmClear;
    private static final int[] SCROLLS;
    private String modelSearch = "";
    private void addTipButtons() {
        tipButtons.clear();
        if (!tipShown()) return;
        int bw = 90, y = cy + viewH - 24;
        tipButtons.add(addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tip.ok"),
                b -> { UiPrefs.markSeen(TABS[tab]); rebuildWidgets(); }).bounds(cx + 8, y, bw, 16).style(FlatButton.Style.PRIMARY).build()));
        tipButtons.add(addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tip.off"),
                b -> { UiPrefs.tipsOff(); rebuildWidgets(); }).bounds(cx + 102, y, 130, 16).style(FlatButton.Style.GHOST).build()));
    }

    // A tall tab scrolls; a short one does not move. The tip and the issue line take room above the content.
    private int maxScroll() {
        int tipExtra = tipShown() ? tipH() + 4 : 0;
        int issues = issues(tab).isEmpty() ? 0 : 18;
        // The 4 px pad matches barH. Example: contentH 300, viewH 200, no tip, one issue line: 300
        // + 4 + 18 - 200 = 122 px of scroll.
        return Math.max(0, contentH + 4 + (tipExtra + issues) - viewH);
    }

    private void applyScroll() {
        scroll = Mth.clamp(scroll, 0, maxScroll());
        // The position is remembered per tab, but not during a dry pass or on the home view.
        if (!dry && !home) SCROLLS[tab] = (int) scroll;
        int off = (int) scroll;
        for (AbstractWidget w : content) {
            int y = cy + baseY.get(w) - off;
            w.setY(y);
            // A widget stays visible while any part of it overlaps the zone, so partly cut ones
            // are still drawn.
            w.visible = y + w.getHeight() > cy && y < cy + viewH;
        }
    }

    // Visible content widgets that stick out of the content zone.
    private List<AbstractWidget> edgeWidgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (AbstractWidget w : content)
            if (w.visible && baseY.containsKey(w) && (w.getY() < cy || w.getY() + w.getHeight() > cy + viewH)) out.add(w);
        return out;
    }

    private void renderEdges(GuiGraphics g, List<AbstractWidget> edges, int mx, int my, float pt) {
        // The visibility flag may have been cleared meanwhile, so these widgets are shown again
        // before drawing.
        for (AbstractWidget w : edges) w.visible = true;
        if (!edges.isEmpty()) {
            g.enableScissor(cx - 6, cy, cx + cw + 6, cy + viewH);
            boolean inside = my >= cy && my < cy + viewH;
            // Outside the zone the mouse is moved far away so cut-off widgets show no hover
            // through the surrounding UI.
            for (AbstractWidget w : edges) w.render(g, inside ? mx : -1000, inside ? my : -1000, pt);
            g.disableScissor();
        }
    }

    private void renderFades(GuiGraphics g) {
        int max = maxScroll();
        if (max <= 0) return;
        // The transparent colour is the panel background with its alpha stripped, so the gradient
        // fades into the same hue.
        int fade = 14, band = 10, transparent = Panel.BG & 0xFFFFFF;
        // Each fade reaches full strength over the first 14 px of scroll from its edge. Example:
        // scroll 7 gives topA 0.5.
        float topA = (float) Mth.clamp(scroll / fade, 0, 1);
        float bottomA = (float) Mth.clamp((max - scroll) / fade, 0, 1);
        g.pose().pushPose();
        // Raised in z so the bands cover the content widgets.
        g.pose().translate(0, 0, 150);
        if (topA > 0) g.fillGradient(cx - 6, cy, cx + cw + 2, cy + band, Smooth.mix(transparent, Panel.BG, topA), transparent);
        if (bottomA > 0) g.fillGradient(cx - 6, cy + viewH - band, cx + cw + 2, cy + viewH, transparent, Smooth.mix(transparent, Panel.BG, bottomA));
        g.pose().popPose();
    }

    /**
     * The thumb is proportional to the visible share, at least 20 px. Example: viewH 200, contentH
     * 396 gives 200 * 200 / 400 = 100.
     */
    private int barH() { return Math.max(20, viewH * viewH / (contentH + 4)); }
    private int barY() {
        int max = maxScroll();
        // Maps scroll 0..max onto the free track 0..viewH - barH.
        return cy + (max <= 0 ? 0 : (int) ((viewH - barH()) * (scroll / max)));
    }
    private boolean onBar(double mx, double my) {
        int x = cx + cw + 3;
        // The hit zone runs from 3 px left to 6 px right of the 3 px bar, so it is easier to grab.
        return maxScroll() > 0 && mx >= x - 3 && mx <= x + 6 && my >= cy && my <= cy + viewH;
    }
    private double barGrab;
    private boolean barClick(double mx, double my, int button) {
        if (button != 0 || !onBar(mx, my)) return false;
        int by = barY(), bh = barH();
        // Grabbing the thumb keeps the cursor's offset in it; a click on the track centres the
        // thumb under the cursor and jumps there.
        barGrab = (my >= by && my <= by + bh) ? my - by : bh / 2.0;
        barDrag = true; barMove(my);
        return true;
    }
    private void barMove(double my) {
        int max = maxScroll(), track = viewH - barH();
        // With no free track the division below would fail, so dragging does nothing.
        if (track <= 0) return;
        scroll = Mth.clamp((my - barGrab - cy) / track * max, 0, max);
        // The goal is set too and the animation stopped, or a running animation would pull the
        // view back.
        scrollGoal = scroll; scrollAnim = false;
        applyScroll();
    }

    private void renderBar(GuiGraphics g, int mx, int my) {
        if (maxScroll() <= 0) return;
        int x = cx + cw + 3;
        boolean hot = barDrag || onBar(mx, my);
        // an opaque track
        g.fill(x, cy, x + 3, cy + viewH, 0xFF1A1D24);
        int by = barY(), bh = barH();
        int lx0 = hot ? x - 1 : x, lx1 = x + (hot ? 4 : 3);
        // a flat body + a top highlight
        g.fill(lx0, by + 1, lx1, by + bh - 1, hot ? Panel.ACCENT : Panel.ACCENT_DIM);
        g.fill(lx0 + 1, by, lx1 - 1, by + bh, hot ? Panel.ACCENT : Panel.ACCENT_DIM);
        g.fill(lx0 + 1, by + 1, lx1 - 1, by + 3, 0x40FFFFFF);
    }
    private boolean barDrag;

    // Outside the content zone the widgets that stuck out of it are hidden while the click
    // is handled, so they cannot be clicked through the surrounding UI.
    private boolean clickContent(double mx, double my, int button) {
        if (my >= cy && my < cy + viewH) return super.mouseClicked(mx, my, button);
        List<AbstractWidget> edges = edgeWidgets();
        for (AbstractWidget w : edges) w.visible = false;
        try { return super.mouseClicked(mx, my, button); }
        finally { for (AbstractWidget w : edges) w.visible = true; }
    }

    private boolean inContent(double mx, double my) {
        // The width includes the scroll bar column.
        return mx >= cx && mx <= cx + cw + 6 && my >= cy && my <= cy + viewH;
    }

    private record Sub(String id, int tab, int look, boolean adv) {}

    private static final String[] GRADIENTS;
    private boolean dry;
    private static int gradientPick;
    private final List<AbstractWidget> tipButtons = new ArrayList<>();
    @Nullable
    private int[] embed;
    private boolean tipShown() {
        // Tips show only on a real, non-embedded tab view whose tip has not been marked seen.
        return embed == null && !dry && !home && UiPrefs.tipsOn() && !UiPrefs.seen(TABS[tab]);
    }
    private int tipH() {
        // Wraps at the same width the tip text uses.
        return font.wordWrapHeight(Component.translatable("gui.forbiddennpc.tip." + TABS[tab]), cw - 16) + 46;
    }

    /** Findings for a tab — not blockers, just setups that look wrong. */
    private List<Component> findIssues(int tab) {
        List<Component> out = new ArrayList<>();
        var d = ClientNpcState.data;
        // Any failure while reading partial data ends the check, keeping the findings gathered so
        // far.
        try {
            switch (tab) {
                case 5: { // walk mode but only one point recorded
                    // A missing Walking key counts as walking.
                    if (d.contains("Walking") && !d.getBoolean("Walking")) break;
                    if (ClientNpcState.path().size() == 1)
                        out.add(Component.translatable("gui.forbiddennpc.issue.one_point"));
                    break;
                }
                case 7: { // work/sitting/sleeping without a place and without a route
                    for (var e : schedule().entries) {
                        boolean anchored = e.kind == NpcSchedule.Kind.WORK || e.kind == NpcSchedule.Kind.SIT || e.kind == NpcSchedule.Kind.SLEEP;
                        // Anchored kinds need a place or a route of at least two points.
                        if (!anchored || e.place != null || e.way.size() >= 2) continue;
                        out.add(Component.translatable("gui.forbiddennpc.issue.no_place", timeText(e.time()),
                                Component.translatable("gui.forbiddennpc.life.kind." + e.kind.name().toLowerCase(Locale.ROOT))));
                    }
                    break;
                }
                case 8: { // empty texts and answers that lead nowhere
                    NpcDialog dlg = dialog();
                    if (!dlg.enabled || dlg.nodes.isEmpty()) break;
                    boolean anySale = false;
                    for (int i = 0; i < tradeRows().size(); i++)
                        anySale |= tradeRows().getCompound(i).getBoolean("Valid");
                    // Type 10 is the NBT compound tag type.
                    boolean anyQuest = !d.getList("Quests", 10).isEmpty();
                    // The first node is the start of the dialog.
                    if (dlg.nodes.get(0).text.isBlank())
                        out.add(Component.translatable("gui.forbiddennpc.issue.empty_start"));
                    for (int n = 0; n < dlg.nodes.size(); n++) for (var a : dlg.nodes.get(n).answers) {
                        String t = a.target;
                        if (a.text.isBlank())
                            out.add(Component.translatable("gui.forbiddennpc.issue.empty_answer", n + 1));
                        else if ("trade".equals(t) && !anySale)
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_goods", a.text));
                        else if ("missions".equals(t) && !anyQuest)
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_missions", a.text));
                        else if (!"end".equals(t) && !"trade".equals(t) && !"missions".equals(t) && dlg.indexOf(t) < 0)
                            out.add(Component.translatable("gui.forbiddennpc.issue.dead_answer", a.text));
                    }
                    break;
                }
                case 9: { // one side of a trade row is empty
                    ListTag trades = tradeRows();
                    for (int i = 0; i < trades.size(); i++) {
                        CompoundTag tr = trades.getCompound(i);
                        ItemStack resource = rowItem(tr, "R");
                        ItemStack result = rowItem(tr, "A");
                        if (!resource.isEmpty() && result.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_price", resource.getHoverName()));
                        else if (resource.isEmpty() && !result.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_result", result.getHoverName()));
                    }
                    break;
                }
                case 10: // a mission with nothing to give, or without a title
                    for (NpcQuest q : quests()) {
                        // Flagged only when item reward, xp and command are all empty.
                        if (q.reward.isEmpty() && q.xp <= 0 && q.command.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_reward", q.title));
                        if (q.title.isBlank())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_title", q.id));
                    }
                    break;
            }
        } catch (RuntimeException ignored) { }
        return out;
    }

    private void initGeneral() {
        int w = cw;
        section("gui.forbiddennpc.sec.identity", 0);
        label("gui.forbiddennpc.name", 14);
        EditBox name = add(new FlatEdit(font, cx, y(24), w, 18, Component.translatable("gui.forbiddennpc.name")));
        name.setMaxLength(64);
        name.setValue(nameValue);
        name.setResponder(v -> nameValue = v);
        label("gui.forbiddennpc.title", 48);
        EditBox title = add(new FlatEdit(font, cx, y(58), w, 18, Component.translatable("gui.forbiddennpc.title")));
        title.setMaxLength(64);
        title.setValue(titleValue);
        title.setHint(Component.translatable("gui.forbiddennpc.title_hint").withStyle(ChatFormatting.DARK_GRAY));
        title.setResponder(v -> titleValue = v);
        label("gui.forbiddennpc.greeting", 82);
        EditBox greeting = add(new FlatEdit(font, cx, y(92), w, 18, Component.translatable("gui.forbiddennpc.greeting")));
        greeting.setMaxLength(256);
        greeting.setValue(greetingValue);
        greeting.setResponder(v -> greetingValue = v);
        // ShowName is on when the key is missing.
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("ShowName") || ClientNpcState.data.getBoolean("ShowName"))
                .create(cx, y(116), half(), 20, Component.translatable("gui.forbiddennpc.show_name"),
                        (c, on) -> edit("ShowName", on)));
        // NameScale and TitleScale default to 1.0 when absent; NameY falls back to getFloat's 0.
        add(new ValueSlider(x2(), y(116), half(), 0.5, 4.0, 0.1,
                behavior().contains("NameScale") ? behavior().getFloat("NameScale") : 1.0,
                v -> Component.translatable("gui.forbiddennpc.name_scale", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("NameScale", (float) v))));
        add(new ValueSlider(cx, y(140), half(), -1.0, 2.0, 0.05, behavior().getFloat("NameY"),
                v -> Component.translatable("gui.forbiddennpc.name_y", String.format(Locale.ROOT, "%+.2f", v)),
                v -> behaviorEdit(t -> t.putFloat("NameY", (float) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.name_y_hint")));
        add(new ValueSlider(x2(), y(140), half(), 0.5, 3.0, 0.1,
                behavior().contains("TitleScale") ? behavior().getFloat("TitleScale") : 1.0,
                v -> Component.translatable("gui.forbiddennpc.title_scale", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("TitleScale", (float) v))));
        // -1 means "no gradient"; the buttons next to it apply the picked one to the name or the title
        add(FlatCycle.builder((Integer g) -> g < 0
                        ? Component.translatable("gui.forbiddennpc.gradient.pick")
                        : TextFx.parse(GRADIENTS[g] + Component.translatable("gui.forbiddennpc.gradient." + g).getString() + "</>"))
                .withValues(IntStream.range(-1, GRADIENTS.length).boxed().toList()).withInitialValue(gradientPick)
                .create(cx, y(164), half(), 20, Component.translatable("gui.forbiddennpc.gradient"),
                        (c, g) -> gradientPick = g))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.gradient_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.gradient.name"), b -> {
            // With -1 only the plain text is kept; otherwise it is wrapped in the picked gradient
            // tag and "</>". saveText stores it before the rebuild reads it back.
            nameValue = gradientPick < 0 ? TextFx.plain(nameValue) : GRADIENTS[gradientPick] + TextFx.plain(nameValue) + "</>";
            saveText();
            rebuildWidgets();
        }).bounds(x2(), y(164), half() / 2 - 2, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.gradient.title"), b -> {
            titleValue = gradientPick < 0 ? TextFx.plain(titleValue) : GRADIENTS[gradientPick] + TextFx.plain(titleValue) + "</>";
            saveText();
            rebuildWidgets();
        }).bounds(x2() + half() / 2 + 2, y(164), half() - half() / 2 - 2, 20).build());
        label(() -> Component.translatable("gui.forbiddennpc.color_hint"), cx, 188, Panel.MUTED, cw);
        // The wrapped hint's height shifts every row below it, so those rows use this offset.
        int extra = 34 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.color_hint"), cw);
        // The admin-only toggle exists only for users allowed to administer the NPC.
        if (ClientNpcState.data.getBoolean("CanAdmin"))
            add(FlatCycle.onOffBuilder(ClientNpcState.data.getBoolean("AdminOnly"))
                    .create(x2(), y(212 + extra), half(), 20, Component.translatable("gui.forbiddennpc.admin_only"),
                            (c, on) -> edit("AdminOnly", on)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.admin_only_hint")));
        label(() -> {
            String owner = ClientNpcState.data.getString("Owner");
            return Component.translatable("gui.forbiddennpc.info.owner", owner.isEmpty() ? "-" : owner);
        }, cx, 194 + extra, Panel.TEXT, 0);
        section("gui.forbiddennpc.sec.info", 156 + extra);
        label(() -> {
            NpcEntity npc = ClientNpcState.selected();
            return npc == null ? Component.literal("-")
                    : Component.translatable("gui.forbiddennpc.info.pos",
                            String.format(Locale.ROOT, "%.1f", npc.getX()),
                            String.format(Locale.ROOT, "%.1f", npc.getY()),
                            String.format(Locale.ROOT, "%.1f", npc.getZ()));
        }, cx, 170 + extra, Panel.TEXT, 0);
        label(() -> Component.translatable("gui.forbiddennpc.info.stats", ClientNpcState.path().size(), dialog().nodes.size()),
                cx, 182 + extra, Panel.TEXT, 0);
        // the first click only asks for confirmation
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.remove"), b -> {
            if (!confirmRemove) {
                confirmRemove = true;
                b.setMessage(Component.translatable("gui.forbiddennpc.remove_confirm"));
                return;
            }
            // After the remove request the client state is cleared and the screen closed, since
            // the NPC is gone.
            edit("Remove", true);
            ClientNpcState.clear();
            minecraft.setScreen(null);
        }).bounds(cx, y(212 + extra), half(), 20).style(FlatButton.Style.DANGER).build());
        // No focus is taken during a dry pass.
        if (!dry) setInitialFocus(name);
    }

    private static List<String> models;
    /**
     * Built once per session from the entity registry and shared by all screens.
     */
    private static List<String> modelIds() {
        if (models == null) {
            List<String> all = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // The player and this mod's own NPC are left out as selectable models.
                if (type == EntityType.PLAYER || type == ModEntities.NPC.get()) continue;
                // Keeps living types (with default attributes) and anything outside MISC.
                if (DefaultAttributes.hasSupplier(type) || type.getCategory() != MobCategory.MISC)
                    all.add(EntityType.getKey(type).toString());
            }
            all.sort((a, b) -> {
                // Vanilla ids come first, each group sorted by id.
                boolean va = a.startsWith("minecraft:"), vb = b.startsWith("minecraft:");
                return va == vb ? a.compareTo(b) : (va ? -1 : 1);
            });
            all.add(0, "minecraft:player");
            // Inserted after "minecraft:player" so the default ends up at index 0 and the player
            // at index 1.
            all.add(0, ""); // the default model (the player)
            models = all;
        }
        return models;
    }
    private List<String> filteredModels() {
        String q = modelSearch.trim().toLowerCase(Locale.ROOT);
        List<String> all = modelIds();
        // An empty query returns the cached list itself, so callers must not change it.
        if (q.isEmpty()) return all;
        List<String> out = new ArrayList<>();
        for (String id : all)
            if (id.contains(q) || modelName(id).getString().toLowerCase(Locale.ROOT).contains(q)) out.add(id);
        return out;
    }

    private static Component modelName(String id) {
        if (id.startsWith("bb:"))
            return Component.literal(id.substring(3).replace(".bbmodel", ""));
        if (id.isEmpty()) return Component.translatable("gui.forbiddennpc.model.player");
        if ("minecraft:player".equals(id)) return Component.translatable("gui.forbiddennpc.model.compat");
        // Unknown ids show the raw id.
        return EntityType.byString(id).map(EntityType::getDescription).orElse(Component.literal(id));
    }
    private void sendModel(String id) {
        var tag = new CompoundTag();
        tag.putString("Model", id);
        // The local copy is updated at once so the screen shows the new model before any reply.
        ClientNpcState.data.putString("Model", id);
        ClientNpcState.send(tag);
    }

    /**
     * Cells are 44 px plus a 10 px gap, at least one column. Example: cw 260 gives 264 / 54 = 4.
     */
    private int modelCols() { return Math.max(1, (cw + 4) / (44 + 10)); }
}
