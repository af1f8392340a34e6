/*
 * Exercises an NPC's shop end to end through a test host that runs client and server together. A
 * command creates the NPC, each test edits its trade rows directly, and then buys, either by
 * clicking the shop screen or by sending the purchase request that the screen sends. Results are
 * read from the player's inventory and the stock chest after one tick, which lets the server
 * handle the request. The NPC and any chest a test placed are kept in fields so that the
 * after-each hook can remove them even when an assertion fails.
 */
package com.veltalio.forbiddennpc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.screen.ShopScreen;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;
import com.veltalio.forbiddennpc.server.StallStock;
import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShopTest {
    /**
     * Called for each test method's instance, since JUnit by default makes a new instance per
     * test.
     */
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;
    BlockPos chestAt;

    @AfterEach
    void cleanUp() {
        // Closes the shop first, so that the next test does not begin with this test's screen
        // open.
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
        // Flag 3 both updates neighbours and sends the change to clients, so the chest disappears
        // on both sides.
        if (chestAt != null) h.level.setBlock(chestAt, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void aPurchaseTakesThePriceAndGivesTheGoodsAndOneWithoutThePriceIsRefused() {
        // Removes every NPC within 64 blocks, so the right click below can only hit the new Baker.
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create Baker");
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
        npc.getTrades().entries.get(0).result = new ItemStack(Items.BREAD, 2);
        // Row 0 now sells 2 bread for 3 emeralds, and the player is given exactly 3, so one
        // purchase spends every emerald.
        npc.getTrades().entries.get(0).costA = new ItemStack(Items.EMERALD, 3);
        h.give("minecraft:emerald", 3);
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        // A plain right click on the NPC opens its shop.
        h.click(true, false);
        ShopScreen shop = assertInstanceOf(ShopScreen.class, h.mc.screen);

        // The panel is capped at 500 by 300 with a 10 px margin on each side. On an 854x480
        // screen, w is 500 and hh is 300, so the click lands at (627, 154): 50 px in from the
        // right edge and 64 px below the top.
        int w = Math.min(500, shop.width - 20), hh = Math.min(300, shop.height - 20);
        h.clickScreen((shop.width + w) / 2.0 - 50, (shop.height - hh) / 2.0 + 64);   // the first row's Buy button
        assertEquals(0, h.player.getInventory().countItem(Items.EMERALD));
        assertEquals(2, h.player.getInventory().countItem(Items.BREAD));

        // The request is sent directly, so with no emeralds left only the server's own check can
        // refuse it.
        CompoundTag buy = new CompoundTag();   // the same purchase again, now without the price
        buy.putInt("Buy", 0);
        buy.putInt("Times", 1);
        PacketDistributor.sendToServer(new PlayerActionPayload(npc.getId(), buy));
        h.tick(1);
        assertEquals(2, h.player.getInventory().countItem(Items.BREAD));
    }

    @Test
    void aPaymentThatTheStockChestCannotHoldWholeIsRefusedRatherThanLost() {
        h.command("/fnpc create Grocer");
        npc = NpcSelection.get(h.player);
        npc.getTrades().entries.get(0).result = new ItemStack(Items.BREAD, 2);
        npc.getTrades().entries.get(0).costA = new ItemStack(Items.EMERALD, 3);
        npc.getTrades().entries.get(0).costB = new ItemStack(Items.EMERALD, 3);
        BlockPos at = chestAt = npc.blockPosition().offset(2, 0, 0);
        h.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        var chest = StallStock.open(h.level, at);
        // The chest also holds the bread being sold, and iron fills every other slot, so emeralds
        // have nowhere else to go.
        chest.setItem(0, new ItemStack(Items.EMERALD, 60));   // room for 4 more emeralds, not 6
        chest.setItem(1, new ItemStack(Items.BREAD, 10));
        for (int i = 2; i < chest.getContainerSize(); i++) chest.setItem(i, new ItemStack(Items.IRON_INGOT, 64));
        // Links the NPC's trades to this chest, so stock is taken from it and payment is put into
        // it.
        npc.getTrades().chest = at;
        h.give("minecraft:emerald", 6);

        buy(0);
        // 66 is the 6 emeralds carried plus the 60 already in the chest; a partial deposit that
        // dropped the overflow would lower this sum.
        assertEquals(66, h.player.getInventory().countItem(Items.EMERALD) + StallStock.count(chest, new ItemStack(Items.EMERALD)),
                "no paid emerald is lost");
        assertEquals(0, h.player.getInventory().countItem(Items.BREAD));
    }

    @Test
    void movingATradeRowTakesItsStandsAndThePlayersBoughtCountAlong() {
        h.command("/fnpc create Grocer");
        npc = NpcSelection.get(h.player);
        var trades = npc.getTrades();
        List<ItemStack> goods = List.of(new ItemStack(Items.BREAD), new ItemStack(Items.DIAMOND), new ItemStack(Items.GOLD_INGOT));
        for (int i = 0; i < 3; i++) {
            trades.entries.get(i).result = goods.get(i).copy();
            trades.entries.get(i).costA = new ItemStack(Items.EMERALD, 1);
            // Each stand points at its own row, so stand i shows goods i before the move.
            trades.stands.add(new NpcTrades.Stand());
            trades.stands.get(i).entry = i;
        }
        // A limit of 1 means the purchase below uses up this player's allowance on the row.
        trades.entries.get(0).limit = 1;   // one bread per player
        h.give("minecraft:emerald", 5);
        buy(0);
        assertEquals(1, h.player.getInventory().countItem(Items.BREAD));

        CompoundTag move = new CompoundTag();   // as the Trade tab does on dropping the bread row on the third row
        move.putInt("From", 0);
        move.putInt("To", 2);
        CompoundTag edit = new CompoundTag();
        edit.put("MoveTrade", move);
        ClientNpcState.send(npc.getId(), edit);
        h.tick(1);

        // The loop checks that every stand still shows the same goods, which means the stands' row
        // indices were renumbered along with the move.
        assertEquals(Items.BREAD, trades.entries.get(2).result.getItem());
        for (int i = 0; i < 3; i++)
            assertEquals(goods.get(i).getItem(), trades.entries.get(trades.stands.get(i).entry).result.getItem(), "stand " + i);
        buy(2);   // the bread again, now on row 2: its limit is already used up
        // The count stays at 1 only if the player's bought count moved with the bread to row 2.
        assertEquals(1, h.player.getInventory().countItem(Items.BREAD));
    }

    /**
     * Sends a purchase of one unit of the given row and waits one tick for the server to apply it.
     */
    private void buy(int row) {
        CompoundTag buy = new CompoundTag();
        buy.putInt("Buy", row);
        buy.putInt("Times", 1);
        PacketDistributor.sendToServer(new PlayerActionPayload(npc.getId(), buy));
        h.tick(1);
    }
}
