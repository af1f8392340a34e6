// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A team's progress: when each quest object was started and completed. */
public class TeamData {
    private final Map<Long, Date> started = new HashMap<>(), completed = new HashMap<>();

    /** A null time clears the state. */
    public void setStarted(long id, Date time) {
        if (time == null) started.remove(id);
        else started.put(id, time);
    }

    public void setCompleted(long id, Date time) {
        if (time == null) completed.remove(id);
        else completed.put(id, time);
    }

    public boolean isStarted(QuestObject object) {
        return started.containsKey(object.id) || isCompleted(object);
    }

    public boolean isCompleted(QuestObject object) {
        return completed.containsKey(object.id);
    }
}
