// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>() { });
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType SMALL_FLAME = simple("small_flame");
    public static final SimpleParticleType SMOKE = simple("smoke");

    static {
        // The ids the mod offers in its particle lists and scripts.
        for (String id : new String[] {"end_rod", "happy_villager", "flame", "soul_fire_flame", "enchant", "heart",
                "note", "glow", "cherry_leaves", "snowflake", "portal", "white_ash"}) {
            simple(id);
        }
    }

    private ParticleTypes() {
    }

    public static void bootstrap() {
    }

    private static SimpleParticleType simple(String id) {
        return register(id, new SimpleParticleType());
    }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }
}
