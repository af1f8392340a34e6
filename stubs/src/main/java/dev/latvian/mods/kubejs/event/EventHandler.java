// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

import java.util.ArrayList;
import java.util.List;

/** One script event: the listeners scripts added, run in order by post. */
public final class EventHandler {
    private final List<IEventHandler> listeners = new ArrayList<>();
    private boolean hasResult;

    EventHandler() {}

    /** The event reports to the poster when a script cancels it. */
    public EventHandler hasResult() {
        hasResult = true;
        return this;
    }

    /** What a script's Group.event(e => ...) does. */
    public void listen(IEventHandler listener) {
        listeners.add(listener);
    }

    /** Runs the listeners; a cancel stops the rest and, for events with a result, is reported. */
    public EventResult post(KubeEvent event) {
        for (IEventHandler listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (EventExit exit) {
                return hasResult ? exit.result : EventResult.PASS;
            }
        }
        return EventResult.PASS;
    }
}
