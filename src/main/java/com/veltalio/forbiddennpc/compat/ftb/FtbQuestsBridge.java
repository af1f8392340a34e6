package com.veltalio.forbiddennpc.compat.ftb;

import dev.ftb.mods.ftbquests.quest.QuestObject;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;

import net.minecraft.world.entity.player.Player;

/** Server-side FTB Quests lookups; quests are addressed by their code string. */
public final class FtbQuestsBridge {
    private FtbQuestsBridge() {}

    /**
     * Quest state of the player's team: 0 not started, 1 started, 2 completed;
     * -1 when no quest object has that code.
     */
    public static int state(Player player, String key) {
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        // Without a server quest file every quest reads as not started, not as unknown.
        if (f == null) return 0;
        // The code is trimmed so surrounding spaces in condition arguments still resolve.
        QuestObject obj = f.get(QuestObjectBase.parseCodeString(key.trim()));
        if (obj == null) return -1;
        TeamData data = f.getOrCreateTeamData(player);
        if (data == null) return 0;
        // Completion is checked first so a finished quest reports 2 even though it was also
        // started.
        if (data.isCompleted(obj)) return 2;
        return data.isStarted(obj) ? 1 : 0;
    }
}
