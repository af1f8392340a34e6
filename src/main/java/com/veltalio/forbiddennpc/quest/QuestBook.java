/*
 * Keeps one world-wide table of quest display entries keyed by "npcUuid/questId", stored in the
 * overworld's data storage under a single name. update rebuilds the entries of one NPC from its
 * current quests, and remove deletes them. Both call setDirty so the table is written on the next
 * save. toClient serialises the entries in the same layout as save, for sending a copy to clients.
 */
package com.veltalio.forbiddennpc.quest;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringUtil;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Le tome de toutes les quêtes du monde, par clé "uuid/id".
 * Une copie peut être envoyée au client via {@link #toClient()}.
 */
public class QuestBook extends SavedData {

    /** Une quête du tome : clé unique "uuid/id" + le nécessaire pour l'afficher. */
    public record Entry(String key, String npc, String title, String line,
                        List<String> requires) {
        /**
         * Line is written only when non-empty and loads back as "". Req is always written, even
         * when the list is empty.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Key", key);
            tag.putString("Npc", npc);
            tag.putString("Title", title);
            if (!line.isEmpty()) tag.putString("Line", line);
            ListTag req = new ListTag();
            for (String s : requires) req.add(StringTag.valueOf(s));
            tag.put("Req", req);
            return tag;
        }

        /**
         * No limit is applied to the number of prerequisites here.
         */
        static Entry load(CompoundTag tag) {
            List<String> requires = new ArrayList<>();
            ListTag list = tag.getList("Req", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) requires.add(list.getString(i));
            return new Entry(tag.getString("Key"), tag.getString("Npc"),
                    tag.getString("Title"), tag.getString("Line"), requires);
        }
    }

    /**
     * Insertion order is kept, so all() and the saved list follow the order entries were added;
     * update re-adds an NPC's entries at the end.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * computeIfAbsent returns the loaded book, or a new empty one the first time; the null passed
     * in is the data-fix type.
     */
    public static QuestBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(QuestBook::new, QuestBook::load, null), "npcstudios_quests");
    }

    private static QuestBook load(CompoundTag nbt, HolderLookup.Provider prov) {
        QuestBook book = new QuestBook();
        for (Tag tag : nbt.getList("Entries", Tag.TAG_COMPOUND)) {
            Entry entry = Entry.load((CompoundTag) tag);
            // Entries with an empty key are skipped; for a repeated key the last one read wins.
            if (!entry.key.isEmpty()) book.entries.put(entry.key, entry);
        }
        return book;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider prov) {
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) list.add(entry.save());
        nbt.put("Entries", list);
        return nbt;
    }

    /** Rafraîchit les entrées du PNJ depuis ses quêtes actuelles. */
    public void update(NpcEntity npc) {
        // The trailing slash makes the prefix match only keys of exactly this NPC.
        String prefix = npc.getUUID() + "/";
        // Dropping the old keys first removes quests that the NPC no longer has before the current
        // ones are added back.
        entries.keySet().removeIf(k -> k.startsWith(prefix));
        // Formatting codes are stripped so the stored NPC name is plain text.
        String npcName = StringUtil.stripColor(npc.getName().getString());
        for (NpcQuest quest : npc.getQuests()) {
            // Two quests with the same id share one key, so the later one replaces the earlier
            // one.
            String key = prefix + quest.id;
            entries.put(key, new Entry(key, npcName,
                    quest.title.isEmpty() ? quest.id : quest.title,
                    quest.line, List.copyOf(quest.requires)));
        }
        // Marked dirty even when nothing actually changed.
        setDirty();
    }

    public void remove(String npcUuid) {
        // setDirty is called only when at least one key was removed.
        if (entries.keySet().removeIf(k -> k.startsWith(npcUuid + "/"))) setDirty();
    }

    @Nullable
    public Entry find(String key) {
        return entries.get(key);
    }

    public List<Entry> all() {
        // Returns a new list, so changing it does not change the book.
        return new ArrayList<>(entries.values());
    }

    /** "titre (PNJ)", ou l'id tiré de la clé si la quête n'existe plus. */
    public String describe(String key) {
        Entry entry = entries.get(key);
        // An unknown key "abc/wood" gives "wood"; a key with no slash has indexOf -1 and is
        // returned whole.
        if (entry == null) return key.substring(key.indexOf('/') + 1);
        return entry.title + " (" + entry.npc + ")";
    }

    /**
     * Uses the same layout as save but builds a fresh tag and does not mark the data dirty.
     */
    public CompoundTag toClient() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) list.add(entry.save());
        tag.put("Entries", list);
        return tag;
    }
}
