// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftblibrary.icon.Icon;
import net.minecraft.network.chat.Component;

public class Quest extends QuestObject {
    private final Icon icon;

    /** Adds itself to the chapter and its file. */
    public Quest(Chapter chapter, long id, Component title, Icon icon) {
        super(id, title);
        this.icon = icon;
        chapter.add(this);
        chapter.file.add(this);
    }

    public Icon getIcon() {
        return icon;
    }
}
