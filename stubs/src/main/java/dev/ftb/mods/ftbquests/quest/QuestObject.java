// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

public abstract class QuestObject extends QuestObjectBase {
    protected QuestObject(long id, Component title) {
        super(id, title);
    }
}
