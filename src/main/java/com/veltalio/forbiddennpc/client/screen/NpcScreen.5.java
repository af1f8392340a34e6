package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.client.Voice;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcLook;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class NpcScreen extends Screen {

    private int cx;      // içerik alanı sol kenar
    private int cw;      // içerik alanı genişliği

    /**
     * This is static, so the chosen sub-page carries over to the next NpcScreen. Values 1–5 select
     * a page, and any other value builds nothing here.
     */
    private static int lookSub; // GÖRÜNÜM sekmesindeki alt pencere

    /** Partikül döngüsünün hazır değerleri */
    private static final String[] PARTICLES;

    /** Baloncuk ön ayarları: {ad, bg, border, text, şekil, bayrak("name"/"shadow")} */
    private static final Object[][] BUBBLE_STYLES;

    /** Renk karosu — tıklanınca verilen eylemi çalıştırır (renk seçiciyi açar). */
    private class ColorChip extends AbstractButton {
        private final int color;
        private final Runnable next;

        ColorChip(int x, int y, int w, int h, int color, Runnable next) {
            super(x, y, w, h, Component.translatable("gui.forbiddennpc.color"));
            this.color = color;
            this.next = next;
            this.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.color_hint")));
        }

        @Override
        public void onPress() {
            this.next.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            Panel.card(g, this.getX(), this.getY(), this.width, this.height, this.isHoveredOrFocused());
            g.fill(this.getX() + 4, this.getY() + 4, this.getX() + this.width - 4, this.getY() + this.height - 4,
                    this.color);
            Panel.outline(g, this.getX() + 4, this.getY() + 4, this.width - 8, this.height - 8, 0x80000000);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /** GÖRÜNÜM sekmesinin alt pencereleri: pelerin/kıyafet, yüz, ikon/efekt, ses, baloncuk. */
    private void initLookExtra(int y) {
        NpcLook look = this.lookNow();
        int half = this.half();
        int x2 = this.x2();
        if (lookSub == 1) {
            // === GÖRÜNÜM ===
            this.section("gui.forbiddennpc.sec.cape", y);
            y += 14;
            // Pelerin: açılır seçici + klasörü aç
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.cape").append(": ")
                            .append(capeName(look.cape)).append(" ▾"),
                            b -> this.pickCape())
                    .bounds(this.cx, this.y(y), half, 20)
                    .style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.picker.cape_hint")))
                    .build());
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
                            b -> {
                                NpcSkins.ensureExtraFolders();
                                Util.getPlatform().openPath(NpcSkins.capeFolder());
                            })
                    .bounds(x2, this.y(y), half, 20)
                    .build());
            y += 24;
            // Elle girilen pelerin id'si — file:/mojang: değerleri alanda gösterilmez
            String idVal = look.cape.startsWith("file:") || look.cape.startsWith("mojang:")
                    ? "" : look.cape;
            y = this.textRow(y, "gui.forbiddennpc.cape_id", idVal, 200, s -> {
                this.lookEdit(l -> l.cape = s);
                this.rebuildWidgets();
            });
            if (!look.cape.isEmpty()) {
                // pelerin durumu canlı gösterilir
                String cid = look.cape;
                NpcSkins.cape(cid);
                // The text is built by a supplier, so capeState is read again on each draw rather
                // than fixed when the widget is built. State 2 is red, 1 is gray and any other
                // value is green.
                this.label(() -> {
                    int st = NpcSkins.capeState(cid);
                    return Component.translatable("gui.forbiddennpc.cape_state." + st)
                            .withStyle(st == 2 ? ChatFormatting.RED
                                    : st == 1 ? ChatFormatting.GRAY
                                            : ChatFormatting.GREEN);
                }, this.cx, y, Panel.MUTED, this.cw);
                y += 12;
            }
            // === OUTFIT KATMANLARI ===
            this.section("gui.forbiddennpc.sec.outfit", y);
            y += 14;
            List<String> outfits = new ArrayList<>();
            for (String id : NpcSkins.listIn(NpcSkins.outfitFolder()))
                outfits.add("file:" + id);
            for (int i = 0; i < look.layers.size(); i++) {
                // Every lambda in this row addresses the layer by position in the edited look, not
                // by the object built here.
                final int idx = i;
                NpcLook.Layer lay = look.layers.get(i);
                // mevcut doku listede yoksa başa eklenir
                List<String> opt = new ArrayList<>(outfits);
                if (!opt.contains(lay.tex))
                    opt.add(0, lay.tex);
                // This keeps room for three 24-pixel buttons and their gaps. With cw=200, ow=116:
                // the chip spans 118–142, the glow toggle 144–168 and the delete button 176–200.
                int ow = this.cw - 26 - 26 - 26 - 6;
                this.add(FlatButton.of(
                                Component.literal((idx + 1) + ". ")
                                        .append(lay.tex.isEmpty() ? Component.literal("-")
                                                : Component.literal(NpcSkins.label(lay.tex)))
                                        .append(" ▾"),
                                b -> this.pickOutfit(idx))
                        .bounds(this.cx, this.y(y), ow, 20)
                        .build());
                this.add(new ColorChip(this.cx + ow + 2, this.y(y), 24, 20, lay.color,
                        () -> this.minecraft.setScreen(new ColorPickerScreen(this, lay.color, true,
                                c -> this.lookEdit(l -> l.layers.get(idx).color = c)))));
                this.add(FlatButton.of(Component.literal("☀"), b -> {
                            this.lookEdit(l -> {
                                l.layers.get(idx).glow = !l.layers.get(idx).glow;
                            });
                            this.rebuildWidgets();
                        })
                        .bounds(this.cx + ow + 28, this.y(y), 24, 20)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.outfit_glow")))
                        .build()).setSelected(lay.glow);
                this.add(FlatButton.of(Component.literal("✖"), b -> {
                            // idx is an int, so List.remove(int) drops the layer at that position.
                            // Later layers shift down one place. The rebuild then gives every row
                            // its new index.
                            this.lookEdit(l -> l.layers.remove(idx));
                            this.rebuildWidgets();
                        })
                        .bounds(this.cx + this.cw - 24, this.y(y), 24, 20)
                        .style(FlatButton.Style.DANGER)
                        .build());
                y += 24;
            }
            // A look holds at most 4 outfit layers. The add button is hidden at the limit, and the
            // typed-id path below checks the same limit inside the edit.
            if (look.layers.size() < 4) {
                // This passes the index one past the last existing layer.
                final int idx = look.layers.size();
                this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.outfit_add"),
                                b -> this.pickOutfit(idx))
                        .bounds(this.cx, this.y(y), half, 20).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip
                                .create(Component.translatable("gui.forbiddennpc.outfit_hint")))
                        .build());
            }
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
                            b -> {
                                NpcSkins.ensureExtraFolders();
                                Util.getPlatform().openPath(NpcSkins.outfitFolder());
                            })
                    .bounds(x2, this.y(y), half, 20)
                    .build());
            y += 24;
            y = this.textRow(y, "gui.forbiddennpc.outfit_id", "", 128, s -> {
                // Empty input adds nothing.
                if (s.isEmpty())
                    return;
                this.lookEdit(l -> {
                    if (l.layers.size() >= 4)
                        return;
                    NpcLook.Layer nl = new NpcLook.Layer();
                    nl.tex = s;
                    l.layers.add(nl);
                });
                this.rebuildWidgets();
            });
        }
        if (lookSub == 2) {
            // === YÜZ ===
            this.section("gui.forbiddennpc.sec.face", y);
            y += 14;
            this.add(FlatCycle.onOffBuilder(look.blink)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.face.blink"),
                            (b, v) -> this.lookEdit(l -> l.blink = v)));
            this.add(FlatCycle.onOffBuilder(look.talk)
                    .create(x2, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.face.talk"),
                            (b, v) -> this.lookEdit(l -> l.talk = v)));
            y += 24;
            this.add(FlatCycle.builder(
                            (String m) -> Component
                                    .translatable("gui.forbiddennpc.mood." + (m.isEmpty() ? "none" : m)))
                    .withValues(List.of(NpcLook.MOODS)).withInitialValue(look.mood)
                    .create(this.cx, this.y(y), this.cw, 20,
                            Component.translatable("gui.forbiddennpc.mood"),
                            (b, v) -> this.lookEdit(l -> l.mood = v)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.mood_hint")));
            y += 24;
            // Eye and mouth positions step by 1 from 0 to 7, eyeX from 0 to 3 and eye width from 1
            // to 3.
            this.add(new ValueSlider(this.cx, this.y(y), half, 0, 7, 1, look.eyeY,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_y", (int) v),
                    v -> this.lookEdit(l -> l.eyeY = (int) v)));
            this.add(new ValueSlider(x2, this.y(y), half, 0, 7, 1, look.mouthY,
                    v -> Component.translatable("gui.forbiddennpc.face.mouth_y",
                            (int) v),
                    v -> this.lookEdit(l -> l.mouthY = (int) v)));
            y += 24;
            this.add(new ValueSlider(this.cx, this.y(y), half, 0, 3, 1, look.eyeX,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_x", (int) v),
                    v -> this.lookEdit(l -> l.eyeX = (int) v)));
            this.add(new ValueSlider(x2, this.y(y), half, 1, 3, 1, look.eyeW,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_w", (int) v),
                    v -> this.lookEdit(l -> l.eyeW = (int) v)));
            y += 24;
            this.label(() -> Component.translatable("gui.forbiddennpc.face.hint"), this.cx, y, Panel.MUTED, this.cw);
            // y moves by the wrapped height of the hint plus 6, so the layout follows however many
            // lines the translation needs.
            y += this.font.wordWrapHeight(Component.translatable("gui.forbiddennpc.face.hint"), this.cw) + 6;
        }
        if (lookSub == 3) {
            // === İKON ===
            this.section("gui.forbiddennpc.sec.icon", y);
            y += 14;
            String icCur = look.icon;
            // "auto" and "none" get translated labels. An "img:" value shows a square mark
            // followed by the text after the prefix. Anything else is shown as typed.
            MutableComponent icLabel = icCur.equals("auto") || icCur.equals("none")
                    ? Component.translatable("gui.forbiddennpc.icon." + icCur)
                    : Component.literal(icCur.startsWith("img:")
                            ? "▣ " + icCur.substring(4)
                            : icCur);
            this.add(FlatButton.of(
                            Component.translatable("gui.forbiddennpc.icon").append(": ").append(icLabel).append(" ▾"),
                            b -> this.pickIcon())
                    .bounds(this.cx, this.y(y), half, 20)
                    .style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.icon_hint")))
                    .build());
            this.add(new ColorChip(x2, this.y(y), half, 20, look.iconColor,
                    () -> this.minecraft.setScreen(new ColorPickerScreen(this, look.iconColor, false,
                            c -> this.lookEdit(l -> l.iconColor = c == -1 ? 0xFFE8C66A : c)))));
            y += 24;
            y = this.textRow(y, "gui.forbiddennpc.icon_text", "", 16, s -> {
                // Empty input leaves the current icon unchanged.
                if (!s.isEmpty()) {
                    this.lookEdit(l -> l.icon = s);
                    this.rebuildWidgets();
                }
            });
            // === EFEKTLER ===
            this.section("gui.forbiddennpc.sec.effects", y);
            y += 14;
            this.add(FlatCycle.builder((Integer g) -> Component.translatable("gui.forbiddennpc.glow." + g))
                    .withValues(new Integer[]{0, 1, 2, 3}).withInitialValue(look.glow)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.glow"),
                            (c, v) -> this.lookEdit(l -> l.glow = v)));
            this.add(FlatCycle.onOffBuilder(look.fade)
                    .create(x2, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.fade"),
                            (c, v) -> this.lookEdit(l -> l.fade = v)));
            y += 24;
            // opaklık
            this.add(new ValueSlider(this.cx, this.y(y), this.cw, 0.1, 1.0, 0.05, look.alpha,
                    v -> Component.translatable("gui.forbiddennpc.alpha",
                            (long) Math.round(v * 100)),
                    v -> this.lookEdit(l -> l.alpha = (float) v)));
            y += 24;
            // If the current particle is not a preset, it is appended so the cycle can start on
            // it. This covers ids typed in the field below.
            List<String> vals = new ArrayList<>(List.of(PARTICLES));
            if (!vals.contains(look.particle))
                vals.add(look.particle);
            this.add(FlatCycle.builder((String s) -> s.isEmpty() ? Component.translatable("gui.forbiddennpc.none")
                            : Component.literal(s.replace("minecraft:", "")))
                    .withValues(vals).withInitialValue(look.particle)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.particle"),
                            (c, v) -> this.lookEdit(l -> l.particle = v)));
            this.add(new ValueSlider(x2, this.y(y), half, 1, 20, 1, look.particleRate,
                    v -> Component.translatable("gui.forbiddennpc.particle_rate",
                            (int) v),
                    v -> this.lookEdit(l -> l.particleRate = (int) v)));
            y += 24;
            // Empty input is stored as is and shown by the cycle as "none".
            y = this.textRow(y, "gui.forbiddennpc.particle_id", "", 64, s -> {
                this.lookEdit(l -> l.particle = s);
                this.rebuildWidgets();
            });
        }
        if (lookSub == 4) {
            // === SESLER ===
            this.section("gui.forbiddennpc.sec.sounds", y);
            y += 14;
            y = this.textRow(y, "gui.forbiddennpc.sound.step", look.stepSound, 128,
                    v -> this.lookEdit(l -> l.stepSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.talk", look.talkSound, 128,
                    v -> this.lookEdit(l -> l.talkSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.hurt", look.hurtSound, 128,
                    v -> this.lookEdit(l -> l.hurtSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.death", look.deathSound, 128,
                    v -> this.lookEdit(l -> l.deathSound = v));
            this.label(() -> Component.translatable("gui.forbiddennpc.sound.hint"), this.cx, y, Panel.MUTED, this.cw);
        }
        if (lookSub == 5)
            this.initBubble(y, look);
    }

    private void initBubble(int y, NpcLook look) {
        NpcLook.Bubble b = look.bubble;
        int rx = this.cx, rw = this.cw, half = this.half(), x2 = this.x2();
        this.section("gui.forbiddennpc.sec.bubble_style", y);
        y += 14;
        // şık ön ayar şeridi — tek tıkla baloncuk tarzı
        int sw = (rw - 8) / 4;
        for (int i = 0; i < BUBBLE_STYLES.length; i++) {
            Object[] s = BUBBLE_STYLES[i];
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.style." + s[0]), ib -> {
                        this.lookEdit(l -> {
                            // Slots 1–3 must hold Integer colours and slot 4 a shape String, or
                            // these casts fail.
                            l.bubble.bg = (int) s[1];
                            l.bubble.border = (int) s[2];
                            l.bubble.text = (int) s[3];
                            l.bubble.shape = (String) s[4];
                            // One flag string sets shadow or name, never both. Any other flag
                            // clears both.
                            l.bubble.shadow = s[5].equals("shadow");
                            l.bubble.name = s[5].equals("name");
                        });
                        this.testBubble();
                        this.rebuildWidgets();
                    })
                    .bounds(rx + (i % 4) * (sw + 2), this.y(y), sw, 18)
                    .build());
            // y moves down only after a full row of four presets.
            if (i % 4 == 3)
                y += 20;
        }
        y += 4;
        // test düğmesi — baloncuğu hemen gösterir
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.test"), ib -> this.testBubble())
                .bounds(rx, this.y(y), rw, 20)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.bubble.test_hint")))
                .build());
        y += 28;
        // === RENKLER ===
        this.section("gui.forbiddennpc.sec.bubble_colors", y);
        y += 14;
        // Three colour columns with 4-pixel gaps. With rw=200, cwd=64 and the columns start at 0,
        // 68 and 136.
        int cwd = (rw - 8) / 3;
        String[] clbl = {"bg", "border", "text"};
        int[] cval = {b.bg, b.border, b.text};
        for (int i = 0; i < 3; i++) {
            int idx = i;
            int lx = rx + i * (cwd + 4);
            this.label(() -> Component.translatable("gui.forbiddennpc.bubble." + clbl[idx]), lx, y + 6,
                    Panel.MUTED, 0);
            int lw = this.font.width(Component.translatable("gui.forbiddennpc.bubble." + clbl[idx])) + 4;
            // The chip takes the column width left after its label, but never less than 18 pixels
            // even when the translated label is long.
            this.add(new ColorChip(lx + lw, this.y(y), Math.max(18, cwd - lw), 20, cval[idx],
                    () -> this.minecraft.setScreen(new ColorPickerScreen(this, cval[idx], true,
                            c -> this.lookEdit(l -> {
                                // idx follows the order of clbl: 0 is the background, 1 the
                                // border, 2 the text colour.
                                if (idx == 0)
                                    l.bubble.bg = c;
                                else if (idx == 1)
                                    l.bubble.border = c;
                                else
                                    l.bubble.text = c;
                            })))));
        }
        y += 28;
        // === ŞEKİL & HAREKET ===
        this.section("gui.forbiddennpc.sec.bubble_shape", y);
        y += 14;
        this.add(this.bubbleCycle(rx, y, half, "shape", NpcLook.Bubble.SHAPES, b.shape,
                (l, v) -> l.bubble.shape = v));
        this.add(this.bubbleCycle(x2, y, half, "tail", NpcLook.Bubble.TAILS, b.tail,
                (l, v) -> l.bubble.tail = v));
        y += 24;
        this.add(this.bubbleCycle(rx, y, half, "anim", NpcLook.Bubble.ANIMS, b.anim,
                (l, v) -> l.bubble.anim = v));
        this.add(new ValueSlider(x2, this.y(y), half, 0.3, 5.0, 0.1, b.time,
                v -> Component.translatable("gui.forbiddennpc.bubble.time",
                        String.format(Locale.ROOT, "%.1f", v)),
                v -> this.lookEdit(l -> l.bubble.time = (float) v)));
        y += 28;
        // === BOYUT & KONUM — sürüklerken canlı güncellenen slider'lar ===
        this.section("gui.forbiddennpc.sec.bubble_size", y);
        y += 14;
        this.add(new ValueSlider(rx, this.y(y), half, 0.4, 3.0, 0.05, b.scale,
                v -> Component.translatable("gui.forbiddennpc.bubble.scale",
                        (Math.round(v * 100) + "%")),
                v -> {
                    this.lookEdit(l -> l.bubble.scale = (float) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.scale = (float) v)));
        this.add(new ValueSlider(x2, this.y(y), half, 40, 400, 10, b.width,
                v -> Component.translatable("gui.forbiddennpc.bubble.width", (int) v),
                v -> {
                    this.lookEdit(l -> l.bubble.width = (int) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.width = (int) v)));
        y += 24;
        this.add(new ValueSlider(rx, this.y(y), half, -2, 4, 0.05, b.y,
                v -> Component.translatable("gui.forbiddennpc.bubble.y",
                        String.format(Locale.ROOT, "%+.2f", v)),
                v -> {
                    this.lookEdit(l -> l.bubble.y = (float) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.y = (float) v)));
        // menzil — 1'in altında her mesafe
        this.add(new ValueSlider(x2, this.y(y), half, 0, 64, 1, b.range,
                v -> v < 1
                        ? Component.translatable("gui.forbiddennpc.bubble.range_any")
                        : Component.translatable("gui.forbiddennpc.bubble.range", (int) v),
                v -> this.lookEdit(l -> l.bubble.range = (int) v)));
        y += 28;
        // === DİĞER ===
        this.section("gui.forbiddennpc.sec.bubble_more", y);
        y += 14;
        // Each toggle flips the value in the edited look rather than setting it from b, which may
        // be stale.
        this.bubbleToggle(rx, y, half, "shadow", b.shadow, l -> l.bubble.shadow = !l.bubble.shadow);
        this.bubbleToggle(x2, y, half, "far", b.far, l -> l.bubble.far = !l.bubble.far);
        y += 24;
        this.bubbleToggle(rx, y, half, "name", b.name, l -> l.bubble.name = !l.bubble.name);
        this.bubbleToggle(x2, y, half, "through", b.through, l -> l.bubble.through = !l.bubble.through);
        y += 24;
        // === SES ===
        this.section("gui.forbiddennpc.sec.bubble_voice", y);
        y += 14;
        // ses seçici — tıkla ileri, shift+tıkla geri
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.voice").append(": ")
                        .append(Component.translatable(
                                "gui.forbiddennpc.voice." + b.voice.toLowerCase(Locale.ROOT)))
                        .append(" ▾"),
                        vb -> {
                            String[] seq = NpcLook.Bubble.VOICES;
                            // indexOf gives -1 when the stored voice is not in VOICES. Going
                            // forward then lands on entry 0, and going back with shift lands on
                            // entry length-2.
                            int nv = Arrays.asList(seq).indexOf(b.voice)
                                    + (hasShiftDown() ? seq.length - 1 : 1);
                            String next = seq[nv % seq.length];
                            this.lookEdit(l -> l.bubble.voice = next);
                            if (!next.equals("NONE"))
                                Voice.play(NpcDialog.Voice.valueOf(next), b.pitch);
                            this.testBubble();
                            // Rebuilding refreshes the captured bubble b, so the label and the
                            // pitch slider's preview see the new voice.
                            this.rebuildWidgets();
                        })
                .bounds(rx, this.y(y), half, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.bubble.voice_hint")))
                .build());
        // ton — dokunurken sesi duy
        this.add(new ValueSlider(x2, this.y(y), half, 0.5, 2.0, 0.05, b.pitch,
                v -> Component.translatable("gui.forbiddennpc.bubble.pitch",
                        String.format(Locale.ROOT, "%.2f", v)),
                v -> {
                    this.lookEdit(l -> l.bubble.pitch = (float) v);
                    // This reads b.voice as captured at build time. The voice button rebuilds
                    // widgets after each change, so it stays current.
                    if (!b.voice.equals("NONE"))
                        Voice.play(NpcDialog.Voice.valueOf(b.voice), (float) v);
                }));
        y += 28;
        // === İKONLAR ===
        this.section("gui.forbiddennpc.sec.bubble_icons", y);
        y += 14;
        this.label(() -> Component.translatable("gui.forbiddennpc.bubble.icons_hint"), this.cx, y, Panel.MUTED, this.cw);
        y = y + this.font.wordWrapHeight(Component.translatable("gui.forbiddennpc.bubble.icons_hint"), this.cw) + 4;
        String[] emo = NpcRenderer.EMOTES;
        // per is at least 1 so a narrow content width never divides by zero. With cw=200 there are
        // 10 emotes per row.
        int size = 18, per = Math.max(1, this.cw / (size + 2));
        for (int i = 0; i < emo.length; i++) {
            String tag = "[:" + emo[i] + ":]";
            this.add(new EmoteChip(this.cx + (i % per) * (size + 2),
                    this.y(y + (i / per) * 20), size, 18, i, tag));
        }
        // Ceiling division gives the number of rows. 23 emotes at 10 per row take 3 rows, so y
        // moves by 64.
        y += ((emo.length + per - 1) / per) * 20 + 4;
        // === SIFIRLA ===
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), ib -> {
                    // Only the bubble settings are reset; the rest of the look is left as it is.
                    this.lookEdit(l -> l.bubble.load(new CompoundTag()));
                    this.rebuildWidgets();
                })
                .bounds(rx, this.y(y), half, 20)
                .build());
    }
}
