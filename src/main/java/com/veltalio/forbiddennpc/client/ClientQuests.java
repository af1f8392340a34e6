/*
 * Holds the client's copy of quest progress and the quest book, and derives the marker shown over
 * each NPC's head. set and book replace their state wholesale from server packets. describe and
 * unlocks read the book for quest-link screens. marker combines the active list, completion
 * counts, daily stamps, the player's inventory and the NPC's own quest marks. Quest keys are the
 * NPC UUID, a slash, then the quest id, and every lookup here builds or matches keys in that form.
 */
package com.veltalio.forbiddennpc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client copy of the quest state; the NPC head markers (! / ？) are computed here. */
public final class ClientQuests {
    private ClientQuests() {}

    /** 已接取的任务；key = NPC-uuid "/" Id。 */
    private static ListTag active = new ListTag();
    /**
     * Completion count per quest key; doneKey treats any count above zero as completed.
     */
    private static CompoundTag done = new CompoundTag();
    /**
     * Per quest key, a day number that marker compares with today's to decide whether a daily
     * quest is offered again.
     */
    private static CompoundTag day = new CompoundTag();
    /** 任务书：key = NPC-uuid "/" Id → 任务条目。 */
    public static final java.util.Map<String, CompoundTag> BOOK = new java.util.LinkedHashMap<>();

    /** 与 QuestHud.set 一起由 quests 包喂入。 */
    public static void set(CompoundTag tag) {
        // Type 10 is the compound tag id; a missing field yields an empty list or compound, so an
        // absent field clears the old state rather than keeping it.
        active = tag.getList("Active", 10);
        done = tag.getCompound("Done");
        day = tag.getCompound("Day");
    }

    /** 整本任务书到位。 */
    public static void book(CompoundTag tag) {
        // The book is rebuilt from scratch; if two entries share a Key, the later one wins but
        // keeps the earlier one's place in iteration order.
        BOOK.clear();
        for (Tag t : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            BOOK.put(e.getString("Key"), e);
        }
        // refresh an open quest link editor so it shows the new titles
        if (Minecraft.getInstance().screen instanceof com.veltalio.forbiddennpc.client.screen.QuestLinkScreen qls)
            qls.refresh();
    }

    /** Book lookup for quest links — unknown keys fall back to the part after the '/'. */
    public static String describe(String key) {
        CompoundTag e = BOOK.get(key);
        // With no '/', indexOf gives -1, so the whole key is returned; e.g. an unknown "abc/q1"
        // shows as "q1".
        return e == null ? key.substring(key.indexOf('/') + 1) : e.getString("Title") + " · " + e.getString("Npc");
    }

    /** 哪些任务的 Req 含此 key。 */
    public static java.util.List<String> unlocks(String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (CompoundTag e : BOOK.values()) {
            ListTag req = e.getList("Req", Tag.TAG_STRING);
            // A task whose Req lists the key twice is added twice.
            for (int i = 0; i < req.size(); i++) if (req.getString(i).equals(key)) out.add(e.getString("Key"));
        }
        return out;
    }

    /** 该任务是否已完成过。 */
    private static boolean doneKey(String key) {
        return done.getInt(key) > 0;
    }

    /** 玩家背包里此物品的数量。 */
    private static int count(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Minecraft mc = Minecraft.getInstance();
        // Unparseable ids, unknown items or no player give 0; only the main inventory list is
        // scanned, so armor and offhand stacks don't count.
        if (rl == null || mc.player == null || !BuiltInRegistries.ITEM.containsKey(rl)) return 0;
        Item item = BuiltInRegistries.ITEM.get(rl);
        int n = 0;
        for (ItemStack s : mc.player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * NPC 头顶标记：
     *   ？= 我有这 NPC 的交付任务可交（TALK 随时 / BRING 背包够量）
     *   ！= 新可接 / 可重复 / 每日到了
     *   …= 这 NPC 领的，交付条件还没齐
     *   ""= 啥都没有
     * ？ 优先于 ！。
     */
    public static String marker(com.veltalio.forbiddennpc.entity.NpcEntity npc) {
        String uuid = npc.getUUID().toString();
        boolean canDeliver = false, working = false;
        // First pass: a TALK quest aimed at this NPC, or one of this NPC's quests that already
        // meets its need, returns "?" at once.
        for (Tag t : active) {
            CompoundTag a = (CompoundTag) t;
            String type = a.getString("Type");
            if ("TALK".equals(type)) {
                if (uuid.equals(a.getString("Target"))) { canDeliver = true; break; }
                continue;
            }
            if (!a.getString("Key").startsWith(uuid + "/")) continue;
            int progress = "BRING".equals(type) ? count(a.getString("Target")) : a.getInt("Have");
            // A Need below 1 is raised to 1; e.g. Need 5 with 3 carried marks the NPC as working,
            // while 5 carried makes it deliverable.
            if (progress >= Math.max(1, a.getInt("Need"))) { canDeliver = true; break; }
            working = true;
        }
        if (canDeliver) return "?";
        Minecraft mc = Minecraft.getInstance();
        // Day number from day time, e.g. 50000 gives day 2; without a level it is 0.
        long today = mc.level == null ? 0 : mc.level.getDayTime() / 24000L;
        ListTag qs = npc.questMarks().getList("Q", Tag.TAG_COMPOUND);
        for (int i = 0; i < qs.size(); i++) {
            CompoundTag q = qs.getCompound(i);
            String key = uuid + "/" + q.getString("Id");
            boolean taking = false;
            for (Tag t : active) if (((CompoundTag) t).getString("Key").equals(key)) taking = true;
            if (taking) continue;
            // Skipped when done and either one-shot or daily, unless it is daily with a stamp
            // other than today; so a repeatable non-daily quest is offered again after completion,
            // and a daily one once per day.
            if (doneKey(key) && (!q.getBoolean("Repeat") || q.getBoolean("Daily"))
                    && !(q.getBoolean("Daily") && day.getLong(key) != today)) continue;
            boolean open = true;
            ListTag req = q.getList("Req", Tag.TAG_STRING);
            // Every Req key must have been completed; an empty Req leaves the quest open.
            for (int j = 0; j < req.size(); j++) if (!doneKey(req.getString(j))) open = false;
            if (open) return "!";
        }
        return working ? "…" : "";
    }
}
