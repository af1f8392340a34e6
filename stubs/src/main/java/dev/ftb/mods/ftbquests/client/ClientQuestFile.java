// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.client;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;

public class ClientQuestFile extends BaseQuestFile {
    /** Set by the host once the client has the quest book. */
    public static ClientQuestFile INSTANCE;

    public static boolean exists() {
        return INSTANCE != null;
    }
}
