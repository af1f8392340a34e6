// Stand-in for the host (FTB Quests), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

/** Every quest object has a numeric id, written as 16 hex digits (its code string). */
public abstract class QuestObjectBase {
    public final long id;
    private final Component title;

    protected QuestObjectBase(long id, Component title) {
        this.id = id;
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public String getCodeString() {
        return String.format("%016X", id);
    }

    /** The id of a code string ("#" prefix allowed); 0 when it is no hex number. */
    public static long parseCodeString(String code) {
        try {
            return Long.parseUnsignedLong(code.startsWith("#") ? code.substring(1) : code, 16);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
