package com.veltalio.forbiddennpc.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.screen.MissionsScreen;
import com.veltalio.forbiddennpc.client.screen.QuestHudScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;
import host.ExampleHost;
import java.awt.image.BufferedImage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MissionsTest {
    final ExampleHost h = ExampleHost.start();
    NpcEntity npc;

    @AfterEach
    void cleanUp() {
        h.mc.setScreen(null);
        if (npc != null) npc.discard();
    }

    /** Right clicks the NPC and presses the first mission's button: Accept / Turn in, at the right of the card's
     *  220 px content, centred in the 320 px card 10 px into the 340 px board. */
    private void clickFirstMission() {
        h.look(npc.getX(), npc.getY() + 1, npc.getZ());
        h.click(true, false);
        MissionsScreen board = assertInstanceOf(MissionsScreen.class, h.mc.screen);
        h.clickScreen((board.width - 340) / 2 + 239, (board.height - 120) / 2 + 56);
    }

    @Test
    void aQuestAcceptedFulfilledAndTurnedInGivesItsRewardNotBefore() throws Exception {
        h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64)).forEach(NpcEntity::discard);
        h.command("/fnpc create Miller");
        npc = NpcSelection.get(h.player);
        npc.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() - 2, 0, 0);
        // The quests come with the NPC's saved data, as when its chunk loads.
        CompoundTag saved = npc.saveWithoutId(new CompoundTag());
        saved.merge(TagParser.parseTag("{Quests:[{Id:\"bread\",Type:\"BRING\",Target:\"minecraft:bread\",Count:2,"
                + "Reward:{id:\"minecraft:diamond\",count:1}}]}"));
        npc.load(saved);
        h.give("minecraft:air", 0);
        clickFirstMission();   // Accept

        CompoundTag turnIn = new CompoundTag();   // turned in without the bread
        turnIn.putString("Mission", "bread");
        turnIn.putBoolean("TurnIn", true);
        PacketDistributor.sendToServer(new PlayerActionPayload(npc.getId(), turnIn));
        h.tick(1);
        assertEquals(0, h.player.getInventory().countItem(Items.DIAMOND));

        h.give("minecraft:bread", 2);
        clickFirstMission();   // Turn in
        assertEquals(1, h.player.getInventory().countItem(Items.DIAMOND));
        assertEquals(0, h.player.getInventory().countItem(Items.BREAD));
    }

    @Test
    void theQuestHudEditorsThirdsGridStaysUnderItsPanel() throws Exception {
        h.key("key.forbiddennpc.quests_edit");
        h.tick(1);
        QuestHudScreen editor = assertInstanceOf(QuestHudScreen.class, h.mc.screen);
        BufferedImage img = h.frame(null).image();
        // The panel stands 14 px in from the left, over the first grid line; count the rows where that line
        // shows brighter than both its neighbours (a few glyph strokes do too).
        int x = editor.width / 3, lit = 0;
        for (int y = 8; y < editor.height - 20; y++) {
            int g = img.getRGB(x, y) >> 8 & 0xFF;
            if (g > (img.getRGB(x - 1, y) >> 8 & 0xFF) + 8 && g > (img.getRGB(x + 1, y) >> 8 & 0xFF) + 8) lit++;
        }
        assertTrue(lit < 10, lit + " rows of the grid show over the panel");
    }
}
