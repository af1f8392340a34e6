// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

/** What post reports: passed through, or cancelled by a script. */
public final class EventResult {
    public static final EventResult PASS = new EventResult(false);
    static final EventResult INTERRUPT_FALSE = new EventResult(true);

    private final boolean interruptFalse;

    private EventResult(boolean interruptFalse) {
        this.interruptFalse = interruptFalse;
    }

    public boolean interruptFalse() {
        return interruptFalse;
    }
}
