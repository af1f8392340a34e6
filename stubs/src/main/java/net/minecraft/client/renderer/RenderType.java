// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** A named render state with its texture; nothing is drawn, the texture is only looked up. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background", null);
    private static final RenderType TEXT_BACKGROUND_SEE_THROUGH = new RenderType("text_background_see_through", null);

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType textBackgroundSeeThrough() {
        return TEXT_BACKGROUND_SEE_THROUGH;
    }

    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return new RenderType("text_see_through", texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** Binds the texture as a draw would: the texture manager looks it up. */
    public void setupRenderState() {
        if (texture != null) Minecraft.getInstance().getTextureManager().getTexture(texture);
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]");
    }
}
