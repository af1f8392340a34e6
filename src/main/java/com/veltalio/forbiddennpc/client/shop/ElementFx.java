package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

// Effets visuels par élément de la boutique, appliqués via un shader sur une capture hors écran.
public final class ElementFx {

    public static ShaderInstance SHADER;

    private static TextureTarget target;
    /**
     * This blocks nested captures, since ready() is false while capturing.
     */
    private static boolean inside;
    /**
     * Once set, this flag makes ready() return false for the rest of the session. Nothing shown
     * resets it.
     */
    private static boolean broken;

    private ElementFx() {}


    public static boolean ready() {
        // shader chargé, pas en panne, pas déjà en capture, et activé dans la config
        return SHADER != null && !broken && !inside && FnpcClientConfig.uiShaders();
    }

    /** Démarre la capture dans la cible hors écran.
     *  Sur exception, l'effet est désactivé et la cible principale rebindée. */
    public static boolean begin(GuiGraphics g) {
        if (!ready()) return false;
        try {
            g.flush(); // vider ce qui est déjà dessiné avant de changer de cible
            RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
            if (target == null) {
                // The target matches the main framebuffer in pixels and is resized when the window
                // changes.
                target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            } else if (target.width != main.width || target.height != main.height) {
                target.resize(main.width, main.height, Minecraft.ON_OSX);
            }
            // fond transparent
            target.setClearColor(0f, 0f, 0f, 0f);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            inside = true;
            return true;
        } catch (RuntimeException ignored) {
            broken = true;
            // The main target is rebound so that later GUI drawing doesn't go into the half-set-up
            // target.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
            return false;
        }
    }


    /** Termine la capture et rebinde la cible principale. */
    public static void end(GuiGraphics g) {
        // Call this only after begin returned true. The flush must come before rebinding, or
        // batched draws land on the main target.
        g.flush(); // que tout soit écrit dans la texture avant de la réutiliser
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        inside = false;
    }

    /**
     * Redessine la capture sur le cadre "ab" (agrandi du rayon), décalé de dx/dy.
     * En mode 0, les réglages viennent de "el"; sinon la teinte "tint" est utilisée.
     */
    public static void draw(int[] ab, float dx, float dy, float mode, float rd,
                            ShopDesign.El el, int tint, float alpha) {
        if (SHADER == null || target == null) return;
        float gs = (float) Minecraft.getInstance().getWindow().getGuiScale();
        /* cadre élargi pour laisser de la place à l'effet */
        float pad = rd + 2f;
        // The frame grows by rd + 2 GUI units on each side.
        float x0 = ab[0] - pad, y0 = ab[1] - pad, x1 = ab[2] + pad, y1 = ab[3] + pad;
        float aw = target.width, ah = target.height;
        try {
            RenderSystem.setShader(() -> SHADER);
            RenderSystem.setShaderTexture(0, target.getColorTextureId());
            SHADER.safeGetUniform("Texel").set(1f / aw, 1f / ah);
            SHADER.safeGetUniform("Mode").set(mode);
            // The radius is converted from GUI units to pixels. For example, rd 3 at GUI scale 2
            // gives 6.
            SHADER.safeGetUniform("Radius").set(rd * gs);
            // A mode other than 0 uses neutral settings: factors of 1 and hue 0.
            SHADER.safeGetUniform("Saturation").set(mode == 0f ? el.sat : 1f);
            SHADER.safeGetUniform("Brightness").set(mode == 0f ? el.bright : 1f);
            SHADER.safeGetUniform("Contrast").set(mode == 0f ? el.contrast : 1f);
            SHADER.safeGetUniform("Hue").set(mode == 0f ? (float) Math.toRadians(el.hue) : 0f);
            /* teinte : celle de l'élément en mode 0, sinon la couleur ARGB passée */
            int tc = mode == 0f ? el.tintC : tint;
            // The unsigned shift keeps the alpha byte positive. For example, 0x80FF0000 gives
            // alpha 128/255 ≈ 0.50 and RGB 1, 0, 0.
            float ta = mode == 0f ? el.tintA : (tint >>> 24) / 255f;
            SHADER.safeGetUniform("Tint").set(((tc >> 16) & 255) / 255f, ((tc >> 8) & 255) / 255f,
                    (tc & 255) / 255f, ta);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
            // UV en pixels écran, axe Y inversé par rapport à la texture
            Matrix4f m = new Matrix4f();
            BufferBuilder bb = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // GUI coordinates times the GUI scale give pixels, divided by the texture size for UV.
            // V is flipped. For example, y = 10 at scale 2 with a height of 1080 gives v = 1 -
            // 20/1080.
            bb.addVertex(m, x0 + dx, y1 + dy, 0f).setUv(x0 * gs / aw, 1f - y1 * gs / ah);
            bb.addVertex(m, x1 + dx, y1 + dy, 0f).setUv(x1 * gs / aw, 1f - y1 * gs / ah);
            bb.addVertex(m, x1 + dx, y0 + dy, 0f).setUv(x1 * gs / aw, 1f - y0 * gs / ah);
            bb.addVertex(m, x0 + dx, y0 + dy, 0f).setUv(x0 * gs / aw, 1f - y0 * gs / ah);
            BufferUploader.drawWithShader(bb.buildOrThrow());
        } catch (RuntimeException ignored) {
            // Later ready() calls return false, so begin() stops capturing.
            broken = true;
        } finally {
            // Shader colour and depth test are restored even on failure. Blend is left enabled.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableDepthTest();
        }
    }
}
