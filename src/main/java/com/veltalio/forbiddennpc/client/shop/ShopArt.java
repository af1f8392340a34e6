/*
 * Builds a registry of shop-page art when the class loads, then renders any entry into a box of
 * the caller's size. The static block fills ALL in insertion order through the seq, tex, sprite
 * and fx helpers, and get and in look entries up by id or by category. draw picks a path by kind.
 * The texture kinds are blitted through tinted, which scales the global shader colour and then
 * restores it. The other kinds have their id prefix stripped and the rest of the name is sent to
 * effect or ornament. Effects compute all motion from the time and seed arguments, so nothing is
 * kept between frames.
 */
package com.veltalio.forbiddennpc.client.shop;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Minecraft-native art for shop pages. Two sources:
 *  • vanilla textures  — single textures (TEX), animated frame sequences (SEQ)
 *                        and GUI sprites (SPRITE)
 *  • drawn art         — shapes rendered with GuiGraphics primitives
 *                        (kind FX = particle effect, DECO = static
 *                        ornament), partly composed from {@link ShopPainter} shapes.
 * Tintable, any size; effects animate by time.
 */
public final class ShopArt {
    /**
     * Kind codes stored in Art.kind. draw switches on them, and any value other than the first
     * four falls through to the ornament path.
     */
    public static final int TEX = 0, SEQ = 1, SPRITE = 2, FX = 3, DECO = 4;
    /**
     * The static block registers entries under all six of these categories. in(cat) compares by
     * exact string match, so these spellings must match the registration calls.
     */
    public static final String[] CATS = {"anim", "fx", "deco", "particle", "effect", "ui"};

    /**
     * tw and th are the source texture size, used both as the region and as the sheet size in
     * blit. w and h are the default display size, and fps is used only by SEQ. color is the
     * default tint, where 0 means no tint of its own. reverse plays a SEQ backwards. For SEQ, path
     * is a format pattern. FX and DECO entries carry an empty path and a zero texture size.
     */
    public record Art(String id, String cat, int kind, String path, int frames,
                      int tw, int th, int fps, int w, int h, int color, boolean reverse) {}

    /**
     * Keyed by id. LinkedHashMap keeps registration order, so in() returns entries in the order
     * the static block adds them. Putting a duplicate id replaces the value but keeps its original
     * position.
     */
    public static final Map<String, Art> ALL = new LinkedHashMap<>();

    /**
     * Registers an anim entry whose path takes the frame number through %d, with a square tile and
     * a px by px display size. For example, seq("spark", 8, 8, 10, 24, ...) gives id mc_spark with
     * files spark_0 to spark_7, played at 10 fps and drawn at 24x24.
     */
    private static void seq(String f, int n, int tile, int fps, int px, int color, boolean rev) {
        ALL.put("mc_" + f, new Art("mc_" + f, "anim", SEQ,
                "textures/particle/" + f + "_%d.png", n, tile, tile, fps, px, px, color, rev));
    }

    /**
     * Scales the longer texture side to px and the other side in proportion, using integer
     * division. A 32x16 texture with px 24 gives w 24 and h 12, and a square texture gives px by
     * px.
     */
    private static void tex(String cat, String id, String path, int tw, int th, int px, int color) {
        ALL.put(id, new Art(id, cat, TEX, path, 1, tw, th, 0, px * tw / Math.max(tw, th),
                px * th / Math.max(tw, th), color, false));
    }

    /**
     * Sprites use the given size as both texture size and default display size. They have no
     * default tint, so draw uses white unless the caller supplies a tint.
     */
    private static void sprite(String id, String path, int w, int h) {
        ALL.put(id, new Art(id, "ui", SPRITE, path, 1, w, h, 0, w, h, 0, false));
    }

    /**
     * Any category other than exactly "fx" registers as DECO. Both kinds are drawn procedurally,
     * so the empty path and zero texture size are never read.
     */
    private static void fx(String cat, String id, int w, int h, int color) {
        ALL.put(id, new Art(id, cat, cat.equals("fx") ? FX : DECO, "", 1, 0, 0, 0, w, h, color, false));
    }

    /**
     * Returns null for an unknown id.
     */
    public static @Nullable Art get(String id) { return ALL.get(id); }

    /**
     * Scans every entry on each call and returns a fresh list in registration order. An unknown
     * category gives an empty list.
     */
    public static List<Art> in(String cat) {
        List<Art> out = new ArrayList<>();
        for (Art a : ALL.values()) if (a.cat.equals(cat)) out.add(a);
        return out;
    }

    /**
     * Maps an index from 0 to 25 to a letter that goes into the texture file name for mc_runes
     * frames and for magic_circle glyphs.
     */
    private static final String RUNES = "abcdefghijklmnopqrstuvwxyz";

    /** Draw the art (time-animated) into a {@code w × h} box, optional {@code tint} (ARGB, 0 = intrinsic),
     *  {@code speed} multiplier and {@code count} density for effects. */
    public static void draw(GuiGraphics g, Font font, Art art, int w, int h, int tint, float speed, int count, float time, int seed) {
        // A zero or negative box draws nothing, which also keeps the per-pixel loops and scaling
        // below from running on an empty area.
        if (w <= 0 || h <= 0) return;
        // Tint precedence is the explicit tint first, then the entry's own colour, then opaque
        // white. White leaves a texture's own colours unchanged in tinted.
        int base = tint != 0 ? tint : (art.color != 0 ? art.color : 0xFFFFFFFF);
        // A zero or negative speed is treated as normal speed.
        float sp = speed <= 0 ? 1f : speed;
        switch (art.kind) {
            // The whole tw by th texture is stretched into the box.
            case TEX -> tinted(g, base, () -> g.blit(ResourceLocation.withDefaultNamespace(art.path),
                    0, 0, w, h, 0, 0, art.tw, art.th, art.tw, art.th));
            case SEQ -> {
                // The frame advances by fps times speed per time unit, plus an offset of 0.37
                // frame per seed unit so that copies with different seeds fall out of step. With
                // time 1.25, fps 16, speed 1 and seed 0, the value is 20, and 20 % 16 gives frame
                // 4.
                int f = (int) (time * art.fps * sp + seed * 0.37f) % art.frames;
                // Reverse mirrors the index, so with 8 frames, frame 0 shows file 7.
                if (art.reverse) f = art.frames - 1 - f;
                // mc_runes has a %s pattern, so its frame number becomes a letter from RUNES.
                // Every other sequence fills %d with the number itself.
                String tname = art.id.equals("mc_runes")
                        ? String.format(art.path, RUNES.charAt(f)) : String.format(art.path, f);
                tinted(g, base, () -> g.blit(ResourceLocation.withDefaultNamespace(tname),
                        0, 0, w, h, 0, 0, art.tw, art.th, art.tw, art.th));
            }
            // blitSprite stretches the named atlas sprite across the box.
            case SPRITE -> tinted(g, base, () -> g.blitSprite(
                    ResourceLocation.withDefaultNamespace(art.path), 0, 0, w, h));
            // The substring removes the three-character "fx_" prefix to get the effect name. When
            // count is not positive, the density defaults to 12.
            case FX -> effect(g, art.id.substring(3), w, h, base, sp, count > 0 ? count : 12, time, seed);
            // DECO ids begin with the five-character "deco_", so the remainder names the ornament.
            // A name with no matching case draws nothing.
            default -> ornament(g, font, art.id.substring(5), w, h, base);
        }
    }

    /**
     * Blend and shader colour are global render state. The tint is multiplied into the caller's
     * colour, so an element's fade still applies, and that colour is restored right after the
     * blit, otherwise every later draw would inherit this tint.
     */
    private static void tinted(GuiGraphics g, int argb, Runnable blit) {
        // The clone keeps the caller's colour values so they can be restored after setShaderColor
        // overwrites the state.
        float[] prev = RenderSystem.getShaderColor().clone();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Each channel is the caller's channel times the tint channel over 255. A caller alpha of
        // 0.5 with a tint alpha of 0x80 gives about 0.25, so an outer fade still applies.
        RenderSystem.setShaderColor(prev[0] * ((argb >> 16) & 0xFF) / 255f, prev[1] * ((argb >> 8) & 0xFF) / 255f,
                prev[2] * (argb & 0xFF) / 255f, prev[3] * ((argb >>> 24) & 0xFF) / 255f);
        blit.run();
        RenderSystem.setShaderColor(prev[0], prev[1], prev[2], prev[3]);
        // Blend is switched off again only when the caller's alpha was fully opaque. For a faded
        // caller it is left on.
        if (prev[3] >= 1f) RenderSystem.disableBlend();
    }

    // ------------------------------------------------------------------
    // Procedural effect primitives (cheap pixel art)
    // ------------------------------------------------------------------

    private static float rnd(int i, int salt, int seed) {
        // Mixes index, salt and seed with wrapping multiplies and xor-shifts, then divides the low
        // 24 bits by 2^24 to get a value in [0,1). The same inputs always give the same value, so
        // each particle keeps its spot from frame to frame. Effects pass a different salt per
        // property, for example 1 for x and 3 for phase, so those values vary independently.
        int n = i * 374761393 + salt * 668265263 + seed * 362437;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Returns the fractional part in [0,1), also for negative values, because floor rounds down:
     * -0.25 gives 0.75. Effects use it to turn time into a looping phase.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }

    private static int alpha(int argb, float a) {
        // Scales the colour's own alpha by a, clamped to 0..1, so an already translucent base
        // stays proportionally faded. Alpha 0xFF with a of 0.5 gives 127.
        int na = (int) (net.minecraft.util.Mth.clamp(a, 0f, 1f) * ((argb >>> 24) & 0xFF));
        return (na << 24) | (argb & 0xFFFFFF);
    }

    /** Multiply RGB by k keeping alpha — for outline / shadow tones. */
    private static int shade(int argb, float k) {
        // Channels are truncated and capped at 255, so a k above 1 brightens only until a channel
        // saturates. 0xE8 times 1.25 is 290, which is capped to 255.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((argb & 0xFF) * k));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Unit pixel scaled to a w × h rectangle placed at (x,y), allowing sub-pixel positions. */
    private static void rect(GuiGraphics g, float x, float y, float w, float h, int color) {
        // fill takes integer coordinates, so a 1x1 fill under a translate and scale gives
        // fractional positions and sizes. Each size is floored at 0.01 so a zero or negative size
        // still yields a usable scale. The push and pop leave the caller's pose untouched.
        var p = g.pose();
        p.pushPose();
        p.translate(x, y, 0);
        p.scale(Math.max(0.01f, w), Math.max(0.01f, h), 1);
        g.fill(0, 0, 1, 1, color);
        p.popPose();
    }

    /** Four-point star glint. */
    private static void star4(GuiGraphics g, float cx, float cy, float r, int c) {
        // Draws a horizontal and a vertical bar, each 2r long and centred on the point, plus a
        // half-alpha core square with side 0.8r.
        rect(g, cx - r, cy - 0.5f, r * 2f, 1f, c);
        rect(g, cx - 0.5f, cy - r, 1f, r * 2f, c);
        rect(g, cx - r * 0.4f, cy - r * 0.4f, r * 0.8f, r * 0.8f, alpha(c, 0.5f));
    }

    /**
     * Draw a named particle effect procedurally. {@code w}/{@code h} is the
     * preview box. Effects are looping motions: snowfall, falling rain,
     * ember/fire rise, star sparkles, tumbling confetti, a sweeping light
     * shine, glow pulse, expanding aura, etc.
     */
    private static void effect(GuiGraphics g, String kind, int w, int h, int color, float speed,
                              int count, float t, int seed) {
        // cx and cy are the box centre. R is half the larger side, and it sets the reach of rays,
        // aura and glow.
        float s = speed, cx = w / 2f, cy = h / 2f, R = Math.max(w, h) / 2f;
        switch (kind) {
            // Each star has a fixed position and its own phase offset. Brightness is sin(pi times
            // phase), which rises from 0 to 1 and back once per 1.6/speed time units, and it
            // drives both the star's size and its alpha.
            case "sparkles" -> { // fixed twinkling stars
                for (int i = 0; i < count; i++) {
                    float ph = frac(t * s / 1.6f + rnd(i, 3, seed));
                    float b = Mth.sin(ph * (float) Math.PI);
                    float x = rnd(i, 1, seed) * w, y = rnd(i, 2, seed) * h;
                    star4(g, x, y, b * (1.5f + rnd(i, 4, seed) * 3f), alpha(color, b));
                }
            }
            case "starfield" -> { // many tiny static stars twinkling
                // Draws three times count single pixels. Brightness swings between 0.35 and 1 at a
                // per-star rate, and adding i to the angle keeps the stars from pulsing together.
                for (int i = 0; i < count * 3; i++) {
                    float tw = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(t * s * (1f + rnd(i, 5, seed) * 2f) + i));
                    rect(g, rnd(i, 1, seed) * w, rnd(i, 2, seed) * h, 1f, 1f, alpha(color, tw));
                }
            }
            // Uses at least four rays. The whole set turns 20 degrees per time unit about the
            // centre, and each ray adds a rotation of 360/n times i.
            case "rays" -> { // rotating god rays from center
                int n = Math.max(4, count);
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0);
                g.pose().mulPose(Axis.ZP.rotationDegrees(t * s * 20f));
                for (int i = 0; i < n; i++) {
                    g.pose().pushPose();
                    g.pose().mulPose(Axis.ZP.rotationDegrees(360f / n * i));
                    float L = R * 0.22f;
                    // Each ray is four segments that step outward by R/4 and shrink from height L
                    // to a quarter of it, centred on the ray axis. Alpha drops by a quarter per
                    // segment, and even rays are brighter than odd ones.
                    for (int j = 0; j < 4; j++)
                        rect(g, R * j / 4f, -L * (4 - j) / 8f, R / 4f, L * (4 - j) / 4f, alpha(color, (i % 2 == 0 ? 0.35f : 0.18f) * (1f - j / 4f)));
                    g.pose().popPose();
                }
                g.pose().popPose();
            }
            // Draws twice count particles. As the phase goes from 0 to 1, a flame rises the full
            // height, pulls in toward the centre, shrinks from 5 pixels to 1 and fades. Its colour
            // is the first fixed colour below phase 0.3, the tint up to 0.6, and the last fixed
            // colour after that.
            case "fire" -> { // flames licking up (more chaotic)
                for (int i = 0; i < count * 2; i++) {
                    float ph = frac(t * s * 0.9f + rnd(i, 3, seed));
                    float x = cx + (rnd(i, 1, seed) - 0.5f) * w * (1f - ph) + Mth.sin(t * 3f + i) * 2f;
                    float y = h - ph * h * 1.0f;
                    int c = ph < 0.3f ? 0xFFFFE066 : ph < 0.6f ? color : 0xFFC0301A;
                    float sz = (1f - ph) * 4f + 1f;
                    rect(g, x - sz / 2f, y - sz / 2f, sz, sz, alpha(c, 1f - ph));
                }
            }
            // Like fire, but with count particles, a slower rise, a fixed horizontal spread and
            // sizes from 1 to 2.5. y reaches -0.2h at phase 1, so sparks leave the top before the
            // phase wraps.
            case "embers" -> { // rising fire/ember sparks
                for (int i = 0; i < count; i++) {
                    float ph = frac(t * s * 0.45f + rnd(i, 3, seed));
                    float x = rnd(i, 1, seed) * w + Mth.sin(t * 3f + i) * 2f;
                    float y = h - ph * h * 1.2f;
                    int c = ph < 0.3f ? 0xFFFFE066 : ph < 0.6f ? color : 0xFFC0301A;
                    float sz = 1f + rnd(i, 4, seed) * 1.5f;
                    rect(g, x - sz / 2f, y - sz / 2f, sz, sz, alpha(c, 1f - ph));
                }
            }
            // The phase maps straight to y from top to bottom. Alpha stays full until phase 0.8,
            // then falls linearly to 0 at phase 1, so flakes vanish before wrapping to the top.
            case "snow" -> { // falling snowflakes
                for (int i = 0; i < count * 2; i++) {
                    float ph = frac(t * s * 0.22f + rnd(i, 3, seed));
                    float x = rnd(i, 1, seed) * w + Mth.sin(t * 1.3f + i) * 3f;
                    float y = ph * h;
                    float sz = 1f + rnd(i, 4, seed) * 1.5f;
                    rect(g, x, y, sz, sz, alpha(color, 1f - Math.max(0, ph - 0.8f) * 5f));
                }
            }
            // Streaks are 1x4 pixels and drift 4 pixels left over each fall, which slants them.
            // Alpha is fixed at 0.7.
            case "rain" -> { // falling rain streaks
                for (int i = 0; i < count * 2; i++) {
                    float ph = frac(t * s * 1.4f + rnd(i, 3, seed));
                    float x = rnd(i, 1, seed) * w - ph * 4f;
                    rect(g, x, ph * h, 1f, 4f, alpha(color, 0.7f));
                }
            }
            case "confetti" -> { // tumbling celebration shards
                // Shard i takes palette colour i % 6, so the colours cycle in order across
                // particles.
                int[] pal = {0xFFE5534B, 0xFFFFD34D, 0xFF4FB86B, 0xFF3D7BE6, 0xFFD08CFF, 0xFFFF8AC8};
                for (int i = 0; i < count * 2; i++) {
                    float ph = frac(t * s * 0.3f + rnd(i, 3, seed));
                    float x = rnd(i, 1, seed) * w + Mth.sin(t * 2f + i) * 4f;
                    float y = ph * h;
                    g.pose().pushPose(); g.pose().translate(x, y, 0);
                    // Each shard spins 200 degrees per time unit times speed, offset by 40 degrees
                    // per index.
                    g.pose().mulPose(Axis.ZP.rotationDegrees(t * 200f * s + i * 40));
                    // Alpha fades over the last 0.15 of the fall, reaching 1 - 0.15 * 6 = 0.1 at
                    // the bottom.
                    rect(g, -1.5f, -1f, 3f, 2f, alpha(pal[i % pal.length], 1f - Math.max(0, ph - 0.85f) * 6f));
                    g.pose().popPose();
                }
            }
            case "shine" -> { // sweeping shine band
                // u runs from -0.4 to 1.4 of the width, so the band enters and leaves fully
                // outside the box. A 64-wide box gives a half-width of 11.52, and a column 5
                // pixels from the band centre gets a factor of about 0.57, times 0.55.
                float u = frac(t * s * 0.4f) * 1.8f - 0.4f;
                float x = u * w, width = Math.max(6f, w * 0.18f);
                for (int px = 0; px < w; px++) {
                    float d = 1f - Math.abs(px - x) / width;
                    // Each column is filled with an alpha that falls off linearly with distance
                    // from the band centre. Columns farther than width from the centre are
                    // skipped.
                    if (d > 0) g.fill(px, 0, px + 1, h, alpha(color, d * 0.55f));
                }
            }
            case "aura" -> { // expanding soft rings
                // Three rings spaced a third of a cycle apart, each growing from the centre out to
                // R while it fades. Radii of 1 or less are skipped.
                for (int i = 0; i < 3; i++) {
                    float ph = frac(t * s * 0.6f + i / 3f);
                    int r = (int) (ph * R);
                    if (r > 1) ShopPainter.ring(g, (int) (cx - r), (int) (cy - r), r * 2, r * 2, r, alpha(color, 1f - ph), 1);
                }
            }
            case "glow" -> { // soft pulsing aura
                // p pulses between 0.5 and 1. Six concentric ShopPainter shapes with box size 2r,
                // for r from R*p down to R*p/6, are each drawn at 0.12 alpha, so overlapping
                // layers build up toward the centre.
                float p = 0.75f + 0.25f * Mth.sin(t * s * 3f);
                for (int i = 6; i >= 1; i--) {
                    int r = (int) (R * p * i / 6f);
                    ShopPainter.shape(g, cx - r, cy - r, r * 2, r * 2,
                            alpha(color, 0.12f), 0, false, r, 0, 0);
                }
            }
            case "hearts", "bubbles" -> { // rising heart or bubble columns
                boolean isHeart = kind.equals("hearts");
                ResourceLocation tex = ResourceLocation.withDefaultNamespace(isHeart
                        ? "textures/particle/heart.png" : "textures/particle/bubble.png");
                // Uses at least three particles. The 8x8 textures are drawn at 6 to 9 pixels. x is
                // kept below w-8, and y climbs from h-8 by up to h-4.
                for (int i = 0; i < Math.max(3, count / 2); i++) {
                    float ph = frac(t * s * 0.35f + rnd(i, 3, seed));
                    float bx = rnd(i, 1, seed) * (w - 8) + Mth.sin(t * 2f + i) * 3f;
                    float by = h - 8 - ph * (h - 4);
                    int sz = 6 + (int) (rnd(i, 4, seed) * 4f);
                    // Hearts fade out completely over the rise, while bubbles only drop to 0.4
                    // alpha. The RGB is white, so tinted changes only the alpha.
                    int argb = isHeart ? alpha(0xFFFFFFFF, 1f - ph) : alpha(0xFFFFFFFF, 1f - ph * 0.6f);
                    g.pose().pushPose(); g.pose().translate(bx, by, 0);
                    tinted(g, argb, () -> g.blit(tex, 0, 0, sz, sz, 0, 0, 8, 8, 8, 8));
                    g.pose().popPose();
                }
            }
            case "fireflies" -> { // drifting glowing specks
                for (int i = 0; i < count; i++) {
                    // Each speck follows its own sine and cosine paths at per-speck rates,
                    // wandering within 45% of the box around the centre.
                    float xx = cx + Mth.sin(t * s * (0.4f + rnd(i, 1, seed)) + i * 1.7f) * w * 0.45f;
                    float yy = cy + Mth.cos(t * s * (0.3f + rnd(i, 2, seed)) + i * 2.3f) * h * 0.45f;
                    float b = 0.5f + 0.5f * Mth.sin(t * 4f + i * 3);
                    // A 3x3 halo at a quarter of the brightness sits behind a 1x1 core.
                    rect(g, xx - 1.5f, yy - 1.5f, 3f, 3f, alpha(color, 0.25f * b));
                    rect(g, xx - 0.5f, yy - 0.5f, 1f, 1f, alpha(color, b));
                }
            }
            case "orbit" -> { // particles orbiting the center
                // max(2, count/3) dots are spaced evenly on an ellipse inset 3 pixels from the
                // edges and revolve at 2 radians per time unit. The default count of 12 gives 4
                // dots a quarter turn apart.
                for (int i = 0; i < Math.max(2, count / 3); i++) {
                    float a = t * s * 2f + i * (float) Math.PI * 2f / Math.max(2, count / 3);
                    float xx = cx + Mth.cos(a) * (w / 2f - 3f);
                    float yy = cy + Mth.sin(a) * (h / 2f - 3f);
                    // The trail is five 2x2 points, each 0.15 radians further back, with alpha
                    // dropping by a fifth per step. The 3x3 head is drawn afterwards so it sits on
                    // top.
                    for (int j = 0; j < 5; j++) { // short trail
                        float aa = a - j * 0.15f;
                        rect(g, cx + Mth.cos(aa) * (w / 2f - 3f) - 1f,
                                cy + Mth.sin(aa) * (h / 2f - 3f) - 1f, 2f, 2f, alpha(color, 1f - j / 5f));
                    }
                    rect(g, xx - 1.5f, yy - 1.5f, 3f, 3f, color);
                }
            }
            case "coins" -> { // falling gold nuggets
                var coin = new ItemStack(Items.GOLD_NUGGET);
                for (int i = 0; i < Math.max(3, count / 2); i++) {
                    float ph = frac(t * s * 0.4f + rnd(i, 3, seed));
                    float bx = rnd(i, 1, seed) * (w - 8);
                    g.pose().pushPose(); g.pose().translate(bx, ph * (h - 8), 0);
                    // Renders a gold nugget item at half scale, so a standard 16-pixel item comes
                    // out at 8 pixels. It falls from the top to h-8.
                    g.pose().scale(0.5f, 0.5f, 1); g.renderItem(coin, 0, 0);
                    g.pose().popPose();
                }
            }
            case "magic_circle" -> { // rotating ritual circle of glyphs
                // The outer ring radius is half the smaller side minus 1, and the inner ring is
                // 0.62 of it. Glyphs sit midway between the two rings, and their angle decreases
                // by 0.6 radians per time unit.
                int rr = (int) (Math.min(w, h) / 2f - 1f);
                ShopPainter.ring(g, (int) (cx - rr), (int) (cy - rr), rr * 2, rr * 2, rr, alpha(color, 0.8f), 1);
                int ir = (int) (rr * 0.62f);
                ShopPainter.ring(g, (int) (cx - ir), (int) (cy - ir), ir * 2, ir * 2, ir, alpha(color, 0.6f), 1);
                int n = Math.max(6, count);
                for (int i = 0; i < n; i++) {
                    float a = -t * s * 0.6f + i * (float) Math.PI * 2f / n;
                    float mid = (rr + ir) / 2f;
                    // The glyph letter is (i*7 + seed) % 26, so a given seed always shows the same
                    // glyph order.
                    char glyph = RUNES.charAt((i * 7 + seed) % 26);
                    // Glyph size is 80% of the ring gap, but at least 4. In a 64x48 box, rr is 23
                    // and ir is 14, so the gap of 9 gives 7.2, which is blitted at 7.
                    float dq = Math.max(4f, (rr - ir) * 0.8f);
                    g.pose().pushPose();
                    g.pose().translate(cx + Mth.cos(a) * mid - dq / 2f, cy + Mth.sin(a) * mid - dq / 2f, 0);
                    int gq = (int) dq;
                    tinted(g, color, () -> g.blit(ResourceLocation.withDefaultNamespace("textures/particle/sga_" + glyph + ".png"),
                            0, 0, gq, gq, 0, 0, 8, 8, 8, 8));
                    g.pose().popPose();
                }
            }
            case "lightning" -> { // periodic zig-zag bolt + flash
                // Each cycle lasts 2.2 time units. bolt counts completed cycles and seeds the
                // bolt's path, so every strike takes a new shape. Nothing is drawn after the first
                // 0.18 of a cycle.
                float p = frac(t * s / 2.2f);
                int bolt = (int) Math.floor(t * s / 2.2f);
                if (p < 0.18f) {
                    // The flash stays full for the first 0.06 of the cycle, then fades linearly to
                    // 0 by 0.18. The whole box is washed at a quarter of that strength.
                    float fl = p < 0.06f ? 1f : 1f - (p - 0.06f) / 0.12f;
                    g.fill(0, 0, w, h, alpha(color, fl * 0.25f));
                    // The bolt starts between 20% and 80% of the width and runs down in seven
                    // equal segments. Each segment shifts x by up to an eighth of the width either
                    // way.
                    float x0 = w * (0.2f + rnd(bolt, 1, seed) * 0.6f), y = 0;
                    int segs = 7;
                    for (int i = 0; i < segs; i++) {
                        float x1 = x0 + (rnd(bolt, 10 + i, seed) - 0.5f) * w * 0.25f, y1 = y + h / (float) segs;
                        // Each segment is filled one row at a time, with at least one row, and x
                        // is interpolated along it. Every row gets a 2-wide white core and a
                        // 5-wide tinted glow at 0.4 of the flash.
                        int steps = (int) Math.max(1, y1 - y);
                        for (int q = 0; q < steps; q++) {
                            float x = net.minecraft.util.Mth.lerp(q / (float) steps, x0, x1);
                            rect(g, x - 1, y + q, 2, 1, alpha(0xFFFFFFFF, fl));
                            rect(g, x - 2.5f, y + q, 5, 1, alpha(color, fl * 0.4f));
                        }
                        x0 = x1; y = y1;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Static ornaments
    // ------------------------------------------------------------------

    /** Scanline-fill a polygon given parallel x/y vertex arrays. */
    private static void poly(GuiGraphics g, float[] xs, float[] ys, int color) {
        // Even-odd scanline fill. For each pixel row, the row's centre line y+0.5 is intersected
        // with every edge, and the crossings are sorted and filled in pairs.
        float ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
        for (float y : ys) { ymin = Math.min(ymin, y); ymax = Math.max(ymax, y); }
        int n = xs.length;
        for (int py = (int) Math.floor(ymin); py < Math.ceil(ymax); py++) {
            float y = py + 0.5f;
            List<Float> hits = new ArrayList<>();
            // j trails i, so each pass handles the edge from vertex j to vertex i, including the
            // closing edge from the last vertex to the first. The strict > test on both ends skips
            // horizontal edges and keeps a vertex lying exactly on the line from being counted
            // twice.
            for (int i = 0, j = n - 1; i < n; j = i++)
                if ((ys[i] > y) != (ys[j] > y))
                    hits.add(xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]));
            hits.sort(Float::compare);
            for (int i = 0; i + 1 < hits.size(); i += 2)
                g.fill(Math.round(hits.get(i)), py, Math.round(hits.get(i + 1)), py + 1, color);
        }
    }

    /**
     * Makes 2*points vertices spaced pi/points apart, alternating between the outer and inner
     * radius. Subtracting pi/2 puts vertex 0 straight up in screen space. The result is {xs, ys}
     * for poly.
     */
    private static float[][] starPts(float cx, float cy, float ro, float ri, int points, float rot) {
        int n = points * 2;
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            float a = rot + i * (float) Math.PI / points - (float) Math.PI / 2f;
            float r = (i % 2 == 0) ? ro : ri;
            xs[i] = cx + Mth.cos(a) * r;
            ys[i] = cy + Mth.sin(a) * r;
        }
        return new float[][] {xs, ys};
    }

    /** Draw a named decorative ornament filling a {@code w × h} box. */
    private static void ornament(GuiGraphics g, Font font, String kind, int w, int h, int color) {
        // dk is the colour at 65% brightness, used for shadows and outlines. lt is 125%, capped
        // per channel, and used for highlights.
        int dk = shade(color, 0.65f), lt = shade(color, 1.25f);
        float cx = w / 2f, cy = h / 2f;
        switch (kind) {
            case "ribbon" -> { // tapered double-pennant banner
                // The two tails are drawn first in the dark tone, offset down by notch, with a V
                // cut on their outer edges. The centre band then covers their inner part, so the
                // tails appear behind it. For the default 120x24 box, tail is 16.8 and notch is
                // 4.32.
                float notch = h * 0.18f, tail = Math.min(w * 0.14f, h * 1.2f);
                poly(g, new float[] {0, tail, tail, 0, tail * 0.45f},
                        new float[] {notch, notch, h, h, (notch + h) / 2f}, dk);
                poly(g, new float[] {w, w - tail, w - tail, w, w - tail * 0.45f},
                        new float[] {notch, notch, h, h, (notch + h) / 2f}, dk);
                g.fill((int) (tail * 0.7f), 0, (int) (w - tail * 0.7f), (int) (h - notch), color);
                g.fill((int) (tail * 0.7f), 0, (int) (w - tail * 0.7f), 1, lt);
                g.fill((int) (tail * 0.7f), (int) (h - notch) - 1, (int) (w - tail * 0.7f), (int) (h - notch), dk);
            }
            case "banner" -> { // flat banner panel with pointed bottom notch
                // The panel stops 6 pixels above the bottom, and a triangle fills those last 6
                // pixels down to a point at the centre.
                g.fill(0, 0, w, h - 6, color);
                g.fill(0, 0, w, 2, lt);
                poly(g, new float[] {0, w / 2f, w}, new float[] {h - 6, h, h - 6}, color);
                g.fill(2, 3, w - 2, 4, dk);
            }
            case "flag" -> { // pole with wide waving pennant
                // A 2-pixel pole in a fixed colour runs the full height. The pennant is a
                // five-point polygon with a notch cut in at 0.75w on its free edge.
                g.fill(0, 0, 2, h, 0xFF6B4A2A);
                poly(g, new float[] {2, w, w * 0.75f, w, 2},
                        new float[] {1, 1, h * 0.3f, h * 0.6f, h * 0.6f}, color);
            }
            case "divider" -> { // centered line with a diamond
                g.fill(0, (int) cy, w, (int) cy + 1, color);
                // The diamond's half-size is capped at 5 and at half the height. A small diamond
                // sits 2 pixels in from each end.
                float d = Math.min(h / 2f, 5f);
                poly(g, new float[] {cx, cx + d, cx, cx - d}, new float[] {cy - d, cy, cy + d, cy}, lt);
                for (float ex : new float[] {2f, w - 2f})
                    poly(g, new float[] {ex, ex + 2, ex, ex - 2}, new float[] {cy - 2, cy, cy + 2, cy}, color);
            }
            case "corners" -> { // L ornaments at the four corners
                // Arm length is a quarter of the smaller side, but at least 6. Each tuple gives a
                // corner and the sign of its inward direction, and the min/max pairs turn those
                // signed extents into valid fill rectangles. Each corner gets two 2-thick arms and
                // a 3x3 highlight square 4 pixels in.
                int a = Math.max(6, Math.min(w, h) / 4);
                for (int[] c : new int[][] {{0, 0, 1, 1}, {w, 0, -1, 1}, {0, h, 1, -1}, {w, h, -1, -1}}) {
                    int x = c[0], y = c[1], sx = c[2], sy = c[3];
                    g.fill(Math.min(x, x + sx * a), Math.min(y, y + sy * 2), Math.max(x, x + sx * a), Math.max(y, y + sy * 2), color);
                    g.fill(Math.min(x, x + sx * 2), Math.min(y, y + sy * a), Math.max(x, x + sx * 2), Math.max(y, y + sy * a), color);
                    int gx = x + sx * 4, gy = y + sy * 4;
                    g.fill(Math.min(gx, gx + sx * 3), Math.min(gy, gy + sy * 3), Math.max(gx, gx + sx * 3), Math.max(gy, gy + sy * 3), lt);
                }
            }
            case "frame2" -> { // double offset tech frame
                // The outer ShopPainter ring spans the whole box, and the inner one is inset 4
                // pixels in the dark tone.
                ShopPainter.ring(g, 0, 0, w, h, 3, color, 2);
                ShopPainter.ring(g, 4, 4, w - 8, h - 8, 2, dk, 1);
            }
            case "star" -> { // 5-point star with shadow
                // The dark-toned star is drawn first, slightly lower and larger. The main star,
                // about 1.5 pixels smaller, goes on top, so the dark rim shows mostly underneath.
                // The inner radius is 2.2 times smaller than the outer.
                float[][] s = starPts(cx, cy + h * 0.04f, Math.min(w, h) / 2f, Math.min(w, h) / 4.4f, 5, 0);
                poly(g, s[0], s[1], dk);
                float[][] f = starPts(cx, cy + h * 0.02f, Math.min(w, h) / 2f - 1.5f, Math.min(w, h) / 4.4f - 1f, 5, 0);
                poly(g, f[0], f[1], color);
            }
            case "sun" -> { // rayed sun
                // A 12-point star in the dark tone forms the rays, and a ShopPainter shape of
                // radius min/3.2 sits over the ray bases.
                float[][] s = starPts(cx, cy, Math.min(w, h) / 2f, Math.min(w, h) / 3f, 12, 0);
                poly(g, s[0], s[1], dk);
                int r = (int) (Math.min(w, h) / 3.2f);
                ShopPainter.shape(g, cx - r, cy - r, r * 2, r * 2, color, lt, false, r, 0, 0);
            }
            case "rosette" -> { // lacy flower rosette
                // Sixteen shallow points, with an inner radius of min/2.4 against an outer of
                // min/2, give a scalloped edge around a centre ShopPainter shape.
                float[][] p = starPts(cx, cy, Math.min(w, h) / 2f, Math.min(w, h) / 2.4f, 16, 0);
                poly(g, p[0], p[1], dk);
                int r = (int) (Math.min(w, h) / 2.9f);
                ShopPainter.shape(g, cx - r, cy - r, r * 2, r * 2, color, 0, false, r, lt, 1);
            }
            case "coin" -> { // 3D coin with engraved ring
                int r = (int) (Math.min(w, h) / 2f);
                // A full-size ShopPainter shape is drawn, then an engraved ring in the light tone
                // at 0.62 of its radius.
                ShopPainter.shape(g, cx - r, cy - r, r * 2, r * 2, color, dk, false, r, dk, 1);
                int ir = (int) (r * 0.62f);
                ShopPainter.ring(g, (int) (cx - ir), (int) (cy - ir), ir * 2, ir * 2, ir, lt, 1);
            }
            case "heart" -> { // classic heart curve
                int seg = 48;
                float[] xs = new float[seg], ys = new float[seg];
                for (int i = 0; i < seg; i++) {
                    // Samples the parametric heart x = 16 sin³t, y = 13 cos t − 5 cos 2t − 2 cos
                    // 3t − cos 4t at 48 points. y is negated for screen space.
                    float t = i * (float) Math.PI * 2f / seg;
                    float hx = 16f * (float) Math.pow(Mth.sin(t), 3);
                    float hy = -(13f * Mth.cos(t) - 5f * Mth.cos(2 * t)
                            - 2f * Mth.cos(3 * t) - Mth.cos(4 * t));
                    // The curve is 32 units wide, so dividing by 34 and scaling by w fits it with
                    // a small margin. The +2 on y moves it down by 2/34 of the height.
                    xs[i] = cx + hx / 34f * w;
                    ys[i] = cy + (hy + 2f) / 34f * h;
                }
                poly(g, xs, ys, color);
                // A small highlight block sits on the upper-left lobe.
                g.fill((int) (cx - w * 0.28f), (int) (cy - h * 0.22f), (int) (cx - w * 0.2f), (int) (cy - h * 0.12f), lt);
            }
            // A seven-point outline. The shaft covers the middle 40% of the height up to 0.6w, and
            // the head spans the full height to its tip at (w, cy).
            case "arrow" -> poly(g, new float[] {0, w * 0.6f, w * 0.6f, w, w * 0.6f, w * 0.6f, 0},
                    new float[] {h * 0.3f, h * 0.3f, 0, cy, h, h * 0.7f, h * 0.7f}, color);
            case "tag" -> { // rectangle tag with angled left cut + grommet
                // The left end comes to a point at mid-height, cut back by half the height. A
                // fixed-colour 4x4 ShopPainter shape marks the hole, and a highlight line runs
                // along the top of the straight part.
                poly(g, new float[] {0, h * 0.5f, w, w, h * 0.5f}, new float[] {cy, 0, 0, h, h}, color);
                ShopPainter.shape(g, h * 0.32f, cy - 2, 4, 4, 0xFF202020, 0, false, 2, 0, 0);
                g.fill((int) (h * 0.5f), 1, w - 1, 2, lt);
            }
            case "bubble" -> { // speech bubble with tail
                // The body fills the top 78% of the box. The tail triangle starts one pixel inside
                // the body so no gap shows at the join, and it points down-left to the bottom
                // edge.
                ShopPainter.shape(g, 0, 0, w, (int) (h * 0.78f), color, 0, false, 6, dk, 1);
                poly(g, new float[] {w * 0.20f, w * 0.38f, w * 0.16f},
                        new float[] {h * 0.78f - 1, h * 0.78f - 1, h}, color);
            }
            case "circle" -> { int r = Math.min(w, h) / 2; ShopPainter.shape(g, cx - r, cy - r, r * 2, r * 2, color, 0, false, r, 0, 0); }
            // Ring thickness is a sixth of the radius, and at least 1.
            case "ring" -> { int r = Math.min(w, h) / 2; ShopPainter.ring(g, (int) (cx - r), (int) (cy - r), r * 2, r * 2, r, color, Math.max(1, r / 6)); }
            case "diamond" -> { poly(g, new float[] {cx, w, cx, 0}, new float[] {0, cy, h, cy}, color);
                // A second, lighter triangle fills the upper facet from 12% of the height down to
                // the middle line.
                poly(g, new float[] {cx, w * 0.75f, cx, w * 0.25f}, new float[] {h * 0.12f, cy, cy, cy}, lt); }
            case "scroll" -> { // parchment with rolled ends
                // Roll width is a tenth of w, clamped to 5..12, so a width of 120 gives 12. The
                // parchment body sits between the rolls. Each roll is a ShopPainter shape with a
                // darker one-pixel seam down its middle.
                int roll = Math.max(5, Math.min(12, w / 10));
                g.fill(roll, 3, w - roll, h - 3, color);
                g.fill(roll, 3, w - roll, 5, lt);
                for (int end : new int[] {0, w - roll}) {
                    ShopPainter.shape(g, end, 0, roll, h, dk, color, true, roll / 2, 0, 0);
                    g.fill(end + roll / 2, 2, end + roll / 2 + 1, h - 2, shade(color, 0.45f));
                }
            }
            case "shield" -> { // heater shield
                // The outer polygon is drawn in the dark tone, then an inner one inset 2 pixels (3
                // at the point), which leaves a dark rim. A 2-pixel highlight runs down the
                // centre.
                poly(g, new float[] {0, w, w, cx, 0}, new float[] {0, 0, h * 0.55f, h, h * 0.55f}, dk);
                poly(g, new float[] {2, w - 2, w - 2, cx, 2}, new float[] {2, 2, h * 0.55f, h - 3, h * 0.55f}, color);
                g.fill((int) cx - 1, 4, (int) cx + 1, (int) (h * 0.85f), lt);
            }
            case "crown" -> { // three-point crown with band
                // The polygon peaks at both edges and at the centre, with dips at the quarter
                // points. A dark band covers the bottom 18%, with three fixed-colour jewels on it.
                poly(g, new float[] {0, 0, w * 0.25f, cx, w * 0.75f, w, w},
                        new float[] {h, h * 0.2f, h * 0.55f, 0, h * 0.55f, h * 0.2f, h}, color);
                g.fill(0, (int) (h * 0.82f), w, h, dk);
                for (float jx : new float[] {w * 0.22f, cx, w * 0.78f})
                    g.fill((int) jx - 1, (int) (h * 0.86f), (int) jx + 2, (int) (h * 0.95f), 0xFFE5534B);
            }
        }
    }

    static {
        // ---- animated particle sequences ----
        seq("explosion", 16, 32, 16, 40, 0, false);
        // The arguments are texture name, frame count, square tile size, frames per second,
        // display size, default tint (0 keeps the texture's own colours) and reverse playback.
        seq("sonic_boom", 16, 32, 20, 40, 0, false);
        seq("big_smoke", 12, 16, 10, 32, 0, false);
        seq("sweep", 8, 32, 16, 40, 0, false);
        seq("gust", 12, 32, 14, 40, 0, false);
        seq("small_gust", 7, 8, 12, 24, 0, false);
        seq("soul", 11, 16, 10, 28, 0, false);
        seq("sculk_soul", 11, 16, 10, 28, 0, false);
        seq("sculk_charge", 7, 16, 10, 28, 0, false);
        seq("spark", 8, 8, 10, 24, 0xFFFFE066, true);
        seq("generic", 8, 8, 8, 24, 0xFFB46CFF, true);
        seq("glitter", 8, 8, 10, 24, 0xFFFFD27F, false);
        seq("effect", 8, 8, 10, 24, 0xFF7FD0FF, true);
        seq("spell", 8, 8, 10, 24, 0xFFFF7FD8, true);
        seq("bubble_pop", 5, 16, 8, 24, 0, false);
        seq("splash", 4, 8, 8, 24, 0, false);
        seq("goldheart", 3, 8, 6, 24, 0, false);
        seq("trial_spawner_detection", 5, 8, 8, 24, 0, false);
        seq("trial_spawner_detection_ominous", 5, 8, 8, 24, 0, false);
        // Registered directly because its pattern takes %s. draw replaces the frame number with a
        // RUNES letter, giving 26 frames at 4 fps.
        ALL.put("mc_runes", new Art("mc_runes", "anim", SEQ, "textures/particle/sga_%s.png",
                26, 8, 8, 4, 20, 20, 0xFFB98CFF, false));

        // ---- procedural particle effects (preview boxes 64x48) ----
        for (String k : new String[] {"sparkles", "rays", "embers", "snow", "confetti", "shine", "aura",
                "hearts", "bubbles", "rain", "fireflies", "starfield", "coins", "magic_circle",
                "lightning", "glow", "orbit", "fire"})
            fx("fx", "fx_" + k, 64, 48,
                    switch (k) {
                        // Calling fx with category "fx" gives kind FX, and draw strips the "fx_"
                        // prefix to find the effect case. Names with no colour case get white.
                        case "sparkles", "coins", "starfield" -> 0xFFFFE066;
                        case "glow", "rays", "shine" -> 0xFFFFF2B0;
                        case "embers", "fire" -> 0xFFFF8A2A;
                        case "aura", "magic_circle" -> 0xFFB46CFF;
                        case "rain" -> 0xFF7FB8FF;
                        case "fireflies" -> 0xFFD8FF6A;
                        case "lightning" -> 0xFFCFE8FF;
                        case "orbit" -> 0xFF3DE0FF;
                        default -> 0xFFFFFFFF;
                    });

        // ---- static ornaments ----
        for (String k : new String[] {"ribbon", "divider", "corners", "frame2", "star", "rosette", "heart",
                "arrow", "tag", "bubble", "circle", "ring", "diamond", "scroll", "shield", "sun", "crown",
                "coin", "banner", "flag"}) {
            // The wide shapes get their own boxes, and the rest default to 32x32. shield differs
            // only in height, at 36.
            int w = switch (k) { case "ribbon" -> 120; case "divider" -> 140; case "corners" -> 120;
                case "frame2" -> 120; case "scroll" -> 120; case "banner" -> 120; case "tag" -> 60; case "bubble" -> 60; case "arrow" -> 60; default -> 32; };
            int h = switch (k) { case "ribbon" -> 24; case "divider" -> 10; case "corners" -> 80;
                case "frame2" -> 80; case "scroll" -> 60; case "banner" -> 30; case "tag" -> 26; case "bubble" -> 26; case "arrow" -> 20; case "shield" -> 36; default -> 32; };
            // Category "deco" makes fx register kind DECO. draw removes the five-character "deco_"
            // prefix to reach the ornament case.
            fx("deco", "deco_" + k, w, h,
                    switch (k) {
                        case "heart", "flag" -> 0xFFE5534B;
                        case "scroll" -> 0xFFE8D7A8;
                        case "bubble" -> 0xFFF4F4F4;
                        case "shield" -> 0xFF5B7BD6;
                        case "tag" -> 0xFF4FB86B;
                        default -> 0xFFE8C66A;
                    });
        }

        // ---- vanilla particle textures (color = intrinsic, 0) ----
        for (String t : new String[] {"heart", "angry", "note", "flame", "soul_fire_flame", "lava",
                "critical_hit", "enchanted_hit", "damage", "glint", "glow", "flash", "bubble", "nautilus",
                "shriek", "infested", "vault_connection", "ominous_spawning", "drip_hang"}) {
            // Most particle textures are 8x8. The three named exceptions use their own square
            // size. All of them display at 24 pixels with their own colours.
            int s = t.equals("flash") ? 32 : t.equals("shriek") ? 13 : t.equals("ominous_spawning") ? 16 : 8;
            tex("particle", "mc_p_" + t, "textures/particle/" + t + ".png", s, s, 24, 0);
        }
        // ---- vanilla mob-effect icons ----
        for (String t : new String[] {"speed", "slowness", "haste", "mining_fatigue", "strength",
                "instant_health", "instant_damage", "jump_boost", "nausea", "regeneration", "resistance",
                "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision", "hunger",
                "weakness", "poison", "wither", "health_boost", "absorption", "saturation", "glowing",
                "levitation", "luck", "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness", "trial_omen", "raid_omen", "wind_charged", "weaving", "oozing", "infested"})
            tex("effect", "mc_e_" + t, "textures/mob_effect/" + t + ".png", 18, 18, 18, 0);

        // ---- vanilla UI sprites (HUD / widgets / containers / frames) ----
        sprite("ui_heart", "hud/heart/full", 9, 9);
        // Each path is a sprite name resolved under the default namespace in draw. The size
        // becomes both the texture size and the default display size.
        sprite("ui_heart_gold", "hud/heart/absorbing_full", 9, 9);
        sprite("ui_heart_frozen", "hud/heart/frozen_full", 9, 9);
        sprite("ui_heart_poison", "hud/heart/poisoned_full", 9, 9);
        sprite("ui_heart_wither", "hud/heart/withered_full", 9, 9);
        sprite("ui_heart_empty", "hud/heart/container", 9, 9);
        sprite("ui_food", "hud/food_full", 9, 9);
        sprite("ui_armor", "hud/armor_full", 9, 9);
        sprite("ui_air", "hud/air", 9, 9);
        sprite("ui_frame_task", "advancements/task_frame_obtained", 26, 26);
        sprite("ui_frame_goal", "advancements/goal_frame_obtained", 26, 26);
        sprite("ui_frame_challenge", "advancements/challenge_frame_obtained", 26, 26);
        sprite("ui_frame_task_off", "advancements/task_frame_unobtained", 26, 26);
        sprite("ui_title_box", "advancements/title_box", 160, 26);
        sprite("ui_toast", "toast/advancement", 160, 32);
        sprite("ui_toast_recipe", "toast/recipe", 160, 32);
        sprite("ui_toast_system", "toast/system", 160, 32);
        sprite("ui_popup", "popup/background", 160, 34);
        sprite("ui_button", "widget/button", 100, 20);
        sprite("ui_button_hot", "widget/button_highlighted", 100, 20);
        sprite("ui_slot", "widget/slot_frame", 18, 18);
        sprite("ui_trade_arrow", "container/villager/trade_arrow", 10, 9);
        sprite("ui_out_of_stock", "container/villager/out_of_stock", 28, 21);
        sprite("ui_xp_bar", "container/villager/experience_bar_current", 102, 5);
        sprite("ui_confirm", "container/beacon/confirm", 18, 18);
        sprite("ui_cancel", "container/beacon/cancel", 18, 18);
        sprite("ui_ench_1", "container/enchanting_table/level_1", 16, 16);
        sprite("ui_ench_2", "container/enchanting_table/level_2", 16, 16);
        sprite("ui_ench_3", "container/enchanting_table/level_3", 16, 16);
        sprite("ui_checkmark", "icon/checkmark", 9, 8);
        sprite("ui_info", "icon/info", 20, 20);
        sprite("ui_news", "icon/news", 20, 20);
        sprite("ui_search", "icon/search", 12, 12);
        sprite("ui_cross", "widget/cross_button", 14, 14);
        sprite("ui_page_next", "widget/page_forward", 23, 13);
        sprite("ui_page_back", "widget/page_backward", 23, 13);
        sprite("ui_stat_crafted", "statistics/item_crafted", 18, 18);
        sprite("ui_stat_mined", "statistics/block_mined", 18, 18);
    }
}
