package com.veltalio.forbiddennpc.entity;
import com.veltalio.forbiddennpc.item.OrderTicketItem;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class NpcEntity extends PathfinderMob implements Merchant {

	private final NpcTrades trades = new NpcTrades();
	private int talkTicks;
	@Nullable private Player tradingPlayer;
	@Nullable private MerchantOffers offers;
	private final List<Integer> offerIndex = new ArrayList<>();

	/** A queued order: one unit of one offer, made or fetched while the patron waits. */
	private static final class Job {
		UUID player;
		String name = "";
		int entry;
		ItemStack result = ItemStack.EMPTY;
		long readyAt, start;
		boolean tried;
		@Nullable NpcErrand errand;
		boolean direct;
		int work;
	}

	private enum JobState { IDLE, GOING, WORKING, RETURN, DELIVER, BACK }
	private final List<Job> jobs = new ArrayList<>();
	private JobState jobState = JobState.IDLE;
	/** DELIVER waits in hand mode until the patron takes the goods. */
	private boolean handWaiting;
	@Nullable private Job current;
	/** offer cooldowns: "player#index", game time it ends (-1 = whole shop). */
	private final Map<String, Long> cooldowns = new HashMap<>();

	private final NpcScripts scripts = new NpcScripts();

	/** won haggles: "player#index" -> {game time it ends, discount percent}. */
	private final Map<String, long[]> haggled = new HashMap<>();
	/** players the NPC sulks at, until the given game time. */
	private final Map<UUID, Long> sulk = new HashMap<>();
	private final Map<UUID, Long> haggleTry = new HashMap<>();
	private final Map<UUID, Long> lookSent = new HashMap<>();
	private final Map<UUID, Long> lineSaid = new HashMap<>();
	@Nullable private Vec3 stallGaze;
	private int stallGazeTicks;

	/** A player looks at a stand: glance at it and, now and then, say its line. */
	public void stallLook(ServerPlayer player, int entry) {
		long now = level().getGameTime();
		Long sent = lookSent.get(player.getUUID());
		// Handles looks at most once per 4 ticks per player. Lines and gestures follow at most
		// once per 16.
		if (sent != null && now - sent < 4L) return;
		lookSent.put(player.getUUID(), now);
		NpcTrades.Stand s = trades.standFor(entry);
		if (s == null) return;
		stallGaze = s.block != null ? Vec3.atCenterOf(s.block) : s.pos.add(0.0, s.lift + 0.15, 0.0);
		stallGazeTicks = 50;
		Long said = lineSaid.get(player.getUUID());
		if (said != null && now - said < 16L) return;
		String gesture = s.gesture;
		// "auto" points when dear(entry) holds, talks when there is a line, and otherwise does
		// nothing.
		if ("auto".equals(gesture)) gesture = dear(entry) ? "point" : (s.line.isEmpty() ? "" : "talk");
		// Stamped only when a line or a visible gesture happens, so a silent stand does not block
		// the next one.
		if (!s.line.isEmpty() || (!gesture.isEmpty() && !"none".equals(gesture))) lineSaid.put(player.getUUID(), now);
		if (!s.line.isEmpty()) say(s.line);
		react(gesture);
	}

	/** One haggling attempt on an offer: a discount, a refusal or a sulk. */
	public void haggle(ServerPlayer player, int entry) {
		if (!trades.haggle || entry < 0 || entry >= trades.entries.size() || !trades.entries.get(entry).valid()) return;
		long now = level().getGameTime();
		Long last = haggleTry.get(player.getUUID());
		if (last != null && now - last < 200L) {
			// Rounds the remaining ticks up to seconds: after 50 ticks, 150 remain, shown as 8.
			player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.haggle_wait", (200L - (now - last) + 19L) / 20L), true);
			return;
		}
		// Stamped before the outcome, so every attempt, even one on a deal already won, starts the
		// 200-tick (10 s) wait.
		haggleTry.put(player.getUUID(), now);
		String key = cooldownKey(player, entry);
		long[] deal = haggled.get(key);
		if (deal != null && deal[0] > now) {
			say("#tr:msg.forbiddennpc.stall.haggle_done");
			react("shake_head");
			return;
		}
		// For example, a base of 30, loyal, and a loyalCount of 8 gives 30 + 15 + 4 = 49 percent.
		// The count bonus is capped at 10.
		int chance = trades.haggleChance + (loyal(player) ? 15 : 0) + Math.min(10, loyalCount(player) / 2);
		String gesture;
		if (random.nextInt(100) < chance) {
			// The discount is between half of hagglePct and hagglePct, and at least 1. For
			// example, 20 gives 10 + 0..10, so 10 to 20 percent.
			int pct = Math.max(1, trades.hagglePct / 2 + random.nextInt(trades.hagglePct / 2 + 1));
			// The won discount lasts 6000 ticks (five minutes at 20 ticks a second).
			haggled.put(key, new long[]{now + 6000L, pct});
			say("#tr:msg.forbiddennpc.stall.haggle_yes." + random.nextInt(3) + "|" + pct);
			gesture = "nod";
		} else if (random.nextInt(100) < 30) {
			sulk.put(player.getUUID(), now + 2400L);
			say("#tr:msg.forbiddennpc.stall.haggle_angry." + random.nextInt(3));
			gesture = "angry";
		} else {
			say("#tr:msg.forbiddennpc.stall.haggle_no." + random.nextInt(3));
			gesture = "shake_head";
		}
		react(gesture);
		NpcNetwork.sendShop(player, this, shopData(player));
	}

	public CompoundTag stallExport() {
		RegistryAccess regs = registryAccess();
		float base = getYRot();
		Vec3 origin = position();
		ListTag stands = new ListTag();
		for (NpcTrades.Stand s : trades.stands) {
			if (s.entry < 0 || s.entry >= trades.entries.size() || !trades.entries.get(s.entry).valid()) continue;
			NpcTrades.Entry e = trades.entries.get(s.entry);
			NpcTrades.Stand out = s;
			CompoundTag t = out.save();
			// The entry index and the frame are reassigned on import.
			t.remove("I");
			t.remove("Frame");
			Vec3 rel = s.pos.subtract(origin);
			rel = turn(rel, -base);
			t.putDouble("X", rel.x);
			t.putDouble("Y", rel.y);
			t.putDouble("Z", rel.z);
			t.putFloat("Yaw", Mth.wrapDegrees(s.yaw - base));
			if (s.cam != null) {
				Vec3 c = s.cam.subtract(origin);
				c = turn(c, -base);
				t.putDouble("CX", c.x);
				t.putDouble("CY", c.y);
				t.putDouble("CZ", c.z);
				t.putFloat("CYaw", Mth.wrapDegrees(s.camYaw - base));
			}
			// Capture the block standing there, in the shop's own frame.
			if (s.block != null) {
				// The absolute block position is dropped; only the NPC-relative BX/BY/BZ travel.
				t.remove("Block");
				// Frame stands capture no block.
				if (!out.frame) {
					Vec3 b = Vec3.atCenterOf(s.block).subtract(origin);
					b = turn(b, -base);
					t.putDouble("BX", b.x);
					t.putDouble("BY", b.y);
					t.putDouble("BZ", b.z);
					t.put("State", NbtUtils.writeBlockState(level().getBlockState(s.block)));
				}
			}
			t.put("R", e.result.saveOptional(regs));
			t.put("A", e.costA.saveOptional(regs));
			t.put("B", e.costB.saveOptional(regs));
			if (!e.note.isEmpty()) t.putString("Note", e.note);
			stands.add(t);
		}
		CompoundTag root = new CompoundTag();
		root.put("Stands", stands);
		CompoundTag look = new CompoundTag();
		trades.writeShop(look);
		root.put("Look", look);
		root.putFloat("Yaw0", base);
		root.putInt("V", 1);
		return root;
	}

	public int stallImport(ServerPlayer player, CompoundTag root) {
		RegistryAccess regs = registryAccess();
		// wipe the current shop, then rebuild it from the tag
		for (NpcTrades.Stand s : trades.stands)
			if (s.entry >= 0 && s.entry < trades.entries.size()) trades.entries.set(s.entry, new NpcTrades.Entry());
		trades.stands.clear();
		trades.readShop(root.getCompound("Look"));
		float base = getYRot();
		Vec3 origin = position();
		float delta = base - root.getFloat("Yaw0");
		// Snaps the facing change to the nearest quarter turn and indexes Rotation's order (NONE,
		// CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90). For example, a delta of -90 gives
		// floorMod(-1, 4) = 3.
		int quarter = Math.floorMod(Math.round(delta / 90f), 4);
		Rotation turn = Rotation.values()[quarter];
		int placed = 0;
		ListTag stands = root.getList("Stands", 10);
		// A shop holds at most 12 stands. Stands with no free entry left are dropped.
		for (int i = 0; i < stands.size() && trades.stands.size() < 12; i++) {
			CompoundTag t = stands.getCompound(i);
			ItemStack result = ItemStack.parseOptional(regs, t.getCompound("R"));
			if (result.isEmpty()) continue;
			int entry = -1;
			for (int j = 0; j < trades.entries.size(); j++)
				if (!trades.entries.get(j).valid() && trades.standFor(j) == null) { entry = j; break; }
			if (entry < 0) break;
			NpcTrades.Entry e = new NpcTrades.Entry();
			e.result = result;
			e.costA = ItemStack.parseOptional(regs, t.getCompound("A"));
			e.costB = ItemStack.parseOptional(regs, t.getCompound("B"));
			// An import with no first cost falls back to one emerald.
			if (e.costA.isEmpty()) e.costA = new ItemStack(Items.EMERALD);
			e.note = t.getString("Note");
			NpcTrades.Stand s = NpcTrades.Stand.load(t);
			s.entry = entry;
			Vec3 rel = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
			rel = turn(rel, base);
			// Positions are stored relative to the NPC and its facing.
			s.pos = origin.add(rel);
			s.yaw = Mth.wrapDegrees(t.getFloat("Yaw") + base);
			// The frame and block are set only from what this import places.
			s.frame = false;
			s.block = null;
			if (t.contains("CX")) {
				Vec3 c = new Vec3(t.getDouble("CX"), t.getDouble("CY"), t.getDouble("CZ"));
				c = turn(c, base);
				s.cam = origin.add(c);
				s.camYaw = Mth.wrapDegrees(t.getFloat("CYaw") + base);
			}
			// Put the captured block back, rotated like the layout, and stand on it;
			// if it can't be placed, a lying pose falls back to standing.
			if (t.contains("State")) {
				Vec3 b = new Vec3(t.getDouble("BX"), t.getDouble("BY"), t.getDouble("BZ"));
				BlockPos bp = BlockPos.containing(origin.add(turn(b, base)));
				BlockState st = NbtUtils.readBlockState(level().holderLookup(Registries.BLOCK), t.getCompound("State")).rotate(turn);
				// Places only into a replaceable spot, and never air. Flag 3 updates neighbours
				// and sends the change to clients.
				if (level().getBlockState(bp).canBeReplaced() && !st.isAir()) level().setBlock(bp, st, 3);
				// Checks the world afterwards, so a matching block already there also counts.
				if (level().getBlockState(bp).getBlock() == st.getBlock() && !st.isAir()) {
					s.block = bp;
					s.pos = Vec3.atBottomCenterOf(bp);
				} else if ("lie".equals(s.look) || s.look.isEmpty()) {
					s.look = "stand";
				}
			}
			trades.entries.set(entry, e);
			trades.stands.add(s);
			placed++;
		}
		trades.layout = NpcTrades.Layout.WORLD;
		syncStall();
		return placed;
	}

	private static Vec3 turn(Vec3 v, float deg) {
		double r = Math.toRadians(deg), c = Math.cos(r), s = Math.sin(r);
		// Rotates in the XZ plane about the vertical axis. Turning (1, 0, 0) by 90 gives (0, 0,
		// 1). Export turns by -yaw and import by +yaw, so a layout follows the NPC's facing.
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	public NpcTrades getTrades() {
		return trades;
	}

	public void setTradingPlayer(@Nullable Player p) {
		tradingPlayer = p;
		// When trading ends, the chatter ends within a second.
		if (p == null) talkTicks = Math.min(talkTicks, 20);
	}

	@Nullable public Player getTradingPlayer() {
		return tradingPlayer;
	}

	@Override public MerchantOffers getOffers() {
		// Built on first use. offerIndex maps each offer's position to its entry.
		if (offers == null) offers = trades.build(offerIndex);
		return offers;
	}

	@Override public void overrideOffers(MerchantOffers o) {
		offers = o;
	}

	@Override public void notifyTrade(MerchantOffer offer) {
		offer.increaseUses();
		if (offers == null) return;
		int i = offers.indexOf(offer);
		// An offer not in the built list, or past the index map, gets no bookkeeping.
		if (i < 0 || i >= offerIndex.size()) return;
		int entry = offerIndex.get(i);
		NpcTrades.Entry e = trades.entries.get(entry);
		e.uses++;
		// Scripts, cooldowns and orders need a server-side player.
		if (!(tradingPlayer instanceof ServerPlayer sp)) return;
		if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.TRADE, "", sp);
		// per-offer cooldown / whole-shop cooldown
		long now = level().getGameTime();
		boolean dirty = false;
		if (e.cooldown > 0) {
			// Cooldowns are in seconds, stored as the game tick they end.
			cooldowns.put(cooldownKey(sp, entry), now + e.cooldown * 20L);
			offer.setToOutOfStock();
			dirty = true;
		}
		if (trades.cooldown > 0) {
			// Entry -1 is the whole-shop key and stocks out every offer.
			cooldowns.put(cooldownKey(sp, -1), now + trades.cooldown * 20L);
			for (MerchantOffer o : offers) o.setToOutOfStock();
			dirty = true;
		}
		// order offers turn the bought marks into tickets and queue the jobs
		if (e.isOrder()) takeOrders(sp, entry, e);
		// Offers are resent only when a stock change must reach the client.
		if (dirty) sp.sendMerchantOffers(sp.containerMenu.containerId, offers, 0, 0, false, false);
	}

	/** Builds the offers for one viewer: conditions, cooldowns and order marks. */
	private MerchantOffers buildOffers(Player viewer) {
		long now = level().getGameTime();
		long shopWait = cooldownLeft(viewer, -1, now);
		// A shop cooldown locks every offer, whatever the offer's own cooldown.
		return trades.build(offerIndex, i -> test(trades.entries.get(i).condition, viewer), i -> shopWait > 0 || cooldownLeft(viewer, i, now) > 0, (i, r) -> {
			NpcTrades.Entry e = trades.entries.get(i);
			if (!e.isOrder()) return r;
			// mark the order's result so the bought items can be found afterwards
			CompoundTag tag = new CompoundTag();
			tag.putUUID("Npc", getUUID());
			tag.putInt("Entry", i);
			// The mark ties the result to this NPC and entry, so takeOrders can find the bought
			// stacks.
			CustomData.update(DataComponents.CUSTOM_DATA, r, t -> t.put("fnpc_order", tag));
			r.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("msg.forbiddennpc.order.lore", time((long) e.craft * 20)).withStyle(ChatFormatting.GOLD))));
			return r;
		});
	}

	private static String cooldownKey(Player player, int entry) {
		return player.getUUID() + "#" + entry;
	}

	/** Ticks left on a cooldown at the given game time, 0 when none. */
	private long cooldownLeft(Player player, int entry, long now) {
		Long end = cooldowns.get(cooldownKey(player, entry));
		return end == null ? 0L : Math.max(0L, end - now);
	}

	/** A countdown like 4:07, or 1:04:07 from an hour on. */

	public static String time(long ticks) {
		// Rounds up to whole seconds, so any partial second shows as a full one: 81 ticks gives 5
		// s, "0:05"; 72,000 ticks gives "1:00:00". Negative input shows as 0:00.
		long s = Math.max(0, (ticks + 19) / 20);
		return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	/** Whether the stack carries this NPC's order mark for the given entry. */
	private boolean isOrderMark(ItemStack r, int entry) {
		if (r.isEmpty()) return false;
		CustomData cd = r.get(DataComponents.CUSTOM_DATA);
		if (cd == null || !cd.contains("fnpc_order")) return false;
		CompoundTag tag = cd.copyTag().getCompound("fnpc_order");
		// Marks from another NPC, or from another entry, do not match.
		return tag.hasUUID("Npc") && tag.getUUID("Npc").equals(getUUID()) && tag.getInt("Entry") == entry;
	}

	private void takeOrders(ServerPlayer sp, int entry, NpcTrades.Entry e) {
		int qty = 0;
		int deliver = Math.max(1, e.result.getCount());
		Inventory inv = sp.getInventory();
		for (int s = 0; s < inv.getContainerSize(); s++) {
			ItemStack r = inv.getItem(s);
			if (isOrderMark(r, entry)) {
				// Counts the units bought in this stack, never fewer than one. A result of 4 and a
				// stack of 12 gives 3 units on one ticket.
				int q = Math.max(1, r.getCount() / deliver);
				qty += q;
				inv.setItem(s, OrderTicketItem.create(this, entry, e.result, q));
			}
		}
		// The bought stack may still be on the cursor rather than in a slot.
		ItemStack carried = sp.containerMenu.getCarried();
		if (isOrderMark(carried, entry)) {
			int q = Math.max(1, carried.getCount() / deliver);
			qty += q;
			sp.containerMenu.setCarried(OrderTicketItem.create(this, entry, e.result, q));
		}
		if (qty == 0) return;
		long done = 0;
		// Queues one job per unit. The message reports the last unit's ready time.
		for (int i = 0; i < qty; i++) done = addJob(sp, entry, e);
		sp.containerMenu.broadcastChanges();
		sp.displayClientMessage(Component.translatable("msg.forbiddennpc.order.taken", getDisplayName(), e.result.getHoverName(), time(done - level().getGameTime())), false);
		syncOrders(sp);
	}

	/** Last active-orders signature synced to each player, so unchanged lists are not resent. */
	private final Map<UUID, String> orderSig = new HashMap<>();
	private int heldTicks;

	/** Send this player the NPC's current active orders. */
	private void syncOrders(ServerPlayer sp) {
		UUID u = sp.getUUID();
		ListTag list = new ListTag();
		StringBuilder sig = new StringBuilder();
		for (Job j : jobs) {
			if (!j.player.equals(u) || j.direct) continue;
			// Tried jobs await pickup. Other queued jobs wait. The current job shows HANDOVER
			// while the patron must take it by hand.
			String st = j.tried ? "PICKUP" : (j != current ? "WAIT" : (jobState == JobState.DELIVER && handWaiting ? "HANDOVER" : jobState.name()));
			CompoundTag t = new CompoundTag();
			t.put("Item", j.result.saveOptional(registryAccess()));
			t.putLong("Start", j.start);
			t.putLong("Ready", j.readyAt);
			t.putString("State", st);
			list.add(t);
			// The state and ready time per job are enough to tell whether the list changed.
			sig.append(st).append(j.readyAt).append(';');
		}
		String s = sig.toString();
		if (s.equals(orderSig.get(u))) return; // nothing changed since last sync
		// An empty list drops the player, so syncAllOrders stops visiting them after one final
		// empty send.
		if (s.isEmpty()) orderSig.remove(u); else orderSig.put(u, s);
		CompoundTag root = new CompoundTag();
		root.put("Orders", list);
		root.putString("Npc", getName().getString());
		PacketDistributor.sendToPlayer(sp, new InfoPayload("orders:" + getId(), root));
	}

	/** Re-sync orders to every player with jobs or a synced list. */
	private void syncAllOrders() {
		Set<UUID> who = new HashSet<>(orderSig.keySet());
		for (Job j : jobs) who.add(j.player);
		for (UUID u : who) if (level().getPlayerByUUID(u) instanceof ServerPlayer sp) syncOrders(sp);
	}

	/** Queue an order — it is finished at readyAt. Returns that game time. */
	private long addJob(ServerPlayer sp, int entry, NpcTrades.Entry e) {
		long at = level().getGameTime();
		// Orders run back to back: a new job starts when the latest untried job is ready. With now
		// 1000, a job ready at 1600 and a craft of 10 s, the new job runs from 1600 to 1800.
		for (Job j : jobs) if (!j.tried) at = Math.max(at, j.readyAt);
		Job j = new Job();
		j.player = sp.getUUID();
		j.name = sp.getGameProfile().getName();
		j.entry = entry;
		j.result = e.result.copy();
		// Errand time applies only to an errand with a target; otherwise the craft time applies.
		// Both are in seconds.
		j.work = (e.errand.isSet() && e.errand.target() != null ? e.errand.time : e.craft) * 20;
		j.readyAt = at + j.work;
		j.start = at;
		if (e.errand.isSet()) j.errand = e.errand.copy();
		// Keeps at most 200 jobs, dropping the oldest.
		if (jobs.size() >= 200) jobs.remove(0);
		jobs.add(j);
		// Forces the next sync to send.
		orderSig.remove(sp.getUUID());
		return j.readyAt;
	}

	/** True while a job, a script or a hold keeps the NPC occupied. */
	private boolean jobBusy() { return jobState != JobState.IDLE || scripts.holds() || heldTicks > 0; }

	/** Holds the NPC still for at least the given ticks. */
	public void holdFor(int ticks) {
		// Navigation stops only when a new hold starts.
		if (heldTicks <= 0) {
			getNavigation().stop();
		}
		// A shorter hold never cuts an existing one.
		heldTicks = Math.max(heldTicks, ticks);
	}

	public boolean busy() { return talkTicks > 0 || jobBusy() || tradingPlayer != null; }

	/** The first job that has not been tried yet. */
	@Nullable
	private Job activeJob() {
		for (Job j : jobs) if (!j.tried) return j;
		return null;
	}


}
