/*
 * Builds the saved data for a ready-made NPC from one of four prefab ids. build assembles
 * behaviour, a two-node dialog, trades, a daily schedule, quests and equipment, then serialises
 * them into one CompoundTag. The shared helpers fill each piece, and all display text comes from
 * the client language table by id and key, so build must run where I18n is loaded. Every prefab
 * starts from the same dialog and behaviour defaults, and the switch on the id then overrides
 * them; any id other than the first three gets the innkeeper setup.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.quest.NpcQuest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Prefab "ready to use" NPCs. Each one is a complete NPC: dialog tree, trades,
 * daily routine, behaviour, quests and equipment.
 *
 * <p>The text lives in the lang files under {@code ready.forbiddennpc.<id>.*};
 * trades/quest items are real items.
 */
public final class ReadyNpcs {
    /**
     * Ids the build switch recognises; each one is also the lang key prefix and is stored as the
     * Skin value.
     */
    public static final String[] IDS = {"blacksmith", "merchant", "guard", "innkeeper"};

    private ReadyNpcs() {}

    /**
     * Looks up ready.forbiddennpc.<id>.<key> in the client language table; for example, id
     * blacksmith and key hello give ready.forbiddennpc.blacksmith.hello.
     */
    private static String tr(String id, String key) {
        return I18n.get("ready.forbiddennpc." + id + "." + key);
    }

    /**
     * Resolves a namespaced item id such as minecraft:coal through the item registry into a stack
     * of the given count.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /**
     * Overwrites the entry already at index slot instead of adding one, so NpcTrades must already
     * hold that many entries. A null b leaves the second cost empty, and cb is then ignored. For
     * example, slot 4 of the blacksmith takes 9 raw iron plus 2 coal and gives 9 iron ingots.
     */
    private static void trade(NpcTrades t, int slot, String a, int ca, String b, int cb,
                              String res, int cr, int craft, int cooldown, String note) {
        NpcTrades.Entry e = t.entries.get(slot);
        e.costA = item(a, ca);
        e.costB = b == null ? ItemStack.EMPTY : item(b, cb);
        e.result = item(res, cr);
        e.craft = craft;
        e.cooldown = cooldown;
        e.note = note;
    }

    private static NpcDialog.Node node(String id, String text) {
        NpcDialog.Node n = new NpcDialog.Node();
        n.id = id;
        n.text = text;
        return n;
    }

    /**
     * Appends the answer to the node, so answers appear in call order, and returns it for further
     * changes.
     */
    private static NpcDialog.Answer answer(NpcDialog.Node n, String text, String target) {
        NpcDialog.Answer a = new NpcDialog.Answer();
        a.text = text;
        a.target = target;
        n.answers.add(a);
        return a;
    }

    /** An answer leading to the "missions" node; the caller places it in the node. */
    private static NpcDialog.Answer questAnswer(String text) {
        NpcDialog.Answer a = new NpcDialog.Answer();
        a.text = text;
        a.target = "missions";
        return a;
    }

    /**
     * Appends a schedule entry that starts at the given hour; every caller adds entries in rising
     * hour order.
     */
    private static NpcSchedule.Entry plan(NpcSchedule s, int hour, NpcSchedule.Kind kind, String anim) {
        NpcSchedule.Entry e = new NpcSchedule.Entry();
        e.hour = hour;
        e.kind = kind;
        e.anim = anim;
        s.entries.add(e);
        return e;
    }

    /**
     * Every quest gets the fixed id q1 and the title from the id's quest lang key, and is marked
     * repeatable and daily; target, count, reward and xp are stored as given.
     */
    private static NpcQuest quest(String id, HolderLookup.Provider regs, NpcQuest.Type type,
                                  String target, int count, ItemStack reward, int xp) {
        NpcQuest q = new NpcQuest();
        q.id = "q1";
        q.title = tr(id, "quest");
        q.type = type;
        q.target = target;
        q.count = count;
        q.reward = reward;
        q.xp = xp;
        q.repeat = true;
        q.daily = true;
        return q;
    }

    public static CompoundTag build(String id, HolderLookup.Provider regs) {
        NpcBehavior beh = new NpcBehavior();
        beh.greet = true;
        beh.greetRange = 5;
        beh.idleAnim = "breathe";
        // Lang text uses | as a line separator, which is turned into real newlines here.
        beh.chatter = tr(id, "chatter").replace("|", "\n");
        beh.chatterEvery = 45;

        NpcDialog dlg = new NpcDialog();
        dlg.style = NpcDialog.Style.WINDOW;

        // This local shares its name with the tr lookup method. Java keeps methods and variables
        // apart, so tr(id, ...) calls still reach the lookup, while a bare tr means the trades.
        NpcTrades tr = new NpcTrades();
        NpcSchedule sch = new NpcSchedule();
        CompoundTag equip = new CompoundTag();

        List<NpcQuest> quests = new ArrayList<>();
        // Root offers trade, more and bye in that order; the k2 node offers trade and ok, and both
        // bye and ok target end.
        NpcDialog.Node root = node("start", tr(id, "hello"));
        NpcDialog.Node chat = node("k2", tr(id, "more"));
        dlg.nodes.add(root);
        dlg.nodes.add(chat);
        answer(root, tr(id, "a_trade"), "trade");
        answer(root, tr(id, "a_more"), "k2");
        answer(root, tr(id, "a_bye"), "end");
        answer(chat, tr(id, "a_trade"), "trade");
        answer(chat, tr(id, "a_ok"), "end");

        switch (id) {
            case "blacksmith" -> {
                beh.theme = "wood";
                dlg.voice = NpcDialog.Voice.BASS;
                dlg.pitch = 0.8f;

                quests.add(quest(id, regs, NpcQuest.Type.BRING, "minecraft:coal", 16,
                        item("minecraft:emerald", 4), 20));
                // Index 2 puts the quest answer between more and bye, so the root then reads
                // trade, more, quest, bye. questAnswer does not add itself, so this insert is the
                // only place it lands.
                root.answers.add(2, questAnswer(tr(id, "a_quest")));

                trade(tr, 0, "minecraft:emerald", 6, null, 0, "minecraft:iron_sword", 1, 60, 0, tr(id, "t1"));
                trade(tr, 1, "minecraft:emerald", 5, null, 0, "minecraft:iron_axe", 1, 45, 0, tr(id, "t2"));
                trade(tr, 2, "minecraft:emerald", 4, "minecraft:iron_ingot", 2, "minecraft:shield", 1, 0, 0, "");
                trade(tr, 3, "minecraft:emerald", 12, null, 0, "minecraft:iron_chestplate", 1, 120, 600, tr(id, "t4"));
                trade(tr, 4, "minecraft:raw_iron", 9, "minecraft:coal", 2, "minecraft:iron_ingot", 9, 30, 0, tr(id, "t5"));

                tr.workAnim = "hammer";
                plan(sch, 6, NpcSchedule.Kind.WORK, "hammer");
                plan(sch, 12, NpcSchedule.Kind.SIT, "eat");
                plan(sch, 13, NpcSchedule.Kind.WORK, "hammer");
                plan(sch, 19, NpcSchedule.Kind.STAND, "");
                plan(sch, 22, NpcSchedule.Kind.SLEEP, "");
                // Equipment is keyed by the slot's enum name, here MAINHAND, and each stack is
                // saved through the registry provider.
                equip.put(EquipmentSlot.MAINHAND.name(), item("minecraft:iron_axe", 1).save(regs));
            }
            case "merchant" -> {
                beh.theme = "parchment";
                dlg.voice = NpcDialog.Voice.WOOD;
                dlg.pitch = 1.15f;
                tr.layout = NpcTrades.Layout.GRID;

                trade(tr, 0, "minecraft:emerald", 1, null, 0, "minecraft:bread", 6, 0, 0, "");
                trade(tr, 1, "minecraft:emerald", 2, null, 0, "minecraft:cooked_beef", 4, 0, 0, "");
                trade(tr, 2, "minecraft:emerald", 4, null, 0, "minecraft:compass", 1, 0, 0, "");
                trade(tr, 3, "minecraft:emerald", 3, null, 0, "minecraft:map", 1, 0, 0, "");
                trade(tr, 4, "minecraft:wheat", 20, null, 0, "minecraft:emerald", 1, 0, 0, tr(id, "t5"));
                trade(tr, 5, "minecraft:emerald", 8, null, 0, "minecraft:saddle", 1, 0, 1800, tr(id, "t6"));

                plan(sch, 7, NpcSchedule.Kind.STAND, "count");
                plan(sch, 19, NpcSchedule.Kind.STAND, "");
                plan(sch, 22, NpcSchedule.Kind.SLEEP, "");
                equip.put(EquipmentSlot.MAINHAND.name(), item("minecraft:emerald", 1).save(regs));
            }
            case "guard" -> {
                beh.theme = "stone";
                dlg.voice = NpcDialog.Voice.CLICK;
                dlg.pitch = 0.85f;

                quests.add(quest(id, regs, NpcQuest.Type.KILL, "minecraft:zombie", 5,
                        item("minecraft:iron_ingot", 6), 40));
                root.answers.add(2, questAnswer(tr(id, "a_quest")));

                beh.attackMonsters = true;
                beh.retaliate = true;
                beh.health = 40f;
                beh.damage = 6f;
                // An empty idle animation replaces the default breathe for the guard.
                beh.idleAnim = "";

                // Node 1 is k2, and its answer 1 is ok, which targets end; the quest insert only
                // touches the root, so this index does not shift. Choosing ok sets the +warned
                // flag.
                dlg.nodes.get(1).answers.get(1).flags = "+warned";

                trade(tr, 0, "minecraft:emerald", 1, null, 0, "minecraft:arrow", 16, 0, 0, "");
                trade(tr, 1, "minecraft:emerald", 1, null, 0, "minecraft:torch", 8, 0, 0, "");

                plan(sch, 6, NpcSchedule.Kind.PATH, "");
                plan(sch, 20, NpcSchedule.Kind.STAND, "guard");
                equip.put(EquipmentSlot.MAINHAND.name(), item("minecraft:iron_sword", 1).save(regs));
                equip.put(EquipmentSlot.OFFHAND.name(), item("minecraft:shield", 1).save(regs));
                equip.put(EquipmentSlot.HEAD.name(), item("minecraft:iron_helmet", 1).save(regs));
                equip.put(EquipmentSlot.CHEST.name(), item("minecraft:chainmail_chestplate", 1).save(regs));
            }
            // Any id not matched above, including unknown ones, falls through to this innkeeper
            // setup.
            default -> { // innkeeper
                beh.theme = "wood";
                dlg.voice = NpcDialog.Voice.SOFT;
                dlg.pitch = 1.25f;

                trade(tr, 0, "minecraft:emerald", 1, null, 0, "minecraft:mushroom_stew", 1, 0, 0, "");
                trade(tr, 1, "minecraft:emerald", 1, null, 0, "minecraft:cooked_chicken", 2, 0, 0, "");
                trade(tr, 2, "minecraft:emerald", 2, null, 0, "minecraft:honey_bottle", 1, 0, 0, tr(id, "t3"));
                trade(tr, 3, "minecraft:emerald", 3, null, 0, "minecraft:cake", 1, 20, 0, tr(id, "t4"));

                plan(sch, 6, NpcSchedule.Kind.STAND, "sweep");
                plan(sch, 9, NpcSchedule.Kind.STAND, "");
                plan(sch, 23, NpcSchedule.Kind.SLEEP, "");
                equip.put(EquipmentSlot.MAINHAND.name(), item("minecraft:glass_bottle", 1).save(regs));
            }
        }

        // Name, title, greeting, behaviour, dialog, schedule and quests go under the Npc tag,
        // while skin, trades, path and equipment sit beside it in the outer tag; the merchant and
        // innkeeper save an empty quest list.
        CompoundTag npc = new CompoundTag();
        npc.putString("Name", tr(id, "name"));
        npc.putString("Title", tr(id, "title"));
        npc.putString("Greeting", tr(id, "greeting"));
        npc.putBoolean("ShowName", true);
        npc.putBoolean("Walking", true);
        npc.putFloat("Speed", 2.5f);
        npc.put("Behavior", beh.save());
        npc.put("Dialog", dlg.save());
        npc.put("Schedule", sch.save());
        npc.put("Quests", NpcQuest.saveAll(quests, regs));
        npc.putString("Model", "");

        CompoundTag data = new CompoundTag();
        data.put("Npc", npc);
        data.putString("Skin", id);
        data.putBoolean("Slim", false);
        data.put("BasePose", new CompoundTag());
        // Trades are saved with the registry provider, as the equipment stacks are.
        data.put("Trades", tr.save(regs));
        data.put("Path", new CompoundTag());
        data.put("Equipment", equip);
        data.putBoolean("KeepPath", true);
        return data;
    }
}
