// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Goals by priority (lower first); a goal runs while no earlier running goal holds one of its flags. */
public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void tick() {
        for (Entry e : entries) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        List<Goal.Flag> taken = new ArrayList<>();
        for (Entry e : entries) {
            boolean blocked = !Collections.disjoint(taken, e.goal.getFlags());
            if (e.running && blocked) {
                e.running = false;
                e.goal.stop();
            } else if (!e.running && !blocked && e.goal.canUse()) {
                e.running = true;
                e.goal.start();
            }
            if (e.running) {
                taken.addAll(e.goal.getFlags());
                e.goal.tick();
            }
        }
    }
}
