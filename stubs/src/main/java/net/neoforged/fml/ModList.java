// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * The loaded mods: the containers made by the host, plus the optional mods the setting forbiddennpc.mods names
 * (e.g. "kubejs,jei"), known before any class of the mod loads, as FML knows them.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>(Set.of("forbiddennpc"));
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        for (String id : System.getProperty("forbiddennpc.mods", "").split(","))
            if (!id.isBlank()) loaded.add(id.strip());
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    void add(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        containers.forEach(action);
    }

    public List<IModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }
}
