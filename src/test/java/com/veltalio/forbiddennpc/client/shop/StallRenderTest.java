package com.veltalio.forbiddennpc.client.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StallRenderTest {
    final ExampleHost host = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void removeNpc() {
        if (npc != null) npc.discard();
    }

    private static NpcTrades.Stand stand(int entry, double x) {
        NpcTrades.Stand s = new NpcTrades.Stand();
        s.entry = entry;
        s.pos = new Vec3(x, 1, 5);
        return s;
    }

    /** The server syncs the stall on its tick; the client turns the synced tag into goods with their prices. */
    @Test
    void syncedStallBecomesGoodsWithPrices() {
        host.command("/fnpc create Seller");
        npc = NpcSelection.get(host.player);
        NpcTrades t = npc.getTrades();
        NpcTrades.Entry e = t.entries.get(0);
        e.costA = new ItemStack(Items.EMERALD, 5);
        e.costB = new ItemStack(Items.GOLD_INGOT, 2);
        e.result = new ItemStack(Items.BREAD, 3);
        t.dealOn = true;   // the only good is the deal: every cost at -50 %
        t.dealPct = 50;
        t.stands.add(stand(0, 2));
        t.stands.add(stand(1, 3));   // entry 1 has no trade: not synced
        t.stands.add(stand(-1, 4));  // no entry: not synced
        host.tick(10);

        List<StallRender.Good> goods = StallRender.goods(npc);
        assertEquals(1, goods.size());
        StallRender.Good g = goods.get(0);
        assertEquals(0, g.entry());
        assertEquals(Items.BREAD, g.item().getItem());
        assertEquals(3, g.item().getCount());
        assertEquals(new Vec3(2, 1, 5).toString(), g.pos().toString());
        assertEquals("3× " + Items.EMERALD.getDescription().getString() + " + 1× "
                + Items.GOLD_INGOT.getDescription().getString() + " -50%", StallRender.price(g).getString());

        // A ray through the good picks it; one beside it picks nothing.
        Vec3 eye = new Vec3(2, g.center().y, 0);
        assertEquals(0, StallRender.pick(goods, eye, new Vec3(0, 0, 1), 8));
        assertEquals(-1, StallRender.pick(goods, eye.add(1, 0, 0), new Vec3(0, 0, 1), 8));

        // A new sync replaces the cached goods.
        t.dealOn = false;
        host.tick(10);
        assertNotSame(goods, StallRender.goods(npc));
        assertEquals("5× " + Items.EMERALD.getDescription().getString() + " + 2× "
                + Items.GOLD_INGOT.getDescription().getString(), StallRender.price(StallRender.goods(npc).get(0)).getString());
    }
}
