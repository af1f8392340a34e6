package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.StallRec;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class NpcScreen extends Screen {
    private int cx;

    private int cw;
    private boolean rebuildOnData;
    @Nullable
    private String buyTextValue;
    private final Map<String, String> stallTexts = new HashMap<>();

    /**
     * Builds the stall tab top to bottom. y is the running content offset and grows by 24 per
     * control row, 22 per text row and 30 before a new section. Most controls write their value
     * into ClientNpcState.data and also send a tag holding only the changed key, so the local copy
     * already matches what the server is told.
     */
    private void initStall() {
        int h = half();
        NpcEntity e = ClientNpcState.selected();

        // ⚙ 거래 창 설정
        section("gui.forbiddennpc.sec.stall", 0);
        MutableComponent intro = Component.translatable("gui.forbiddennpc.stall.intro");
        label(() -> intro, cx, 14, Panel.MUTED, cw);
        // The first row starts below the wrapped intro text, not at a fixed offset. For example,
        // an intro that wraps to two 9-pixel lines gives y = 20 + 18 = 38.
        int y = 20 + font.wordWrapHeight(intro, cw);

        // The toggle is on only when TradeLayout is exactly "WORLD". A missing key or any other
        // value shows it as off, and switching it off writes "LIST".
        FlatCycle<Boolean> lay = add(FlatCycle.onOffBuilder("WORLD".equals(ClientNpcState.data.getString("TradeLayout")))
                .create(cx, y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.use"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putString("TradeLayout", b ? "WORLD" : "LIST");
                            ClientNpcState.data.putString("TradeLayout", d.getString("TradeLayout")); ClientNpcState.send(d); }));
        lay.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.use_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.setup"),
                b -> { saveText(); if (e != null) StallRec.start(e, this); })
                .bounds(x2(), y(y), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.setup_hint"))).build());
        y += 24;
        // A missing StallGlide key falls back to 1.2, which lies inside the slider's 0.2 to 5.0
        // range.
        float sg0 = ClientNpcState.data.contains("StallGlide") ? ClientNpcState.data.getFloat("StallGlide") : 1.2f;
        add(new ValueSlider(cx, y(y), h, 0.2, 5.0, 0.1, sg0,
                v -> Component.translatable("gui.forbiddennpc.stall.glide", String.format(java.util.Locale.ROOT, "%.1f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("StallGlide", (float) v);
                    ClientNpcState.data.putFloat("StallGlide", (float) v); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.glide_hint")));

        FlatButton prev = add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.preview_btn"),
                b -> { saveText(); if (e != null) StallScreen.preview(e, this); })
                .bounds(x2(), y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.preview_hint"))).build());
        // With no selected NPC the goods list is empty. That disables preview and design and shows
        // the empty message in the goods section.
        List<StallRender.Good> goods = e == null ? List.of() : StallRender.goods(e);
        prev.active = !goods.isEmpty();
        y += 24;

        // 진열 디자이너 열기
        FlatButton des = add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.design_btn"),
                b -> { saveText(); if (e != null) StallScreen.design(e, this); })
                .bounds(cx, y(y), cw, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.design_hint"))).build());
        des.active = !goods.isEmpty();
        y += 24;

        // 나만의 거래 창 디자이너 열기 — 무대 / 카트 모드.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_bar"),
                b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.STALL)); })
                .bounds(cx, y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_bar_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_cart"),
                b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.CART)); })
                .bounds(x2(), y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_cart_hint"))).build());
        y += 24;
        // 카트 / 짐 자동 정리
        add(stallToggle(cx, y, h, "StallCartOwn", "cartown", false));
        add(stallToggle(x2(), y, h, "StallPackAuto", "packauto", true));
        y += 24;
        // 무대 패널 / 구매 방식 / 물건 고르기
        add(stallCycle(cx, y, h, "StallPanel", NpcTrades.STALL_PANELS, "panel"));
        add(stallCycle(x2(), y, h, "StallBuy", NpcTrades.STALL_BUYS, "buy"));
        y += 24;
        add(stallCycle(cx, y, h, "StallPick", NpcTrades.STALL_PICKS, "pick"));
        // 말풍선 표시 (기본 켬)
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("StallBubble")
                        || ClientNpcState.data.getBoolean("StallBubble"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.bubble"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("StallBubble", b);
                            ClientNpcState.data.putBoolean("StallBubble", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bubble_hint")));
        y += 24;
        // 구매 연출 / 사운드 / 효과 / 수량
        add(stallCycle(cx, y, h, "BuyAnim", NpcTrades.BUY_ANIMS, "anim"));
        add(stallCycle(x2(), y, h, "BuySound", NpcTrades.BUY_SOUNDS, "sound"));
        y += 24;
        add(stallCycle(cx, y, h, "StallFx", NpcTrades.STALL_FXS, "fx"));
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("StallQty")
                        || ClientNpcState.data.getBoolean("StallQty"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.qty"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("StallQty", b);
                            ClientNpcState.data.putBoolean("StallQty", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.qty_hint")));
        y += 24;
        add(stallCycle(cx, y, cw, "StallOutStyle", NpcTrades.Stand.OUT_STYLES, "ostyle"));
        y += 24;
        add(stallCycle(cx, y, h, "StallIntro", NpcTrades.STALL_INTROS, "sintro"));
        add(stallToggle(x2(), y, h, "BStats", "bstats", true));
        y += 24;
        add(stallToggle(cx, y, h, "StockPile", "pile", true));
        y += 30;

        // ⚙ 가격·특매
        section("gui.forbiddennpc.sec.stall_prices", y);
        y += 14;
        add(stallToggle(cx, y, h, "DealOn", "deal", false));
        add(stallInt(x2(), y, h, "DealPct", 5, 90, 5, 20, "deal_pct"));
        y += 24;
        add(stallInt(cx, y, h, "NightPct", -50, 100, 5, 0, "night_pct"));
        add(stallInt(x2(), y, h, "HappyPct", 0, 90, 5, 0, "happy_pct"));
        y += 24;
        add(stallInt(cx, y, h, "LoyalAfter", 0, 100, 1, 0, "loyal_after"));
        add(stallInt(x2(), y, h, "LoyalPct", 1, 90, 1, 10, "loyal_pct"));
        y += 24;
        add(stallToggle(cx, y, h, "Haggle", "haggle", false));
        add(stallInt(x2(), y, h, "HaggleChance", 0, 100, 5, 35, "haggle_chance"));
        y += 24;
        add(stallInt(cx, y, h, "HagglePct", 1, 50, 1, 15, "haggle_pct"));
        y += 30;

        // ⚙ 무대 말
        section("gui.forbiddennpc.sec.stall_talk", y);
        y += 14;
        add(stallToggle(cx, y, h, "ByeOn", "bye", false));
        y += 24;
        // Each pair is an NBT key and its translation suffix. tk is a fresh array per pass, so
        // each responder writes to its own key.
        for (String[] tk : new String[][]{{"HelloText", "hello_text"}, {"ByeBought", "bye_bought"}, {"ByeLeft", "bye_left"}}) {
            FlatEdit ed = add(new FlatEdit(font, cx, y(y), cw, 18,
                    Component.translatable("gui.forbiddennpc.stall." + tk[1])));
            ed.setMaxLength(300);
            ed.setHint(Component.translatable("gui.forbiddennpc.stall." + tk[1]));
            // Text already typed in stallTexts wins over server data, even an empty string, so
            // edits survive a rebuild of the tab before they are saved.
            ed.setValue(stallTexts.containsKey(tk[0]) ? stallTexts.get(tk[0])
                    : ClientNpcState.data.getString(tk[0]));
            ed.setResponder(s -> stallTexts.put(tk[0], s));
            ed.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + tk[1] + "_tip")));
            y += 22;
        }
        add(stallToggle(cx, y, h, "ShoutOn", "shout", false));
        add(stallInt(x2(), y, h, "ShoutRange", 3, 24, 1, 8, "shout_range"));
        y += 24;
        add(stallInt(cx, y, h, "ShoutEvery", 10, 600, 10, 60, "shout_every"));
        y += 24;
        FlatEdit se = add(new FlatEdit(font, cx, y(y), cw, 18,
                Component.translatable("gui.forbiddennpc.stall.shout_text")));
        se.setMaxLength(400);
        se.setHint(Component.translatable("gui.forbiddennpc.stall.shout_text"));
        se.setValue(stallTexts.containsKey("ShoutText") ? stallTexts.get("ShoutText")
                : ClientNpcState.data.getString("ShoutText"));
        se.setResponder(s -> stallTexts.put("ShoutText", s));
        se.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.shout_text_tip")));
        y += 30;

        // 창고 연결
        section("gui.forbiddennpc.sec.stall_stock", y);
        y += 14;
        // StockChest is a packed BlockPos long. It is unpacked once per coordinate for the chest
        // line.
        boolean hasChest = ClientNpcState.data.contains("StockChest");
        MutableComponent chestLine = hasChest
                ? Component.translatable("gui.forbiddennpc.stall.chest_at",
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getX(),
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getY(),
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getZ())
                : Component.translatable("gui.forbiddennpc.stall.chest_none");
        MutableComponent howTip = Component.translatable("gui.forbiddennpc.stall.chest_help");
        // When the unlink button shares this row, the label width shrinks by 80: 76 for the button
        // plus a 4-pixel gap.
        label(() -> chestLine, cx, y, hasChest ? Panel.TEXT : Panel.MUTED, hasChest ? cw - 80 : cw);
        if (hasChest) add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.chest_unlink"), b -> {
            CompoundTag sub = new CompoundTag(); sub.putString("Op", "chest"); sub.putBoolean("Clear", true);
            CompoundTag d = new CompoundTag(); d.put("Stall", sub);
            // The key is removed locally so the chest line changes, and rebuildOnData is set
            // because these widgets are built once and do not update on their own.
            ClientNpcState.data.remove("StockChest"); ClientNpcState.send(d); rebuildOnData = true;
        }).bounds(cx + cw - 76, y(y - 4), 76, 18).style(FlatButton.Style.DANGER).build());
        y += 18;
        // rich returns the y below the text it drew. Two pixels are added as a gap.
        y = rich(howTip.getString(), y) + 2;

        // 📊 판매 통계 — 리셋 가능.
        section("gui.forbiddennpc.sec.stall_stats", y);
        y += 14;
        CompoundTag stats = ClientNpcState.data.getCompound("StallStats");
        // A missing StallStats tag reads as empty, so Total is 0 and only the "none" line is
        // shown.
        if (stats.getInt("Total") == 0) {
            label(() -> Component.translatable("gui.forbiddennpc.stall.stats_none"), cx, y, Panel.MUTED, cw); y += 16;
        } else {
            int total = stats.getInt("Total");
            label(() -> Component.translatable("gui.forbiddennpc.stall.stats_total", total), cx, y, Panel.TEXT, cw); y += 14;
            for (Component line : statTop(stats.getCompound("Sold"), 5, "gui.forbiddennpc.stall.stats_sold")) {
                label(() -> line, cx, y, Panel.TEXT, cw); y += 12;
            }
            for (Component line : statTop(stats.getCompound("Earned"), 4, "gui.forbiddennpc.stall.stats_earned")) {
                label(() -> line, cx, y, 0xFFFFD27F, cw); y += 12;
            }
            CompoundTag byp = stats.getCompound("Buyers");
            // Buyers maps a name to a purchase count. Sorting is by count, highest first, and the
            // stable list sort keeps ties in key-set order.
            List<String> names = new ArrayList<>(byp.getAllKeys());
            names.sort((a, b) -> byp.getInt(b) - byp.getInt(a));   // 많이 산 순 상위 3명
            // At most three buyers are shown, or fewer when the tag holds fewer names.
            for (int i = 0; i < Math.min(3, names.size()); i++) {
                String nm = names.get(i); int n = byp.getInt(nm);
                label(() -> Component.translatable("gui.forbiddennpc.stall.stats_buyer", nm, n), cx, y, 0xFF8FD18F, cw); y += 12;
            }
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.stats_reset"), b -> {
                CompoundTag sub = new CompoundTag(); sub.putString("Op", "stats_reset");
                CompoundTag d = new CompoundTag(); d.put("Stall", sub);
                // Local stats are dropped right away, and rebuildOnData is set so the stats
                // section is built again.
                ClientNpcState.data.remove("StallStats"); ClientNpcState.send(d); rebuildOnData = true;
            }).bounds(cx, y(y + 2), h, 18).style(FlatButton.Style.DANGER).build());
            y += 24;
        }

        // 진열 배치 템플릿 — 전용 화면에서 편집.
        y += 6;
        section("gui.forbiddennpc.sec.stall_tpl", y);
        y += 14;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.tpl_open"), b -> {
            saveText();
            if (e != null) minecraft.setScreen(new StallTemplateScreen(this, e.getId()));
        }).bounds(cx, y(y), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.tpl_open_hint"))).build());
        y += 30;
        section("gui.forbiddennpc.sec.stall_bar", y);
        y += 14;
        add(stallCycle(cx, y, h, "PanelStyle", NpcTrades.PANEL_STYLES, "pstyle"));
        add(stallCycle(x2(), y, h, "PanelAccent", NpcTrades.PANEL_ACCENTS, "paccent"));
        y += 24;
        add(stallColor(cx, y, h, "PanelBg", "pbg", 0xFF181B22));
        add(stallColor(x2(), y, h, "PanelAccentC", "paccentc", 0xFF3FA36A));
        y += 24;
        add(stallCycle(cx, y, h, "PanelPos", NpcTrades.PANEL_POSES, "ppos"));
        FlatEdit buyE = add(new FlatEdit(font, x2(), y(y) + 1, h, 18,
                Component.translatable("gui.forbiddennpc.stall.buy_text")));
        buyE.setMaxLength(24);
        buyE.setHint(Component.translatable("gui.forbiddennpc.stall.buy_text_hint"));
        // A null buyTextValue means the box was never edited, so the server value is used. An
        // empty string typed by the user still takes priority.
        buyE.setValue(buyTextValue != null ? buyTextValue : ClientNpcState.data.getString("BuyText"));
        buyE.setResponder(s -> buyTextValue = s);
        buyE.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.buy_text_tip")));
        y += 24;
        // 거래 창 스케일·투명도 — 기본 1.0.
        float panS = ClientNpcState.data.contains("PanelScale") ? ClientNpcState.data.getFloat("PanelScale") : 1.0f;
        // The label shows the scale as a percent, for example 0.65 shows as 65.
        add(new ValueSlider(cx, y(y), h, 0.6, 1.6, 0.05, panS,
                v -> Component.translatable("gui.forbiddennpc.stall.pscale", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("PanelScale", (float) v);
                    ClientNpcState.data.putFloat("PanelScale", (float) v); ClientNpcState.send(d); }));
        float panA = ClientNpcState.data.contains("PanelAlpha") ? ClientNpcState.data.getFloat("PanelAlpha") : 1.0f;
        add(new ValueSlider(x2(), y(y), h, 0.25, 1.0, 0.05, panA,
                v -> Component.translatable("gui.forbiddennpc.stall.palpha", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("PanelAlpha", (float) v);
                    ClientNpcState.data.putFloat("PanelAlpha", (float) v); ClientNpcState.send(d); }));
        y += 30;

        // ⚙ NPC 말풍선
        section("gui.forbiddennpc.sec.stall_bubble", y);
        y += 14;
        add(stallCycle(cx, y, h, "BubbleStyle", NpcTrades.BUBBLE_STYLES, "bstyle"));
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("BubbleName")
                        || ClientNpcState.data.getBoolean("BubbleName"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.bname"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("BubbleName", b);
                            ClientNpcState.data.putBoolean("BubbleName", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bname_hint")));
        y += 24;
        float bsz0 = ClientNpcState.data.contains("BubbleSize") ? ClientNpcState.data.getFloat("BubbleSize") : 1.0f;
        add(new ValueSlider(cx, y(y), h, 0.5, 2.5, 0.05, bsz0,
                v -> Component.translatable("gui.forbiddennpc.stall.bsize", String.format(java.util.Locale.ROOT, "%.2f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("BubbleSize", (float) v);
                    ClientNpcState.data.putFloat("BubbleSize", (float) v); ClientNpcState.send(d); }));
        // BubbleY has no default check, so a missing key reads as 0.0.
        add(new ValueSlider(x2(), y(y), h, -0.5, 2.0, 0.05,
                ClientNpcState.data.getFloat("BubbleY"),
                v -> Component.translatable("gui.forbiddennpc.stall.by", String.format(java.util.Locale.ROOT, "%+.2f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("BubbleY", (float) v);
                    ClientNpcState.data.putFloat("BubbleY", (float) v); ClientNpcState.send(d); }));
        y += 24;
        add(stallToggle(cx, y, h, "BubbleBold", "bbold", false));
        add(stallToggle(x2(), y, h, "BubbleShadow", "bshadow", false));
        y += 24;
        add(stallColor(cx, y, h, "BubbleFill", "bfill", 0xFF101318));
        add(stallColor(x2(), y, h, "BubbleFill2", "bfill2", 0xFF2A3140));
        y += 24;
        add(stallColor(cx, y, h, "BubbleBorder", "bborder", 0xFFFFFFFF));
        add(stallColor(x2(), y, h, "BubbleTextC", "btextc", 0xFFFFFFFF));
        y += 24;
        add(stallColor(cx, y, h, "BubblePriceC", "bpricec", 0xFFFFD27F));
        // 투명도 — 2.5% 미만이면 -1(자동)로 저장.
        float ba0 = ClientNpcState.data.contains("BubbleAlpha") ? ClientNpcState.data.getFloat("BubbleAlpha") : -1f;
        add(new ValueSlider(x2(), y(y), h, 0.0, 1.0, 0.05, ba0 < 0 ? 0.0 : ba0,
                v -> v < 0.025 ? Component.translatable("gui.forbiddennpc.stall.balpha_auto")
                        : Component.translatable("gui.forbiddennpc.stall.balpha", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag();
                    // Values below 0.025, half of one 0.05 step, are saved as -1 (automatic). So
                    // the slider at 0.0 stores -1, and the lowest explicit alpha is 0.05.
                    float sv = v < 0.025 ? -1f : (float) v; d.putFloat("BubbleAlpha", sv);
                    ClientNpcState.data.putFloat("BubbleAlpha", sv); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.balpha_hint")));
        y += 24;
        // -1 means automatic rounding. The label switches to "auto" below -0.5, so only the -1
        // step shows as automatic.
        int bru = ClientNpcState.data.contains("BubbleRound") ? ClientNpcState.data.getInt("BubbleRound") : -1;
        add(new ValueSlider(cx, y(y), h, -1, 5, 1, bru,
                v -> v < -0.5 ? Component.translatable("gui.forbiddennpc.stall.bround_auto")
                        : Component.translatable("gui.forbiddennpc.stall.bround", (int) Math.round(v)),
                v -> { CompoundTag d = new CompoundTag(); d.putInt("BubbleRound", (int) Math.round(v));
                    ClientNpcState.data.putInt("BubbleRound", (int) Math.round(v)); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bround_hint")));
        y += 30;

        // ⚙ 진열 물건 — 클릭하면 편집, ✖는 제거.
        section("gui.forbiddennpc.sec.stall_goods", y);
        y += 14;
        if (goods.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.stall.none"), cx, y, Panel.MUTED, cw);
            y += 20;
        }
        for (StallRender.Good g : goods) {
            int slot = g.slot();
            // Each row leaves 26 pixels for the 22-wide remove button and a 4-pixel gap.
            final int ROW_W = cw - 26;
            // Slots are shown counting from 1, so slot 0 is labelled #1.
            add(FlatButton.of(Component.literal("#" + (slot + 1) + "  ").append(g.item().getHoverName())
                    .append("  \u00B7  ").append(StallRender.price(g)),
                    b -> { saveText(); if (e != null) minecraft.setScreen(new StallEditScreen(e, slot, this)); })
                    .bounds(cx, y(y), ROW_W, 20).item(g.item()).build());
            add(FlatButton.of(Component.literal("\u2716"), b -> {
                CompoundTag sub = new CompoundTag();
                // Only the slot index is sent and the local data is left alone. The row disappears
                // once rebuildOnData triggers a rebuild.
                sub.putString("Op", "remove"); sub.putInt("S", slot);
                CompoundTag d = new CompoundTag(); d.put("Stall", sub);
                ClientNpcState.send(d); rebuildOnData = true;
            }).bounds(cx + cw - 22, y(y), 22, 20).style(FlatButton.Style.DANGER)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.remove_hint"))).build());
            y += 22;
        }
        y += 6;
        section("gui.forbiddennpc.sec.stall_how", y);
        y += 14;
        rich(Component.translatable("gui.forbiddennpc.stall.how").getString(), y);
    }

}
