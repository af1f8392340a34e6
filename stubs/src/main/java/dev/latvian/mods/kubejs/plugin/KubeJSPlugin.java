// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;

/** A mod's KubeJS plugin, listed in its kubejs.plugins.txt. */
public interface KubeJSPlugin {
    default void registerEvents(EventGroupRegistry registry) {}
}
