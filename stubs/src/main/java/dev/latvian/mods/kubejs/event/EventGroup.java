// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A named set of script events, e.g. ForbiddenNPCEvents; scripts reach its events by name once it is registered. */
public final class EventGroup {
    public final String name;
    public final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** An event of this group that server scripts listen to. */
    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        EventHandler handler = new EventHandler();
        handlers.put(name, handler);
        return handler;
    }
}
