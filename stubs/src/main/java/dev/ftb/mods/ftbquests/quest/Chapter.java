// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Chapter extends QuestObject {
    final BaseQuestFile file;
    private final List<Quest> quests = new ArrayList<>();

    /** Adds itself to the file. */
    public Chapter(BaseQuestFile file, long id, Component title) {
        super(id, title);
        this.file = file;
        file.add(this);
    }

    public List<Quest> getQuests() {
        return quests;
    }

    void add(Quest quest) {
        quests.add(quest);
    }
}
