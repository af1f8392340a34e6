// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** Objectives by name and each holder's scores; addObjective/setScore are the host's (commands') side. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();

    @Nullable
    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective addObjective(String name) { return objectives.computeIfAbsent(name, Objective::new); }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).put(objective, value);
    }

    @Nullable
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer v = scores.getOrDefault(holder.getScoreboardName(), Map.of()).get(objective);
        return v == null ? null : () -> v;
    }
}
