// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Entity types registered into the built-in registry when the class loads, each carrying a
 * factory, a category, a size and a summon flag.
 */
public class EntityType<T extends Entity> {
    /**
     * The eye height here comes from sized, 0.85 × 1.8 = 1.53, while Minecraft's player type sets
     * 1.62.
     */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>of(null, MobCategory.MISC).noSummon().sized(0.6F, 1.8F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame",
            Builder.of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean summon;

    private EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean summon) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.summon = summon;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    @Nullable
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public EntityDimensions getDimensions() { return dimensions; }
    public MobCategory getCategory() { return category; }
    public boolean canSummon() { return summon; }

    public Component getDescription() {
        ResourceLocation key = getKey(this);
        return Component.translatable("entity." + key.getNamespace() + "." + key.getPath());
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F, 1.53F);
        private boolean summon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = new EntityDimensions(width, height, height * 0.85F);
            return this;
        }

        public Builder<T> noSummon() {
            summon = false;
            return this;
        }

        public EntityType<T> build(String id) { return new EntityType<>(factory, category, dimensions, summon); }
    }
}
