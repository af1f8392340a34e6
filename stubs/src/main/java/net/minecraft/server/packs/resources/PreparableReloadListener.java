// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server.packs.resources;

/** Something told when the resources are (re)loaded; the host calls reload with the new manager. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
