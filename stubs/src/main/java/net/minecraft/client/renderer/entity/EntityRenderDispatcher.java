// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/** Renderers by entity type (registered by the host from the mod's renderer event), and the camera they face. */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers = new HashMap<>();

    public EntityRenderDispatcher(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    private EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getEntityModels(), minecraft.getModelManager(), minecraft.font);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            PlayerSkin.Model model = player.getSkin().model();
            return (EntityRenderer<? super T>) playerRenderers.computeIfAbsent(model,
                    m -> new PlayerRenderer(context(), m == PlayerSkin.Model.SLIM));
        }
        // An entity type with no registered provider gets a renderer with a white texture here;
        // the game builds its renderers on resource reload and returns null for a type without
        // one.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = providers.get(type);
            return provider != null ? provider.create(context()) : new EntityRenderer<Entity>(context()) {
                @Override
                public ResourceLocation getTextureLocation(Entity e) {
                    return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
                }
            };
        });
    }

    /** Renders the entity at the given offset from the camera. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        // Only the offset is applied before the entity's renderer runs; the game's dispatcher also
        // draws the shadow and flames here.
        pose.pushPose();
        pose.translate(x, y, z);
        getRenderer(entity).render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    private Camera camera() {
        return minecraft.gameRenderer.getMainCamera();
    }

    public Quaternionf cameraOrientation() {
        return camera().rotation();
    }

    public double distanceToSqr(Entity entity) {
        return camera().getPosition().distanceToSqr(entity.position());
    }

    /** No light engine: everything is fully lit. */
    public int getPackedLightCoords(Entity entity, float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }
}
