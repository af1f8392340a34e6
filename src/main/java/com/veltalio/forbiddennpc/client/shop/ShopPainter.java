package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.screen.Panel;
import com.veltalio.forbiddennpc.client.theme.PackGui;
import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Renders a {@link ShopDesign}: the window background, every element on the current page,
 * and the clickable {@link Btn}s the screen hit-tests against.
 *
 * <p>Everything is drawn in design space (0,0 = top-left of the view); the window is placed
 * at screen origin {@code (ox, oy)}.</p>
 */
public final class ShopPainter {

    /** Per-slot trade data the painter needs from a screen. */
    public record View(int index, ItemStack a, ItemStack b, ItemStack r,
                       Component note, Component pill, int pillBg, boolean can, boolean order,
                       boolean hasA, boolean hasB) {}

    /** Design→screen transform for one painted element: {@code scr = (ex,ey) + offset + local*s}, rotated about the centre. */
    public record Xf(float ex, float ey, float w, float h, float rot, float s, float offX, float offY) {
        /** Screen → element-local pixels, honouring rotation + fit (inverse of the paint transform). */
        public float[] toLocal(double mx, double my) {
            // Inverse of the paint transform: move the point relative to the element centre,
            // rotate it by -rot, then undo the fit offset and scale. Example: rot 0, s 2, offX 10,
            // and a point 30px right of ex gives (30 - 10) / 2 = 10 local px.
            double dx = mx - ex - w / 2.0f, dy = my - ey - h / 2.0f;
            double a = Math.toRadians(-rot);
            double rx = dx * Math.cos(a) - dy * Math.sin(a);
            double ry = dx * Math.sin(a) + dy * Math.cos(a);
            // Rotation is undone before offX/offY and s, because painting applies the fit inside
            // the rotated frame.
            return new float[] { (float) ((rx + w / 2.0f - offX) / s), (float) ((ry + h / 2.0f - offY) / s) };
        }
    }

    /** A clickable area reported back to the screen: element-local rect + its on-screen transform. */
    public record Btn(float x0, float y0, float x1, float y1, int index, Xf xf) {
        /** True if {@code (mx,my)} falls inside this button (mapped through the element transform). */
        public boolean hit(double mx, double my) {
            float[] l = xf.toLocal(mx, my);
            // Half-open on both axes, so buttons sharing an edge never both report a hit.
            return l[0] >= x0 && l[0] < x1 && l[1] >= y0 && l[1] < y1;
        }
        /** Screen-space centre of the button. */
        public float[] center() {
            float ccx = (x0 + x1) / 2.0f, ccy = (y0 + y1) / 2.0f;
            // Forward transform, mirroring toLocal: local centre → fitted content → offset from
            // the element centre, which is then rotated by +rot about that centre.
            float ex2 = ccx * xf.s + xf.offX - xf.w / 2.0f, ey2 = ccy * xf.s + xf.offY - xf.h / 2.0f;
            double a = Math.toRadians(xf.rot);
            return new float[] { (float) (xf.ex + xf.w / 2.0f + ex2 * Math.cos(a) - ey2 * Math.sin(a)),
                    (float) (xf.ey + xf.h / 2.0f + ex2 * Math.sin(a) + ey2 * Math.cos(a)) };
        }
    }

    private ShopPainter() {}

    /** A quest card's live data. */
    public record MissionView(int index, String id, Component title, Component desc, ItemStack icon,
                              int have, int need, String state, ItemStack reward, int xp, boolean daily) {}

    /** Quest cards, keyed by element index. */
    public static Map<Integer, MissionView> missions = Map.of();

    /** Paints dialog text/answer elements; when null the editor shows a placeholder. */
    public static BiConsumer<GuiGraphics, ShopDesign.El> dialogParts;

    /** Set when the mouse is over the button or tile of an order offer. */
    public static boolean hoverOrder;

    /** Hover hint of the element under the cursor this frame, "|"-wrapped + &-coloured; cleared at each paint(). */
    @Nullable public static Component hint;
    /** Whether the editor view animates elements too (the player view always does). */
    public static boolean animate;

    /** Button index that closes the shop. */
    public static final int CLOSE_INDEX = -2;
    /** Tab buttons report {@code TAB_BASE - page}. */
    public static final int TAB_BASE = -100;
    /** Current page; elements on other pages are skipped. */
    public static int page = 1;

    /** Item tooltip if any; otherwise the hovered element's hint, split on '|' and wrapped at 200px. */
    public static void tooltip(GuiGraphics g, Font f, ItemStack tip, int mx, int my) {
        // An item tooltip always wins over the element hint.
        if (!tip.isEmpty()) { g.renderTooltip(f, tip, mx, my); return; }
        if (hint == null) return;
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each '|' segment is parsed on its own, then wrapped at 200px, so one hint line can
        // become several tooltip lines.
        for (String line : hint.getString().split("\\|")) lines.addAll(f.split(TextFx.parse(line), 200));
        g.renderTooltip(f, lines, mx, my);
    }

    // ── geometry primitives ─

    /** Fill a rect with optional r-rounding + a 2-stop gradient (horizontal if {@code gradH},
     *  else vertical) and an optional border ring of {@code bw} px. All in local pixels. */
    public static void shape(GuiGraphics g, float x, float y, int w, int h, int c1, int c2, boolean gradH,
                             int r, int borderC, int bw) {
        int x0 = Math.round(x), y0 = Math.round(y);
        // Zero or negative sizes draw nothing, including no border.
        if (w <= 0 || h <= 0) return;
        // Corner radius is capped at half the shorter side. Example: a 10×30 rect with r 8 draws
        // with r 5.
        r = Math.min(r, Math.min(w, h) / 2);
        // A c2 of 0 or equal to c1 means a flat fill, so pure transparent black can't be a
        // gradient end.
        boolean grad = c2 != 0 && c2 != c1;
        // Fast path: a square flat rect is a single fill. Every other case is drawn one row or
        // column at a time.
        if (r == 0 && !grad) {
            g.fill(x0, y0, x0 + w, y0 + h, c1);
        } else if (gradH && grad) {
            // Horizontal gradient: one column per pixel, each trimmed top and bottom by the corner
            // inset.
            for (int cx = 0; cx < w; cx++) {
                int ins = inset(cx, w, r);
                // Max(1, w - 1) keeps a 1px-wide rect from dividing by zero. The last column gets
                // exactly c2.
                g.fill(x0 + cx, y0 + ins, x0 + cx + 1, y0 + h - ins, lerp(c1, c2, (float) cx / Math.max(1, w - 1)));
            }
        } else {
            for (int cy = 0; cy < h; cy++) {
                int ins = inset(cy, h, r);
                // Vertical gradient or a rounded flat fill: one row per pixel, trimmed left and
                // right by the corner inset.
                int col = grad ? lerp(c1, c2, (float) cy / Math.max(1, h - 1)) : c1;
                g.fill(x0 + ins, y0 + cy, x0 + w - ins, y0 + cy + 1, col);
            }
        }
        // The border goes on last so it sits over the fill. Both a width and a non-zero color are
        // needed.
        if (bw > 0 && borderC != 0) ring(g, x0, y0, w, h, r, borderC, bw);
    }

    /** A rounded border ring {@code bw} px wide. */
    public static void ring(GuiGraphics g, int x0, int y0, int w, int h, int r, int borderC, int bw) {
        // Same radius cap as shape(), so a ring lines up with the fill it surrounds.
        r = Math.min(r, Math.min(w, h) / 2);
        if (r == 0) { // square ring = four bars
            g.fill(x0, y0, x0 + w, y0 + bw, borderC);
            g.fill(x0, y0 + h - bw, x0 + w, y0 + h, borderC);
            g.fill(x0, y0 + bw, x0 + bw, y0 + h - bw, borderC);
            g.fill(x0 + w - bw, y0 + bw, x0 + w, y0 + h - bw, borderC);
            return;
        }
        // Inner edge radius. A border at least as wide as the radius leaves a square inner hole.
        int iBw = Math.max(0, r - bw);
        for (int cy = 0; cy < h; cy++) {
            int ins = inset(cy, h, r);
            // The top and bottom bw rows are solid across the outer curve.
            if (cy < bw || cy >= h - bw) { g.fill(x0 + ins, y0 + cy, x0 + w - ins, y0 + cy + 1, borderC); continue; }
            // Middle rows fill from the outer inset to the inner edge, which is the inner rect (h
            // - 2*bw tall, radius iBw) shifted in by bw.
            int inner = inset(cy - bw, h - 2 * bw, iBw) + bw;
            g.fill(x0 + ins, y0 + cy, x0 + inner, y0 + cy + 1, borderC);
            g.fill(x0 + w - inner, y0 + cy, x0 + w - ins, y0 + cy + 1, borderC);
        }
    }

    /** Inward inset of a rounded rect at row cy for corner radius r (0 = square edge). */
    private static int inset(int cy, int h, int r) {
        if (r <= 0) return 0;
        // Distance into the corner, counted from the straight edge. It is r on the outermost row
        // and 1 on the last curved row. Rows between the corners get 0.
        int dy = cy < r ? r - cy : (cy >= h - r ? cy - (h - r) + 1 : 0);
        if (dy <= 0) return 0;
        // Circle of radius r sampled at the row's centre (dy - 0.5). Example: r 4, top row: dy 4,
        // sqrt(16 - 12.25) ≈ 1.94, so the inset is round(2.06) = 2.
        return (int) Math.round(r - Math.sqrt(Math.max(0, r * r - (dy - 0.5) * (dy - 0.5))));
    }

    /** Linear per-channel ARGB blend, {@code t∈[0,1]}. */
    public static int lerp(int a, int b, float t) {
        // Alpha is read with >>> so a set top bit stays 0..255 and doesn't go negative.
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg2 = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is truncated, not rounded. Example: halfway between 0x00 and 0xFF gives
        // 0x7F.
        return ((int) (aa + (ba - aa) * t) << 24) | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg2 - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    /** Press flash color (RGB) and duration. */
    private static final int FLASH = 0x7CFF9C, FLASH_MS = 350;

    /** Pressed buttons by click time, cleared after the flash — key = slot index for trades,
     *  1000+index for mission cards. */
    public static final Map<Integer, Long> PRESSED = new HashMap<>();

    /** Whether the design being painted uses the resource-pack panel. */
    public static boolean packNow;

    /** An item as a 3D model filling the element box ("block" view draws block items as a tilted block). */
    static void item3d(GuiGraphics g, ItemStack stack, ShopDesign.El e) {
        Minecraft mc = Minecraft.getInstance();
        boolean block = "block".equals(e.view) && stack.getItem() instanceof BlockItem;
        // The clock is wrapped every hour so the float seconds keep sub-second precision. e.spin
        // is degrees per second.
        float spin = e.spin == 0 ? 0f : (Util.getMillis() % 3_600_000L) / 1000f * e.spin;
        float size = Math.min(e.w, e.h);
        PoseStack pose = g.pose();
        // Flush the queued 2D geometry first, so the depth-tested 3D model doesn't draw under or
        // over stale batches.
        g.flush();
        pose.pushPose();
        // Pushed to z 150 so the model sits in front of the element's flat layers.
        pose.translate(e.w / 2f, e.h / 2f, 150);
        float s = size * (block ? 0.6f : 0.95f);
        // The negative y scale flips model space, which is y-up, into GUI space, which is y-down.
        pose.scale(s, -s, s);
        // Block view adds a 30° tilt and a 225° turn so three faces show. pitch, yaw and spin
        // stack on top.
        pose.mulPose(Axis.XP.rotationDegrees((block ? 30 : 0) + e.pitch));
        pose.mulPose(Axis.YP.rotationDegrees((block ? 225 : 0) + e.yaw + spin));
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        try {
            BlockState state = block ? ((BlockItem) stack.getItem()).getBlock().defaultBlockState() : null;
            if (state != null && state.getRenderShape() != RenderShape.INVISIBLE) {
                // Block models span 0..1, so they are shifted to centre on the pivot.
                pose.translate(-0.5f, -0.5f, -0.5f);
                // 0xF000F0 is the packed full block-light/sky-light value, so the model renders
                // fully lit whatever the world lighting.
                mc.getBlockRenderer().renderSingleBlock(state, pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
            } else {
                mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        pose, buffers, mc.level, 0);
            }
            // Flush inside the try so the buffered model is drawn before the pose is popped.
            g.flush();
        } catch (Throwable ignored) {} // a model that fails to render is simply skipped
        // The pose is popped even when rendering threw, keeping the pose stack balanced for the
        // rest of the frame.
        pose.popPose();
    }

    /** Item stack for a registry id, or EMPTY when unknown. */
    public static ItemStack item(String id) {
        // A null id is parsed as "". Unparseable or unregistered ids both give EMPTY.
        ResourceLocation rl = ResourceLocation.tryParse(id == null ? "" : id);
        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) return new ItemStack(BuiltInRegistries.ITEM.get(rl));
        return ItemStack.EMPTY;
    }

    /** Draw a loaded shop image stretched to {@code (w,h)}, tinted by an ARGB color. */
    public static void image(GuiGraphics g, String id, float x, float y, float w, float h, int argb) {
        ShopImages.Img img = ShopImages.get(id);
        // Images that aren't loaded draw nothing. The caller decides on any placeholder.
        if (img == null) return;
        // argb is multiplied into the current shader color, so the tint can also fade the image.
        float a = (argb >>> 24 & 0xFF) / 255f;
        float[] prev = RenderSystem.getShaderColor().clone();
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(prev[0] * ((argb >> 16) & 0xFF) / 255f, prev[1] * ((argb >> 8) & 0xFF) / 255f,
                prev[2] * (argb & 0xFF) / 255f, prev[3] * a);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Scaling the native-size blit stretches it to w×h without changing UVs.
        g.pose().scale(w / img.w(), h / img.h(), 1f);
        g.blit(img.id(), 0, 0, 0f, 0f, img.w(), img.h(), img.w(), img.h());
        g.pose().popPose();
        // The caller's shader color is restored, and blend stays on while that color is translucent.
        RenderSystem.setShaderColor(prev[0], prev[1], prev[2], prev[3]);
        if (prev[3] >= 1f) RenderSystem.disableBlend();
    }

    /** Screen dimming behind the window; true if the design sets its own dim level. */
    public static boolean dim(GuiGraphics g, @Nullable ShopDesign d, int sw, int sh) {
        // A negative dim means "not set" and the caller keeps its own dimming. 0 means explicitly
        // no dim.
        if (d != null && d.dim >= 0) {
            // Only the low byte of dim survives the << 24 and becomes the alpha over a fixed dark
            // color.
            if (d.dim > 0) g.fill(0, 0, sw, sh, d.dim << 24 | 0x0A0C10);
            return true;
        }
        return false;
    }

    /** The window background (with its opacity) and the optional background image on top. */
    public static void window(GuiGraphics g, ShopDesign d, Theme th, int x, int y) {
        if (d.noBg) {
            if (!d.bgImage.isEmpty()) image(g, d.bgImage, x, y, d.w, d.h, d.bgAlpha << 24 | 0xFFFFFF);
            return;
        }
        // The opacity is applied through the shader color, so it covers every layer of the body:
        // shadow, fill, header and border.
        boolean faded = d.bgOpacity < 255;
        if (faded) {
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1, 1, 1, d.bgOpacity / 255f);
        }
        windowBody(g, d, th, x, y);
        // Reset before the background image, which carries its own bgAlpha instead of bgOpacity.
        if (faded) RenderSystem.setShaderColor(1, 1, 1, 1);
        if (!d.bgImage.isEmpty()) image(g, d.bgImage, x, y, d.w, d.h, d.bgAlpha << 24 | 0xFFFFFF);
    }

    /**
     * Exactly one frame style is drawn, picked in order: resource-pack panel, then theme frame,
     * then the design's own shapes.
     */
    private static void windowBody(GuiGraphics g, ShopDesign d, Theme th, int x, int y) {
        if (d.pack) {
            PackGui.panel(g, x, y, d.w, d.h);
        } else if (d.themeFrame) {
            th.frame(g, x, y, d.w, d.h);
        } else {
            // The shadow is offset (2,3) and drawn before the fill so the window covers all but
            // its lower-right edge.
            if (!d.noShadow) shape(g, x + 2, y + 3, d.w, d.h, 0x40000000, 0, false, d.radius, 0, 0);
            shape(g, x, y, d.w, d.h, d.bg, d.bg2, d.gradH, d.radius, 0, 0);
            if (d.header != 0) { // header band, following the rounded top corners
                int hh = Math.min(d.headerH, d.h);
                for (int cy = 0; cy < hh; cy++) {
                    // The inset is measured against the full window height, so only the window's
                    // top corners cut into the band. Its bottom edge stays straight.
                    int ins = inset(cy, d.h, Math.min(d.radius, Math.min(d.w, d.h) / 2));
                    g.fill(x + ins, y + cy, x + d.w - ins, y + cy + 1, d.header);
                }
            }
            if (d.borderW > 0) ring(g, x, y, d.w, d.h, d.radius, d.border, d.borderW);
        }
    }

    /** Transform of an element; fitted trade/mission cards scale their base size into the box, centred. */
    public static Xf xf(ShopDesign.El e, int ox, int oy) {
        float s = 1f, offX = 0f, offY = 0f;
        // Only fitted trade and mission cards scale. Every other element draws 1:1 in its box.
        if (("trade".equals(e.kind) || "mission".equals(e.kind)) && e.fit) {
            // Mission cards always use the "mission" base size. Trades use their style's base
            // size.
            String style = "mission".equals(e.kind) ? "mission" : e.style;
            int bw = ShopDesign.baseW(style), bh = ShopDesign.baseH(style);
            // Uniform fit, centred. Example: base 100×50 in a 200×60 box gives s = min(2, 1.2) =
            // 1.2, offX = (200 - 120) / 2 = 40, offY = 0.
            s = Math.min((float) e.w / bw, (float) e.h / bh);
            offX = (e.w - bw * s) / 2f;
            offY = (e.h - bh * s) / 2f;
        }
        // Xf keeps the raw element box. s/offX/offY apply inside it, about the box centre.
        return new Xf(ox + e.x, oy + e.y, e.w, e.h, e.rot, s, offX, offY);
    }

    /** Discarded buttons of the shadow/outline passes. */
    private static final List<Btn> SHADOW_BTNS = new ArrayList<>();

    /** Item tooltip reported by body() this frame. */
    private static ItemStack bodyTip = ItemStack.EMPTY;
    /**
     * Set by body() when it has already popped the element pose, as the npc model does. paint()
     * must then skip its own pop.
     */
    private static boolean bodySkip;

    /**
     * Paint a design: the window, then every element on the current page.
     *
     * @param ox screen x of the design's top-left
     * @param oy screen y of the design's top-left
     * @param trades per-slot view data (index → View)
     * @param npc the shop's NPC, used by npc and title elements
     * @param title subtitle drawn after the NPC name by title elements
     * @param buttons out-param: every clickable area (element rect + index) for hit-testing
     * @param editor true in the designer: hidden elements show, no hover effects or hints
     * @return the item hovered by the mouse this frame (for the screen to render a tooltip), or EMPTY
     */
    public static ItemStack paint(GuiGraphics gfx, Font font, ShopDesign d, Theme th,
                                  int ox, int oy, Map<Integer, View> trades, @Nullable NpcEntity npc,
                                  String title, int mouseX, int mouseY,
                                  List<Btn> buttons, boolean editor) {
        // Set before anything is painted so helpers called during this frame see the current
        // design's panel choice.
        packNow = d.pack;
        window(gfx, d, th, ox, oy);
        // Reset before the element loop, so a hint only survives the frame in which its element is
        // hovered.
        hint = null;
        ItemStack tip = ItemStack.EMPTY;
        boolean anim = !editor || animate;
        // Wrapped every hour to keep float precision. All animations in the frame share this one
        // clock.
        float aT = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        for (ShopDesign.El e : d.els) {
            if (e.hidden && !editor) continue;
            if (!d.onPage(e, page)) continue; // a page's buttons only exist on that page
            Xf xf = xf(e, ox, oy); // element box → possibly scaled design → screen
            float[] lc = xf.toLocal(mouseX, mouseY); // one inverse — body + hit test agree by construction
            int lx = Mth.floor(lc[0]), ly = Mth.floor(lc[1]);
            // Hover uses the unfitted box. A fitted card reacts over its whole element rect, not
            // only the scaled content.
            float[] plain = new Xf(xf.ex(), xf.ey(), e.w, e.h, e.rot, 1f, 0f, 0f).toLocal(mouseX, mouseY);
            // Text elements hover only over their drawn text box. Title elements never hover.
            boolean inM = (plain[0] >= 0 && plain[0] < e.w && plain[1] >= 0 && plain[1] < e.h && !"text".equals(e.kind) && !"title".equals(e.kind))
                    || ("text".equals(e.kind) && plain[0] >= 0 && plain[0] < textW(font, e.text, e.scale) && plain[1] >= 0 && plain[1] < textH(e.text, e.scale));
            if (inM && !editor && !e.hint.isEmpty()) hint = Component.literal(e.hint);

            gfx.pose().pushPose();            // element placed at its true, possibly-fractional transform
            gfx.pose().translate(xf.ex(), xf.ey(), 0);
            // Motion runs before the rotation, so animated offsets are in design space and the
            // element turns about its animated centre.
            if (anim) motion(gfx, e, aT, inM && !editor);
            if (e.rot != 0) {
                gfx.pose().translate(e.w / 2f, e.h / 2f, 0);
                gfx.pose().mulPose(Axis.ZP.rotationDegrees(e.rot));
                gfx.pose().translate(-e.w / 2f, -e.h / 2f, 0);
            }
            int fadeA = e.opacity; // element opacity
            boolean isNpc = "npc".equals(e.kind);
            // Screen px per design px, read before the fit scale. It sizes the GPU-path glow,
            // shadow and outline widths.
            float hs = scaleOf(gfx);
            // GPU path for filters / shadow / glow / outline when ElementFx is available
            boolean fx = !isNpc && (e.filtered() || e.shadowC != 0 || e.glowC != 0 || e.outlineC != 0) && ElementFx.ready();
            // without it: shape-following glow ring
            if (!fx && e.glowC != 0) glowRing(gfx, e, xf);
            // drop shadow: the body re-drawn at (shadowD, shadow color, + opacity) BEHIND everything
            if (!fx && e.shadowC != 0 && !isNpc) {
                // The shadow pass reuses the body with -99,-99 mouse coordinates and no inM, so
                // nothing in it hovers or reacts.
                gfx.pose().pushPose();
                gfx.pose().translate(e.shadowD, e.shadowD, 0);
                gfx.pose().translate(xf.offX(), xf.offY(), 0);        // body() below draws in CONTENT space,
                gfx.pose().scale(xf.s(), xf.s(), 1f);                 // so the fit follows here too
                tint(e.shadowC, fadeA);
                body(gfx, font, d, th, e, trades, npc, title, mouseX, mouseY, SHADOW_BTNS, editor, xf, false, -99, -99, aT);
                // Buttons from the shadow pass are thrown away so a click can only hit the real
                // body.
                SHADOW_BTNS.clear(); // shadow draws hit NOTHING
                RenderSystem.setShaderColor(1, 1, 1, 1);
                gfx.pose().popPose();
            }
            // Element opacity is applied through the shader alpha. NPC elements ignore it.
            if (fadeA < 255 && !isNpc) {
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(1f, 1f, 1f, fadeA / 255f);
            }
            // effect UNDER the body — transparent regions of the body show it through
            if (!e.fx.isEmpty() && e.fxBack) effect(gfx, font, e, aT);
            // screen box of the element's visual corners — the masks and materials fit to it
            int[] fxR = isNpc ? null
                    : "text".equals(e.kind) ? screenBox(gfx, textW(font, e.text, e.scale), textH(e.text, e.scale))
                    : "title".equals(e.kind) ? screenBox(gfx, Math.round((font.width(npc != null ? npc.getName().getString() : "NPC") + 8
                            + font.width(TextFx.parse(title))) * e.scale), Math.round(10 * e.scale))
                    : screenBox(gfx, e.w, e.h);
            gfx.pose().translate(xf.offX(), xf.offY(), 0);        // the fit offset
            gfx.pose().scale(xf.s(), xf.s(), 1f);                 // and scale
            bodyTip = ItemStack.EMPTY; // body() reports its item tooltip here
            bodySkip = false;
            // Re-draws the body with no hover and discarded buttons. Outline passes and materials
            // replay it.
            Runnable soloBody = () -> {
                body(gfx, font, d, th, e, trades, npc, title, mouseX, mouseY, SHADOW_BTNS, editor, xf, false, -99, -99, aT);
                SHADOW_BTNS.clear();
            };
            // without the GPU path: outline by drawing the body tinted at 8 one-pixel offsets
            if (!fx && !isNpc && e.outlineC != 0) {
                for (int[] dd : new int[][]{ {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1} }) {
                    gfx.pose().pushPose();
                    // The offset is divided by the fit scale so the outline stays one design pixel
                    // wide after scaling.
                    gfx.pose().translate(dd[0] / xf.s(), dd[1] / xf.s(), 0); // outline px in CONTENT space
                    tint(e.outlineC, fadeA);
                    soloBody.run();
                    gfx.pose().popPose();
                }
                // Restore white while keeping the element's fade for the real body pass.
                RenderSystem.setShaderColor(1, 1, 1, fadeA / 255f);
            }
            // the GPU path: the body renders into ElementFx's buffer and is composited below
            boolean bodyFbo = fx && ElementFx.begin(gfx);
            // Inside the buffer the body draws opaque. The fade is applied once, when the buffer
            // is composited.
            int bodyFade = bodyFbo ? 255 : fadeA;
            if (bodyFbo) RenderSystem.setShaderColor(1, 1, 1, 1);
            // materials that replace the body: nothing is drawn now, the material replays the body
            boolean mated = !isNpc && Mats.replaces(e.mat);
            // An empty scissor rect clips everything. The real body pass still runs, so its
            // buttons, tooltip and bodySkip are still reported.
            if (mated) gfx.enableScissor(0, 0, 0, 0); // draw NOTHING now
            // The only body pass that gets real mouse coordinates and the real button list.
            body(gfx, font, d, th, e, trades, npc, title, mouseX, mouseY, buttons, editor, xf, inM, lx, ly, aT);
            if (mated) {
                gfx.disableScissor();
                Mats.replace(gfx, e, fxR, bodyFade, aT, soloBody);
            }
            // other materials draw over the body
            if (!isNpc && !bodySkip && !e.mat.equals("none")) Mats.over(gfx, e, fxR, bodyFade, aT, soloBody);
            if (bodyFbo) {
                ElementFx.end(gfx);  // FBO → main
                float a = fadeA / 255f;
                // Composite order: glow, shadow, outline, then the body on top. Radii and offsets
                // are scaled to screen px by hs.
                if (e.glowC != 0) ElementFx.draw(fxR, 0, 0, 1, e.glowR * hs, e, e.glowC, a);
                if (e.shadowC != 0) ElementFx.draw(fxR, e.shadowD * hs, e.shadowD * hs, 1, e.shadowBlur * hs, e, e.shadowC, a);
                if (e.outlineC != 0) ElementFx.draw(fxR, 0, 0, 2, e.outlineW * hs, e, e.outlineC, a);
                ElementFx.draw(fxR, 0, 0, 0, 0, e, 0, a); // the body itself
                RenderSystem.setShaderColor(1, 1, 1, a);
            }
            if (!bodyTip.isEmpty()) tip = bodyTip;
            // The pose was already popped by body(), so the element stops here with no over-effect
            // or marker.
            if (bodySkip) { RenderSystem.setShaderColor(1,1,1,1); continue; } // body already closed the element pose
            if (!e.fx.isEmpty() && !e.fxBack) { // effect OVER the body
                gfx.pose().pushPose();
                // Undo the fit so the over-effect covers the whole element box, as the
                // under-effect does.
                gfx.pose().scale(1f / xf.s(), 1f / xf.s(), 1f);
                gfx.pose().translate(-xf.offX(), -xf.offY(), 0);
                effect(gfx, font, e, aT);
                gfx.pose().popPose();
            }
            RenderSystem.setShaderColor(1,1,1,1);
            gfx.pose().popPose(); // ← TRUE element transform closed here
            // hover and glow overlays, drawn outside the animated transform
            if (anim && inM && !editor && (e.hover.equals("bright") || e.hover.equals("glow")))
                overlay(gfx, e, xf, aT);
            if (anim && e.anim.equals("glow")) glow(gfx, e, xf, aT);

            // The editor alone shows hidden elements, dimmed so they read as hidden.
            if (editor && e.hidden) {        // faint hidden marker (never on the player view)
                gfx.pose().pushPose();
                gfx.pose().translate(xf.ex(), xf.ey(), 0);
                if (e.rot != 0) rotAt(gfx, e.w / 2f, e.h / 2f, e.rot);
                gfx.fill(0, 0, e.w, e.h, 0x90101010);
                gfx.pose().popPose();
            }
        }

        // window close ✖, drawn outside the element list in the window's top-right corner
        if (d.closeBtn) {
            int cx = ox + d.w - 16, cy = oy + 4;
            // The built-in close ✖ is a fixed 12×12 box, 16px in from the right edge and 4px down.
            boolean cH = mouseX >= cx && mouseX < cx + 12 && mouseY >= cy && mouseY < cy + 12 && !editor;
            shape(gfx, cx, cy, 12, 12, cH ? 0xFFE5534B : 0x40000000, 0, false, 3, 0, 0);
            gfx.drawString(font, "\u2716", cx + 3, cy + 2, cH ? 0xFFFFFFFF : d.muted, false);
            // -2 is the same value as CLOSE_INDEX. The editor never registers it.
            if (!editor) buttons.add(new Btn(0, 0, 12, 12, CLOSE_INDEX, new Xf(cx, cy, 12, 12, 0, 1f, 0f, 0f))); // -2 = close the shop
        }
        return tip;
    }

    /** One element's own content, in content space. */
    private static void body(GuiGraphics g, Font font, ShopDesign d, Theme th, ShopDesign.El e,
                             Map<Integer, View> trades, @Nullable NpcEntity npc, String title, int mouseX, int mouseY,
                             List<Btn> buttons, boolean editor, Xf xf, boolean inM, int lx, int ly, float aT) {
        switch (e.kind) {
            // A box with the shadow flag and no border of its own gets a 1px border in the
            // design's border color.
            case "box" -> shape(g, 0, 0, e.w, e.h, e.color, e.color2, e.gradH, e.radius,
                    e.borderC != 0 ? e.borderC : e.shadow ? d.border : 0,
                    e.borderW > 0 ? e.borderW : e.shadow ? 1 : 0);
            case "text" -> text(g, font, e.text, 0, 0, e.scale, e.color, e.shadow, e.align);
            case "badge" -> {
                int bg = e.color2 != 0 ? e.color2 : d.accent;
                shape(g, 0, 0, e.w, e.h, bg, 0, false, e.radius > 0 ? e.radius : e.h / 2, e.borderC, e.borderW);
                g.pose().pushPose();
                // Text shrinks to fit the badge. Example: a 12px-high badge caps the scale at (12
                // - 2) / 9 ≈ 1.11, and the floor is 0.5.
                float s = Math.min(e.scale, Math.max(0.5f, (e.h - 2) / 9f)); // text shrinks to the badge height
                MutableComponent t = TextFx.parse(e.text);
                g.pose().translate(e.w / 2f, e.h / 2f, 0);
                g.pose().scale(s, s, 1f);
                // Centred on the badge. -4 puts the 8px glyph row around the centre line.
                g.drawString(font, t, -font.width(t) / 2, -4, e.color, e.shadow);
                g.pose().popPose();
            }
            case "wallet" -> { // how many of the item the player carries
                ItemStack coin = item(e.id);
                int count = 0;
                LocalPlayer player = Minecraft.getInstance().player;
                // With no player or an unknown item the count shown is 0.
                if (player != null && !coin.isEmpty()) count = player.getInventory().countItem(coin.getItem());
                if (e.color2 != 0) shape(g, 0, 0, e.w, e.h, e.color2, 0, false, e.radius, e.borderC, e.borderW);
                int iy = (e.h - 16) / 2;
                if (!coin.isEmpty()) g.renderItem(coin, 3, iy);
                // '&' is swapped for '§' directly, so this label takes plain formatting codes
                // without TextFx.
                g.drawString(font, Component.literal((e.text.isEmpty() ? "" : e.text.replace('&', '\u00a7') + " ") + count),
                        22, (e.h - 8) / 2, e.color, e.shadow);
                if (inM && !editor && e.tip && !coin.isEmpty()) bodyTip = coin;
            }
            case "art" -> {
                ShopArt.Art art = ShopArt.get(e.id);
                // The last argument is a seed from the element position, so identical art in
                // different places doesn't animate in sync.
                if (art != null) ShopArt.draw(g, font, art, e.w, e.h, e.color, e.scale, e.count, aT, e.x * 31 + e.y * 17);
                else if (editor) g.fill(0, 0, e.w, e.h, 0x40FF0000);
            }
            case "tab" -> {
                boolean active = e.index == page;
                boolean hot = inM && !editor;
                int bg = active ? (e.color2 != 0 ? e.color2 : d.accent) : (e.cardColor != 0 ? e.cardColor : d.card);
                shape(g, 0, 0, e.w, e.h, hot && !active ? brighter(bg) : bg, 0, false, e.radius, e.borderC, e.borderW);
                label(g, font, e.text.isEmpty() ? Component.literal(String.valueOf(e.index)) : TextFx.parse(e.text),
                        2, e.w - 2, (e.h - 8) / 2, active ? 0xFFFFFFFF : e.color, true);
                // Tab buttons are negative and below TAB_BASE. Example: page 3 reports -103.
                buttons.add(new Btn(0, 0, e.w, e.h, TAB_BASE - e.index, xf));
            }
            case "close" -> {
                boolean hot = inM && !editor;
                int bg = e.color2 != 0 ? e.color2 : 0x40000000;
                // Forcing alpha bits on makes a translucent background more visible on hover
                // before it is brightened.
                shape(g, 0, 0, e.w, e.h, hot ? brighter(bg | 0x60000000) : bg, 0, false, e.radius, e.borderC, e.borderW);
                label(g, font, e.text.isEmpty() ? Component.literal("\u2716") : TextFx.parse(e.text),
                        1, e.w - 1, (e.h - 8) / 2, hot ? 0xFFFFFFFF : e.color, true);
                if (!editor) buttons.add(new Btn(0, 0, e.w, e.h, CLOSE_INDEX, xf));
            }
            case "image" -> {
                if (ShopImages.get(e.id) != null) {
                    image(g, e.id, 0, 0, e.w, e.h, e.color);
                } else if (editor) {
                    Panel.outline(g, 0, 0, e.w, e.h, 0x80FF5555);
                    g.drawString(font, "png?", 2, 2, 0xFFFF5555, false);
                }
            }
            case "item" -> {
                ItemStack stack = item(e.id);
                if (stack.isEmpty()) {
                    if (editor) Panel.outline(g, 0, 0, e.w, e.h, 0x80FF5555);
                } else {
                    // The icon scale follows the shorter side, never below 0.25. Example: a 48×32
                    // box scales by 2.
                    float s = Math.max(0.25f, Math.min(e.w, e.h) / 16f);
                    // Every view except "icon" draws the 3D model. The count overlay below still
                    // uses the icon layout.
                    if (!"icon".equals(e.view)) item3d(g, stack, e);
                    g.pose().pushPose();
                    g.pose().translate((e.w - 16f * s) / 2f, (e.h - 16f * s) / 2f, 0);
                    g.pose().scale(s, s, 1f);
                    if ("icon".equals(e.view)) g.renderItem(stack, 0, 0);
                    if (e.count > 1) {
                        // Count text at z 200 stays in front of the item model.
                        g.pose().translate(0, 0, 200);
                        String n = String.valueOf(e.count);
                        g.drawString(font, n, 17 - font.width(n), 9, 0xFFFFFFFF, true);
                    }
                    g.pose().popPose();
                    // The tooltip uses the floored local coords, which are -99 in shadow and
                    // replay passes, so those never report it.
                    if (e.tip && lx >= 0 && lx < e.w && ly >= 0 && ly < e.h && !editor) bodyTip = stack;
                }
            }
            case "npc" -> {
                shape(g, 0, 0, e.w, e.h, e.cardColor != 0 ? e.cardColor : d.card, e.color2, e.gradH, e.radius,
                        e.borderC, e.borderW);
                LivingEntity mob = e.mob.isEmpty() ? npc : MobView.get(e.mob);
                // The model is only drawn when the element is unrotated. Rotated npc elements show
                // just the card.
                if (mob != null && e.rot == 0) {
                    // This closes paint()'s element pose. The model is then placed from the
                    // unfitted screen box in xf.
                    g.pose().popPose(); // the model draws in screen space; paint() skips its own pop
                    // The flag is set only while drawing the shop's own NPC, and cleared straight
                    // after.
                    NpcRenderer.gui = mob == npc;
                    MobView.draw(g, mob, (int) xf.ex() + 2, (int) xf.ey() + 4, (int) xf.ex() + e.w - 2,
                            (int) xf.ey() + e.h - 4, e.look, e.yaw, e.spin, mouseX, mouseY);
                    NpcRenderer.gui = false;
                    bodySkip = true;
                }
            }
            case "title" -> {
                Component name = npc != null ? npc.getName() : Component.literal("NPC");
                g.pose().pushPose();
                g.pose().scale(e.scale, e.scale, 1f);
                g.drawString(font, name, 0, 0, d.text, e.shadow);
                int nw = font.width(name);
                // The subtitle is offset 6px after the name and 1px lower.
                if (!title.isEmpty()) g.drawString(font, TextFx.parse(title), nw + 6, 1, d.muted, e.shadow);
                g.pose().popPose();
            }
            case "mission" -> {
                MissionView mv = missions.get(e.index);
                if (mv == null) {
                    if (editor) {
                        Panel.outline(g, 0, 0, e.w, e.h, 0x80FF5555);
                        g.drawString(font, "?", 3, 3, 0xFFFF5555, false);
                    }
                } else {
                    ItemStack hov = mission(g, font, d, e, mv,
                            e.fit ? ShopDesign.baseW("mission") : e.w, e.fit ? ShopDesign.baseH("mission") : e.h,
                            lx, ly, xf, buttons);
                    if (!hov.isEmpty()) bodyTip = hov;
                }
            }
            case "dtext", "danswers" -> {
                if (dialogParts != null) {
                    dialogParts.accept(g, e);
                } else if (editor) {
                    g.fill(0, 0, e.w, e.h, 0x30FFFFFF);
                    Panel.outline(g, 0, 0, e.w, e.h, e.color);
                    g.drawString(font, Component.translatable("dtext".equals(e.kind) ? "gui.forbiddennpc.designer.dtext"
                            : "gui.forbiddennpc.designer.danswers"), 4, 4, e.color, false);
                }
            }
            case "trade" -> {
                View v = trades.get(e.index);
                if (v == null) {
                    if (editor) {
                        Panel.outline(g, 0, 0, e.w, e.h, 0x80FF5555);
                        g.drawString(font, "?", 3, 3, 0xFFFF5555, false);
                    }
                } else {
                    int w = e.fit ? ShopDesign.baseW(e.style) : e.w;
                    int h = e.fit ? ShopDesign.baseH(e.style) : e.h;
                    // Unknown or empty styles fall back to the full card.
                    ItemStack hov = switch (e.style) {
                        case "row" -> row(g, font, d, e, v, w, h, lx, ly, xf, buttons);
                        case "icon" -> icon(g, font, d, e, v, w, h, lx, ly, xf, buttons);
                        case "tile" -> tile(g, font, d, e, v, w, h, lx, ly, xf, buttons);
                        case "banner" -> banner(g, font, d, e, v, w, h, lx, ly, xf, buttons);
                        default -> card(g, font, d, e, v, w, h, lx, ly, xf, buttons);
                    };
                    // The badge uses the layout width, so it sits at the card's own corner even
                    // when fitted.
                    badge(g, font, d, e, w);
                    if (!hov.isEmpty()) bodyTip = hov;
                }
            }
            default -> {
                if (ShopDesign.stallKind(e.kind)) {
                    ItemStack hov = StallParts.draw(g, font, d, e, lx, ly, xf, buttons, editor);
                    if (!hov.isEmpty()) bodyTip = hov;
                }
            }
        }
    }

    /** Current x scale of the pose matrix: length of its first column (m00 = column0 row0, m01 = column0 row1). */
    private static float scaleOf(GuiGraphics g) {
        Matrix4f m = g.pose().last().pose();
        return (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
    }

    // ── GPU path helpers (everything below runs in the element's CONTENT space) ───

    /** Screen-space axis-aligned box around content {@code (cw,ch)} under the CURRENT pose
     *  (rotation-proof), padded by 2px. */
    private static int[] screenBox(GuiGraphics g, int cw, int ch) {
        Matrix4f m = g.pose().last().pose();
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int[] c : new int[][]{ {0, 0}, {cw, 0}, {0, ch}, {cw, ch} }) {
            Vector4f p = m.transform(new Vector4f(c[0], c[1], 0, 1));
            x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y); x1 = Math.max(x1, p.x); y1 = Math.max(y1, p.y);
        }
        // Floored and ceiled outward, plus 2px, so antialiased edges stay inside the box.
        return new int[]{ Mth.floor(x0) - 2, Mth.floor(y0) - 2, Mth.ceil(x1) + 2, Mth.ceil(y1) + 2 };
    }

    private static void tint(int argb, int fadeA) {
        // The tint alpha is scaled by the element opacity. Example: tint alpha 0x80 at fade 128
        // gives about 0.25.
        float a = (argb >>> 24) / 255f * (fadeA / 255f);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, a);
    }

    /** Glow without the GPU path: concentric rounded rings fading outward. */
    private static void glowRing(GuiGraphics gfx, ShopDesign.El e, Xf xf) {
        int[] b = {0, 0, e.w, e.h};
        int ga = e.glowC >>> 24, c = e.glowC & 0xFFFFFF;
        // Outermost ring first, so the nearer, stronger rings are drawn over it.
        for (int k = e.glowR; k >= 1; k--) {
            float near = 1f - (k - 1f) / e.glowR;          // outer rings fainter
            // Brightest at k 1. The divisor thins wide glows. Example: glowR 6 and glow alpha 255
            // gives k 1 alpha 70 and k 6 alpha 11.
            int alpha = (int) (ga * 0.55f * near / Math.max(1f, e.glowR / 3f));
            // Each ring grows k px on every side, and its radius grows by k so the corners stay
            // concentric.
            if (alpha > 0) shape(gfx, b[0] - k, b[1] - k, b[2] + k * 2, b[3] + k * 2, (alpha << 24) | c, 0, false, e.radius + k, 0, 0);
        }
    }

    /** The element's {@link ShopArt} effect, drawn over the body rect grown by {@code fxPad}. */
    private static void effect(GuiGraphics g, Font f, ShopDesign.El e, float aT) {
        ShopArt.Art a = ShopArt.get(e.fx);
        if (a == null) return;
        // Padding can be negative. The size is clamped to at least 1px.
        int pad = e.fxPad;
        g.pose().pushPose();
        g.pose().translate(-pad, -pad, 0);
        // The seed differs from the art element's seed, so an effect and an art element at the
        // same spot don't move in lockstep.
        ShopArt.draw(g, f, a, Math.max(1, e.w + pad * 2), Math.max(1, e.h + pad * 2), e.fxColor, e.fxSpeed, e.fxCount, aT, e.x * 13 + e.y * 7 + 5);
        g.pose().popPose();
    }

    // ── animation + hover FX ────────

    /** MOVEMENT pass: bob/float/shake/pulse/spin/sway animate the whole element. Phase is
     *  seeded by position so a row doesn't bob in lockstep; pulse scales about the centre,
     *  spin/sway rotate about it. Hovered elements may also lift or grow. */
    private static void motion(GuiGraphics g, ShopDesign.El e, float aT, boolean hover) {
        // The phase is kept within about 2π. Neighbouring elements get different phases, so a row
        // doesn't bob in lockstep.
        float ph = (e.x * 0.37f + e.y * 0.23f) % 6.28f, cx = e.w / 2f, cy = e.h / 2f;
        float amp = e.animAmp, t = aT * e.animSpeed;
        switch (e.anim) {
            case "bob" -> g.pose().translate(0, Mth.sin(t * 3f + ph) * 2f * amp, 0);
            case "float" -> g.pose().translate(Mth.sin(t * 0.9f + ph) * 1.5f * amp, Mth.sin(t * 1.3f + ph) * 3f * amp, 0);
            // Shakes only during a short window of each 2.5 time-unit cycle. The jitter uses the
            // raw clock, so it doesn't depend on animSpeed.
            case "shake" -> { if (((t + ph) % 2.5f) < 0.35f) g.pose().translate(Mth.sin(aT * 60f) * 1.5f * amp, 0, 0); }
            case "pulse" -> scaleAt(g, cx, cy, 1f + 0.06f * amp * Mth.sin(t * 4f + ph));
            // Spins at 90° per second times animSpeed. The phase shifts the starting angle.
            case "spin" -> rotAt(g, cx, cy, (t * 90f + ph * 57f) % 360f);
            case "sway" -> rotAt(g, cx, cy, Mth.sin(t * 2f + ph) * 7f * amp);
        }
        // Hover effects apply only after motion, so a hovered element lifts from its animated
        // position.
        if (!hover) return;
        switch (e.hover) {
            case "lift" -> g.pose().translate(0, -2.5f, 0);
            case "grow" -> scaleAt(g, cx, cy, 1.07f);
        }
    }

    /**
     * Scales about (cx, cy) rather than the top-left corner.
     */
    private static void scaleAt(GuiGraphics g, float cx, float cy, float f) {
        g.pose().translate(cx, cy, 0);
        g.pose().scale(f, f, 1f);
        g.pose().translate(-cx, -cy, 0);
    }

    private static void rotAt(GuiGraphics g, float cx, float cy, float deg) {
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(deg));
        g.pose().translate(-cx, -cy, 0);
    }

    /** Hover overlay: a light wash ("bright") or a pulsing white ring ("glow"). */
    private static void overlay(GuiGraphics g, ShopDesign.El e, Xf xf, float aT) {
        g.pose().pushPose();
        g.pose().translate(xf.ex(), xf.ey(), 0);
        if (e.rot != 0) rotAt(g, e.w / 2f, e.h / 2f, e.rot);
        if (e.hover.equals("bright")) {
            shape(g, 0, 0, e.w, e.h, 0x22FFFFFF, 0, false, e.radius, 0, 0);
        } else {
            // The ring alpha swings from 40 to 240. The ring sits 1px outside the element.
            ring(g, -1, -1, e.w + 2, e.h + 2, e.radius + 1, 0xFFFFFF | ((int) (140 + 100 * Mth.sin(aT * 6f))) << 24, 1);
        }
        g.pose().popPose();
    }

    /** The "glow" animation: a breathing 2px ring around the element, in its text or border color. */
    private static void glow(GuiGraphics g, ShopDesign.El e, Xf xf, float aT) {
        // Alpha breathes from 0 to 120, so the ring fades out completely at the bottom of each
        // cycle.
        int alpha = (int) (60 + 60 * Mth.sin(aT * 3f));
        // Text glows in its own color. Other elements use their border color, or white when there
        // is none. Alpha is replaced.
        int c = (e.kind.equals("text") ? e.color : e.borderC != 0 ? e.borderC : 0xFFFFFFFF) & 0xFFFFFF;
        g.pose().pushPose();
        g.pose().translate(xf.ex(), xf.ey(), 0);
        if (e.rot != 0) rotAt(g, e.w / 2f, e.h / 2f, e.rot);
        ring(g, -2, -2, e.w + 4, e.h + 4, e.radius + 2, (alpha << 24) | c, 2);
        g.pose().popPose();
    }

    // ── notification badge on the corner (number / text) ─────────────────

    private static void badge(GuiGraphics gfx, Font font, ShopDesign d, ShopDesign.El b, int w) {
        if (b.badge.isEmpty()) return;
        Component t = TextFx.parse(b.badge);
        // The pill hangs 3px past the right edge and 4px above the top, like a notification dot.
        int tw = font.width(t) + 8, x = w - tw + 3, y = -4;
        shape(gfx, x, y, tw, 12, b.badgeColor != 0 ? b.badgeColor : 0xFFE5534B, 0, false, 6, 0, 0);
        gfx.pose().pushPose();
        // z 150 keeps the badge text in front of item icons drawn on the card.
        gfx.pose().translate(0, 0, 150);
        gfx.drawString(font, t, x + 4, y + 2, 0xFFFFFFFF, true);
        gfx.pose().popPose();
    }

    // ── element drawing ───────────────────────────────────────────

    /** Left-aligned {@link #text(GuiGraphics, Font, String, int, int, float, int, boolean, String)}. */
    public static void text(GuiGraphics gfx, Font font, String raw, int x, int y, float scale, int color, boolean shadow) {
        text(gfx, font, raw, x, y, scale, color, shadow, "left");
    }

    /** Multi-line text: '|' separates lines (each line is parsed on its own, so
     *  \u00a7-codes never cross a line). Lines align ("left"/"center"/"right") within the
     *  widest line, 10px apart, scaled about {@code (x,y)}. */
    public static void text(GuiGraphics gfx, Font font, String raw, int x, int y, float scale, int color, boolean shadow,
                            String align) {
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        gfx.pose().scale(scale, scale, 1f);
        int ly = 0, longest = 0;
        // A limit of -1 keeps trailing empty lines. Example: "a|" is two lines, and the second one
        // is blank but still takes 10px.
        String[] lines = raw.split("\\|", -1);
        for (String ln : lines) longest = Math.max(longest, font.width(TextFx.parse(ln)));
        for (String ln : lines) {
            Component t = TextFx.parse(ln);
            // Lines align within the widest line, not within the element width.
            gfx.drawString(font, t, align.equals("center") ? (longest - font.width(t)) / 2
                    : align.equals("right") ? longest - font.width(t) : 0, ly, color, shadow);
            ly += 10;
        }
        gfx.pose().popPose();
    }

    /** Visual box of a text element (widest line × scale, line count × 10 × scale) — hit-testing
     *  and the effect boxes stay aligned with what actually draws. */
    public static int textW(Font font, String raw, float scale) {
        int w = 0;
        for (String ln : raw.split("\\|", -1)) w = Math.max(w, font.width(TextFx.parse(ln)));
        // At least 8px, so an empty text element can still be grabbed and hovered.
        return Math.max(8, (int) (w * scale));
    }

    public static int textH(String raw, float scale) {
        // One line at scale 1 gives 9px: 10px spacing minus the gap below the last line. The
        // minimum is 8.
        return Math.max(8, (int) (raw.split("\\|", -1).length * 10 * scale) - 1);
    }

    /** Fit a label to its element box (ellipsis): the ONE text rule every element obeys, so
     *  a name/price can never spill outside the card and overlap a neighbour. */
    private static void label(GuiGraphics g, Font font, Component c, int x0, int x1, int y, int color, boolean centered) {
        int mw = x1 - x0;
        String plain = c.getString();
        // A cut label is rebuilt from the plain string, so it loses its styling. The 4px reserve
        // leaves room for the ellipsis.
        Component fit = font.width(c) <= mw ? c : Component.literal(font.plainSubstrByWidth(plain, mw - 4) + "…");
        g.drawString(font, fit, centered ? x0 + (mw - font.width(fit)) / 2 : x0, y, color, false);
    }

    /** Point-in-box test for our own hit areas. */
    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Half-open box, matching Btn.hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Whether the card's {@code parts} bitmask enables {@code part}. */
    private static boolean has(ShopDesign.El el, int part) {
        return (el.parts & part) != 0;
    }

    /** The card's big item — {@code scale} × vanilla 16px. Returns the item when the mouse
     *  is over it, else EMPTY to let callers OR in other areas. */
    private static ItemStack big(GuiGraphics g, Font f, ItemStack s, int ix, int iy, float scale, int mx, int my) {
        if (s.isEmpty()) return ItemStack.EMPTY;
        g.pose().pushPose();
        g.pose().translate(ix, iy, 0);
        g.pose().scale(scale, scale, 1f);
        g.renderItem(s, 0, 0);
        g.pose().popPose();
        // The hover square is the scaled item size. Example: scale 2.5 gives 40px.
        int sz = (int) (16 * scale);
        if (s.getCount() > 1) { // count drawn unscaled at the item's bottom-right
            String n = String.valueOf(s.getCount());
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            // Drawn unscaled at z 200, so the count stays readable and in front of a big item.
            g.drawString(f, n, ix + sz - f.width(n), iy + sz - 7, 0xFFFFFFFF, true);
            g.pose().popPose();
        }
        return in(mx, my, ix, iy, sz, sz) ? s : ItemStack.EMPTY;
    }

    /** Px width of every present cost (icon 16 + gap 4 + "×count" + 4), for centring… */
    private static int priceW(Font f, View v) {
        int w = 0;
        for (ItemStack cost : new ItemStack[]{v.a, v.b})
            if (!cost.isEmpty()) w += 20 + 4 + f.width("×" + cost.getCount());
        return w;
    }

    /** …and the draw + hover-tracking pass: each present cost, "×count" tinted by whether the
     *  player has enough. */
    private static ItemStack price(GuiGraphics g, Font f, ShopDesign d, View v, int x, int y, int mx, int my) {
        ItemStack hov = ItemStack.EMPTY;
        int cx = x;
        ItemStack[] cs = {v.a, v.b};
        boolean[] ok = {v.hasA, v.hasB};
        for (int k = 0; k < 2; k++) {
            if (cs[k].isEmpty()) continue;
            g.renderItem(cs[k], cx, y);
            if (in(mx, my, cx, y, 16, 16)) hov = cs[k];
            String amt = "×" + cs[k].getCount();
            // A cost the player can't cover is shown in red.
            g.drawString(f, amt, cx + 17, y + 5, ok[k] ? d.text : 0xFFFF6B60, false);
            cx += 20 + f.width(amt) + 4;
        }
        return hov;
    }

    /** The offer pill: color-coded status box + its label, cut to fit. */
    private static void pill(GuiGraphics g, Font f, View v, int x, int y, int w) {
        // The pill is as wide as its text plus 10, but never wider than w.
        int pw = Math.min(f.width(v.pill) + 10, w);
        g.fill(x + 1, y, x + pw - 1, y + 12, v.pillBg);
        // Two overlapping fills cut 1px off each corner, which reads as a slight rounding.
        g.fill(x, y + 1, x + pw, y + 11, v.pillBg);
        label(g, f, v.pill, x + 5, x + pw - 3, y + 2, 0xFFFFFFFF, false);
    }

    /** Buy/order button; it dents and flashes for {@link #FLASH_MS} after a press. */
    private static void button(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                               int x, int y, int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        // Only hover on an affordable offer brightens the button. Order offers set hoverOrder even
        // when not affordable.
        boolean inb = v.can && in(mx, my, x, y, w, h);
        if (in(mx, my, x, y, w, h) && v.order) hoverOrder = true;
        int btnBase = el.btnColor != 0 ? el.btnColor : d.accent;
        Long pressedAt = PRESSED.get(v.index);
        // q runs from 0 at press time to 1 at the end of the flash.
        float q = pressedAt == null ? 0f : (System.currentTimeMillis() - pressedAt) / (float) FLASH_MS;
        // Expired presses are dropped while painting. Only a painted button clears its own entry.
        if (pressedAt != null && q >= 1f) PRESSED.remove(v.index);
        g.pose().pushPose();
        if (q > 0f && q < 1f) {
            // The dent is deepest at mid-flash: scale 0.88 at q 0.5.
            float s = 1f - 0.12f * Mth.sin(q * (float) Math.PI);
            g.pose().translate(x + w / 2f, y + h / 2f, 0);
            g.pose().scale(s, s, 1f);
            g.pose().translate(-(x + w / 2f), -(y + h / 2f), 0);
        }
        int col = !v.can ? 0x50000000 : (inb ? brighter(btnBase) : btnBase);
        g.fill(x + 1, y, x + w - 1, y + h, col);
        g.fill(x, y + 1, x + w, y + h - 1, col);
        if (v.can) g.fill(x + 1, y, x + w - 1, y + 1, 0x30FFFFFF);
        if (q > 0f && q < 1f)
            g.fill(x, y, x + w, y + h, ((int) (0xA0 * (1f - q)) << 24) | FLASH);
        label(g, f, !el.btnText.isEmpty() ? TextFx.parse(el.btnText)
            : Component.translatable(v.order ? "gui.forbiddennpc.shop.order_button" : "gui.forbiddennpc.shop.buy"),
            x + 2, x + w - 2, y + (h - 8) / 2, v.can ? 0xFFFFFFFF : 0xFF808080, true);
        g.pose().popPose();
        // Unaffordable offers draw a button but register no click area.
        if (v.can) buttons.add(new Btn(x, y, x + w, y + h, v.index, xf)); // hit-tested through the element transform
    }

    /** Brighter variant of a color (+30 per channel, alpha kept). */
    public static int brighter(int c) {
        // Example: 0xFF102030 becomes 0xFF2E3E4E. Channels stop at 0xFF.
        return (c & 0xFF000000) | Math.min(255, ((c >> 16) & 0xFF) + 0x1E) << 16
                | Math.min(255, ((c >> 8) & 0xFF) + 0x1E) << 8 | Math.min(255, (c & 0xFF) + 0x1E);
    }

    // ── the big-card style family (fullest set; row/tile use subsets) ─────

    /** Card background: fill color + optional 2-stop gradient + border, brighter when hot. */
    private static void cardBg(GuiGraphics g, ShopDesign.El el, ShopDesign d, int w, int h, boolean hot) {
        // element colors replace d.card; color2 adds the gradient
        int bg = el.cardColor != 0 ? el.cardColor : d.card;
        // The gradient end brightens together with the base, so hot cards keep their gradient.
        shape(g, 0, 0, w, h, hot ? brighter(bg) : bg,
                el.color2 != 0 ? (hot ? brighter(el.color2) : el.color2) : 0, el.gradH, el.radius, el.borderC, el.borderW);
    }

    /** The full card: big item + name + price + pill + button, each only when its part bit is
     *  set (16 item, 1 name, 2 price, 4 pill, 8 button). Returns a hovered item. */
    private static ItemStack card(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                                   int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        cardBg(g, el, d, w, h, in(mx, my, 0, 0, w, h));
        // The 2px top edge shows the accent when affordable, and a faint white otherwise.
        if (el.radius == 0) g.fill(0, 0, w, 2, v.can ? (el.btnColor != 0 ? el.btnColor : d.accent) : 0x40FFFFFF); // sharp cards keep an accent edge
        ItemStack hov = ItemStack.EMPTY;
        int cy = 5;                                   // content flows from the top; disabled parts don't steal space
        if (has(el, ShopDesign.PART_ICON)) {
            // big item: as large as fits 8px margins above a 58px tail, scale clamped to 1..2.5
            float scale = Math.max(1f, Math.min(2.5f, Math.min((w - 8) / 16f, (h - 58) / 16f)));
            int sz = (int) (16 * scale);
            hov = big(g, f, v.r, (w - sz) / 2, 5, scale, mx, my);
            cy = 7 + sz;
        }
        if (has(el, ShopDesign.PART_NAME)) {                             // name: 1 line (fit/ellipsis, every element's rule)
            label(g, f, v.r.getHoverName(), 3, w - 3, cy + 1, el.nameColor != 0 ? el.nameColor : d.text, true);
            cy += 11;
        }
        if (has(el, ShopDesign.PART_PRICE)) {
            ItemStack p = price(g, f, d, v, Math.max(3, (w - priceW(f, v)) / 2), cy, mx, my);
            if (!p.isEmpty()) hov = p;
            cy += 18;
        }
        // The pill is drawn only if it fits above the 15px button strip.
        if (has(el, ShopDesign.PART_PILL) && cy + 12 <= h - 15) pill(g, f, v, (w - Math.min(f.width(v.pill) + 10, w - 6)) / 2, cy, w - 6);
        if (has(el, ShopDesign.PART_BUTTON)) button(g, f, d, el, v, 4, h - 15, w - 8, 12, mx, my, xf, buttons);
        else if (v.can) buttons.add(new Btn(0, 0, w, h, v.index, xf));                      // no button part → the card is the click target
        return hov;
    }

    /** Horizontal row: small item + name/note + pill + button to the right. */
    private static ItemStack row(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                                  int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        cardBg(g, el, d, w, h, in(mx, my, 0, 0, w, h));
        if (el.radius == 0) g.fill(0, 0, 2, h, v.can ? (el.btnColor != 0 ? el.btnColor : d.accent) : 0x40FFFFFF);
        ItemStack hov = ItemStack.EMPTY;
        int left = 8;
        if (has(el, ShopDesign.PART_ICON)) {                            // small item 16→32, vertically centered
            // The item scales between 1 and 2 with the row height. Example: h 40 gives 2, a 32px
            // item, and text from x 44.
            float s = Math.max(1f, Math.min(2f, (h - 8) / 16f));
            int sz = (int) (16 * s);
            hov = big(g, f, v.r, 6, (h - sz) / 2, s, mx, my);
            left = 12 + sz;
        }
        // The right column for pill and button is a quarter of the width, capped at 64px.
        int pw = Math.min(64, w / 4);
        if (has(el, ShopDesign.PART_NAME)) label(g, f, v.r.getHoverName(), left, w - pw - 10, 4, el.nameColor != 0 ? el.nameColor : d.text, false);
        // The note line only appears on rows at least 40px tall.
        if (h >= 40 && v.note != null) label(g, f, v.note, left, w - pw - 10, 15, d.muted, false);
        if (has(el, ShopDesign.PART_PRICE)) {
            ItemStack p = price(g, f, d, v, left, h - 19, mx, my);
            if (!p.isEmpty()) hov = p;
        }
        if (has(el, ShopDesign.PART_PILL)) pill(g, f, v, w - pw - 6, 4, pw);
        if (has(el, ShopDesign.PART_BUTTON)) button(g, f, d, el, v, w - pw - 6, h - 18, pw, 14, mx, my, xf, buttons);
        else if (v.can) buttons.add(new Btn(0, 0, w, h, v.index, xf));
        return hov;
    }

    // ── quest card ────

    /** One mission ROW: status stripe + icon + name + "Daily" tag + desc + progress bar
     *  + XP/reward + a state button (Accept / Turn in). */
    private static ItemStack mission(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, MissionView mv,
                                     int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        boolean hot = in(mx, my, 0, 0, w, h);
        int bg = el.cardColor != 0 ? el.cardColor : d.card;
        // The base fill is square. This style ignores radius, gradient and border.
        g.fill(0, 0, w, h, hot ? brighter(bg) : bg);          // the stripe/bar/button all follow the state
        int bar = switch (mv.state) {
            case "READY" -> 0xFF3FB97F;
            case "ACTIVE" -> 0xFFE8C66A;
            case "DONE", "LOCKED" -> 0xFF6C7384;
            default -> el.btnColor != 0 ? el.btnColor : d.accent;
        };
        g.fill(0, 0, 3, h, bar);
        ItemStack hov = ItemStack.EMPTY;
        if (!mv.icon.isEmpty()) { g.renderItem(mv.icon, 8, 6); if (in(mx, my, 8, 6, 16, 16)) hov = mv.icon; }
        int textW = w - 70 - 10;
        label(g, f, mv.title, 28, textW, 5, el.nameColor != 0 ? el.nameColor : d.text, false);
        if (mv.daily) {
            MutableComponent dl = Component.translatable("gui.forbiddennpc.missions.daily");
            int tw = f.width(dl) + 6;
            g.fill(w - 70 - 12 - tw, 3, w - 70 - 12, 14, 0xFF2D5BB0);
            g.drawString(f, dl, w - 70 - 9 - tw, 5, 0xFFFFFFFF, false);
        }
        if (mv.desc != null) label(g, f, mv.desc, 28, textW, 16, d.muted, false);
        int barW = w - 70 - 38;
        // need ≤ 0 gives an empty bar instead of dividing by zero. Progress is capped at full.
        float pct = mv.need <= 0 ? 0f : Math.min(1f, (float) mv.have / (float) mv.need);
        g.fill(28, h - 13, 28 + barW, h - 8, 0x50000000);
        // NONE and LOCKED show only the empty track. DONE always shows a full bar.
        if (!"NONE".equals(mv.state) && !"LOCKED".equals(mv.state))
            g.fill(28, h - 13, 28 + (int) (barW * (mv.state.equals("DONE") ? 1f : pct)), h - 8, bar);
        // Example: have 7, need 5 shows "5/5".
        String prog = mv.state.equals("DONE") ? "\u2714" : Math.min(mv.have, mv.need) + "/" + mv.need;
        g.drawString(f, prog, 28 + barW - f.width(prog), h - 24, d.muted, false);
        int rx = 28;
        if (!mv.reward.isEmpty()) {
            g.renderItem(mv.reward, rx, h - 30); if (in(mx, my, rx, h - 30, 16, 16)) hov = mv.reward;
            if (mv.reward.getCount() > 1) g.drawString(f, "×" + mv.reward.getCount(), rx + 17, h - 25, d.text, false);
            rx += 40;
        }
        if (mv.xp > 0) g.drawString(f, mv.xp + " XP", rx, h - 25, 0xFF8BE08B, false);
        String btn = switch (mv.state) {
            case "READY" -> "gui.forbiddennpc.missions.turn_in";
            case "ACTIVE" -> "gui.forbiddennpc.missions.active";
            case "DONE" -> "gui.forbiddennpc.missions.done";
            case "LOCKED" -> "gui.forbiddennpc.missions.locked";
            default -> "gui.forbiddennpc.missions.accept";
        };
        // Only NONE (accept) and READY (turn in) are clickable. The other states just show their
        // label.
        boolean can = "NONE".equals(mv.state) || "READY".equals(mv.state);
        int bw = 70, bx = w - bw - 6, by = (h - 18) / 2;
        boolean inb = can && in(mx, my, bx, by, bw, 18);
        // Mission keys are offset by 1000 so they don't collide with trade slot keys in PRESSED.
        Long pressedAt = PRESSED.get(1000 + mv.index);            // the pressed button flashes
        // No press counts as q 1, so the dent and flash below are skipped.
        float q = pressedAt == null ? 1f : (System.currentTimeMillis() - pressedAt) / (float) FLASH_MS;
        if (pressedAt != null && q >= 1f) PRESSED.remove(1000 + mv.index);
        g.pose().pushPose();
        if (q < 1f) {
            float s = 1f - 0.12f * Mth.sin(q * (float) Math.PI);
            g.pose().translate(bx + bw / 2f, by + 9, 0);
            g.pose().scale(s, s, 1f);
            g.pose().translate(-(bx + bw / 2f), -(by + 9), 0);
        }
        int c = !can ? 0x50000000 : (inb ? brighter(bar) : bar);
        g.fill(bx + 1, by, bx + bw - 1, by + 18, c);
        g.fill(bx, by + 1, bx + bw, by + 17, c);
        if (q < 1f) g.fill(bx, by, bx + bw, by + 18, ((int) (0xA0 * (1f - q)) << 24) | FLASH);
        label(g, f, Component.translatable(btn), bx + 2, bx + bw - 2, by + 5, can ? 0xFFFFFFFF : 0xFFB0B4BE, true);
        g.pose().popPose();
        // Reports 1000 + index, so the screen can tell mission clicks from trade slots.
        if (can) buttons.add(new Btn(bx, by, bx + bw, by + 18, 1000 + mv.index, xf));
        return hov;
    }

    // ── tile: item + price, no text ────

    /** Square tile: item + price (no name line); the whole tile is the click target. */
    private static ItemStack tile(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                                  int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        // Only affordable tiles brighten on hover.
        cardBg(g, el, d, w, h, in(mx, my, 0, 0, w, h) && v.can);
        if (!v.can) shape(g, 0, 0, w, h, 0x50000000, 0, false, el.radius, 0, 0); // unaffordable → dimmed
        // The item is as large as fits above the 24px price area, never below 1×.
        float s = Math.max(1f, Math.min(w - 8, h - 24) / 16f);
        ItemStack hov = big(g, f, v.r, (w - (int) (16 * s)) / 2, 4, s, mx, my);
        // price: ONE row (A then B), tinted by hasEnough
        if (has(el, ShopDesign.PART_PRICE)) {
            int pw = priceW(f, v);
            // Shrinks instead of spilling. Example: a 120px price row in an 80px tile gives fit
            // 78/120 = 0.65.
            float fit = pw > w - 2 ? (float) (w - 2) / (float) pw : 1f;  // shrink instead of spilling
            g.pose().pushPose();
            g.pose().translate((w - pw * fit) / 2f, h - 18, 0);
            g.pose().scale(fit, fit, 1f);
            // The mouse is mapped into the scaled price space so the cost hover boxes match what
            // is drawn.
            ItemStack p = price(g, f, d, v, 0, 0, (int) ((mx - (w - pw * fit) / 2f) / fit), (int) ((my - (h - 18)) / fit));
            g.pose().popPose();
            if (!p.isEmpty()) hov = p;
        }
        Long pressedAt = PRESSED.get(v.index);                    // the pressed tile flashes too
        if (pressedAt != null) {
            float q = (System.currentTimeMillis() - pressedAt) / (float) FLASH_MS;
            if (q < 1f) shape(g, 0, 0, w, h, ((int) (0x90 * (1f - q)) << 24) | FLASH, 0, false, el.radius, 0, 0);
            else PRESSED.remove(v.index);
        }
        if (in(mx, my, 0, 0, w, h) && v.order) hoverOrder = true;
        // The whole tile is the click target. Unaffordable tiles register nothing.
        if (v.can) buttons.add(new Btn(0, 0, w, h, v.index, xf));
        return hov;
    }

    /** Banner: icon box left, a larger name + note + price, pill and button on the right. */
    private static ItemStack banner(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                                    int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        cardBg(g, el, d, w, h, in(mx, my, 0, 0, w, h));
        int accent = el.btnColor != 0 ? el.btnColor : d.accent;
        ItemStack hov = ItemStack.EMPTY;
        int textX = 10;
        if (has(el, ShopDesign.PART_ICON)) {
            shape(g, 6, 6, h - 12, h - 12, 0x40000000, 0, false, Math.min(el.radius, 6), 0, 0); // icon box
            // The item fills the icon box with 4px padding. Example: h 52 gives scale 2, a 32px
            // item, and text from x 54.
            float s = (h - 20) / 16f;
            hov = big(g, f, v.r, 10, 10, s, mx, my);
            textX = h + 2;
        }
        int pw = Math.min(80, w / 4);
        if (has(el, ShopDesign.PART_NAME)) {                             // name at 1.3× scale
            g.pose().pushPose();
            g.pose().translate(textX, 7, 0);
            g.pose().scale(1.3f, 1.3f, 1f);
            // The width limit is divided by 1.3 because label measures in the scaled space.
            label(g, f, v.r.getHoverName(), 0, (int) ((w - pw - 14 - textX) / 1.3f), 0, el.nameColor != 0 ? el.nameColor : d.text, false);
            g.pose().popPose();
        }
        if (v.note != null) label(g, f, v.note, textX, w - pw - 14, 22, d.muted, false);
        if (has(el, ShopDesign.PART_PRICE)) {
            ItemStack p = price(g, f, d, v, textX, h - 20, mx, my);
            if (!p.isEmpty()) hov = p;
        }
        if (has(el, ShopDesign.PART_PILL)) pill(g, f, v, w - pw - 8, 6, pw);
        if (has(el, ShopDesign.PART_BUTTON)) button(g, f, d, el, v, w - pw - 8, h - 24, pw, 18, mx, my, xf, buttons);
        else if (v.can) buttons.add(new Btn(0, 0, w, h, v.index, xf));
        // Drawn last so the accent stripe covers the left edge of the background.
        if (el.radius == 0) g.fill(0, 0, 3, h, v.can ? accent : 0x40FFFFFF);
        return hov;
    }

    /** A bare bordered CELL with the item centred, plus the price under it when enabled. */
    private static ItemStack icon(GuiGraphics g, Font f, ShopDesign d, ShopDesign.El el, View v,
                                  int w, int h, int mx, int my, Xf xf, List<Btn> buttons) {
        boolean hot = in(mx, my, 0, 0, w, h);
        if (hot && v.can) g.fill(0, 0, w, h, 0x30FFFFFF);          // hover = light wash
        Panel.outline(g, 0, 0, w, h, v.can ? (hot ? d.accent : d.border) : 0x40FFFFFF);
        // big item, mouse-tracked, as large as fits above the price row
        float s = Math.max(1f, Math.min(w - 4, h - 22) / 16f);
        ItemStack hov = big(g, f, v.r, (w - (int) (16 * s)) / 2, 3, s, mx, my);
        if (has(el, ShopDesign.PART_PRICE)) {
            ItemStack p = price(g, f, d, v, Math.max(2, (w - priceW(f, v)) / 2), h - 18, mx, my);
            if (!p.isEmpty()) hov = p;
        }
        Long pressedAt = PRESSED.get(v.index);
        if (pressedAt != null) {
            float q = (System.currentTimeMillis() - pressedAt) / (float) FLASH_MS;
            if (q < 1f) g.fill(0, 0, w, h, ((int) (0x90 * (1f - q)) << 24) | FLASH);
            else PRESSED.remove(v.index);
        }
        // The click area leaves out the bottom 18px price row.
        if (v.can) buttons.add(new Btn(0, 0, w, h - 18, v.index, xf));
        return hov;
    }
}
