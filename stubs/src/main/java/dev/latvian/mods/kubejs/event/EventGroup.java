// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

import java.util.function.Supplier;

/** A named set of script events, e.g. ForbiddenNPCEvents. */
public final class EventGroup {
    private EventGroup() {}

    public static EventGroup of(String name) {
        return new EventGroup();
    }

    /** An event of this group that server scripts listen to. */
    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return new EventHandler();
    }
}
