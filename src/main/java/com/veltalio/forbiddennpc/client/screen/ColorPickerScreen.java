/*
 * Provides an HSV colour picker screen where the colour is held as hue, saturation, value and
 * alpha floats. Every input converts into those floats, and rendering derives its output from them
 * through color(). Input comes from the saturation/value square, the hue and alpha strips, the
 * RGB(A) sliders, the hex field and the preset swatches. Confirming through pick() records the
 * colour in the recent list, hands it to the callback and returns to the parent screen. The
 * builder-style methods noReset() and theme() must be called before the screen is shown, because
 * init() reads their state when it lays out the widgets.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.UiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * 색상 선택기: SV 사각 + 색조 띠(+알파 띠) + {@link ValueSlider}×RGB(×A) + hex 필드 + 스와치.
 * 후보 세트는 상단 버튼 줄로 전환 — {@code SETS}에 추가하면 자동 등장.
 * <p>
 * 확인({@link #pick})하면 그 색이 {@code colors.recent}(최대 30개)에 기록되어 "최근 사용" 세트에 모인다 —
 * 확인 버튼, 스와치 더블클릭, Enter 모두 pick을 거친다.
 * <p>
 * {@code withAlpha}=false면 A 슬라이더/영역을 숨기고 출력 알파를 255로 고정한다.
 * 콜백은 {@code (int argb)} — ESC/취소면 호출 안 함, "기본값"이면 {@code -1}.
 */
public class ColorPickerScreen extends Screen {

    /** 세트 버튼 순서. 이름은 lang {@code gui.forbiddennpc.color.set.<name>}. */
    private static final String[] SETS = {"theme", "basic", "mc", "pastel", "neon", "earth", "gray", "recent"};

    /**
     * Static, so the chosen swatch set carries over to every later picker opened in the same
     * session.
     */
    private static int setPick = 1; // 세션 전체에서 마지막 선택 유지 (기본: basic)

    private final Screen parent;
    private final IntConsumer done;
    private final boolean withAlpha;
    /**
     * The colour the screen opened with, drawn unchanged as the "before" half of the preview.
     */
    private final int start;
    private final List<Integer> theme = new ArrayList<>();
    /**
     * All four values lie in 0..1; h is the hue fraction that color() and the hue strip map onto
     * the colour wheel.
     */
    private float h, s, v, a;
    private int left, top, w, hgt, sq;
    private int dragging = -1; // 0=색상환, 1=색조띠, 2=알파띠
    private FlatEdit hex;
    /**
     * Gates the hex responder so that programmatic setValue calls are not parsed back into HSV.
     */
    private boolean typing;
    private final ValueSlider[] rgba = new ValueSlider[4];
    private int lastSwatch = -1;
    /**
     * lastSwatch and lastSwatchAt remember the last clicked swatch index and its time so
     * mouseClicked can detect a double-click.
     */
    private long lastSwatchAt;

    public ColorPickerScreen(Screen parent, int initial, boolean withAlpha, IntConsumer done) {
        super(Component.translatable("gui.forbiddennpc.color.title"));
        this.parent = parent;
        this.done = done;
        this.withAlpha = withAlpha;
        this.start = initial == -1 ? -1 : initial;
        setColor(start);
    }

    /**
     * When false, init() leaves out the reset button, so the callback can never receive -1.
     */
    private boolean resettable = true;

    /** "기본값" 버튼 숨김. */
    public ColorPickerScreen noReset() {
        this.resettable = false;
        return this;
    }

    /** 테마 세트 주입 — "테마" 세트에 이 색들이 그대로 쓰인다 (0과 중복 제외, 없으면 버튼 숨김/기본 세트 폴백). */
    public ColorPickerScreen theme(int... argb) {
        // Zero is skipped along with duplicates, so theme(0, 0xFF112233, 0xFF112233) stores a
        // single entry.
        for (int c : argb) {
            if (c != 0 && !theme.contains(c)) theme.add(c);
        }
        return this;
    }

    /**
     * Standard RGB-to-HSV conversion with all values in 0..1. For opaque green 0xFF00FF00: max=1,
     * min=0, so v=1, s=1, and the green branch gives h=(2+0)/6=1/3.
     */
    private void setColor(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        this.a = (argb >>> 24) / 255f;
        float max = Math.max(r, Math.max(g, b)) / 255f, min = Math.min(r, Math.min(g, b)) / 255f;
        this.v = max;
        this.s = max == 0 ? 0 : (max - min) / max;
        float d = max - min;
        // For grey, white or black d is 0 and hue is undefined, so the previous hue is kept; the
        // colour on screen stays the same while the hue strip marker does not jump to red.
        if (d == 0) h = h > 0 ? h : 0; // 무채색이면 hue 유지 (해당 편집 중 보존)
        else if (max == r / 255f) h = ((g - b) / 255f / d / 6f);
        else if (max == g / 255f) h = (2 + (b - r) / 255f / d) / 6f;
        else h = (4 + (r - g) / 255f / d) / 6f;
        // The red branch can go negative. Magenta (255,0,255) gives (0-1)/6 = -1/6, which wraps to
        // 5/6.
        if (h < 0) h += 1;
    }

    private int color() {
        // Hue is capped just below 1 here, in the square, the hue strip and drag(), so a hue of
        // exactly 1 is treated the same everywhere. Without alpha mode the output alpha is forced
        // to 255, whatever a holds.
        int rgb = Mth.hsvToRgb(Math.min(0.9999f, h), s, v);
        int alpha = withAlpha ? Math.round(a * 255) : 255;
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** 채널({@code 0=R 1=G 2=B 3=A}) 값을 바꾸고 HSV로 역산 — 슬라이더 경로. */
    private void setChannel(int ch, int value) {
        int c = color();
        // Maps channel to bit offset: R→16, G→8, B→0, A→24.
        int shift = (ch == 3 ? 24 : 16 - 8 * ch);
        // Clears the channel byte and ORs in the new one. For example, G=0x80 on 0xFF112233 yields
        // 0xFF118033.
        int next = (c & ~(0xFF << shift)) | ((value & 0xFF) << shift);
        float keptHue = h;
        setColor(next);
        // setColor keeps the old hue only when it was positive; this restores any hue, including
        // 0, when the edited colour has no saturation.
        if (s == 0) h = keptHue; // 무채색 구간 편집 중 hue 증발 방지
    }

    @Override
    protected void init() {
        this.w = Math.min(width - 8, 380);
        this.hgt = Math.min(height - 8, 290);
        // Square side shrinks with the window but stays within 70..118. A 290-high panel gives
        // 118; a 192-high panel would give 20, which is clamped to 70.
        this.sq = Math.max(70, Math.min(118, hgt - 172)); // 사각/세로 슬라이더 한 변 (창에 맞춰 축소)
        this.left = (width - w) / 2;
        this.top = (height - hgt) / 2;

        int rx = rightX();
        int rw = left + w - 10 - rx;

        // hex 입력 — "#"은 무시하고 3·6·8자리를 해석한다 (6자리는 알파 모드에서 현재 알파 유지).
        this.hex = addRenderableWidget(new FlatEdit(font, rx + 40, top + 52, rw - 40, 16, Component.literal("hex")));
        // Nine characters fit "#" plus eight ARGB digits.
        hex.setMaxLength(9);
        hex.setValue(hexText());
        hex.setResponder(t -> {
            // Ignores changes made while typing is false, such as the initial setValue just above
            // and the sync in render().
            if (!typing) return;
            String d = t.trim().replace("#", "");
            try {
                // The 8-digit form parses as a long and then casts, so values above 0x7FFFFFFF
                // wrap into the matching negative int instead of throwing. Text of any other
                // length, or with non-hex characters, leaves the colour unchanged.
                if (d.length() == 6) setColor((withAlpha ? (Math.round(a * 255) << 24) : 0xFF000000) | Integer.parseUnsignedInt(d, 16));
                else if (d.length() == 8) setColor((int) Long.parseLong(d, 16));
                else if (d.length() == 3) {
                    int n = Integer.parseUnsignedInt(d, 16);
                    // Each nibble times 17 expands a shorthand digit, so "F80" becomes 0xFFFF8800.
                    setColor(0xFF000000 | (((n >> 8) & 0xF) * 17) << 16 | (((n >> 4) & 0xF) * 17) << 8 | ((n & 0xF) * 17));
                }
            } catch (NumberFormatException ignored) {}
        });

        String[] names = {"R", "G", "B", "A"};
        int channels = withAlpha ? 4 : 3;
        for (int i = 0; i < channels; i++) {
            final int idx = i;
            // 드래그 중에는 실시간 반영
            rgba[i] = addRenderableWidget(new ValueSlider(rx, top + 72 + i * 20, rw, 0, 255, 1,
                    channel(i), x -> Component.literal(names[idx] + "  " + (int) x), x -> setChannel(idx, (int) x))
                    .live(x -> setChannel(idx, (int) x)));
        }

        int ptop = paletteTop();
        // 세트 버튼 줄 — 각 항목에 힌트 툴팁 + 선택 표시. 테마 없으면 테마 항목 숨김.
        if (SETS[setPick].equals("theme") && theme.isEmpty()) setPick = 1;
        int n = theme.isEmpty() ? SETS.length - 1 : SETS.length;
        // Button width divides the row among the visible buttons only, and idx advances only for
        // shown buttons, so skipping theme leaves no gap.
        int cellW = (w - 20) / n;
        for (int i = 0, idx = 0; i < SETS.length; i++) {
            if (SETS[i].equals("theme") && theme.isEmpty()) continue;
            final int set = i;
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.color.set." + SETS[i]),
                    x -> { setPick = set; rebuildWidgets(); })
                    .bounds(left + 10 + idx++ * cellW, ptop, cellW - 2, 14)
                    .selected(setPick == set)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.color.set_hint." + SETS[i])))
                    .build());
        }

        // Bottom button row. Reset sends -1 and closes. Cancel only closes, so the callback is not
        // called. OK goes through pick().
        int sy = top + hgt - 26;
        // "기본값(-1)" — noReset()이면 숨김
        if (resettable) {
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.color.reset"),
                    x -> { done.accept(-1); onClose(); }).bounds(left + 10, sy, 80, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.color.reset_hint"))).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cancel"), x -> onClose())
                .bounds(left + w - 200, sy, 90, 20).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.color.ok"), x -> pick())
                .bounds(left + w - 106, sy, 96, 20).style(FlatButton.Style.PRIMARY).build());
    }

    private int rightX() {
        // x of the right-hand column: square, gap, hue strip, the alpha strip only in alpha mode,
        // then padding. render() and init() both use this value, so they line up.
        return left + 10 + sq + 6 + 12 + (withAlpha ? 18 : 0) + 12;
    }

    private int paletteTop() {
        return top + 24 + sq + 8;
    }

    private int channel(int i) {
        int c = color();
        // Same bit layout as setChannel: A from the top byte, otherwise shift 16, 8 or 0.
        return i == 3 ? (c >>> 24) : ((c >> (16 - 8 * i)) & 0xFF);
    }

    private String hexText() {
        int c = color();
        // Without alpha only the six RGB digits are shown, because the alpha byte is always 255
        // there.
        return withAlpha ? String.format(Locale.ROOT, "#%08X", c) : String.format(Locale.ROOT, "#%06X", c & 0xFFFFFF);
    }

    private void pick() {
        int chosen = color();
        // 최근 사용 자동 기록: 확인 버튼/스와치 더블클릭/Enter가 모두 이 pick()을 거치므로
        // 여기 한 곳의 기록이면 전부 잡힌다. 맨 앞으로, 중복은 밀어내기, 최대 30개.
        List<Integer> recent = recent();
        // The Integer cast selects List.remove(Object), removing the value itself; an int would be
        // taken as an index.
        recent.remove((Integer) chosen);
        recent.add(0, chosen);
        while (recent.size() > 30) recent.remove(recent.size() - 1);
        StringBuilder joined = new StringBuilder();
        // Stored as comma-separated 8-digit uppercase hex, the format recent() parses back.
        for (int c : recent) joined.append(joined.isEmpty() ? "" : ",").append(String.format(Locale.ROOT, "%08X", c));
        UiPrefs.put("colors.recent", joined.toString());
        done.accept(chosen);
        onClose();
    }

    private static List<Integer> recent() {
        List<Integer> result = new ArrayList<>();
        // An empty preference splits into one blank part, which is skipped, giving an empty list.
        // Malformed parts are dropped one by one.
        for (String part : UiPrefs.str("colors.recent", "").split(",")) {
            try {
                if (!part.isBlank()) result.add((int) Long.parseLong(part.trim(), 16)); // long: int 범위를 넘는 8자리 ARGB 대응
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    private List<Integer> swatches() {
        return switch (SETS[setPick]) {
            // Returns the theme list itself, not a copy.
            case "theme" -> theme;
            case "recent" -> recent();
            // "basic" has no case of its own and lands here: 16 hues times 5 saturation/value rows
            // make 80 generated opaque colours.
            default -> {
                // 16색조 × (채도, 명도) 5행
                List<Integer> list = new ArrayList<>();
                float[] hues = {0, .04f, .08f, .12f, .16f, .22f, .33f, .45f, .5f, .55f, .6f, .67f, .75f, .83f, .9f, .96f};
                for (float[] row : new float[][] {{.25f, 1f}, {.5f, 1f}, {.8f, .95f}, {.85f, .7f}, {.85f, .42f}})
                    for (float hue : hues) list.add(0xFF000000 | Mth.hsvToRgb(hue, row[0], row[1]));
                yield list;
            }
            case "mc" -> rgb(0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
                    0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21,
                // 컬러코드 16색
                    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
                    0x7FCC19, 0x6C9E3A, 0xC6A26A, 0x8B5A2B, 0x4A7A3B, 0x3F76E4, 0x7A7A7A, 0xD7C185);
            case "pastel" -> rgb(0xFFB3BA, 0xFFDFBA, 0xFFFFBA, 0xBAFFC9, 0xBAE1FF, 0xD7BAFF, 0xFFC6E5,
                    0xC9F3EC, 0xF8E1A1, 0xB5EAD7, 0xE2F0CB, 0xFFDAC1, 0xC7CEEA, 0xF3C4FB, 0xA0E7E5, 0xFBE7C6,
                    0xB4F8C8, 0xFFAEBC, 0xCDB4DB, 0xBDE0FE, 0xA2D2FF, 0xFFC8DD, 0xD8E2DC, 0xECE4DB);
            case "neon" -> rgb(0xFF073A, 0xFF5F1F, 0xFFF01F, 0xCCFF00, 0x39FF14, 0x0FF0FC, 0x1F51FF,
                    0xBC13FE, 0xFF10F0, 0xFE019A, 0x00FFC6, 0x7DF9FF, 0xFFAA00, 0xB026FF, 0x08F7FE, 0xFE53BB,
                    0xF5D300, 0x09FBD3, 0xFF3131, 0x00FF9F);
            case "earth" -> rgb(0xD4AF37, 0xFFD700, 0xB8860B, 0xC0C0C0, 0xE5E4E2, 0xCD7F32, 0xB87333,
                    0x8C7853, 0x6F4E37, 0x8B4513, 0xA0522D, 0xDEB887, 0xC19A6B, 0x556B2F, 0x6B8E23, 0x2E4A2E,
                    0x8FBC8F, 0x708090, 0x4682B4, 0x5F9EA0, 0x800020, 0x7B3F00, 0x3B2F2F, 0xF5DEB3);
            case "gray" -> {
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i <= 20; i++) { // 불투명 회색 21단계
                    // i*255/20 rounded gives 0, 13, 26 … 255; i=10 gives 127.5, which rounds to
                    // 128.
                    int g = Math.round(i * 255 / 20f);
                    list.add(0xFF000000 | g << 16 | g << 8 | g);
                }
                for (int a2 : new int[] {0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0, 0xE0}) list.add(a2 << 24); // 투명 그라데이션(검정)
                for (int a2 : new int[] {0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0, 0xE0}) list.add(a2 << 24 | 0xFFFFFF); // 투명 그라데이션(흰색)
                // The gray set totals 21 + 7 + 7 + 1 = 36 entries.
                list.add(0); // 완전 투명
                yield list;
            }
        };
    }

    private static List<Integer> rgb(int... in) {
        List<Integer> list = new ArrayList<>();
        // Forces the preset RGB literals opaque.
        for (int c : in) list.add(0xFF000000 | c);
        return list;
    }

    // ---- 스와치 그리드 배치
    private int cols() {
        // At least 8 columns. A 380-wide panel fits 360/17 = 21.
        return Math.max(8, (w - 20) / 17);
    }

    private int[] cell(int i) {
        int cols = cols();
        // Cell width after the 2px gaps: (360 - 40) / 21 = 15 in the 380-wide case. Rows are 13px
        // apart, an 11px cell plus a 2px gap.
        int cell = (w - 20 - (cols - 1) * 2) / cols;
        int x = left + 10 + (i % cols) * (cell + 2);
        int y = paletteTop() + 18 + (i / cols) * 13;
        return new int[] {x, y, cell};
    }

    private int swatchAt(double mx, double my) {
        List<Integer> sw = swatches();
        int bottom = top + hgt - 42;
        for (int i = 0; i < sw.size(); i++) {
            int[] c = cell(i);
            // Uses the same cutoff as render(), so swatches clipped off the bottom cannot be
            // hovered or clicked.
            if (c[1] + 11 > bottom) break;
            if (mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + 11) return i;
        }
        return -1;
    }

    @Override
    public void renderBackground(GuiGraphics gg, int mx, int my, float pt) {
        renderTransparentBackground(gg);
        Panel.frame(gg, left, top, w, hgt);
    }

    private static void checker(GuiGraphics gg, int x, int y, int cw, int ch) {
        // 4px tiles alternate by (dx+dy)/4 parity. Min() clips the last row and column to the
        // requested size.
        for (int dx = 0; dx < cw; dx += 4)
            for (int dy = 0; dy < ch; dy += 4)
                gg.fill(x + dx, y + dy, x + Math.min(cw, dx + 4), y + Math.min(ch, dy + 4),
                        ((dx + dy) / 4 % 2 == 0) ? 0xFF8A8A8A : 0xFFCFCFCF);
    }

    @Override
    public void render(GuiGraphics gg, int mx, int my, float pt) {
        for (int i = 0; i < rgba.length; i++)
            if (rgba[i] != null && !(rgba[i].isFocused() && minecraft.mouseHandler.isLeftPressed())) rgba[i].set(channel(i));
        super.render(gg, mx, my, pt);
        gg.drawString(font, Component.literal("◐ ").append(title), left + 10, top + 8, Panel.TITLE, false);

        int sx = left + 10, sy = top + 24;
        int step = 2; // 2px 셀: 명암 계단이 덜 보이게
        // x maps to saturation and y to value, inverted so the top is brightest; the hue is the
        // current h.
        for (int x = 0; x < sq; x += step)
            for (int y = 0; y < sq; y += step)
                gg.fill(sx + x, sy + y, sx + x + step, sy + y + step,
                        0xFF000000 | Mth.hsvToRgb(Math.min(0.9999f, h), (float) x / sq, 1f - (float) y / sq));
        // 드래그 중인 영역은 강조색 테두리
        Panel.outline(gg, sx - 1, sy - 1, sq + 2, sq + 2, dragging == 0 ? Panel.ACCENT : Panel.LINE);
        // The marker sits at (s, 1-v) scaled to the square, matching the mapping drag() applies.
        int cx = sx + Math.round(s * sq), cy = sy + Math.round((1f - v) * sq);
        Panel.outline(gg, cx - 3, cy - 3, 7, 7, 0xFF000000);
        Panel.outline(gg, cx - 2, cy - 2, 5, 5, 0xFFFFFFFF);

        int bx = sx + sq + 6;
        // Hue runs from 0 at the top to just under 1 at the bottom, the same mapping as drag()
        // case 1.
        for (int y = 0; y < sq; y++)
            gg.fill(bx, sy + y, bx + 12, sy + y + 1, 0xFF000000 | Mth.hsvToRgb(Math.min(0.9999f, y / (float) sq), 1f, 1f));
        Panel.outline(gg, bx - 1, sy - 1, 14, sq + 2, dragging == 1 ? Panel.ACCENT : Panel.LINE);
        int hy = sy + Math.round(h * sq);
        gg.fill(bx - 2, hy - 1, bx + 14, hy + 1, 0xFFFFFFFF);

        if (withAlpha) {
            int ax = bx + 18;
            int rgb = color() & 0xFFFFFF;
            checker(gg, ax, sy, 12, sq);
            for (int y = 0; y < sq; y++)
                gg.fill(ax, sy + y, ax + 12, sy + y + 1, (Math.round((1f - y / (float) sq) * 255) << 24) | rgb);
            Panel.outline(gg, ax - 1, sy - 1, 14, sq + 2, dragging == 2 ? Panel.ACCENT : Panel.LINE);
            int ay = sy + Math.round((1f - a) * sq);
            gg.fill(ax - 2, ay - 1, ax + 14, ay + 1, 0xFFFFFFFF);
        }

        int rx = rightX(), rw = left + w - 10 - rx;
        int half = rw / 2;
        checker(gg, rx, sy, rw, 24);
        // Left half shows the starting colour and right half the live one; the checker behind
        // shows through any translucency.
        gg.fill(rx, sy, rx + half, sy + 24, start);
        gg.fill(rx + half, sy, rx + rw, sy + 24, color());
        Panel.outline(gg, rx - 1, sy - 1, rw + 2, 26, Panel.LINE);
        gg.drawString(font, Component.translatable("gui.forbiddennpc.color.before"), rx + 3, sy + 26, Panel.DISABLED, false);
        MutableComponent now = Component.translatable("gui.forbiddennpc.color.now");
        gg.drawString(font, now, rx + rw - font.width(now) - 2, sy + 26, Panel.MUTED, false);
        gg.drawString(font, "HEX", rx, top + 56, Panel.MUTED, false);

        // 스와치 그리드
        List<Integer> sw = swatches();
        int bottom = top + hgt - 42;
        int hov = swatchAt(mx, my);
        int cur = color();
        for (int i = 0; i < sw.size(); i++) {
            int[] c = cell(i);
            if (c[1] + 11 > bottom) break;
            int s = sw.get(i);
            // The checker is drawn only under translucent swatches; 0 (fully transparent) shows
            // only the checker.
            if ((s >>> 24) < 255) checker(gg, c[0], c[1], c[2], 11); // 알파 셀은 격자 위로
            gg.fill(c[0], c[1], c[0] + c[2], c[1] + 11, s);
            // An exact ARGB match with the current colour gets a white outline, which takes
            // precedence over the hover accent.
            if (s == cur) Panel.outline(gg, c[0] - 1, c[1] - 1, c[2] + 2, 13, 0xFFFFFFFF);
            else if (i == hov) Panel.outline(gg, c[0] - 1, c[1] - 1, c[2] + 2, 13, Panel.ACCENT);
        }
        if (sw.isEmpty()) gg.drawCenteredString(font, Component.translatable("gui.forbiddennpc.color.none_yet"), left + w / 2, paletteTop() + 26, Panel.DISABLED);
        gg.drawString(font, Component.translatable("gui.forbiddennpc.color.tip"), left + 10, top + hgt - 38, Panel.DISABLED, false);
        // In RGB mode the tooltip drops the alpha byte, matching the hex field format.
        if (hov >= 0) gg.renderTooltip(font, Component.literal(String.format(Locale.ROOT, withAlpha ? "#%08X" : "#%06X", withAlpha ? sw.get(hov) : (sw.get(hov) & 0xFFFFFF))), mx, my);

        // While the field has focus the user's text is left alone; otherwise it follows the
        // colour.
        if (!hex.isFocused()) { // 팔레트/슬라이더로 바뀐 색을 hex 필드에 반영
            String t = hexText();
            if (!t.equals(hex.getValue())) {
                // 표시용 동기화는 응답기에서 다시 해석하지 않는다 (반올림된 hex로 hue/채도가 튀는 것 방지)
                boolean wasTyping = typing;
                typing = false;
                hex.setValue(t);
                typing = wasTyping;
            }
        }
    }

    private int area(double mx, double my) {
        int sx = left + 10, sy = top + 24, bx = sx + sq + 6;
        // Checks the vertical band first, with 2px slop on each side. Codes: 0 square, 1 hue
        // strip, 2 alpha strip, -1 none.
        if (my < sy - 2 || my > sy + sq + 2) return -1;
        if (mx >= sx - 2 && mx <= sx + sq + 2) return 0;
        if (mx >= bx - 2 && mx <= bx + 14) return 1;
        if (withAlpha && mx >= bx + 16 && mx <= bx + 32) return 2;
        return -1;
    }

    private void drag(double mx, double my) {
        int sx = left + 10, sy = top + 24;
        // Pointer positions are clamped to the area, so dragging past an edge pins to 0 or 1
        // instead of leaving the range.
        float fy = Mth.clamp((float) (my - sy) / sq, 0, 1);
        switch (dragging) {
            case 0 -> { s = Mth.clamp((float) (mx - sx) / sq, 0, 1); v = 1f - fy; }
            // Only the hue changes here, so saturation, value and alpha keep their values.
            case 1 -> h = Math.min(0.9999f, fy);
            case 2 -> a = 1f - fy;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Swatches take priority over the canvas areas.
        int hov = swatchAt(mx, my);
        if (hov >= 0) {
            int c = swatches().get(hov);
            // In RGB mode a translucent swatch is applied opaque.
            setColor(withAlpha ? c : (c | 0xFF000000));
            // 스와치 더블클릭 = 즉시 픽 (첫 클릭은 색 적용만)
            long now = System.currentTimeMillis();
            // A second click on the same swatch within 350 ms confirms it immediately through
            // pick().
            if (hov == lastSwatch && now - lastSwatchAt < 350) pick();
            lastSwatch = hov;
            lastSwatchAt = now;
            return true;
        }
        dragging = area(mx, my);
        if (dragging >= 0) {
            // 캔버스를 잡으면 입력칸 포커스를 풀어 hex 필드가 다시 현재 색을 따라가게 한다.
            setFocused(null);
            hex.setFocused(false);
            drag(mx, my);
            return true;
        }
        // Any other click sets typing, so later edits in the hex field are parsed. The flag is
        // only cleared briefly while render() syncs the field.
        typing = true; // 캔버스 외를 찍음 = 편집 의도 신호 → 이후의 hex 입력 변경부터 반영
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (dragging >= 0) { drag(mx, my); return true; }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Ends any canvas drag on release of any button.
        dragging = -1;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; both confirm the colour.
        if (key == 257 || key == 335) { pick(); return true; }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    public void onClose() {
        // Returns to the parent without calling the callback; the reset and OK paths call it
        // before reaching here.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the picker is open.
        return false;
    }
}
