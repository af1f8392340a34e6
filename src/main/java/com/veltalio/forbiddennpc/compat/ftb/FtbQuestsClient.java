/*
 * Lists every quest in the client quest file, chapter by chapter. Each quest is paired with its
 * chapter title, its own title, its code string and an item icon. When no client quest file
 * exists, the list is empty.
 */
package com.veltalio.forbiddennpc.compat.ftb;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Client-side snapshot of all quests with their chapter, title, code string and icon. */
public final class FtbQuestsClient {
    /**
     * The icon is ItemStack.EMPTY whenever the quest's icon is not an item icon.
     */
    public record Entry(Component chapter, Component title, String code, ItemStack icon) {}

    private FtbQuestsClient() {}

    public static List<Entry> quests() {
        List<Entry> result = new ArrayList<>();
        // Returns an empty list rather than reading INSTANCE before the quest file exists.
        if (!ClientQuestFile.exists()) return result;
        for (Chapter chapter : ClientQuestFile.INSTANCE.getAllChapters()) {
            for (Quest quest : chapter.getQuests()) {
                // Entries follow chapter order, then the order of quests within each chapter.
                result.add(new Entry(chapter.getTitle(), quest.getTitle(),
                        quest.getCodeString(), stack(quest.getIcon())));
            }
        }
        return result;
    }

    private static ItemStack stack(Icon icon) {
        return icon instanceof ItemIcon item ? item.getStack() : ItemStack.EMPTY;
    }
}
