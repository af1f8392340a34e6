package com.veltalio.forbiddennpc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.veltalio.forbiddennpc.client.screen.ShopScreen;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;
import host.ExampleHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShopTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
    }

    @Test
    void aPurchaseTakesThePriceAndGivesTheGoodsAndOneWithoutThePriceIsRefused() {
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create Baker");
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
        npc.getTrades().entries.get(0).result = new ItemStack(Items.BREAD, 2);
        npc.getTrades().entries.get(0).costA = new ItemStack(Items.EMERALD, 3);
        h.give("minecraft:emerald", 3);
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        h.click(true, false);
        ShopScreen shop = assertInstanceOf(ShopScreen.class, h.mc.screen);

        int w = Math.min(500, shop.width - 20), hh = Math.min(300, shop.height - 20);
        h.clickScreen((shop.width + w) / 2.0 - 50, (shop.height - hh) / 2.0 + 64);   // the first row's Buy button
        assertEquals(0, h.player.getInventory().countItem(Items.EMERALD));
        assertEquals(2, h.player.getInventory().countItem(Items.BREAD));

        CompoundTag buy = new CompoundTag();   // the same purchase again, now without the price
        buy.putInt("Buy", 0);
        buy.putInt("Times", 1);
        PacketDistributor.sendToServer(new PlayerActionPayload(npc.getId(), buy));
        h.tick(1);
        assertEquals(2, h.player.getInventory().countItem(Items.BREAD));
    }
}
