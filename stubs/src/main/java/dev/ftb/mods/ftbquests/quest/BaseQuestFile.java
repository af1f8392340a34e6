// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/** The chapters and quests by id, and each team's progress (a team is one player here). */
public abstract class BaseQuestFile {
    private final Map<Long, QuestObject> objects = new HashMap<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private final Map<UUID, TeamData> teams = new HashMap<>();

    void add(QuestObject object) {
        objects.put(object.id, object);
        if (object instanceof Chapter c) chapters.add(c);
    }

    public QuestObject get(long id) {
        return objects.get(id);
    }

    public List<Chapter> getAllChapters() {
        return chapters;
    }

    public TeamData getOrCreateTeamData(Player player) {
        return teams.computeIfAbsent(player.getUUID(), id -> new TeamData());
    }
}
