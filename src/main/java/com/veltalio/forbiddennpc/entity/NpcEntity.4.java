package com.veltalio.forbiddennpc.entity;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.PathFollower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** The NPC entity. */
public class NpcEntity extends PathfinderMob implements Merchant {

    private final NpcLook look = new NpcLook();
    private final NpcPath path = new NpcPath();
    private final PathFollower follower = new PathFollower();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private final NpcDialog dialog = new NpcDialog();
    private boolean walking = true;

    /** Ticks left in the current conversation. */
    private int talkTicks;
    /** The player he is talking to. */
    @Nullable private Player talkTarget;
    /** Home position. */
    @Nullable private Vec3 home;
    /** Text of the speech bubble over his head. */
    @Nullable private String bubble;
    /** Ticks left before the bubble fades. */
    private int bubbleTicks;

    private AnimSource animSource = AnimSource.NONE;

    /** One pending order placed by a player. */
    private static final class Job {
        java.util.UUID player;
        String name = "";
        int entry;
        ItemStack result = ItemStack.EMPTY;
        long readyAt;
        long start;
        boolean tried;
        @Nullable NpcErrand errand;
        boolean direct;
        int work;
    }

    /** Missions he offers. */
    private final java.util.List<com.veltalio.forbiddennpc.quest.NpcQuest> quests = new java.util.ArrayList<>();
    /** Open orders. */
    private final java.util.List<Job> jobs = new java.util.ArrayList<>();
    private JobState jobState = JobState.IDLE;
    @Nullable private Job current;
    @Nullable private NpcClip clip;
    private boolean clipPlay;
    private boolean clipSched;

    /** Loyalty count per player at the moment the stall was opened. */
    private final java.util.Map<java.util.UUID, Integer> visit = new java.util.HashMap<>();
    /** Game time per player until which the last spoken line holds. */
    private final java.util.Map<java.util.UUID, Long> lineSaid = new java.util.HashMap<>();

    /** Daily plan. */
    private final NpcSchedule schedule = new NpcSchedule();
    /** The active plan entry. */
    @Nullable private NpcSchedule.Entry schedEntry;
    private boolean schedArrived;

    /** Shows a speech bubble and plays the talk sound; server side only.
     *  '&' stands in for the section sign in formatting codes. */
    public void say(String text) {
        if (!level().isClientSide && !text.isEmpty()) {
            NpcNetwork.bubble(this, text.replace('&', '\u00a7'));
            // A null sound leaves the line silent.
            net.minecraft.sounds.SoundEvent s = sound(look.talkSound);
            if (s != null) playSound(s, 1f, 1f);
        }
    }

    /** Total bubble time, used for fading. */
    private int bubbleMax = 1;
    public int bubbleVoiced;

    /** What the bubble says and how long it shows. */
    public void showBubble(String text, int ticks) {
        bubbleVoiced = 0;
        bubble = text;
        bubbleTicks = ticks;
        // Kept at least 1, so a zero or negative duration still leaves a positive total for
        // fading.
        bubbleMax = Math.max(1, ticks);
    }
    /**
     * Ticks since the bubble appeared, plus the partial tick. With showBubble(text, 60) and 40
     * ticks left, this gives 20 + pt.
     */
    public float bubbleAge(float pt) { return (bubbleMax - bubbleTicks + pt); }
    public float bubbleLeft(float pt) { return (bubbleTicks - pt); }

    @Nullable
    public String getBubble() { return bubble; }

    /** Custom design of the missions screen. */
    public net.minecraft.nbt.CompoundTag missionDesign = new net.minecraft.nbt.CompoundTag();

    /** His missions with their state for this player, plus theme, title and design. */
    public net.minecraft.nbt.CompoundTag missionsData(net.minecraft.server.level.ServerPlayer viewer) {
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        ListTag list = new ListTag();
        for (com.veltalio.forbiddennpc.quest.NpcQuest q : quests) {
            net.minecraft.nbt.CompoundTag e = q.save(registryAccess());
            // Commands stay on the server.
            e.remove("Cmd");
            var st = com.veltalio.forbiddennpc.quest.QuestTracker.state(viewer, this, q.id);
            // Only a mission not yet started can be locked.
            String why = st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                    ? com.veltalio.forbiddennpc.quest.QuestTracker.blocker(viewer, q) : null;
            e.putString("State", why != null ? "LOCKED" : st.name());
            // The lock reason is resolved to plain text for this viewer on the server.
            if (why != null) e.putString("Lock", com.veltalio.forbiddennpc.quest.QuestTracker.lockText(viewer, why).getString());
            e.putInt("Have", st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                    ? 0 : com.veltalio.forbiddennpc.quest.QuestTracker.have(viewer, this, q.id));
            list.add(e);
        }
        out.put("Missions", list);
        out.putString("Theme", behavior.theme);
        out.putString("Title", getTitle());
        // Copied so changes to the outgoing tag do not touch the stored design.
        if (!missionDesign.isEmpty()) out.put("Design", missionDesign.copy());
        return out;
    }

    /** Accepts or claims a mission, then sends the refreshed list. */
    public void missionAction(net.minecraft.server.level.ServerPlayer who, String questId, boolean claim) {
        com.veltalio.forbiddennpc.quest.NpcQuest q = quest(questId);
        if (q == null) return;
        var st = com.veltalio.forbiddennpc.quest.QuestTracker.state(who, this, questId);
        // The blocker is checked for claims too, but it only stops accepting.
        String lock = com.veltalio.forbiddennpc.quest.QuestTracker.blocker(who, q);
        // Shows the lock reason on the action bar.
        if (!claim && lock != null) {
            who.displayClientMessage(com.veltalio.forbiddennpc.quest.QuestTracker.lockText(who, lock), true);
        } else if (!claim && (st == com.veltalio.forbiddennpc.quest.QuestTracker.State.NONE
                || (st == com.veltalio.forbiddennpc.quest.QuestTracker.State.DONE && q.repeat && !q.daily))) {
            // A finished repeatable, non-daily mission can be started again.
            com.veltalio.forbiddennpc.quest.QuestTracker.start(who, this, q);
        } else if (claim && st == com.veltalio.forbiddennpc.quest.QuestTracker.State.READY) {
            // A claim outside READY is ignored, but the list below is still resent.
            com.veltalio.forbiddennpc.quest.QuestTracker.finish(who, this, q);
            swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        // Always resends, even when nothing changed, so the client view matches the server.
        net.minecraft.nbt.CompoundTag d = missionsData(who);
        PacketDistributor.sendToPlayer(who, new InfoPayload("missions:" + getId(), d));
    }

    public void openMissions(net.minecraft.server.level.ServerPlayer who) {
        net.minecraft.nbt.CompoundTag d = missionsData(who);
        d.putBoolean("Open", true);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(who,
                new com.veltalio.forbiddennpc.network.InfoPayload("missions:" + getId(), d));
    }

    // ------------------------------------------------------------- trade GUI

    public void openTrades(net.minecraft.server.level.ServerPlayer who) {
        openTrades(who, -1);
    }

    /** Opens the shop, optionally with one entry focused; the stall layout greets the player. */
    public void openTrades(net.minecraft.server.level.ServerPlayer who, int focus) {
        // No trades at all closes quietly. When every entry is filtered out, he says so instead.
        if (trades.isEmpty()) return;
        // Run with the current game time before the rows are built.
        trades.tickReset(level().getGameTime());
        net.minecraft.nbt.CompoundTag shop = shopData(who);
        if (shop.getList("Entries", 10).isEmpty()) { say("#tr:msg.forbiddennpc.nothing_to_sell"); return; }
        // 12000 ticks is ten minutes at 20 ticks per second; shopClosed cuts this to 20.
        talkTarget = who; talkTicks = 12000;
        getNavigation().stop(); // stands still while trading
        shop.putBoolean("Open", true);
        // -1 means no entry is focused.
        if (focus >= 0) shop.putInt("Focus", focus);
        if (trades.layout == NpcTrades.Layout.WORLD) {
            // Loyalty count at opening. shopClosed compares against it to tell whether anything
            // was bought.
            visit.put(who.getUUID(), loyalCount(who));
            // Regulars get a welcome-back line with their name after the '|'.
            String h = loyal(who) ? "#tr:msg.forbiddennpc.stall.welcome_back." + random.nextInt(3) + "|" + who.getGameProfile().getName()
                    : oneLine(trades.helloText, who);
            // The greeting holds for 30 ticks, one and a half seconds.
            if (!h.isEmpty()) { say(h); react("wave"); lineSaid.put(who.getUUID(), level().getGameTime() + 30); }
        }
        com.veltalio.forbiddennpc.network.NpcNetwork.sendShop(who, this, shop);
    }

    /** The player closed the shop. */
    public void shopClosed(net.minecraft.server.level.ServerPlayer who) {
        // Lingers only briefly once the window is closed.
        if (talkTarget == who) talkTicks = Math.min(talkTicks, 20);
        // Bought something since opening: thank-you line, otherwise goodbye.
        Integer ai = visit.remove(who.getUUID());
        if (ai != null && trades.byeOn && trades.layout == NpcTrades.Layout.WORLD) {
            boolean buy = loyalCount(who) > ai;
            String b = oneLine(buy ? trades.byeBought : trades.byeLeft, who);
            // Falls back to one of three translated variants, with the player name after the '|'.
            say(!b.isEmpty() ? b : ("#tr:msg.forbiddennpc.stall." + (buy ? "bye_bought." : "bye_left.") + random.nextInt(3) + "|" + who.getGameProfile().getName()));
            react(buy ? "bow" : "wave");
        }
    }

    /** Purchases per player and entry. */
    private final Map<String, Integer> bought = new HashMap<>();
    @Nullable private UUID owner;
    private String ownerName = "";
    private boolean adminOnly;

    public void setOwner(Player who) {
        owner = who.getUUID();
        ownerName = who.getGameProfile().getName();
    }

    @Nullable public java.util.UUID getOwner() { return owner; }
    public boolean isAdminOnly() { return adminOnly; }
    public void setAdminOnly(boolean v) { adminOnly = v; }

    // ------------------------------------------------------------ undo / redo

    private record Snap(CompoundTag data, String label, long time) {}

    private final Deque<Snap> history = new ArrayDeque<>();
    private final Deque<Snap> redoStack = new ArrayDeque<>();
    /**
     * Starts 100 ticks in the past so the first snapshot is never held back by the 10-tick gap.
     */
    private long lastSnapshot = -100L;

    public void snapshot() {
        snapshot("");
    }

    /** Records the current state for undo; at most one snapshot per 10 ticks, 40 kept. */
    public void snapshot(String label) {
        long gt = level().getGameTime();
        // A burst of edits within 10 ticks counts as one undo step. After a snapshot at tick 100,
        // a call at tick 105 is dropped and one at tick 110 is kept.
        if (gt - lastSnapshot < 10) return;
        lastSnapshot = gt;
        history.push(new Snap(state(), label, System.currentTimeMillis()));
        // A new edit invalidates redo. push adds at the head, so the trim below drops the oldest
        // entries past 40.
        redoStack.clear();
        while (history.size() > 40) history.removeLast();
    }

    private CompoundTag state() {
        CompoundTag tag = new CompoundTag();
        saveWithoutId(tag);
        return tag;
    }

    /** Undo entries with label and age in milliseconds, newest first. */
    public ListTag historyList() {
        ListTag out = new ListTag();
        long nowMs = System.currentTimeMillis();
        // Deque iteration runs from head to tail, so the newest entry comes first. Position n in
        // this list is the undoTo index that rolls back through it.
        for (Snap s : history) {
            CompoundTag e = new CompoundTag();
            e.putString("Label", s.label);
            e.putLong("Ago", nowMs - s.time);
            out.add(e);
        }
        return out;
    }

    public int redoCount() { return redoStack.size(); }

    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        Snap s = redoStack.pop();
        // Redo leaves the rest of the redo stack in place, unlike snapshot, so several redos can
        // follow each other.
        history.push(new Snap(state(), s.label, System.currentTimeMillis()));
        loadState(s.data);
        return true;
    }

    /** Undoes steps up to and including the given history index. */
    public boolean undoTo(int index) {
        boolean any = false;
        // Undoes index + 1 steps, stopping early if history runs out. undoTo(2) undoes three
        // steps; a negative index undoes nothing. Each step lands on the redo stack.
        for (int n = 0; n <= index && !history.isEmpty(); n++) any |= undo();
        return any;
    }

    private void loadState(CompoundTag tag) {
        // Works on a copy so the stored snapshot keeps its own position data and stays reusable.
        CompoundTag copy = tag.copy();
        // Keep the current position, not the saved one.
        copy.put("Pos", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.put("SavedAt", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.remove("SavedYaw");
        // Without a UUID key the loaded entity keeps its current identity.
        copy.remove("UUID");
        load(copy);
        // Path and behavior are derived from the loaded data, so they must be rebuilt after load.
        pathChanged();
        applyBehavior();
        // Lets the next edit after an undo or redo record a snapshot at once.
        lastSnapshot = -100L;
    }

    /** Status lines for debugging. */
    public List<net.minecraft.network.chat.Component> debugLines() {
        List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        java.util.function.BiConsumer<String, Object> row = (k, v) -> out.add(
                net.minecraft.network.chat.Component.literal("  " + k + ": ").withStyle(net.minecraft.ChatFormatting.GRAY)
                        .append(net.minecraft.network.chat.Component.literal(String.valueOf(v)).withStyle(net.minecraft.ChatFormatting.WHITE)));
        out.add(net.minecraft.network.chat.Component.literal("== ").append(getDisplayName()).append(" ==")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        row.accept("pos", String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", getX(), getY(), getZ()));
        row.accept("home", home == null ? "-" : String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", home.x, home.y, home.z));
        // The first matching state wins: fighting, talking, order, recording, plan, path, then
        // idle.
        row.accept("doing", getTarget() != null ? "fighting " + getTarget().getName().getString()
                : talkTicks > 0 ? "talking (" + (talkTicks / 20) + " s)" + (talkTarget != null ? " with " + talkTarget.getName().getString() : "")
                : jobBusy() ? "order " + jobState.name().toLowerCase(java.util.Locale.ROOT) : playingClip() ? "playing recording"
                : (schedEntry != null ? "plan: " + schedEntry.kind.name().toLowerCase(java.util.Locale.ROOT) + (schedArrived ? " (there)" : " (on the way)")
                : onPathMode() ? "walking path" : "idle"));
        row.accept("orders", jobs.size() + (current != null ? ", now: " + current.result.getHoverName().getString() : ""));
        long gt = level().getGameTime();
        if (current != null && current.readyAt > gt) row.accept("ready in", time(current.readyAt - gt));
        row.accept("path", path.size() + " points, " + (walking ? "on" : "off") + ", segment " + follower.segment + (follower.waitTicks > 0 ? ", waiting " + follower.waitTicks / 20 + " s" : ""));
        NpcSchedule.Entry now = schedule.isEmpty() ? null : schedule.active(level().getDayTime());
        // Day time is turned into minutes and shown as hours:minutes.
        row.accept("plan", schedule.isEmpty() ? "-" : schedule.entries.size() + " activities, now "
                + NpcSchedule.minutes(level().getDayTime()) / 60 + ":" + String.format("%02d", NpcSchedule.minutes(level().getDayTime()) % 60)
                + " -> " + (now == null ? "free" : now.kind.name().toLowerCase(java.util.Locale.ROOT)));
        // Frames divided by 10 are shown as seconds.
        row.accept("recording", clip == null ? "-" : (clip.frames() / 10) + " s, " + (clipPlay ? "always" : clipSched ? "by plan" : "off"));
        row.accept("animation", getAnimation().isEmpty() ? "-" : getAnimation() + " (" + animSource.name().toLowerCase(java.util.Locale.ROOT) + ")");
        row.accept("dialog", dialog.isEmpty() ? "-" : dialog.nodes.size() + " pages");
        row.accept("goods / missions", (trades.isEmpty() ? "0" : "yes") + " / " + quests.size());
        net.minecraft.world.entity.player.Player near = level().getNearestPlayer(this, 128);
        // Only players within 128 blocks are searched.
        row.accept("nearest player", near == null ? "> 128" : String.format(java.util.Locale.ROOT, "%.0f", distanceTo(near)));
        return out;
    }

    /** Loads a backup in place. */
    public boolean restore(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag copy = tag.copy();
        // Keep the current position, not the saved one.
        copy.put("Pos", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.put("SavedAt", newDoubleList(new double[] { getX(), getY(), getZ() }));
        copy.remove("SavedYaw");
        copy.remove("UUID");
        copy.remove("BackupName");
        load(copy);
        // Rebuild path and behavior from the loaded data.
        pathChanged();
        applyBehavior();
        return true;
    }

    /** Restores the last state and records the one it leaves for redo. */
    public boolean undo() {
        if (history.isEmpty()) return false;
        Snap s = history.pop();
        // The label moves with the step, so redo shows the same name.
        redoStack.push(new Snap(state(), s.label, System.currentTimeMillis()));
        loadState(s.data);
        return true;
    }

    // ------------------------------------------------------- world trading

    /** The shop contents as this player sees them. */
    public net.minecraft.nbt.CompoundTag shopData(net.minecraft.server.level.ServerPlayer who) {
        long now = level().getGameTime();
        // Index -1 asks for the shop-wide cooldown.
        long gate = cooldownLeft(who, -1, now);
        ListTag rows = new ListTag();
        for (int i = 0; i < trades.entries.size(); i++) {
            NpcTrades.Entry t = trades.entries.get(i);
            if (!t.valid()) continue;
            boolean ok = test(t.condition, who);
            if (!ok && t.lockText.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
            // Index into the full entry list, not the row position. Skipped entries leave gaps,
            // and buy takes this index.
            row.putInt("I", i);
            // A percentage adjustment. Pct and Why are sent only when it is non-zero.
            int pct = pricePct(who, i);
            row.put("A", NpcTrades.priced(t.costA, pct).saveOptional(registryAccess()));
            row.put("B", NpcTrades.priced(t.costB, pct).saveOptional(registryAccess()));
            row.put("R", t.result.saveOptional(registryAccess()));
            if (pct != 0) { row.putInt("Pct", pct); row.putString("Why", priceWhy(who, i)); }
            row.putBoolean("Locked", !ok);
            row.putString("LockText", t.lockText);
            // The stricter of the shop-wide and the entry cooldown wins.
            row.putLong("Cool", Math.max(gate, cooldownLeft(who, i, now)));
            // Stock is per entry, shared by all players.
            row.putInt("Stock", stockLeft(i));
            // Purchases left for this player; -1 when the entry has no limit.
            row.putInt("Left", t.limit > 0 ? Math.max(0, t.limit - bought.getOrDefault(cooldownKey(who, i), 0)) : -1);
            // Craft steps for order entries, 0 for plain trades.
            row.putInt("Craft", t.isOrder() ? Math.max(1, t.craft) : 0);
            row.putString("Note", t.note);
            rows.add(row);
        }
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        out.put("Entries", rows);
        out.putString("Layout", trades.layout.name());
        if (trades.layout == NpcTrades.Layout.CUSTOM) out.put("Design", trades.design.copy());
        if (trades.layout == NpcTrades.Layout.WORLD) {
            if (!trades.stallDesign.isEmpty()) out.put("StallDesign", trades.stallDesign.copy());
            if (trades.cartOwn && !trades.cartDesign.isEmpty()) out.put("CartDesign", trades.cartDesign.copy());
        }
        out.putString("Theme", behavior.theme);
        out.putString("Title", getTitle());
        // Shortest remaining wait among this player's running orders, -1 if none.
        long longest = -1;
        // Finished orders, with readyAt at or before now, are skipped. Orders ready in 100 and 40
        // ticks give 40.
        for (Job j : jobs) if (j.player.equals(who.getUUID()) && j.readyAt > now)
            longest = longest < 0 ? j.readyAt - now : Math.min(longest, j.readyAt - now);
        out.putLong("Order", longest);
        out.putBoolean("Haggle", trades.haggle);
        // Loyalty fields are sent only when loyalty is switched on.
        if (trades.loyalAfter > 0) {
            out.putBoolean("Loyal", loyal(who));
            out.putInt("LoyalLeft", Math.max(0, trades.loyalAfter - loyalCount(who)));
            out.putInt("LoyalPct", trades.loyalPct);
        }
        return out;
    }

    // --------------------------------------------------------------- deals

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Compares item type only, ignoring components and count. An empty stack never matches.
        return !a.isEmpty() && !b.isEmpty() && a.getItem() == b.getItem();
    }

    /** Both costs of the same item are counted together. */
    private static boolean canPay(Player who, ItemStack a, ItemStack b) {
        net.minecraft.world.entity.player.Inventory inv = who.getInventory();
        // Needs the sum when both costs use one item: 3 and 2 emeralds need 5 in the inventory.
        if (sameItem(a, b)) return inv.countItem(a.getItem()) >= a.getCount() + b.getCount();
        return (a.isEmpty() || inv.countItem(a.getItem()) >= a.getCount())
                && (b.isEmpty() || inv.countItem(b.getItem()) >= b.getCount());
    }

    private static void pay(Player who, ItemStack cost) {
        if (cost.isEmpty()) return;
        // Removes up to the cost count of that item type, also from the 2x2 crafting grid. It does
        // not check that enough were present.
        who.getInventory().clearOrCountMatchingItems(
                st -> st.is(cost.getItem()), cost.getCount(), who.inventoryMenu.getCraftSlots());
    }

    /** Buys an entry and plays the purchase effects for what was bought. */
    public void buy(ServerPlayer who, int index, int count) {
        // An index outside the list is ignored.
        if (index >= 0 && index < trades.entries.size()) {
            NpcTrades.Entry t = trades.entries.get(index);
            if (!t.valid()) return;
            trades.tickReset(level().getGameTime());
            // Priced before buyCore runs, so the effect stacks use the percentage in force when
            // the purchase began.
            int pct = pricePct(who, index);
            int done = buyCore(who, index, count, new ArrayList<>(), true);
            ItemStack cost = NpcTrades.priced(t.costA, pct);
            // The effect stacks scale with the amount bought, at least one unit and at most 99. A
            // cost of 12 bought 10 times gives 120, shown as 99.
            buyFx(who, done, cost.copyWithCount(Math.min(99, cost.getCount() * Math.max(1, done))),
                    t.result.copyWithCount(Math.min(99, t.result.getCount() * Math.max(1, done))),
                    trades.standFor(index) != null);
            return;
        }
    }
}
