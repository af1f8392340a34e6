// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The packs there are and the ids of those in use, in order. */
public class PackRepository {
    private final List<Pack> available;
    private final List<String> selected = new ArrayList<>();

    public PackRepository(List<Pack> available) { this.available = List.copyOf(available); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    public Collection<Pack> getAvailablePacks() { return available; }

    public Collection<Pack> getSelectedPacks() {
        return selected.stream().flatMap(id -> available.stream().filter(p -> p.getId().equals(id))).toList();
    }
}
