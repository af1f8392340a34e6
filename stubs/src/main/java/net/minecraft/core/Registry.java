// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by id, in registration order; a registry with a default id answers it for unknown ids. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();
    @Nullable
    private final ResourceLocation defaultId;
    @Nullable
    private Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        this(key, defaultId, null);
    }

    /** The bootstrap (loading the class that registers the vanilla entries) runs at the first read. */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId,
                    @Nullable Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    private void load() {
        Runnable run = bootstrap;
        bootstrap = null;
        if (run != null) run.run();
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    /**
     * Nothing here ever freezes the registry, so entries can be added at any time; the game's
     * registries reject new entries once frozen after loading.
     */
    private void add(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        byId.put(id, value);
        ids.put(value, id);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public boolean containsKey(ResourceLocation id) {
        load();
        return byId.containsKey(id); }

    public T get(@Nullable ResourceLocation id) {
        load();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        load();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public ResourceLocation getKey(T value) {
        load();
        ResourceLocation id = ids.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    public Set<ResourceLocation> keySet() {
        load();
        return byId.keySet();
    }

    public HolderLookup<T> asLookup() {
        return key -> getOptional(key.location()).map(Holder::direct);
    }

    @Override
    public Iterator<T> iterator() {
        load();
        return byId.values().iterator();
    }
}
