// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

/** Thrown by cancel() to leave the listeners with a result. */
public class EventExit extends RuntimeException {
    final EventResult result;

    EventExit(EventResult result) {
        super(null, null, false, false);
        this.result = result;
    }
}
