/*
 * Holds one quest that an NPC offers and converts it to and from an NBT compound. save writes each
 * field under a short key and leaves out optional fields that are empty or zero. load reads them
 * back, clamps numbers to fixed ranges and keeps the field defaults for bad values. saveAll and
 * loadAll do the same for a whole list. The fields are public and mutable, so callers edit them
 * directly and then save.
 */
package com.veltalio.forbiddennpc.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Quête attachée à un PNJ.
 */
public class NpcQuest {

    /**
     * save stores the constant name as a string, so a stored name that no longer matches a
     * constant loads back as BRING.
     */
    public enum Type { BRING, KILL, TALK }

    public String id = "";
    /** Nom joli de la quête. */
    public String title = "";
    public Type type = Type.BRING;
    /** Item ("minecraft:xxx"), type d'entité, ou UUID du PNJ cible (TALK). */
    public String target = "minecraft:oak_log";
    /**
     * load clamps this to 1..999.
     */
    public int count = 10;
    /** BRING : retire les objets de l'inventaire du joueur à la fin. */
    public boolean take = true;
    /** Nom du PNJ cible (TALK). */
    public String targetName = "";
    /** Item demandé au joueur lorsqu'il va parler au PNJ (TALK). */
    public String item = "";
    /**
     * Saved only when non-empty; it is copied into QuestBook entries and into the progress entry
     * of TALK quests.
     */
    public String line = "";
    /**
     * EMPTY means no item reward; saveOptional and parseOptional let an empty stack save and load
     * back as EMPTY.
     */
    public ItemStack reward = ItemStack.EMPTY;
    /**
     * load clamps this to 0..10000.
     */
    public int xp;
    /** Action lancée par le PNJ quand la quête est terminée. */
    public String command = "";
    public boolean repeat;
    /** Répétable, mais pas plus d'une fois par jour Minecraft. */
    public boolean daily;
    /** Description de la quête. */
    public String desc = "";
    /** Quêtes ("uuid/id") à avoir terminées avant celle-ci. */
    public final List<String> requires = new ArrayList<>();
    /** Mode HUD (0 à 2) ; en mode 2, position via anchor/hx/hy. */
    public int hud;
    /**
     * load accepts only the nine listed codes; any other value keeps "tr".
     */
    public String anchor = "tr";
    /**
     * Saved only when hud is 2 and clamped to -2000..2000 on load.
     */
    public int hx, hy;
    /** 0 chat, 1 barre d'action, 2 titre, 3 et 4 aucune annonce. */
    public int announce;
    /**
     * Saved only when non-zero and loaded with no range check.
     */
    public int accent;

    /**
     * Keys left out here read back as empty or zero on load, except Take, which reads back as
     * true, and Anchor, which stays "tr". As a result, a quest with hud other than 2 always
     * reloads with anchor "tr".
     */
    public CompoundTag save(HolderLookup.Provider prov) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Title", title);
        tag.putString("Type", type.name());
        tag.putString("Target", target);
        tag.putInt("Count", count);
        tag.putBoolean("Take", take);
        tag.put("Reward", reward.saveOptional(prov));
        tag.putInt("Xp", xp);
        if (!command.isEmpty()) tag.putString("Cmd", command);
        tag.putBoolean("Repeat", repeat);
        tag.putBoolean("Daily", daily);
        if (!desc.isEmpty()) tag.putString("Desc", desc);
        if (!requires.isEmpty()) {
            ListTag list = new ListTag();
            for (String req : requires) list.add(StringTag.valueOf(req));
            tag.put("Req", list);
        }
        if (!targetName.isEmpty()) tag.putString("TargetName", targetName);
        if (!item.isEmpty()) tag.putString("Item", item);
        if (!line.isEmpty()) tag.putString("Line", line);
        if (hud != 0) tag.putInt("Hud", hud);
        if (hud == 2) {
            tag.putString("Anchor", anchor);
            tag.putInt("Hx", hx);
            tag.putInt("Hy", hy);
        }
        if (announce != 0) tag.putInt("Ann", announce);
        if (accent != 0) tag.putInt("Accent", accent);
        return tag;
    }

    public static NpcQuest load(CompoundTag tag, HolderLookup.Provider prov) {
        NpcQuest quest = new NpcQuest();
        quest.id = tag.getString("Id");
        quest.title = tag.getString("Title");
        // A missing or unknown type name throws; the exception is ignored so the type stays BRING.
        try { quest.type = Type.valueOf(tag.getString("Type")); } catch (IllegalArgumentException ignored) {}
        quest.target = tag.getString("Target");
        // A missing Count reads as 0 and becomes 1; 5000 becomes 999.
        quest.count = Math.max(1, Math.min(999, tag.getInt("Count")));
        // A missing Take means true, the same as the field default; only an explicit false turns
        // it off.
        quest.take = !tag.contains("Take") || tag.getBoolean("Take");
        quest.reward = ItemStack.parseOptional(prov, tag.getCompound("Reward"));
        quest.xp = Math.max(0, Math.min(10000, tag.getInt("Xp")));
        quest.command = tag.getString("Cmd");
        quest.repeat = tag.getBoolean("Repeat");
        quest.daily = tag.getBoolean("Daily");
        quest.desc = tag.getString("Desc");
        // Only the first eight list slots are read, and empty strings are skipped, so eight
        // entries with one blank one keep seven.
        ListTag req = tag.getList("Req", Tag.TAG_STRING);
        for (int i = 0; i < req.size() && i < 8; i++) {
            if (!req.getString(i).isEmpty()) quest.requires.add(req.getString(i));
        }
        quest.targetName = tag.getString("TargetName");
        quest.item = tag.getString("Item");
        quest.line = tag.getString("Line");
        quest.hud = Math.max(0, Math.min(2, tag.getInt("Hud")));
        if (java.util.List.of("tl", "tc", "tr", "ml", "c", "mr", "bl", "bc", "br")
                .contains(tag.getString("Anchor"))) quest.anchor = tag.getString("Anchor");
        quest.hx = Math.max(-2000, Math.min(2000, tag.getInt("Hx")));
        quest.hy = Math.max(-2000, Math.min(2000, tag.getInt("Hy")));
        // Range 0..4 matches the modes handled by QuestTracker.announce.
        quest.announce = Math.max(0, Math.min(4, tag.getInt("Ann")));
        quest.accent = tag.getInt("Accent");
        return quest;
    }

    public static ListTag saveAll(List<NpcQuest> quests, HolderLookup.Provider prov) {
        ListTag list = new ListTag();
        for (NpcQuest quest : quests) list.add(quest.save(prov));
        return list;
    }

    public static List<NpcQuest> loadAll(ListTag list, HolderLookup.Provider prov) {
        List<NpcQuest> quests = new ArrayList<>();
        for (Tag tag : list) {
            // Each element is cast to CompoundTag. Quests with an empty id are dropped, and after
            // 64 kept quests the rest are ignored.
            NpcQuest quest = load((CompoundTag) tag, prov);
            if (!quest.id.isEmpty() && quests.size() < 64) quests.add(quest);
        }
        return quests;
    }
}
