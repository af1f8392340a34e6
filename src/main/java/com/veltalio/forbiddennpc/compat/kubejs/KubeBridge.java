package com.veltalio.forbiddennpc.compat.kubejs;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * KubeJS hooks, only reached through Compat when KubeJS is loaded. Each NPC action is posted as a
 * server event of the group ForbiddenNPCEvents, so a server script can react, for example
 * {@code ForbiddenNPCEvents.interact(e => { if (e.npc.customName) e.cancel() })}.
 */
public final class KubeBridge {

    public static final EventGroup GROUP = EventGroup.of("ForbiddenNPCEvents");
    /** A player clicks an NPC. Cancelling it skips the NPC's own reaction (quests, scripts, dialog, shop). */
    public static final EventHandler INTERACT = GROUP.server("interact", () -> NpcEvent.class).hasResult();
    /** The NPC reached a waypoint of its path; index counts from 0. */
    public static final EventHandler REACHED_POINT = GROUP.server("reachedPoint", () -> NpcEvent.class);
    /** One unit sold; index is the trade row. */
    public static final EventHandler TRADE = GROUP.server("trade", () -> NpcEvent.class);
    /** A dialog answer was picked; index is the node, answer the answer within it. */
    public static final EventHandler DIALOG_ANSWER = GROUP.server("dialogAnswer", () -> NpcEvent.class);
    /** An order was finished and handed to the player; item is what was delivered. */
    public static final EventHandler ORDER_READY = GROUP.server("orderReady", () -> NpcEvent.class);

    private KubeBridge() {}

    /** What a script gets: the NPC, the player (null for reachedPoint), and the hook's numbers (-1 = none) and item. */
    public static class NpcEvent implements KubeEvent {
        private final NpcEntity npc;
        @Nullable private final ServerPlayer player;
        private final int index, answer;
        private final ItemStack item;

        NpcEvent(NpcEntity npc, @Nullable ServerPlayer player, int index, int answer, ItemStack item) {
            this.npc = npc;
            this.player = player;
            this.index = index;
            this.answer = answer;
            this.item = item;
        }

        public NpcEntity getNpc() { return npc; }
        @Nullable public ServerPlayer getPlayer() { return player; }
        public int getIndex() { return index; }
        public int getAnswer() { return answer; }
        public ItemStack getItem() { return item; }
    }

    /** True when a script cancelled the click. */
    public static boolean interact(NpcEntity npc, ServerPlayer player) {
        return INTERACT.post(new NpcEvent(npc, player, -1, -1, ItemStack.EMPTY)).interruptFalse();
    }

    public static void reachedPoint(NpcEntity npc, int index) {
        REACHED_POINT.post(new NpcEvent(npc, null, index, -1, ItemStack.EMPTY));
    }

    public static void trade(NpcEntity npc, ServerPlayer player, int row) {
        TRADE.post(new NpcEvent(npc, player, row, -1, ItemStack.EMPTY));
    }

    public static void dialogAnswer(NpcEntity npc, ServerPlayer player, int node, int answer) {
        DIALOG_ANSWER.post(new NpcEvent(npc, player, node, answer, ItemStack.EMPTY));
    }

    public static void orderReady(NpcEntity npc, ServerPlayer player, ItemStack stack) {
        ORDER_READY.post(new NpcEvent(npc, player, -1, -1, stack.copy()));
    }
}
