package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.compat.Compat;
import com.veltalio.forbiddennpc.item.OrderTicketItem;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.server.StallStock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class NpcEntity extends PathfinderMob implements Merchant {
    private final NpcTrades trades = new NpcTrades();
    private int talkTicks, glanceTicks;
    private @Nullable Player glanceTarget;
    /// Live per-player-per-entry cooldowns (game ticks), runtime-only.
    private final Map<String, Long> cooldowns = new HashMap<>();

    /// Live per-player-per-entry purchase counters, used for purchase limits and loyalty.
    private final Map<String, Integer> bought = new HashMap<>();


    /**
     * Cart checkout: buy every (index, quantity) pair the cart holds. The whole cart is validated first —
     * each entry against its remaining stock and the combined cost against the player's inventory — and
     * then each entry is executed through [#buyCore], followed by a single round of effects and a shop sync.
     */
    public void buyCart(ServerPlayer sp, ListTag lumps) {
        // Runs before any stock or price check, so the whole checkout reads the same state that
        // buyCore will use.
        trades.tickReset(level().getGameTime());
        Map<Item, Integer> cost = new HashMap<>();
        Map<Integer, Integer> want = new LinkedHashMap<>();
        // At most 32 cart lines are read; the rest are ignored.
        for (int i = 0; i < lumps.size() && i < 32; i++) {
            var t = lumps.getCompound(i);
            int idx = t.getInt("I");
            // A missing, zero or negative quantity becomes 1, and anything above 64 becomes 64.
            int n = Mth.clamp(t.getInt("N"), 1, 64);
            // Out-of-range or invalid indices are skipped silently, so a cart holding only bad
            // lines ends at the isEmpty check with no message.
            if (idx < 0 || idx >= trades.entries.size() || !trades.entries.get(idx).valid()) continue;
            // Duplicate lines for one entry are summed after clamping, so two lines of 40 ask for
            // 80 of that entry.
            want.merge(idx, n, Integer::sum);
        }
        if (want.isEmpty()) return;
        for (var e : want.entrySet()) {
            var en = trades.entries.get(e.getKey());
            int pct = pricePct(sp, e.getKey());
            // Costs are totalled per item across all entries. For example, 2 × (3 emeralds) plus 1
            // × (5 emeralds) is checked as 11 emeralds, not as each entry alone.
            for (var c : new ItemStack[]{NpcTrades.priced(en.costA, pct), NpcTrades.priced(en.costB, pct)})
                if (!c.isEmpty()) cost.merge(c.getItem(), c.getCount() * e.getValue(), Integer::sum);
            // A result of -1 means unlimited and skips this check.
            int left = stockLeft(e.getKey());
            if (left >= 0 && left < e.getValue()) {                                  // not enough stock for this entry
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_stock",
                        en.result.getHoverName(), left), true);
                NpcNetwork.sendShop(sp, this, shopData(sp));                         // refresh stale max labels
                return;
            }
        }
        for (var c : cost.entrySet())
            if (sp.getInventory().countItem(c.getKey()) < c.getValue()) {
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_money"), true);
                NpcNetwork.sendShop(sp, this, shopData(sp));                         // refresh stale "can afford"
                return;
            }
        // Everything above only checks; nothing is taken before this point. buyCore still
        // re-checks each unit and can stop early, so a cart can end partly bought.
        var got = new ArrayList<ItemStack>();
        int bought = 0;
        ItemStack paid = ItemStack.EMPTY;
        for (var e : want.entrySet()) {
            int b = buyCore(sp, e.getKey(), e.getValue(), got, /*announce*/ false);
            // The first entry that actually sold supplies the payment shown in the buy animation.
            if (b > 0 && paid.isEmpty()) paid = NpcTrades.priced(trades.entries.get(e.getKey()).costA, pricePct(sp, e.getKey()));
            bought += b;
        }
        if (bought > 0) sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.cart_done", bought), true);
        // Also runs when nothing sold, giving the failure sound and a fresh shop view.
        buyFx(sp, bought, paid, new ItemStack(Items.BUNDLE), /*animate*/ true);
    }

    /**
     * Execute up to {@code n} of one recipe with full sale semantics: condition, cooldowns, the shop's
     * {@code maxUses}, the stand's own counter, the per-player limit, payment and chest stock.
     * Returns the number actually bought (stops at the first unit that cannot be sold). Sold-out and
     * chest messages are only shown when {@code announce} is set and nothing was bought yet.
     */
    private int buyCore(ServerPlayer sp, int idx, int n, List<ItemStack> got, boolean announce) {
        var en = trades.entries.get(idx);
        int done = 0;
        // Every unit is checked again because the previous unit changed uses, counters and
        // cooldowns, and could have made the player loyal, which changes the price.
        for (int i = 0; i < n; i++) {
            long now = level().getGameTime();
            String key = cooldownKey(sp, idx);
            // Key -1 is the shop-wide cooldown. Once a unit sets a cooldown, the next unit breaks
            // here, so a quantity above 1 on a cooldown entry buys only one.
            if (!test(en.condition, sp)
                    || cooldownLeft(sp, -1, now) > 0 || cooldownLeft(sp, idx, now) > 0) break;
            NpcTrades.Stand st = trades.standFor(idx);
            // A recipe with no stand is treated as "shop" mode.
            String mode = st == null ? "shop" : st.stockMode;
            // "shop" mode is capped by the shop-wide maxUses; "count" mode by the stand's own counter
            if ("shop".equals(mode) && trades.maxUses > 0 && en.uses >= trades.maxUses) break;
            // Mode "count" can only come from a stand, so st is non-null here.
            if ("count".equals(mode) && st.stockLeft <= 0) {
                if (announce && done == 0)
                    sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.sold_out_now"), true);
                break;
            }
            int my = bought.getOrDefault(key, 0);
            // A limit of 0 means no per-player limit.
            if (en.limit > 0 && my >= en.limit) break;
            int pct = pricePct(sp, idx);
            var a = NpcTrades.priced(en.costA, pct);
            var b = NpcTrades.priced(en.costB, pct);
            if (!canPay(sp, a, b)) break;
            Container chest = null;
            if (usesChest(idx) && !en.isOrder()) {
                chest = StallStock.open(level(), trades.chest);                           // goods come from the chest
                // The chest must hold a full result stack, not just some of it.
                if (chest == null || StallStock.count(chest, en.result) < en.result.getCount()) {
                    if (announce && done == 0)
                        sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_empty"), true);
                    break;
                }
                // Checked before anything moves, so the payment can always be stored once goods
                // leave the chest.
                if (!StallStock.fits(chest, List.of(a, b))) {
                    if (announce && done == 0)
                        sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_full"), true);
                    break;
                }
            }
            // All checks are done by this point. The only later failure is a full inventory, which
            // drops the items instead of losing them.
            pay(sp, a); pay(sp, b);
            en.uses++;
            bought.put(key, my + 1);                                                      // per-player count goes up
            // Cooldowns are set in seconds. A value of 30 blocks this entry for 600 ticks.
            if (en.cooldown > 0) cooldowns.put(key, now + en.cooldown * 20L);             // per-entry cooldown
            if (trades.cooldown > 0) cooldowns.put(cooldownKey(sp, -1), now + trades.cooldown * 20L);
            if (en.isOrder()) {                                  // hand over the claim ticket; deliver later
                ItemStack t = OrderTicketItem.create(this, idx, en.result, 1);
                if (!sp.getInventory().add(t)) sp.drop(t, false);
                long due = addJob(sp, idx, en);
                sp.displayClientMessage(Component.translatable("msg.forbiddennpc.order.taken",
                        getDisplayName(), en.result.getHoverName(), time(due - now)), true);
            } else {
                // Either the chest's stacks or a copy of the recipe result are handed out, so the
                // recipe's own stack is never given away.
                for (var d : chest != null ? StallStock.take(chest, en.result, en.result.getCount())
                        : List.of(en.result.copy())) {
                    // The copy is recorded before the inventory add, which may use up d.
                    got.add(d.copy());
                    if (!sp.getInventory().add(d)) sp.drop(d, false);
                }
            }
            if (chest != null) {                        // payment goes into the chest
                StallStock.put(chest, a);
                StallStock.put(chest, b);
            }
            if ("count".equals(mode)) st.stockLeft--;
            // Called once per unit, so the ledger Total counts units rather than carts.
            stat(en.result, a, b, sp);
            // The command runs once for every unit sold.
            if (!en.command.isEmpty()) runAction(en.command, sp);
            Compat.onTrade(this, sp, idx);
            done++;
        }
        return done;
    }

    /// Feedback around one purchase (or failed attempt): a sound, a swing, and — in the world layout — the
    /// buy animation sent to tracking clients (skipped when nothing sold).
    private void buyFx(ServerPlayer sp, int bought, ItemStack paid, ItemStack got, boolean swing) {
        // Pushes the inventory changes before the shop view is resent.
        sp.containerMenu.broadcastChanges();
        level().playSound(null, blockPosition(), bought > 0 ? SoundEvents.EXPERIENCE_ORB_PICKUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.NEUTRAL, 0.5F, bought > 0 ? 1.2F : 0.6F);
        if (bought > 0) swing(InteractionHand.MAIN_HAND);
        // The world animation needs a sale, the WORLD layout, the swing flag and a buyAnim other
        // than "none".
        if (bought > 0 && trades.layout == NpcTrades.Layout.WORLD && swing && !"none".equals(trades.buyAnim)) {
            sp.swing(InteractionHand.MAIN_HAND, true);
            var st = new CompoundTag();
            st.putInt("Npc", getId()); st.putInt("Player", sp.getId());
            st.put("Pay", paid.saveOptional(registryAccess())); st.put("Got", got.saveOptional(registryAccess()));
            PacketDistributor.sendToPlayersTrackingEntity(this, new InfoPayload("stall_buy", st));
        }
        if (bought > 0) syncStall();
        NpcNetwork.sendShop(sp, this, shopData(sp));                          // refresh the open shop
    }

    /// The ledger entry, one call per completed deal: items sold, payment earned, buyers and total.
    /// The buyers list is capped to bound nbt growth.
    private void stat(ItemStack sold, ItemStack costA, ItemStack costB, Player sp) {
        var s = trades.stats;
        var sold2 = s.getCompound("Sold");
        var id = BuiltInRegistries.ITEM.getKey(sold.getItem()).toString();
        // Counts item units sold, keyed by registry id.
        sold2.putInt(id, sold2.getInt(id) + sold.getCount());
        s.put("Sold", sold2);
        var earned = s.getCompound("Earned");
        for (var c : new ItemStack[]{costA, costB}) if (!c.isEmpty()) {
            var cid = BuiltInRegistries.ITEM.getKey(c.getItem()).toString();
            earned.putInt(cid, earned.getInt(cid) + c.getCount());
        }
        s.put("Earned", earned);
        var buyers = s.getCompound("Buyers");
        String name = sp.getGameProfile().getName();
        // Once 64 names are stored, new buyers are no longer recorded, but names already listed
        // keep counting.
        if (buyers.contains(name) || buyers.size() < 64) buyers.putInt(name, buyers.getInt(name) + 1);
        s.put("Buyers", buyers);
        s.putInt("Total", s.getInt("Total") + 1);
    }

    /// Calling out to passersby: when each player was last shouted at, and the global throttle.
    private final Map<UUID, Long> shouted = new HashMap<>();
    private long lastShout;

    /// One shout cycle: pick the nearest player in range who was not shouted at recently, say a line
    /// (a configured one with {deal} swapped for the deal item's name, or a built-in one), and turn to them.
    private void tickShout() {
        if (!trades.shoutOn || trades.layout != NpcTrades.Layout.WORLD) return;
        if (!visit.isEmpty() || talkTicks > 0 || getTarget() != null) return;   // visitors, talk & fights come first
        long now = level().getGameTime();
        if (now - lastShout < 160L) return;                                     // ≥8s between shouts
        // Bounds the map. Players forgotten here may be shouted at again before shoutEvery has
        // passed.
        if (shouted.size() > 200) shouted.clear();
        Player best = null; double bd = Double.MAX_VALUE;
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(trades.shoutRange))) {
            // spectators and players holding the wand are skipped
            if (p.isSpectator() || WandItem.holding(p)) continue;
            Long last = shouted.get(p.getUUID());
            // shoutEvery is in seconds and is tracked per player.
            if (last != null && now - last < trades.shoutEvery * 20L) continue;
            double d = distanceToSqr(p);
            if (d < bd) { bd = d; best = p; }
        }
        if (best == null) return;
        shouted.put(best.getUUID(), now);
        lastShout = now;
        String custom = oneLine(trades.shoutText, best);
        int d = dealIndex();
        String item = d >= 0 ? trades.entries.get(d).result.getHoverName().getString() : "";
        String line;
        if (!custom.isEmpty())
            line = custom.replace("{deal}", item.isEmpty() ? "?" : item);
        else if (d >= 0 && random.nextBoolean())
            line = "#tr:msg.forbiddennpc.stall.shout_deal|" + item;
        else
            line = "#tr:msg.forbiddennpc.stall.shout." + random.nextInt(4)
                    + "|" + best.getGameProfile().getName();
        say(line);
        glanceTarget = best; glanceTicks = 40;                          // turn to address them
        react(random.nextBoolean() ? "beckon" : "wave");
    }

    /// Stall edit history — bounded undo/redo stacks of saved trade pages, runtime-only.
    private final ArrayDeque<CompoundTag> stallUndo = new ArrayDeque<>();
    private final ArrayDeque<CompoundTag> stallRedo = new ArrayDeque<>();

    /// Record the page about to be changed; keeps at most 40 steps and clears the redo stack.
    public void stallSnapshot() {
        stallUndo.push(trades.save(registryAccess()));
        while (stallUndo.size() > 40) stallUndo.removeLast();
        // A new edit makes the old redo path meaningless.
        stallRedo.clear();
    }

    /// Step the history: save the current page to the opposite stack, load the top one and re-sync.
    /// Returns false when there is nothing to step to.
    public boolean stallStep(boolean undo) {
        var from = undo ? stallUndo : stallRedo;
        var to = undo ? stallRedo : stallUndo;
        if (from.isEmpty()) return false;
        // The current page goes onto the opposite stack, so the step can be reversed.
        to.push(trades.save(registryAccess()));
        trades.load(from.pop(), registryAccess());
        syncStall();
        return true;
    }

    private final Map<UUID, Integer> visit = new HashMap<>();

    /** Pick one random line from a `|`-separated pool, with {player} filled in. Null/blank = empty. */
    private String oneLine(String pool, Player p) {
        if (pool == null || pool.isBlank()) return "";
        // The pipe is escaped because split takes a regex. An empty piece such as the middle of
        // "a||b" yields "", and tickShout then falls back to a built-in line.
        String[] parts = pool.split("\\|");
        return parts[random.nextInt(parts.length)].trim().replace("{player}", p.getGameProfile().getName());
    }

    /// Barter memory (runtime-only, like cooldowns): per-(player,entry) price discount [expiresAt, %],
    /// and per-player sulk deadlines.
    private final Map<String, long[]> haggled = new HashMap<>();
    private final Map<UUID, Long> sulk = new HashMap<>();
    private final Map<UUID, Long> haggleTry = new HashMap<>();
    private final Map<UUID, Long> lookSent = new HashMap<>();
    private final Map<UUID, Long> lineSaid = new HashMap<>();
    private @Nullable Vec3 stallGaze;
    private int stallGazeTicks;

    private static final String ORDER_MARK = "fnpc_order";

    /** Today's deal: one valid stand entry, picked per day and per NPC; -1 when deals are off or none fit. */
    public int dealIndex() {
        if (!trades.dealOn) return -1;
        List<Integer> pool = new ArrayList<>();
        for (var st : trades.stands)
            if (st.entry >= 0 && st.entry < trades.entries.size() && trades.entries.get(st.entry).valid()
                    && !pool.contains(st.entry)) pool.add(st.entry);
        if (pool.isEmpty()) return -1;
        // The deal changes only when the day number changes, and it is the same for every player.
        long day = level().getDayTime() / 24000L;
        // floorMod keeps the pick in range even when the hash product is negative or overflows.
        // For example, -5 with 3 offers gives 1.
        int pick = Math.floorMod(getUUID().hashCode() * 31 + (int) day * 7919, pool.size());
        return pool.get(pick);
    }

    /** Combined global modifier (%, negative = discount) for one recipe: deal + night + happy hour.
        Loyalty, haggle and sulk are personal — see [#pricePct]. */
    public int globalPct(int idx) {
        int p = 0;
        if (idx == dealIndex()) p -= trades.dealPct;
        long t = level().getDayTime() % 24000L;
        // Night runs from day time 13000 to 22999.
        if (trades.nightPct != 0 && t >= 13000 && t < 23000) p += trades.nightPct;
        // Happy hour: an optional discount for day time 11500..13000. 0 = off.
        if (trades.happyPct > 0 && t >= 11500 && t < 13000) p -= trades.happyPct;
        // pricePct adds personal modifiers and clamps again to the same range.
        return Mth.clamp(p, -90, 200);
    }

    /** Total purchases this player has made at this stall (their per-entry counts summed). */
    public int loyalCount(Player p) {
        // Only keys that begin with the player's UUID and "#" are counted. bought is keyed by
        // cooldownKey, so that key must keep this prefix.
        String pre = p.getUUID() + "#";
        int total = 0;
        for (var e : bought.entrySet()) if (e.getKey().startsWith(pre)) total += e.getValue();
        return total;
    }

    /** Has this player crossed the regulars threshold ([NpcTrades#loyalAfter])? */
    public boolean loyal(Player p) {
        return trades.loyalAfter > 0 && loyalCount(p) >= trades.loyalAfter;
    }

    /** Full effective modifier (%) for one recipe and player: global + loyalty + their standing haggle
        on this item + sulk. Clamped to -90..200%. */
    public int pricePct(Player p, int idx) {
        int pct = globalPct(idx);
        if (loyal(p)) pct -= trades.loyalPct;
        long now = level().getGameTime();
        long[] h = haggled.get(cooldownKey(p, idx));
        // h[0] is the expiry in game ticks and h[1] is the discount in percent.
        if (h != null && h[0] > now) pct -= (int) h[1];
        Long s = sulk.get(p.getUUID());
        // Sulking always adds a flat 20%.
        if (s != null && s > now) pct += 20;
        return Mth.clamp(pct, -90, 200);
    }

    /** The active modifier sources for the price reason line ("deal,night"), as keys only. */
    private String priceWhy(Player p, int idx) {
        // These conditions mirror globalPct and pricePct; change them together so the reason line
        // matches the price.
        List<String> why = new ArrayList<>();
        long now = level().getGameTime();
        if (idx == dealIndex()) why.add("deal");
        long t = level().getDayTime() % 24000L;
        if (trades.nightPct != 0 && t >= 13000 && t < 23000) why.add("night");
        if (trades.happyPct > 0 && t >= 11500 && t < 13000) why.add("happy");
        if (loyal(p)) why.add("loyal");
        long[] h = haggled.get(cooldownKey(p, idx));
        if (h != null && h[0] > now) why.add("haggle");
        Long s = sulk.get(p.getUUID());
        if (s != null && s > now) why.add("sulk");
        return String.join(",", why);
    }

    /** This recipe's remaining stock, or -1 for unlimited. "shop" reads the shared [NpcTrades#maxUses]
        pool, "count" its stand's own counter, "endless" is unlimited; chest-backed sales are further
        limited by what the chest holds. */
    public int stockLeft(int idx) {
        if (idx < 0 || idx >= trades.entries.size()) return -1;
        var en = trades.entries.get(idx);
        var st = trades.standFor(idx);
        String mode = st == null ? "shop" : st.stockMode;
        if ("endless".equals(mode)) return -1;
        // "count" stands ignore the chest entirely.
        if ("count".equals(mode)) return Math.max(0, st.stockLeft);
        // In "shop" mode, a maxUses of 0 means no shared cap, so only the chest can limit the
        // stock.
        int base = "shop".equals(mode) && trades.maxUses > 0 ? Math.max(0, trades.maxUses - en.uses) : -1;
        // Chest-backed sale: how many sales the chest's contents can cover.
        if (usesChest(idx) && !en.isOrder() && !en.result.isEmpty()) {
            var chest = StallStock.open(level(), trades.chest);
            // Counts whole sales. A chest holding 10 bread with a result of 3 bread gives 3.
            int units = chest == null ? 0 : StallStock.count(chest, en.result) / Math.max(1, en.result.getCount());
            // When both limits apply, the smaller one wins.
            base = base < 0 ? units : Math.min(base, units);
        }
        return base;
    }

    /** Does this recipe's stock come from the stall chest? Yes when a chest is set and the stand is in
        "chest" or "shop" mode, or the recipe has no stand. */
    private boolean usesChest(int idx) {
        if (trades.chest == null) return false;
        var st = trades.standFor(idx);
        // "count" and "endless" stands never draw from the chest.
        return st == null || "chest".equals(st.stockMode) || "shop".equals(st.stockMode);
    }

    /** Restock pass for "count" stands: every restockMin minutes add restockAmt (or refill to max). */
    private void tickRestock() {
        long now = level().getGameTime();
        for (var st : trades.stands) {
            if (!"count".equals(st.stockMode)) {
                continue;
            }
            if (st.restockMin <= 0 || st.stockLeft >= st.stockMax) {
                // A full stand keeps resetting its timer, so the wait starts only after a sale.
                if (st.stockLeft >= st.stockMax) st.lastRestock = now;     // full: the timer idles
                continue;
            }
            if (st.lastRestock == 0) st.lastRestock = now;                  // first pass starts the clock
            // restockMin 5 waits 6000 ticks.
            if (now - st.lastRestock >= st.restockMin * 1200L) {            // minutes → ticks
                // A restockAmt of 0 or less refills straight to stockMax.
                st.stockLeft = st.restockAmt > 0 ? Math.min(st.stockMax, st.stockLeft + st.restockAmt) : st.stockMax;
                st.lastRestock = now;
            }
        }
    }

    /** A rough material value of a stack, from a fixed table by item path; unknown items count 1 each. */
    private static double worth(ItemStack s) {
        if (s.isEmpty()) return 0;
        // Matched by path only, so an item with the same path from another namespace gets the same
        // value.
        double unit = switch (BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()) {
            case "diamond_block" -> 54;
            case "diamond" -> 6;
            case "emerald_block" -> 9;
            case "gold_block" -> 9;
            case "iron_block" -> 4.5;
            case "gold_nugget" -> 0.12;
            case "iron_ingot" -> 0.5;
            case "netherite_ingot" -> 40;
            case "netherite_scrap" -> 10;
            default -> 1.0;
        };
        return unit * s.getCount();
    }

    /** Is this recipe expensive? Either its cost is worth at least 24, or — with at least 3 valid stand
        offers — it is the priciest of them and worth more than 2. */
    private boolean dear(int idx) {
        var en = trades.entries.get(idx);
        double mine = worth(en.costA) + worth(en.costB);
        double peer = 0;
        int offers = 0;
        for (var st : trades.stands)
            if (st.entry >= 0 && st.entry < trades.entries.size() && trades.entries.get(st.entry).valid()) {
                var e2 = trades.entries.get(st.entry);
                peer = Math.max(peer, worth(e2.costA) + worth(e2.costB));
                offers++;
            }
        // The recipe is counted among the stand offers when it sits on a stand, so mine >= peer
        // means it is the priciest (ties included). The mine > 2 check stops cheap offers from
        // counting as dear.
        return mine >= 24 || (offers >= 3 && mine >= peer && mine > 2);
    }

    /** Play a gesture on tracking clients. No-op for null, empty or "none". */
    private void react(String action) {
        if (action == null || action.isEmpty() || "none".equals(action)) return;
        var st = new CompoundTag();
        st.putInt("Npc", getId());
        st.putString("G", action);
        PacketDistributor.sendToPlayersTrackingEntity(this, new InfoPayload("stall_react", st));
    }

}
