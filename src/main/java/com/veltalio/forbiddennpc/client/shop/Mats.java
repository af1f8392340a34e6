/*
 * Renders animated "material" effects for a shop element by running the element's own draw
 * callback several times under changing shader colours, scissor strips and pose shifts. `replaces`
 * names exactly the materials that `replace` handles: rainbow, gradient, wave, holo and fire.
 * Those recolour the element in place of its base colour. `over` handles shine, shimmer, flash and
 * glitch, which layer highlights on an already drawn element. Every effect reads `sc` as {x0, y0,
 * x1, y1} in screen pixels. Time is `ph` scaled by `matSpeed`, and strength `pw` is
 * `matPower`/100. Each mode ends by setting the shared shader colour back to white at the
 * element's opacity.
 */
package com.veltalio.forbiddennpc.client.shop;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Materialy jako tryby rysowania: rysuje efekt tym samym ksztaltem. */
final class Mats {
    private Mats() {}

    static boolean replaces(String m) {
        return switch (m) {
            case "rainbow", "gradient", "wave", "holo", "fire" -> true;
            default -> false;
        };
    }

    /**
     * Multiplies each channel by `boost`, so 3f can push a channel past 1 to brighten; only alpha
     * is clamped to 0..1. Blend is switched on so partial alpha shows.
     */
    private static void color(int rgb, float boost, float a) {
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(
                ((rgb >> 16) & 0xFF) / 255f * boost, ((rgb >> 8) & 0xFF) / 255f * boost,
                (rgb & 0xFF) / 255f * boost, Mth.clamp(a, 0f, 1f));
    }

    /** Rysuje draw przyciete do prostokata; pusty prostokat pomija. */
    private static void cut(GuiGraphics g, int x0, int y0, int x1, int y1, Runnable draw) {
        if (x1 <= x0 || y1 <= y0) return;
        g.enableScissor(x0, y0, x1, y1);
        draw.run();
        g.disableScissor();
    }

    /**
     * Number of vertical strips: a quarter of the width, kept within 4..18. A width of 40 gives 10
     * strips, 100 gives 18 and 8 gives 4.
     */
    private static int cols(int[] sc) {
        return Mth.clamp((sc[2] - sc[0]) / 4, 4, 18);
    }

    /** Tryb REPLACE — calego elementu, zastepuje bazowe RGB. */
    static void replace(GuiGraphics g, ShopDesign.El e, int[] sc, int opA, float ph, Runnable draw) {
        float t = ph * e.matSpeed;
        float a = opA / 255f, pw = e.matPower / 100f;
        int w = sc[2] - sc[0], h = sc[3] - sc[1];
        switch (e.mat) {
            case "rainbow" -> {
                int cols = cols(sc);
                for (int c = 0; c < cols; c++) {
                    // Hue moves along the strips by up to 0.7 of the wheel and drifts over time.
                    // Saturation goes from 0.35 at zero power to 0.95 at full power.
                    color(Mth.hsvToRgb((t * 0.25f + (float) c / cols * 0.7f) % 1f, 0.35f + 0.6f * pw, 1f), 1f, a);
                    // Strip edges come from w*c/cols in integer maths, so neighbouring strips
                    // share an edge and leave no gap; with w=40 and 10 strips, strip 3 spans
                    // 12..16.
                    cut(g, sc[0] + w * c / cols, sc[1], sc[0] + w * (c + 1) / cols, sc[3], draw);
                }
            }
            case "gradient" -> {
                int ac = e.matColor != 0 ? e.matColor : 0xFF5B9BFF;
                int cols = cols(sc);
                for (int c = 0; c < cols; c++) {
                    // Half a sine wave spans the width and moves with time, giving a 0..1 weight
                    // scaled by power and clamped, so power above 100 just saturates.
                    float f = Mth.clamp((0.5f + 0.5f * Mth.sin(t * 1.6f + (float) c / cols * 3.1416f)) * pw, 0f, 1f);
                    // Each channel runs from white (255) toward the accent by f; with f=0.5 and
                    // the default red 0x5B (91), 255+(91-255)*0.5 gives 173.
                    int rRgb = Math.round(255 + (((ac >> 16) & 0xFF) - 255) * f);
                    int gRgb = Math.round(255 + (((ac >> 8) & 0xFF) - 255) * f);
                    int bRgb = Math.round(255 + ((ac & 0xFF) - 255) * f);
                    color((rRgb << 16) | (gRgb << 8) | bRgb, 1f, a);
                    cut(g, sc[0] + w * c / cols, sc[1], sc[0] + w * (c + 1) / cols, sc[3], draw);
                }
            }
            case "wave" -> {
                int cols = cols(sc);
                // Amplitude in pixels: 1 at zero power, 3.5 at full power.
                float amp = 1f + pw * 2.5f;
                // Colour is plain white for all strips, so it is set once outside the loop; only
                // position changes per strip.
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, a);
                for (int c = 0; c < cols; c++) {
                    g.pose().pushPose();
                    g.pose().translate(0, Mth.sin(t * 4f + c * 0.7f) * amp, 0);
                    // The clip band reaches 6 px above and below the element, leaving room for the
                    // vertical bob.
                    cut(g, sc[0] + w * c / cols, sc[1] - 6, sc[0] + w * (c + 1) / cols, sc[3] + 6, draw);
                    g.pose().popPose();
                }
            }
            case "holo" -> {
                int ac = e.matColor != 0 ? e.matColor : 0xFF7FE8FF;
                // Base brightness wobbles 0.78±0.12. It drops a further 0.3 whenever (int)(t*7) is
                // a multiple of 13, which gives a short flicker.
                float flk = 0.78f + 0.12f * Mth.sin(t * 23f) + (((int) (t * 7f)) % 13 == 0 ? -0.3f : 0f);
                color(ac, 1f, a * flk);
                cut(g, sc[0], sc[1], sc[2], sc[3], draw);
                // A 2 px scan line sweeps top to bottom once per 1/0.6 time units. It starts 3 px
                // above the element and ends 3 px below it.
                int scanY = sc[1] + Math.round((t * 0.6f % 1f) * (h + 6)) - 3;
                color(ac, 3f, a * pw * 0.8f);
                cut(g, sc[0], scanY, sc[2], scanY + 2, draw);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.25f, 0.25f, 0.25f, a * 0.35f * pw);
                // Every third pixel row is redrawn darkened to 25% colour, with alpha tied to
                // power, for scanlines.
                for (int sy = sc[1]; sy < sc[3]; sy += 3) cut(g, sc[0], sy, sc[2], sy + 1, draw);
            }
            case "fire" -> {
                // Horizontal bands, about one per 2 px of height, kept within 3..12.
                int bands = Mth.clamp(h / 2, 3, 12);
                for (int i = 0; i < bands; i++) {
                    // k runs from 0 on the top band to 1 on the bottom band.
                    float k = (float) i / Math.max(1, bands - 1);
                    float flk = 0.85f + 0.15f * Mth.sin(t * 11f + i * 1.7f);
                    int rC = 0xFF;
                    // Green falls from 240 at the top to 70 at the bottom and blue from 90 to 30.
                    // At the top this gives 0xFFF05A (yellow) and at the bottom 0xFF461E
                    // (red-orange).
                    int gC = Math.round(70 + 170 * (1 - k));
                    int bC = Math.round(30 + 60 * (1 - k) * (1 - k));
                    // Fire colour is mixed from white by power. Brightness is boosted more near
                    // the top (1.4 down to 1.1) and times the flicker.
                    color(blend(0xFFFFFF, (rC << 16) | (gC << 8) | bC, pw), flk * (1.1f + 0.3f * (1 - k)), a);
                    g.pose().pushPose();
                    // Each band jitters sideways by at most 0.6*pw px, out of phase with its
                    // neighbours.
                    g.pose().translate(Mth.sin(t * 9f + i) * 0.6f * pw, 0, 0);
                    cut(g, sc[0], sc[1] + h * i / bands, sc[2], sc[1] + h * (i + 1) / bands, draw);
                    g.pose().popPose();
                }
            }
        }
        // Leaves white at the element's opacity, not full alpha, for whatever is drawn next.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, a);
    }

    /** Tryb OVERLAY — bazowy rendering + przeblysk. */
    static void over(GuiGraphics g, ShopDesign.El e, int[] sc, int opA, float ph, Runnable draw) {
        float t = ph * e.matSpeed;
        float a = opA / 255f, pw = e.matPower / 100f;
        int w = sc[2] - sc[0], h = sc[3] - sc[1];
        // Accent falls back to white when `matColor` is 0.
        int ac = e.matColor != 0 ? e.matColor : 0xFFFFFFFF;
        switch (e.mat) {
            case "shine" -> {
                // Blysk: jasny rdzen + mgla po bokach + przy szczycie 4-ramienna iskra.
                float per = 2.8f;
                // p covers 0..1 during the first 55% of each 2.8-unit period; for the rest of the
                // period nothing is drawn. At t=1.4: 1.4/2.8=0.5, /0.55 gives about 0.91, near the
                // end of the sweep.
                float p = (t % per) / per / 0.55f;
                if (p <= 1f) {
                    float ease = p * p * (3f - 2f * p); // smoothstep — smiga i hamuje
                    float bw = Math.max(6f, w * 0.16f); // szerokosc wiazki
                    // The beam starts 2.5 beam widths left of the element and ends 2.5 widths past
                    // its right edge, so it enters and leaves fully off the element.
                    float x = sc[0] - bw * 2.5f + ease * (w + bw * 5f);
                    float[] mul = {2.4f, 1.6f, 1.0f, 0.45f}; // dlugosc smugi (ogon -> rdzen)
                    float[] alf = {0.10f, 0.18f, 0.32f, 0.70f}; // jasnosc (ogon slabszy)
                    int bands = Mth.clamp(Math.round(h / 1.5f), 3, 22);
                    for (int gi = 0; gi < mul.length; gi++) {
                        float ww = bw * mul[gi];
                        // Passes go from the wide faint tail to the narrow bright core. sin(p*pi)
                        // fades the whole beam in and out over the sweep.
                        color(ac, 3f, a * pw * alf[gi] * Mth.sin(p * 3.1416f));
                        for (int b = 0; b < bands; b++) {
                            int by0 = sc[1] + h * b / bands, by1 = sc[1] + h * (b + 1) / bands;
                            // Bands above the middle shift right and bands below shift left, which
                            // slants the beam.
                            float skew = ((by0 + by1) / 2f - sc[1] - h / 2f) * -0.55f; // przekos -> ostry kat
                            cut(g, Math.round(x + skew - ww / 2f), by0, Math.round(x + skew + ww / 2f), by1, draw);
                        }
                    }
                    if (p > 0.35f && p < 0.75f) { // 4-ramienna iskra przy rdzeniu
                        // sk peaks at 1 at p=0.55 and falls to 0 at 0.35 and 0.75.
                        float sk = 1f - Math.abs(p - 0.55f) / 0.2f;
                        int ix = Math.round(x + h * 0.2f), iy = sc[1] + Math.round(h * 0.3f);
                        int arm = Math.max(2, Math.round(Math.min(w, h) * 0.12f * sk));
                        // ARGB white whose alpha byte is sk, opacity and power times 255.
                        int sp = (Math.round(255 * sk * a * pw) << 24) | 0xFFFFFF;
                        // Full white shader colour so fill uses the spark's own colour and alpha
                        // untinted.
                        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                        g.fill(ix - arm, iy, ix + arm + 1, iy + 1, sp);
                        g.fill(ix, iy - arm, ix + 1, iy + arm + 1, sp);
                        g.fill(ix - 1, iy - 1, ix + 2, iy + 2, sp);
                    }
                }
            }
            case "shimmer" -> {
                // Alpha pulses between zero and its maximum with a sine of time.
                color(ac, 2.5f, a * pw * 0.45f * (0.5f + 0.5f * Mth.sin(t * 3f)));
                cut(g, sc[0], sc[1], sc[2], sc[3], draw);
            }
            case "flash" -> {
                // A flash fires every 3 time units and fades linearly over the first 0.4. At
                // t%3=0.1: k=0.25, so opacity is 0.75.
                float k = (t % 3f) / 0.4f;
                float op = 1f - k;
                if (op > 0) { color(ac, 3f, a * pw * op); cut(g, sc[0], sc[1], sc[2], sc[3], draw); }
            }
            case "glitch" -> {
                // The glitch is active for the first 14% of each 1/0.8 time-unit cycle.
                if ((t * 0.8f) % 1f < 0.14f) {
                    // Seed from the cycle number, so slice positions stay fixed during one burst
                    // and change on the next.
                    int n = (int) (t * 0.8f) * 7919;
                    float jx = (1.5f + pw * 2f);
                    g.pose().pushPose();
                    g.pose().translate(-jx, 0, 0);
                    com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 0.15f, 0.2f, a * 0.6f);
                    cut(g, sc[0], sc[1], sc[2], sc[3], draw);
                    // Moves from -jx to +jx, so the cyan copy sits as far right as the red copy
                    // sits left.
                    g.pose().translate(jx * 2, 0, 0);
                    com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.2f, 0.9f, 1f, a * 0.6f);
                    cut(g, sc[0], sc[1], sc[2], sc[3], draw);
                    g.pose().popPose();
                    com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, a);
                    for (int s = 0; s < 3; s++) {
                        int sh = Math.max(1, h / 6);
                        // floorMod keeps each slice start within [0, h-sh) below the top, so the
                        // slice stays inside the element.
                        int sy = sc[1] + Math.floorMod(n * (s + 3) + s * 131, Math.max(1, h - sh));
                        g.pose().pushPose();
                        // Bit s of the seed picks whether slice s shifts left or right.
                        g.pose().translate(((n >> s) & 1) == 0 ? -jx * 2 : jx * 2, 0, 0);
                        cut(g, sc[0], sy, sc[2], sy + sh, draw);
                        g.pose().popPose();
                    }
                }
            }
        }
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, a);
    }

    /**
     * Per-channel linear mix: f=0 gives a, f=1 gives b; anything above the low 24 bits is dropped.
     */
    private static int blend(int a, int b, float f) {
        return Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f) << 16 |
               Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f) << 8 |
               Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
    }
}
