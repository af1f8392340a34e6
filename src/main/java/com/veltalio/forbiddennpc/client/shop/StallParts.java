/*
 * Draws the storefront parts of a shop layout (the goods stall and the cart) from one shared
 * static State snapshot. Each call draws a single element in that element's local coordinates.
 * Callers fill `now`, or replace it with a `sample()` result for a preview, and then call `draw`
 * once per element. `draw` branches on `e.kind` and paints through ShopPainter, PackGui or
 * GuiGraphics directly. It adds clickable rectangles with negative hit codes to the caller's list
 * and returns the stack under the mouse for a tooltip. With `paintOnly` set, hover, hits and the
 * "hide when useless" rules are all off, so a preview shows every element.
 */
package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.client.shop.ShopDesign.El;
import com.veltalio.forbiddennpc.client.theme.PackGui;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** 스토어프론트(매대/장바구니) 파츠 드로잉.
 *  프리뷰에서는 sample()로 채운 값으로 그린다. */
public final class StallParts {
    /**
     * Only static members; never instantiated.
     */
    private StallParts() {}

    // 스토어프론트 hit 번호
    public static final int BUY = -50, MINUS = -51, PLUS = -52, MAX = -53, PREV = -54, NEXT = -55, CART = -56, HAGGLE = -57, TRY = -58, PAY = -60, CLEAR = -61, DROP = -70; // drop = DROP - 장바구니 줄 인덱스

    /** 스토어프론트가 그리는 상태 스냅샷. */
    public static final class State {
        /**
         * The goods being sold. `a` and `b` are its two price stacks, and an empty stack is
         * skipped when prices are drawn.
         */
        public ItemStack item = ItemStack.EMPTY;
        public ItemStack a = ItemStack.EMPTY;
        public ItemStack b = ItemStack.EMPTY;
        /**
         * Whether each price can be met; false draws that price's count in red.
         */
        public boolean okA = true, okB = true;
        public boolean can;                  // sbuy 활성
        public boolean order;
        /**
         * `qty` multiplies the item's stack count for the subtotal shown in sicon and sname, and
         * `cap` is its upper bound. When `cap` is 1 or less, the quantity picker is hidden.
         */
        public int qty = 1, cap = 1;
        /**
         * A value of 0 hides the badge. A negative value draws green, and a positive value draws
         * red with a leading plus sign.
         */
        public int pct;                      // sprice 퍼센트 뱃지
        /**
         * `goods` is the dot count and enables paging when it is 2 or more. `sel` is the index of
         * the highlighted dot.
         */
        public int goods = 1, sel;
        public Component name = Component.empty(), info = Component.empty(), buyLabel = Component.empty();
        public boolean bad;                  // sinfo 붉게
        public @Nullable Component star;     // sacts 끝에 붙는 텍스트
        public boolean starOn;
        /**
         * Read back by casts in sacts, so each array must hold exactly a Component, a Boolean and
         * an Integer in that order.
         */
        public final java.util.List<Object[]> acts = new java.util.ArrayList<>(); // {Component label, boolean on, int hit}
        /**
         * Row j of this list gets the remove hit code DROP - j.
         */
        public final java.util.List<ItemStack> lines = new java.util.ArrayList<>(); // 장바구니 줄 아이콘(스택 = 수량)
        /**
         * Paired with `totalOk` by index; `costs` calls `ok.get(j)` for each non-empty entry, so
         * `totalOk` must be at least as long.
         */
        public final java.util.List<ItemStack> total = new java.util.ArrayList<>(); // 총가 — ctotal
        public final java.util.List<Boolean> totalOk = new java.util.ArrayList<>();
        public boolean paid;                 // cpay 결제 가능
    }
    /**
     * Mutable snapshot read by every `draw` call; whatever it holds when a frame is drawn is what
     * appears.
     */
    public static State now = new State();

    /** 프리뷰용 샘플 — 구매 가능 상태로 채운다. */
    public static State sample(ItemStack item, ItemStack priceA, ItemStack priceB) {
        State s = new State();
        // An empty item falls back to a diamond sword, and an empty first price to 5 emeralds.
        // Inputs are copied, so the caller's stacks are not touched.
        s.item = item.isEmpty() ? new ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD) : item.copy();
        s.a = priceA.isEmpty() ? new ItemStack(net.minecraft.world.item.Items.EMERALD, 5) : priceA.copy();
        s.b = priceB.copy();
        // With cap 16 and 5 goods, the quantity picker and the pager are both visible in the
        // preview.
        s.can = true; s.qty = 1; s.cap = 16; s.goods = 5; s.sel = 1;
        s.name = s.item.getHoverName();
        s.info = Component.translatable("gui.forbiddennpc.shop.stock", 12);
        s.buyLabel = Component.translatable("gui.forbiddennpc.shop.buy");
        s.acts.add(new Object[]{Component.translatable("gui.forbiddennpc.stall.act_cart"), false, CART});
        s.acts.add(new Object[]{Component.translatable("gui.forbiddennpc.stall.act_haggle"), false, HAGGLE});
        s.acts.add(new Object[]{Component.translatable("gui.forbiddennpc.stall.act_try"), true, TRY});
        s.lines.add(s.item.copyWithCount(2));
        s.lines.add(new ItemStack(net.minecraft.world.item.Items.BREAD, 8));
        // Sample total is twice the first price plus 3; for the default 5 emeralds that gives 13.
        s.total.add(s.a.copyWithCount(s.a.getCount() * 2 + 3));
        s.totalOk.add(true); s.paid = true;
        return s;
    }

    // ── 공용 ──
    private static int lighten(int c) {
        // Adds 30 to each RGB channel, clamped at 255, and keeps alpha; for example 0xD0181B22
        // becomes 0xD0363940.
        int r = Math.min(255, ((c >> 16) & 0xFF) + 30), g = Math.min(255, ((c >> 8) & 0xFF) + 30), b = Math.min(255, (c & 0xFF) + 30);
        return (c & 0xFF000000) | r << 16 | g << 8 | b;
    }
    private static boolean light(int c) {
        // True when the RGB sum exceeds 560, which selects dark text; 0xFFFFD27F sums to 592 and
        // counts as light.
        return ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) > 560;
    }
    private static boolean in(int mx, int my, float x0, float y0, float x1, float y1) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }
    private static void line(GuiGraphics g, Font f, El e, Component c, int col, float y, float x0, float x1) {
        float sc = e.scale <= 0f ? 1f : e.scale;
        // Clips the text to the width available in unscaled font units, at least 4. A 100px span
        // at scale 2 allows 50 font pixels.
        String s = f.plainSubstrByWidth(c.getString(), Math.max(4, (int) ((x1 - x0) / sc)));
        int tw = f.width(s);
        // Alignment uses the scaled width, so centred text stays centred at any scale.
        float x = switch (e.align) { case "center" -> x0 + (x1 - x0 - tw * sc) / 2f; case "right" -> x1 - tw * sc; default -> x0; };
        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(sc, sc, 1);
        g.drawString(f, s, 0, 0, col, e.shadow); g.pose().popPose();
    }

    /** 채움색이 0이고 테두리도 없으면 생략. */
    private static void back(GuiGraphics g, El e, int col0) {
        if (col0 != 0 || e.borderW > 0) ShopPainter.shape(g, 0, 0, e.w, e.h, col0, e.color2, e.gradH, e.radius, e.borderC, e.borderW);
    }
    /** 테마 팩이 켜져 있고 cardColor가 기본값(0)이면 팩 스타일로 그린다. */
    private static boolean pack(El e) { return ShopPainter.packNow && e.cardColor == 0; }
    private static void button(GuiGraphics g, Font f, El e, Component label, boolean enabled, int fill0,
                               int mx, int my, boolean off, int hit, ShopPainter.Xf xf, java.util.List<ShopPainter.Btn> hits) {
        // Hover needs an enabled, interactive button, so previews never show a hover state.
        boolean hover = enabled && !off && in(mx, my, 0, 0, e.w, e.h);
        if (pack(e)) {
            PackGui.button(g, 0, 0, e.w, e.h, hover, enabled);
            // Text scale is capped so the glyphs fit the height, with a floor of 0.5. For a height
            // of 12 the cap is 10/9 ≈ 1.11, then the element scale is applied as a minimum.
            float sc = Math.min(e.scale <= 0f ? 1f : e.scale, Math.max(0.5f, (e.h - 2) / 9f));
            String lst = f.plainSubstrByWidth(label.getString(), Math.max(4, (int) ((e.w - 6) / sc)));
            g.pose().pushPose(); g.pose().translate(e.w / 2f, e.h / 2f, 0); g.pose().scale(sc, sc, 1);
            // A y of -4 centres the roughly 8px glyph row on the button's midpoint.
            g.drawString(f, lst, -f.width(lst) / 2, -4, e.color != 0 ? e.color : PackGui.buttonText(hover, enabled), true);
            g.pose().popPose();
            // Disabled or preview buttons register no hit, so they cannot be clicked.
            if (enabled && !off) hits.add(new ShopPainter.Btn(0, 0, e.w, e.h, hit, xf));
            return;
        }
        // A disabled button ignores `fill0` and gets translucent black; on hover the fill is
        // lightened.
        int fill = !enabled ? 0x50000000 : hover ? lighten(fill0) : fill0;
        // Without an explicit border, a disabled button gets a faint 1px white outline and no
        // gradient.
        ShopPainter.shape(g, 0, 0, e.w, e.h, fill, enabled ? e.color2 : 0, e.gradH, e.radius,
                e.borderC != 0 ? e.borderC : enabled ? 0 : 0x40FFFFFF, e.borderW > 0 ? e.borderW : enabled ? 0 : 1);
        // Without an element colour, text is near-black on light fills and white on dark ones.
        int tc = !enabled ? 0xFF808080 : e.color != 0 ? e.color : light(fill0) ? 0xFF1A1A1A : 0xFFFFFFFF;
        float sc = Math.min(e.scale <= 0f ? 1f : e.scale, Math.max(0.5f, (e.h - 2) / 9f));
        String s = f.plainSubstrByWidth(label.getString(), Math.max(4, (int) ((e.w - 6) / sc)));
        g.pose().pushPose(); g.pose().translate(e.w / 2f, e.h / 2f, 0); g.pose().scale(sc, sc, 1);
        // A shadow is forced for enabled buttons on dark fills even when the element turns shadows
        // off.
        g.drawString(f, s, -f.width(s) / 2, -4, tc, e.shadow || enabled && !light(fill0)); g.pose().popPose();
        if (enabled && !off) hits.add(new ShopPainter.Btn(0, 0, e.w, e.h, hit, xf));
    }

    /** 가격 한 줄 측정·그리기 — 부족하면 빨강, × 접미, sep 구분. 반환 = 전체 폭(scale 포함). */
    private static float costs(GuiGraphics g, Font f, El e, java.util.List<ItemStack> items,
                               java.util.List<Boolean> ok, float x, float y, float sc, int col, boolean draw, String sep) {
        // Called with `draw` false, it only measures. Each entry advances by (18 icon + count
        // width + 4) × sc. The separator is added only when something has already been placed, so
        // an empty first price gives no leading "+".
        float x0 = x;
        for (int j = 0; j < items.size(); j++) {
            ItemStack s = items.get(j);
            // Empty stacks take no space, so a missing second price leaves no separator.
            if (s.isEmpty()) continue;
            if (x > x0 && !sep.isEmpty()) {
                if (draw) { g.pose().pushPose(); g.pose().translate(x + 1, y + 4 * sc, 0); g.pose().scale(sc, sc, 1);
                    g.drawString(f, sep, 0, 0, 0xFF9AA0AA, false); g.pose().popPose(); }
                x += (f.width(sep) + 3) * sc;
            }
            String n = "×" + s.getCount();
            if (draw) {
                g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(sc, sc, 1);
                // The icon is drawn with count 1 so the vanilla count overlay does not duplicate
                // the "×n" text beside it.
                g.renderItem(s.copyWithCount(1), 0, 0);
                // Under a light pack theme the shadow is turned off.
                g.drawString(f, n, 18, 4, ok.get(j) ? col : 0xFFE5534B, !ShopPainter.packNow || !PackGui.light());
                g.pose().popPose();
            }
            x += (18 + f.width(n) + 4) * sc;
        }
        // Returns the width relative to the starting x, not the end position.
        return x - x0;
    }

    // ── 스토어프론트 원소 ──

    /** 파츠 로컬 좌표로 드로잉. hits = 히트 버퍼(여기에 쌓인다), paintOnly = 프리뷰(히트·호버 표시 없음).
     *  반환: 마우스 아래의 아이템 스택(sicon/clist, 호버 툴팁용). */
    public static ItemStack draw(GuiGraphics g, Font f, ShopDesign D, El e, int mx, int my,
                                 ShopPainter.Xf xf, java.util.List<ShopPainter.Btn> hits, boolean paintOnly) {
        State s = now;
        // Text colour priority: the element's own colour, then the pack text colour, then the
        // design's text colour.
        int tc = e.color != 0 ? e.color : ShopPainter.packNow ? PackGui.text() : D.text;
        int bc = e.btnColor != 0 ? e.btnColor : D.accent;
        float sc = e.scale <= 0f ? 1f : e.scale;
        ItemStack hover = ItemStack.EMPTY;
        switch (e.kind) {
            case "sicon" -> {
                back(g, e, e.cardColor);
                // Leaving the switch here draws only the background and reports no hover stack.
                if (s.item.isEmpty()) break;
                if (!"icon".equals(e.view)) {
                    ShopPainter.item3d(g, s.item, e);
                } else { // 평면 아이콘
                    // The 16px icon is scaled to 90% of the shorter side. A 40×30 element gives
                    // 30/16 × 0.9 = 1.6875.
                    float isc = Math.min(e.w, e.h) / 16f * 0.9f;
                    g.pose().pushPose();
                    g.pose().translate(e.w / 2f - 8f * isc, e.h / 2f - 8f * isc, 0);
                    g.pose().scale(isc, isc, 1);
                    g.renderItem(s.item, 0, 0);
                    g.pose().popPose();
                }
                // Subtotal is the stack count times `qty`; a stack of 4 with `qty` 3 shows "12". A
                // value of 1 is not drawn.
                int tot = s.item.getCount() * s.qty;
                if (tot > 1) { // 소계 수량 오버레이 (우하단)
                    String n = String.valueOf(tot);
                    g.pose().pushPose();
                    // Raising z by 200 puts the number above the rendered item.
                    g.pose().translate(0, 0, 200);
                    g.drawString(f, n, e.w - f.width(n) - 1, e.h - 9, 0xFFFFFFFF, true);
                    g.pose().popPose();
                }
                if (!paintOnly && in(mx, my, 0, 0, e.w, e.h)) hover = s.item;
            }
            case "sname" -> {
                back(g, e, e.cardColor);
                int tot = s.item.getCount() * s.qty;
                // Appends " ×total" in the button colour; the mask drops alpha because `withColor`
                // takes RGB only.
                Component nm = tot > 1 ? s.name.copy().append(Component.literal(" ×" + tot).withColor(bc & 0xFFFFFF)) : s.name;
                line(g, f, e, nm, tc, (e.h - 8 * sc) / 2f, 2, e.w - 2);
            }
            case "sprice" -> {
                back(g, e, e.cardColor);
                java.util.List<ItemStack> items = new java.util.ArrayList<>();
                java.util.List<Boolean> ok = new java.util.ArrayList<>();
                items.add(s.a); ok.add(s.okA);
                items.add(s.b); ok.add(s.okB);
                // Scale that fits a 16px icon row into the height, at least 0.4 and no more than
                // the element scale. A height of 12 gives 0.75.
                float k = Math.min(sc, Math.max(0.4f, e.h / 16f));
                int ptc = e.color != 0 ? e.color : ShopPainter.packNow ? PackGui.price() : 0xFFFFD27F;
                // Measuring first lets centre and right alignment use the real width, including
                // the percent badge added below.
                float w = costs(g, f, e, items, ok, 0, 0, k, ptc, false, "+");
                Component p = s.pct == 0 ? null : Component.literal((s.pct > 0 ? "+" : "") + s.pct + "%");
                if (p != null) w += (f.width(p) + 4) * k;
                float x0 = switch (e.align) { case "center" -> (e.w - w) / 2f; case "right" -> e.w - w - 2f; default -> 2f; };
                float y0 = (e.h - 16 * k) / 2f;
                float endX = costs(g, f, e, items, ok, x0, y0, k, ptc, true, "+");
                if (p != null) {
                    g.pose().pushPose(); g.pose().translate(x0 + endX + 2, y0 + 4 * k, 0); g.pose().scale(k, k, 1);
                    // Negative percentages draw green and positive ones red.
                    g.drawString(f, p, 0, 0, s.pct < 0 ? 0xFF5FD38A : 0xFFFF6B6B, true); g.pose().popPose();
                }
            }
            case "sinfo" -> {
                back(g, e, e.cardColor);
                // `bad` overrides even an explicit element colour with red; the default colour is
                // green.
                line(g, f, e, s.info, s.bad ? 0xFFE5534B : e.color != 0 ? e.color : 0xFF8FD18F, (e.h - 8 * sc) / 2f, 2, e.w - 2);
            }
            // A custom button text has '&' turned into '§' formatting codes. The button is enabled
            // when `s.can` is set, and always in the preview.
            case "sbuy" -> button(g, f, e, !e.btnText.isEmpty() ? Component.literal(e.btnText.replace('&', '§')) : s.buyLabel,
                    s.can || paintOnly, e.cardColor != 0 ? e.cardColor : bc, mx, my, paintOnly, BUY, xf, hits);
            case "sqty" -> {
                // Hidden when at most one can be bought, except in the preview.
                if (s.cap <= 1 && !paintOnly) break; // 최대 1건이면 피커를 숨긴다
                if (pack(e)) PackGui.field(g, 0, 0, e.w, e.h);
                else { back(g, e, e.cardColor != 0 ? e.cardColor : 0x60000000);
                    if (e.cardColor == 0 && e.borderW <= 0) // 외곽 1px 보더
                        ShopPainter.ring(g, 0, 0, e.w, e.h, e.radius, D.border, 1); }
                // Each side zone is 14px wide, or a third of the width on narrow fields.
                int bw = Math.min(14, e.w / 3);
                boolean inY = !paintOnly && my >= 0 && my < e.h;
                boolean hM = inY && mx >= 0 && mx < bw, hP = inY && mx >= e.w - bw && mx < e.w;
                int yy = (e.h - 8) / 2;
                // The minus sign dims at quantity 1, and the plus sign dims at `cap`.
                g.drawCenteredString(f, "−", bw / 2, yy, s.qty > 1 ? (hM ? 0xFFFFFFFF : 0xFFB8BEC9) : 0xFF5A5F68);
                g.drawCenteredString(f, "+", e.w - bw / 2, yy, s.qty < s.cap ? (hP ? 0xFFFFFFFF : 0xFFB8BEC9) : 0xFF5A5F68);
                g.drawCenteredString(f, "×" + s.qty, e.w / 2, yy, e.color != 0 ? e.color : pack(e) ? 0xFFFFFFFF : bc);
                if (!paintOnly) {
                    // Three zones side by side: left is MINUS, right is PLUS, and the middle strip
                    // maps to MAX.
                    hits.add(new ShopPainter.Btn(0, 0, bw, e.h, MINUS, xf));
                    hits.add(new ShopPainter.Btn(e.w - bw, 0, e.w, e.h, PLUS, xf));
                    hits.add(new ShopPainter.Btn(bw, 0, e.w - bw, e.h, MAX, xf));
                }
            }
            case "sprev", "snext" -> {
                // With fewer than 2 goods there is nothing to page through, so the arrows are
                // hidden outside the preview.
                if (s.goods < 2 && !paintOnly) break; // 한 장 매대는 넘길 데가 없다
                boolean prev = "sprev".equals(e.kind);
                boolean hv = !paintOnly && in(mx, my, 0, 0, e.w, e.h);
                int n0 = e.cardColor != 0 ? e.cardColor : 0xD0181B22;
                if (pack(e)) PackGui.button(g, 0, 0, e.w, e.h, hv, true);
                else ShopPainter.shape(g, 0, 0, e.w, e.h, hv ? lighten(n0) : n0, e.color2, e.gradH, e.radius,
                        e.borderC != 0 ? e.borderC : e.borderW > 0 ? 0 : D.border, e.borderW > 0 ? e.borderW : 1);
                String arrow = e.text.isEmpty() ? (prev ? "◀" : "▶") : e.text;
                int tcb = e.color != 0 ? e.color : pack(e) ? 0xFFFFFFFF : 0xFFB8BEC9;
                // The hover colour is lightened and forced opaque, since `lighten` keeps the
                // original alpha.
                g.drawCenteredString(f, arrow, e.w / 2, (e.h - 8) / 2, hv ? lighten(tcb) | 0xFF000000 : tcb);
                if (!paintOnly) hits.add(new ShopPainter.Btn(0, 0, e.w, e.h, prev ? PREV : NEXT, xf));
            }
            case "sdots" -> {
                back(g, e, e.cardColor);
                // Always draws at least one dot, even when `goods` is 0.
                int n = Math.max(1, s.goods);
                // Dot size is w/n - 3, bounded to [2, h + 2]. For w 60, n 5 and h 4, that is
                // min(6, 9) = 6.
                int dot = Math.max(2, Math.min(Math.max(2, e.h + 2), e.w / n - 3));
                // Gap is half the dot plus 1; for the example above, 4. The row is then 5×6 + 4×4
                // = 46 wide, starting at (60 - 46) / 2 = 7.
                int gap = Math.max(1, dot / 2 + 1);
                int x0 = (e.w - (n * dot + (n - 1) * gap)) / 2;
                int on = e.color != 0 ? e.color : 0x80FFFFFF;
                for (int j = 0; j < n; j++) {
                    int dx = x0 + j * (dot + gap);
                    // Dots that would overflow the right edge by more than 1px are dropped, not
                    // squeezed.
                    if (dx + dot > e.w + 1) break; // 칸이 모자라면 조용히 생략
                    // The selected dot uses the button colour forced opaque.
                    g.fill(dx, 0, dx + dot, e.h, j == s.sel ? 0xFF000000 | bc : on);
                }
            }
            case "sacts" -> {
                back(g, e, 0);
                boolean vert = "column".equals(e.style);
                int bh = Math.round(16 * sc);
                float total = 0; // 버튼별 가변폭 = 라벨폭 + 패딩 12
                // Horizontal width per button is label width + 12, scaled, + 4 spacing. In column
                // mode this sum is heights and is not used for x, which stays 0.
                for (Object[] b : s.acts) total += vert ? bh + 3 : (f.width((Component) b[0]) + 12) * sc + 4;
                // The trailing star text only widens a horizontal row.
                if (s.star != null && !vert) total += (f.width(s.star) + 6) * sc;
                float x = vert ? 0 : switch (e.align) { case "center" -> (e.w - total) / 2f; case "right" -> e.w - total; default -> 0f; };
                float y = vert ? 0 : (e.h - bh) / 2f;
                int fill0 = e.cardColor != 0 ? e.cardColor : 0xD0181B22;
                int onc = e.btnColor != 0 ? e.btnColor : 0xF02E5A3E; // 켜진 토글
                for (Object[] b : s.acts) {
                    Component lab = (Component) b[0];
                    boolean on = (Boolean) b[1];
                    float bw = vert ? e.w : (f.width(lab) + 12) * sc;
                    boolean hv = !paintOnly && in(mx, my, x, y, x + bw, y + bh);
                    // A toggled-on button keeps its "on" fill whether hovered or not.
                    int fill = on ? onc : hv ? lighten(fill0) : fill0;
                    if (pack(e)) PackGui.button(g, Math.round(x), Math.round(y), Math.round(bw), bh, hv || on, true);
                    else ShopPainter.shape(g, x, y, Math.round(bw), bh, fill, 0, false, e.radius > 0 ? e.radius : 3,
                            e.borderC != 0 ? e.borderC : on ? 0xFF3FA36A : D.border, Math.max(1, e.borderW));
                    g.pose().pushPose();
                    g.pose().translate(x + 6 * sc, y + (bh - 8 * sc) / 2f, 0);
                    g.pose().scale(sc, sc, 1);
                    g.drawString(f, lab, 0, 0, e.color != 0 ? e.color
                            : pack(e) ? PackGui.buttonText(hv || on, true)
                                : hv || on ? 0xFFFFFFFF : 0xFFC8CDD6, pack(e)); g.pose().popPose();
                    // The click code comes from the action's third slot.
                    if (!paintOnly) hits.add(new ShopPainter.Btn(x, y, x + bw, y + bh, (Integer) b[2], xf));
                    if (vert) y += bh + 3; else x += bw + 4;
                }
                if (s.star != null) {
                    g.pose().pushPose();
                    // The star follows the last button: to its right in a row, or below it in a
                    // column.
                    g.pose().translate(vert ? 0 : x + 2, vert ? y + 2 : y + (bh - 8 * sc) / 2f, 0);
                    g.pose().scale(sc, sc, 1);
                    g.drawString(f, s.star, 0, 0, s.starOn ? 0xFFFFD27F : 0xFF9AA0AA, true); g.pose().popPose();
                }
            }
            case "ctitle" -> {
                back(g, e, e.cardColor);
                // A custom title may include {n}, which is replaced by the cart line count;
                // otherwise a translated title takes that count.
                line(g, f, e, e.text.isEmpty() ? Component.translatable("gui.forbiddennpc.stall.cart", s.lines.size())
                        : Component.literal(e.text.replace('&', '§').replace("{n}", String.valueOf(s.lines.size()))),
                        e.color != 0 ? e.color : ShopPainter.packNow ? PackGui.text() : 0xFFFFD27F, (e.h - 8 * sc) / 2f, 2, e.w - 2);
            }
            case "clist" -> {
                back(g, e, 0);
                int rowH = Math.round(18 * sc);
                int area = e.h;
                // With h 52 and rowH 18, (52 + 2) / 18 = 3 rows fit. With 5 lines, 2 are shown and
                // the third row says "+3".
                int fit = Math.max(1, (area + 2) / rowH); // 들어가는 행 수 — 넘치면 마지막 행은 꼬리 표시용
                // When lines overflow, one fitting row is kept for the tail count, so `show` is
                // `fit - 1`.
                int show = Math.min(s.lines.size(), s.lines.size() > fit ? fit - 1 : fit);
                for (int j = 0; j < show; j++) {
                    ItemStack ln = s.lines.get(j);
                    float y = j * rowH;
                    if (e.cardColor != 0)
                        ShopPainter.shape(g, 0, y, e.w, rowH - 1, e.cardColor, e.color2, e.gradH, e.radius, e.borderC, e.borderW);
                    g.pose().pushPose();
                    g.pose().translate(2, y + (rowH - 16 * sc) / 2f, 0);
                    g.pose().scale(sc, sc, 1);
                    g.renderItem(ln.copyWithCount(1), 0, 0);
                    // The label width leaves 34 font units for the icon and the remove mark.
                    g.drawString(f, f.plainSubstrByWidth(ln.getCount() + "× " + ln.getHoverName().getString(),
                            Math.max(4, (int) ((e.w - 4) / sc) - 34)), 18, 4, tc, e.shadow);
                    g.pose().popPose();
                    // ✖ 줄 빼기 히트 — 우측 14px
                    boolean hx = !paintOnly && in(mx, my, e.w - 14, y, e.w, y + rowH);
                    g.drawString(f, "✖", e.w - 11, Math.round(y + (rowH - 8) / 2f), hx ? 0xFFFF6B6B : 0xFF808080, false);
                    // Row j gets DROP - j, so row 0 is -70 and row 2 is -72.
                    if (!paintOnly) hits.add(new ShopPainter.Btn(e.w - 14, y, e.w, y + rowH, DROP - j, xf));
                    // The remove strip is excluded, so hovering ✖ shows no tooltip.
                    if (!paintOnly && in(mx, my, 0, y, e.w - 14, y + rowH)) hover = ln;
                }
                if (show < s.lines.size()) // 꼬리 — 안 보이는 줄 수
                    g.drawString(f, "+" + (s.lines.size() - show), 4, Math.round(show * rowH + (rowH - 8) / 2f), 0xFF9AA0AA, false);
            }
            case "ctotal" -> {
                back(g, e, e.cardColor);
                float k = Math.min(sc, Math.max(0.4f, e.h / 16f));
                int ptc = e.color != 0 ? e.color : ShopPainter.packNow ? PackGui.price() : 0xFFFFD27F;
                // Total costs have no separator between currencies; they are measured first, then
                // drawn aligned.
                float w = costs(g, f, e, s.total, s.totalOk, 0, 0, k, ptc, false, "");
                float x0 = switch (e.align) { case "center" -> (e.w - w) / 2f; case "right" -> e.w - w - 2f; default -> 2f; };
                costs(g, f, e, s.total, s.totalOk, x0, (e.h - 16 * k) / 2f, k, ptc, true, "");
            }
            // Enabled when `paid` is set, and always in the preview.
            case "cpay" -> button(g, f, e, !e.btnText.isEmpty() ? Component.literal(e.btnText.replace('&', '§'))
                    : Component.translatable("gui.forbiddennpc.stall.cart_pay"),
                    s.paid || paintOnly, e.cardColor != 0 ? e.cardColor : bc, mx, my, paintOnly, PAY, xf, hits);
            // Clear is always enabled, with a dark grey default fill.
            case "cclear" -> button(g, f, e, !e.btnText.isEmpty() ? Component.literal(e.btnText.replace('&', '§'))
                    : Component.translatable("gui.forbiddennpc.stall.cart_clear"), true,
                    e.cardColor != 0 ? e.cardColor : 0xD0303644, mx, my, paintOnly, CLEAR, xf, hits);
        }
        // `ItemStack.EMPTY` unless an sicon or clist row was under the mouse outside preview mode.
        return hover;
    }

}
