// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's registries by id; REGISTRY finds each one by its key (for deferred registers). */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air", Blocks::bootstrap);
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air", Items::bootstrap);
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig", null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            make(Registries.PARTICLE_TYPE, null, ParticleTypes::bootstrap);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null, null);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId, Runnable bootstrap) {
        Registry<T> registry = new Registry<>(key,
                defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId), bootstrap);
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }
}
