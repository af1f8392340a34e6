// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

public class ServerQuestFile extends BaseQuestFile {
    /** Set by the host when FTB Quests runs on the server. */
    public static ServerQuestFile INSTANCE;
}
