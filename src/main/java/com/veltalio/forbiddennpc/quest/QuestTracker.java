/*
 * Tracks each player's quests on the server inside the player's persistent data, under one root
 * compound. The root holds three things: "Active", a list of progress compounds; "Done", a count
 * of completions per key; and "Day", the day of each key's last completion. start adds a progress
 * entry and onDeath advances KILL counters. BRING progress is recounted from the inventory each
 * time it is asked for. finish and onTalk remove the entry and call reward, which records the
 * completion, gives the rewards and announces quests that became unlocked. Each change ends with
 * sync, which sends the active list, Done and Day to the client. onClone copies the root to the
 * new player entity.
 */
package com.veltalio.forbiddennpc.quest;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.InfoPayload;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Suivi des quêtes des joueurs, entièrement côté serveur.
 * État persistant dans le persistent data du joueur (survit au respawn) :
 * "Active" = quêtes en cours, "Done" = quêtes terminées
 * (par clé "uuid-du-npc/id"). Objets prélevés si la quête le demande.
 */
public final class QuestTracker {

    private QuestTracker() {
    }

    private static final String ROOT = "fnpc_quests";

    /**
     * Creates the root on first use; getCompound then returns the stored compound, so callers edit
     * it in place.
     */
    private static CompoundTag root(ServerPlayer p) {
        CompoundTag pd = p.getPersistentData();
        if (!pd.contains(ROOT)) pd.put(ROOT, new CompoundTag());
        return pd.getCompound(ROOT);
    }

    /**
     * Returns the stored list, so add and remove calls here change the player's saved data
     * directly.
     */
    private static ListTag active(ServerPlayer p) {
        CompoundTag r = root(p);
        if (!r.contains("Active")) r.put("Active", new ListTag());
        return r.getList("Active", Tag.TAG_COMPOUND);
    }

    /**
     * The same "uuid/id" format as QuestBook keys, so Done counts and book entries can be matched.
     */
    public static String key(NpcEntity npc, String questId) {
        return npc.getUUID() + "/" + questId;
    }

    /**
     * Linear search that returns the first active entry with this key, or null; the result is the
     * stored compound, so edits to it persist.
     */
    private static CompoundTag find(ServerPlayer p, String key) {
        for (Tag tag : active(p)) {
            if (((CompoundTag) tag).getString("Key").equals(key)) return (CompoundTag) tag;
        }
        return null;
    }

    /** État d'une quête pour un joueur. */
    public enum State { NONE, ACTIVE, READY, DONE }

    public static int timesDone(ServerPlayer p, String key) {
        // A key that was never completed reads as 0.
        return root(p).getCompound("Done").getInt(key);
    }

    /** Progression d'une quête : objets réellement dans l'inventaire pour une
     *  quête de collecte ; sinon le compteur. */
    private static int have(ServerPlayer p, CompoundTag quest) {
        // BRING progress is the live inventory count, so items dropped after a quest starts lower
        // it; an unresolvable item id gives 0.
        if ("BRING".equals(quest.getString("Type"))) {
            Item item = item(quest.getString("Target"));
            return item == null ? 0 : p.getInventory().countItem(item);
        }
        return quest.getInt("Have");
    }

    /**
     * Checked in order: an active quest is READY or ACTIVE, a never-completed quest is NONE, and a
     * daily quest whose stored day differs from today is NONE. Anything else is DONE. For example,
     * a daily done on day 3 is NONE again on day 4. The repeat flag is not checked here.
     */
    public static State state(ServerPlayer p, NpcEntity npc, String questId) {
        String key = key(npc, questId);
        CompoundTag active = find(p, key);
        if (active != null) {
            return have(p, active) >= active.getInt("Need") ? State.READY : State.ACTIVE;
        }
        if (timesDone(p, key) <= 0) return State.NONE;
        // La quête quotidienne se relance quand le jour Minecraft a changé.
        for (NpcQuest quest : npc.getQuests()) {
            if (quest.id.equals(questId) && quest.daily
                    && root(p).getCompound("Day").getLong(key) != day(p)) {
                return State.NONE;
            }
        }
        return State.DONE;
    }

    /** Prérequis non accomplis (premier trouvé), ou null si la quête est ouverte. */
    @Nullable
    public static String blocker(ServerPlayer p, NpcQuest quest) {
        // Returns the first unmet prerequisite in list order.
        for (String req : quest.requires) {
            if (timesDone(p, req) <= 0) return req;
        }
        return null;
    }

    /** Message verrouillé avec le nom de la mission requise (clé de suivi). */
    public static Component lockText(ServerPlayer p, String reqKey) {
        return Component.translatable("msg.forbiddennpc.quest.locked",
                QuestBook.get(p.server).describe(reqKey));
    }

    /** Jour Minecraft courant (cycle de 24 000 ticks). */
    public static long day(ServerPlayer p) {
        // For example, a day time of 50000 gives 50000 / 24000 = day 2.
        return p.level().getDayTime() / 24000L;
    }

    /** Progression actuelle d’une quête (objets réels pour les quêtes de collecte). */
    public static int have(ServerPlayer p, NpcEntity npc, String questId) {
        CompoundTag tag = find(p, key(npc, questId));
        return tag == null ? 0 : have(p, tag);
    }

    /** Démarre une quête. */
    public static void start(ServerPlayer player, NpcEntity npc, NpcQuest quest) {
        // Title, target and display fields are copied at start, so editing the quest afterwards
        // does not change a quest already in progress.
        CompoundTag progress = new CompoundTag();
        progress.putString("Key", key(npc, quest.id));
        progress.putString("Npc", npc.getName().getString());
        progress.putString("Title", quest.title.isEmpty() ? quest.id : quest.title);
        progress.putString("Type", quest.type.name());
        progress.putString("Target", quest.target);
        // TALK needs a single visit; other types need count.
        progress.putInt("Need", quest.type == NpcQuest.Type.TALK ? 1 : quest.count);
        progress.putInt("Have", 0);
        if (quest.type == NpcQuest.Type.TALK) {
            // The whole definition is kept so onTalk can rebuild it and give rewards at the target
            // NPC; sync removes it before sending.
            progress.put("Quest", quest.save(player.registryAccess()));  // récompenses
            progress.putString("TargetName", quest.targetName);
            if (!quest.line.isEmpty()) progress.putString("Line", quest.line);
        }
        if (quest.hud != 0) progress.putInt("Hud", quest.hud);
        if (quest.hud == 2) {
            progress.putString("Anchor", quest.anchor);
            progress.putInt("Hx", quest.hx);
            progress.putInt("Hy", quest.hy);
        }
        if (quest.accent != 0) progress.putInt("Accent", quest.accent);
        // Of the announce modes, only 3 is copied onto the progress entry.
        if (quest.announce == 3) progress.putInt("Ann", 3);
        if (!quest.desc.isEmpty()) progress.putString("Desc", quest.desc);
        ListTag list = active(player);
        // When 50 entries are active, the oldest is dropped. start does not check for the same key
        // already being active; find then returns the earliest matching entry.
        if (list.size() >= 50) list.remove(0);   // garde-fou
        list.add(progress);

        // Annonce selon le mode choisi (chat par défaut, barre, titre...).
        announce(player, quest.announce, progress.getString("Title"),
                npc.getName().getString());
        // A null player makes the sound play for every nearby player, including this one.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
        sync(player);
    }

    /**
     * Mode 1 shows the action bar, 2 a title, and 3 or 4 nothing; 0 and any other value fall
     * through to chat.
     */
    private static void announce(ServerPlayer p, int mode, String title, String npcName) {
        Component msg = Component.translatable("msg.forbiddennpc.quest.started", title);
        switch (mode) {
            case 1 -> p.displayClientMessage(msg, true);                 // barre d'action
            case 2 -> {                                                  // grand titre
                // Fade-in 8, stay 50 and fade-out 14, all in ticks.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
                p.connection.send(new ClientboundSetSubtitleTextPacket(
                        net.minecraft.network.chat.Component.literal(title)
                                .withStyle(ChatFormatting.WHITE)));
                p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("msg.forbiddennpc.quest.new_title")
                                .withStyle(ChatFormatting.GOLD)));
            }
            case 3, 4 -> { /* aucune annonce */ }
            default -> p.displayClientMessage(msg, false);              // chat
        }
    }

    /**
     * Termine la quête si le joueur a tout. Déclenche les récompenses.
     * @return true si terminée.
     */
    public static boolean finish(ServerPlayer p, NpcEntity giver, NpcQuest def) {
        // Returns false when the quest is not active or not complete. A TALK entry keeps Have at 0
        // against a Need of 1, so it never finishes here and only finishes in onTalk.
        String key = key(giver, def.id);
        CompoundTag progress = find(p, key);
        if (progress == null || have(p, progress) < progress.getInt("Need")) return false;

        // Removes def.count items, the current definition's value, not the Need stored when the
        // quest started.
        if (def.type == NpcQuest.Type.BRING && def.take) {
            Item item = item(def.target);
            if (item != null) take(p, item, def.count);
        }
        // Removed before reward so the sync at the end of reward no longer lists this quest.
        active(p).remove(progress);
        reward(p, giver, def, key, progress.getString("Title"));
        return true;
    }

    /** Récompenses + marquage "terminée". */
    private static void reward(ServerPlayer p, NpcEntity giver, NpcQuest def,
                               String key, String title) {
        // getCompound gives a new empty tag when Done is missing, so the put afterwards is needed
        // to store it; a second completion raises 1 to 2.
        CompoundTag doneTotal = root(p).getCompound("Done");
        doneTotal.putInt(key, doneTotal.getInt(key) + 1);
        root(p).put("Done", doneTotal);
        CompoundTag days = root(p).getCompound("Day");
        days.putLong(key, day(p));   // pour la relance quotidienne
        root(p).put("Day", days);

        if (!def.reward.isEmpty()) {
            ItemStack copy = def.reward.copy();
            // Inventory.add puts in what fits and leaves the rest in the copy, which is dropped at
            // the player's feet; copying leaves def.reward unchanged.
            if (!p.getInventory().add(copy)) p.drop(copy, false);
        }
        if (def.xp > 0) p.giveExperiencePoints(def.xp);
        if (!def.command.isEmpty()) giver.runAction(def.command, p);

        p.displayClientMessage(Component.translatable("msg.forbiddennpc.quest.done", title), false);
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7f, 1.2f);
        // Sends the inventory changes from take and the reward item to the client.
        p.containerMenu.broadcastChanges();
        // Runs after Done is updated, so the quest just finished counts as a met prerequisite.
        unlocked(p, key);
        sync(p);
    }

    /** Quêtes débloquées (tous leurs prérequis terminés) → message. */
    private static void unlocked(ServerPlayer p, String doneKey) {
        for (QuestBook.Entry offer : QuestBook.get(p.server).all()) {
            // Only entries that list this key, are not yet done themselves and have every
            // prerequisite completed produce a message.
            if (!offer.requires().contains(doneKey) || timesDone(p, offer.key()) > 0) continue;
            boolean open = true;
            for (String req : offer.requires()) {
                if (timesDone(p, req) <= 0) { open = false; }
            }
            if (open) {
                p.displayClientMessage(Component.translatable(
                        "msg.forbiddennpc.quest.unlocked", offer.title(), offer.npc())
                        .withStyle(ChatFormatting.GOLD), false);
            }
        }
    }

    /**
     * Le joueur parle à la cible d'une quête "TALK" en apportant l'objet demandé.
     * @return true si une étape a été complétée.
     */
    public static boolean onTalk(ServerPlayer p, NpcEntity target) {
        String targetId = target.getUUID().toString();
        boolean completed = false;
        // Loops over a copy because matching entries are removed from the live list during the
        // loop.
        for (Tag tag : active(p).copy()) {
            CompoundTag progress = (CompoundTag) tag;
            if (!"TALK".equals(progress.getString("Type"))
                    || !targetId.equals(progress.getString("Target"))) continue;
            // The definition is rebuilt from the copy saved at start, not from the giver's current
            // quests.
            NpcQuest def = NpcQuest.load(progress.getCompound("Quest"), p.registryAccess());

            if (!def.item.isEmpty()) {
                Item needed = item(def.item);
                // A count short of def.count shows a notice and skips this quest; an item id that
                // does not resolve skips both the check and the removal.
                if (needed != null && p.getInventory().countItem(needed) < def.count) {
                    p.displayClientMessage(Component.translatable(
                            "msg.forbiddennpc.quest.need_item", def.count,
                            new ItemStack(needed).getHoverName(), progress.getString("Title")),
                            true);
                    continue;
                }
                if (needed != null) take(p, needed, def.count);
            }
            // Le contrat est terminé : on retire le suivi puis on donne les récompenses.
            CompoundTag active = find(p, progress.getString("Key"));
            if (active != null) active(p).remove(active);
            // The target NPC, not the giver, is passed to reward, so any command runs through the
            // target's runAction.
            reward(p, target, def, progress.getString("Key"), progress.getString("Title"));
            target.swing(InteractionHand.MAIN_HAND);
            completed = true;
        }
        return completed;
    }

    /** Barre d'action : progression actuelle de la quête. */
    public static void progress(ServerPlayer p, NpcEntity npc, NpcQuest def) {
        CompoundTag progress = find(p, key(npc, def.id));
        if (progress == null) return;
        p.displayClientMessage(Component.translatable("msg.forbiddennpc.quest.progress",
                progress.getString("Title"), have(p, progress), progress.getInt("Need")), true);
    }

    /** Retire amount objets depuis l'inventaire. */
    private static void take(ServerPlayer player, Item item, int amount) {
        Inventory inventory = player.getInventory();
        // Takes from earlier slots first and stops once amount reaches 0; with too few items it
        // removes all that are present.
        for (int i = 0; i < inventory.getContainerSize() && amount > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                int remove = Math.min(amount, stack.getCount());
                stack.shrink(remove);
                amount -= remove;
            }
        }
    }

    @Nullable
    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // tryParse returns null for a malformed id, and containsKey keeps unknown ids from
        // resolving to the registry's default item.
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : null;
    }

    // --- Quêtes KILL ---

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        LivingEntity victim = event.getEntity();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        boolean dirty = false;
        for (Tag tag : active(p)) {
            CompoundTag progress = (CompoundTag) tag;
            if (!"KILL".equals(progress.getString("Type"))) continue;
            String target = progress.getString("Target");
            // "monster" matches any Enemy; otherwise the registry id must match exactly, as in
            // "minecraft:zombie".
            boolean match = target.equals(type) || ("monster".equals(target) && victim instanceof Enemy);
            // One kill advances every matching active quest, and Have stops at Need.
            if (match && progress.getInt("Have") < progress.getInt("Need")) {
                progress.putInt("Have", progress.getInt("Have") + 1);
                dirty = true;
                p.displayClientMessage(Component.translatable("msg.forbiddennpc.quest.progress",
                        progress.getString("Title"), progress.getInt("Have"), progress.getInt("Need")), true);
            }
        }
        if (dirty) sync(p);
    }

    // --- Persistance & synchro HUD client ---

    /** Conserve l'état des quêtes à travers la mort/dimension. */
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag oldPd = event.getOriginal().getPersistentData();
        if (oldPd.contains(ROOT)) {
            // A copy, so the old and new player entities do not share one compound.
            event.getEntity().getPersistentData().put(ROOT, oldPd.getCompound(ROOT).copy());
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** Pousse la liste des quêtes actives au client (HUD), sans les récompenses. */
    public static void sync(ServerPlayer p) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Tag t : active(p)) {
            CompoundTag copy = ((CompoundTag) t).copy();
            // The stored definition with its rewards stays on the server.
            copy.remove("Quest");
            list.add(copy);
        }
        tag.put("Active", list);
        tag.put("Done", root(p).getCompound("Done").copy());   // prérequis & verrous
        tag.put("Day", root(p).getCompound("Day").copy());     // quotidiennes
        PacketDistributor.sendToPlayer(p, new InfoPayload("quests", tag));
    }

    /** Abandonne une quête en cours. */
    public static void abandon(ServerPlayer p, String key) {
        // Abandoning leaves Done and Day unchanged; nothing is sent when the key is not active.
        CompoundTag active = find(p, key);
        if (active != null) {
            active(p).remove(active);
            sync(p);
        }
    }
}
