// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

/** An event object handed to scripts. */
public interface KubeEvent {
    /** Stops the event; the poster sees it as cancelled. */
    default void cancel() {
        throw new EventExit(EventResult.INTERRUPT_FALSE);
    }
}
