// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

/** A script's listener. */
@FunctionalInterface
public interface IEventHandler {
    void onEvent(KubeEvent event);
}
