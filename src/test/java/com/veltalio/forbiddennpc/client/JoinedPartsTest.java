/*
 * Drives the mod's client screens and world interactions the way a player would, through the
 * host's commands, aimed clicks, key presses, scrolls and rendered frames, and then checks the
 * resulting server-side state. Shared helpers find a visible widget by its translated label and
 * click its centre, open the NPC editor by aiming the wand upward at the NPC the player stands in,
 * and reach the town screen through the editor's tools tab. Every NPC the helpers create is
 * recorded in made, and cleanUp discards them and closes any screen after each test. Tests that
 * place blocks break them again through clear, so the ground is flat for the tests that follow.
 */
package com.veltalio.forbiddennpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.veltalio.forbiddennpc.client.screen.ScriptMapScreen;
import com.veltalio.forbiddennpc.client.screen.StallEditScreen;
import com.veltalio.forbiddennpc.client.screen.TownScreen;
import com.veltalio.forbiddennpc.client.screen.TradeEditScreen;
import com.veltalio.forbiddennpc.client.shop.BuyAnim;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.InfoPayload;
import host.ExampleHost;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The parts nothing reached before: each is now reached from where the mod's code implies, as a player would. */
class JoinedPartsTest {
    final ExampleHost h = ExampleHost.start();
    /**
     * Filled by create and by tests that collect town NPCs; cleanUp and clear discard everything
     * listed here.
     */
    final List<NpcEntity> made = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // The screen is closed before the NPCs go, so no editor is left open over the next test.
        h.mc.setScreen(null);
        made.forEach(NpcEntity::discard);
    }

    private NpcEntity create(String name) {
        h.command("/fnpc create " + name);
        // Create selects the NPC it makes, so the selection read right after is that NPC.
        made.add(NpcSelection.get(h.player));
        return NpcSelection.get(h.player);
    }

    /** Creates and selects an NPC, then opens the editor of the one the wand finds (aimed up). */
    private NpcEntity openEditor(String name) {
        create(name);
        h.give("forbiddennpc:npc_wand", 1);
        // Aims nearly straight up from the player, slightly off vertical in z; the wand then finds
        // the NPC the player is standing in.
        h.look(h.client.getX(), h.client.getY() + 100, h.client.getZ() + 0.01);
        // Ten ticks let the aim settle and the wand's click cooldown pass before the use click.
        h.tick(10);
        // A plain right click with the wand on the NPC opens its editor; two ticks let the screen
        // arrive.
        h.click(true, false);
        h.tick(2);
        return NpcSelection.get(h.player);
    }

    /** The visible widget whose text is exactly the translation of key (with an optional lead such as "⌂ "). */
    private AbstractWidget widget(String lead, String key) {
        // The label is stripped before comparison, so padding inside a widget's text does not
        // matter; the lead is prepended to the translation, as in "⌂ " with the town title.
        String text = lead + Component.translatable(key).getString();
        for (var c : h.mc.screen.children())
            if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().strip().equals(text)) return w;
        // fail always throws, so nothing is returned here; its message lists the screen's text to
        // show what was there instead.
        return fail("no " + text + " in " + h.screenText());
    }

    private void press(String key) {
        AbstractWidget w = widget("", key);
        // Clicks the widget's centre in screen coordinates.
        h.clickScreen(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    private void openTown() throws Exception {
        press("gui.forbiddennpc.cat.tools");
        h.scroll(40, 250, 150, "");    // to the top (the tab keeps its scroll) ...
        h.scroll(-16, 250, 150, "");   // ... then 26 px a notch down to the files row, eased frame by frame
        // Forty frames let the eased scroll finish before the town widget's position is read.
        for (int i = 0; i < 40; i++) h.frame(null);
        AbstractWidget town = widget("⌂ ", "gui.forbiddennpc.town.title");
        h.clickScreen(town.getX() + 5, town.getY() + 5);
        assertInstanceOf(TownScreen.class, h.mc.screen);
    }

    private long townNpcs() {
        // NPCs that town make creates carry the group town; the 64-block box around the player
        // covers the area around the test origin.
        return h.level.getEntitiesOfClass(NpcEntity.class, h.player.getBoundingBox().inflate(64),
                n -> n.getGroup().equals("town")).size();
    }

    /** Clicks the top of the ground block at x, z with the held item: use places a block there, attack breaks one. */
    private void onGround(int x, int z, boolean use) {
        // A use click aims at height 0, the top face of the ground, so the placed block lands at y
        // 0; an attack aims at 0.5, inside that placed block, so it is the block that breaks.
        h.look(x + 0.5, use ? 0 : 0.5, z + 0.5);
        h.click(use, false);
    }

    /** Breaks the blocks at these x, z offsets from at, with no screen, no NPC in the aim and no wand in hand. */
    private void clear(BlockPos at, int[]... cells) {
        h.mc.setScreen(null);
        made.forEach(NpcEntity::discard);
        h.give("stone", 1);
        // Each cell is an {x, z} offset pair from at; for example {5, 0} is the bed head east of a
        // foot placed at {4, 0}.
        for (int[] c : cells) onGround(at.getX() + c[0], at.getZ() + c[1], false);
    }

    @Test
    void townScreenFromTheEditorsToolsScansMakesAndRemoves() throws Exception {
        // The player's block is the origin every placement in this test is offset from.
        BlockPos at = h.player.blockPosition();
        h.give("red_bed", 1);
        onGround(at.getX() + 4, at.getZ(), true);   // a bed, foot and head, facing east
        h.give("loom", 1);
        onGround(at.getX() - 4, at.getZ(), true);
        // Only the foot was placed at +4, so a bed block at +5 shows the head was placed too.
        assertTrue(h.level.getBlockState(at.offset(5, 0, 0)).is(Blocks.RED_BED));
        openEditor("Mayor");
        openTown();
        press("gui.forbiddennpc.town.scan");
        // Make starts disabled until a scan finds what it needs.
        assertTrue(widget("", "gui.forbiddennpc.town.make").active, "the scan found the bed and the workstation");
        press("gui.forbiddennpc.town.make");
        // Make closes the town screen once the NPCs are made.
        assertNull(h.mc.screen);
        assertEquals(1, townNpcs(), "one for the bed");

        // Make closed the first editor, so a new NPC is created to open another route into the
        // town screen.
        openEditor("Mayor2");
        openTown();
        AbstractWidget remove = widget("", "gui.forbiddennpc.town.remove");
        // Clicked with shift held; the count below shows it removes the town NPC, going from one
        // to zero.
        h.clickScreen(remove.getX() + 4, remove.getY() + 4, "shift");
        assertEquals(0, townNpcs());
        // Breaks the bed's two halves and the loom, leaving the ground as the test found it.
        clear(at, new int[] {4, 0}, new int[] {5, 0}, new int[] {-4, 0});
    }

    @Test
    void aBoxedInBedLeavesTheHomeByTheWorkstationNotAtTheOrigin() throws Exception {
        BlockPos at = h.player.blockPosition();
        try {
            h.give("stone", 3);   // stone on the three open sides of the bed's head, the foot closes the fourth
            onGround(at.getX() + 4, at.getZ(), true);
            onGround(at.getX() + 3, at.getZ() - 1, true);
            onGround(at.getX() + 3, at.getZ() + 1, true);
            h.give("red_bed", 1);
            onGround(at.getX() + 2, at.getZ(), true);   // foot at +2, head at +3, facing east
            h.give("crafting_table", 1);
            // The workstation sits three blocks west of the origin, on the opposite side from the
            // boxed-in bed.
            BlockPos table = at.offset(-3, 0, 0);
            onGround(table.getX(), table.getZ(), true);
            assertTrue(h.level.getBlockState(at.offset(3, 0, 0)).is(Blocks.RED_BED));
            assertTrue(h.level.getBlockState(table).is(Blocks.CRAFTING_TABLE));
            openEditor("Mayor");
            openTown();
            press("gui.forbiddennpc.town.scan");
            press("gui.forbiddennpc.town.make");
            List<NpcEntity> town = h.level.getEntitiesOfClass(NpcEntity.class,
                    h.player.getBoundingBox().inflate(64), n -> n.getGroup().equals("town"));
            // Recorded in made so the clear in finally discards it before breaking the blocks.
            made.addAll(town);
            assertEquals(1, town.size(), "one for the bed");
            // A Manhattan distance of 1 means the home is a face neighbour of the table; with the
            // table at -3, a home at -2 gives 1 + 0 + 0 = 1, while a home at the origin would give
            // 3.
            BlockPos home = BlockPos.containing(town.get(0).homePos()), d = home.subtract(table);
            assertEquals(1, Math.abs(d.getX()) + Math.abs(d.getY()) + Math.abs(d.getZ()),
                    "home " + home + " stands beside the table " + table + ", not at the origin " + at);
        } finally {
            // Runs even on failure: breaks the three stones, both bed halves at +3 and +2, and the
            // table at -3.
            clear(at, new int[] {4, 0}, new int[] {3, -1}, new int[] {3, 1}, new int[] {3, 0}, new int[] {2, 0},
                    new int[] {-3, 0});
        }
    }

    @Test
    void ordersInfoIsDrawnByTheOrdersHudLayer() throws Exception {
        NpcEntity npc = create("Baker");
        // An order as the HUD reads it: the item, start and ready game times 600 ticks apart, and
        // a WORKING state.
        CompoundTag order = new CompoundTag();
        order.put("Item", new ItemStack(Items.BREAD).saveOptional(h.level.registryAccess()));
        order.putLong("Start", h.level.getGameTime());
        order.putLong("Ready", h.level.getGameTime() + 600);
        order.putString("State", "WORKING");
        CompoundTag info = new CompoundTag();
        info.put("Orders", new ListTag());
        // getList with 10, the compound tag type, returns the stored list because an empty list
        // matches any element type, so the order is appended to info's own list.
        info.getList("Orders", 10).add(order);
        info.putString("Npc", "Baker");
        // The payload's id joins "orders:" with the NPC's entity id.
        PacketDistributor.sendToPlayer(h.player, new InfoPayload("orders:" + npc.getId(), info));
        try {
            // One frame is rendered and read back as an image; only the top-left 160 × 24 pixels
            // are searched for the colour 0xE8C66A, with alpha masked off.
            BufferedImage img = h.frame(null).image();
            int header = 0;
            for (int x = 0; x < 160; x++)
                for (int y = 0; y < 24; y++)
                    if ((img.getRGB(x, y) & 0xFFFFFF) == 0xE8C66A) header++;
            assertTrue(header > 0, "the orders header is drawn at the top left");
        } finally {
            // Clearing the HUD keeps the orders from drawing into later tests' frames.
            OrdersHud.clear();
        }
    }

    @Test
    void anotherPlayersPurchaseFliesInTheWorldStage() throws Exception {
        NpcEntity npc = create("Seller");
        // A second player beside the NPC, the buyer whose purchase the host's client is told
        // about.
        ServerPlayer alex = new ServerPlayer(h.server, h.level, new GameProfile(UUID.randomUUID(), "Alex"),
                ClientInformation.createDefault());
        alex.setPos(npc.getX() + 1, npc.getY(), npc.getZ());
        // Adds Alex to the server's player list; the finally block removes him again.
        h.server.getPlayerList().placeNewPlayer(alex);
        List<ItemStack> drawn = new ArrayList<>();
        Field f = Minecraft.class.getDeclaredField("itemRenderer");   // the stand-in draws no world items: watch them
        // The private field is swapped through reflection so each item the world renderer draws is
        // recorded instead; the real renderer goes back in finally.
        f.setAccessible(true);
        Object real = f.get(h.mc);
        f.set(h.mc, new ItemRenderer() {
            @Override
            public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                                     PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
                drawn.add(stack);
            }
        });
        try {
            // What the server sends the players near a stall when Alex buys bread for 3 emeralds.
            CompoundTag buy = new CompoundTag();
            buy.putInt("Npc", npc.getId());
            buy.putInt("Player", alex.getId());
            buy.put("Pay", new ItemStack(Items.EMERALD, 3).saveOptional(h.level.registryAccess()));
            buy.put("Got", new ItemStack(Items.BREAD).saveOptional(h.level.registryAccess()));
            PacketDistributor.sendToPlayer(h.player, new InfoPayload("stall_buy", buy));
            long end = System.currentTimeMillis() + 4000;   // the payment flies from 0.95 s to 1.3 s
            // Frames are rendered every 20 ms of wall-clock time until something is drawn or four
            // seconds pass, since the animation is timed in seconds.
            while (drawn.isEmpty() && System.currentTimeMillis() < end) {
                h.frame(null);
                Thread.sleep(20);
            }
        } finally {
            f.set(h.mc, real);
            // Stops the buy animation so it doesn't keep drawing over later tests.
            BuyAnim.stop();
            h.server.getPlayerList().remove(alex);
        }
        // Either the emerald payment or the bought bread reaching the renderer proves the
        // animation reached the world stage.
        assertTrue(drawn.stream().anyMatch(s -> s.is(Items.EMERALD) || s.is(Items.BREAD)), "drawn: " + drawn);
    }

    @Test
    void aBlockPickedInTheWorldLandsInTheScriptStep() throws Exception {
        NpcEntity npc = openEditor("Walker");
        press("gui.forbiddennpc.cat.logic");
        press("gui.forbiddennpc.scripts.new");
        assertInstanceOf(ScriptMapScreen.class, h.mc.screen);
        // The empty script's "+" box, under the start box, centred in the canvas.
        int cx = (h.mc.screen.width - 190) / 2;
        h.clickScreen(cx, 40 + 54 + 17);
        press("gui.forbiddennpc.step.walk");
        // The same spot is clicked again, now taken by the walk step just added.
        h.clickScreen(cx, 40 + 54 + 17);
        AbstractWidget here = widget("", "⌖");
        h.clickScreen(here.getX() - 12, here.getY() + 9);   // the wand button beside "here"
        assertNull(h.mc.screen);
        // Leaving the screen puts the client into PICK mode, in which the next world click chooses
        // the step's spot.
        assertEquals(ClientNpcState.Mode.PICK, ClientNpcState.mode);

        // Three blocks east of the player, one below the player's block: the ground.
        BlockPos ground = h.client.blockPosition().offset(3, -1, 0);
        h.tick(6);
        // Aims at the top centre of that block, which is exactly the position expected in the
        // saved step below.
        h.look(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        h.click(true, true);   // shift + right click: walk to this spot
        // The pick returns to the script map.
        assertInstanceOf(ScriptMapScreen.class, h.mc.screen);

        press("gui.forbiddennpc.blueprint.back");   // closing the map saves the scripts
        ListTag scripts = npc.scripts().save();   // the new script is the last
        // The first step of the last script holds Pos as a list of doubles, NBT type 6, in x, y, z
        // order.
        ListTag pos = scripts.getCompound(scripts.size() - 1).getList("Steps", 10).getCompound(0).getList("Pos", 6);
        assertEquals(List.of(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5),
                List.of(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)));
    }

    @Test
    void twoRowsFilledInTheTradeEditorAreTheNpcsTradesOnClose() {
        NpcEntity npc = openEditor("Grocer");
        press("gui.forbiddennpc.cat.talk");
        press("gui.forbiddennpc.tab.trade");
        press("gui.forbiddennpc.trades.edit");
        assertInstanceOf(TradeEditScreen.class, h.mc.screen);
        // The trade editor is 176 × 234 and centred, so left and top are its top-left corner.
        int left = (h.mc.screen.width - 176) / 2, top = (h.mc.screen.height - 234) / 2;
        String[][] rows = {{"emerald", "bread"}, {"diamond", "iron_ingot"}};
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < 2; i++) {
                h.give(rows[row][i], 3);   // into the hand, then from the hotbar slot into the row (cost A, then result)
                // Hotbar slots start 16 px in and are 18 px apart at y 218; for example slot 2 is
                // at left + 52.
                h.clickScreen(left + 16 + h.player.getInventory().selected * 18, top + 218);
                // Cost A is at x 16 and the result 58 px to its right; each trade row is 20 px
                // below the one before, starting at y 26.
                h.clickScreen(left + 16 + i * 58, top + 26 + row * 20);
            }
        }
        // Escape closes the editor, which is when the rows become the NPC's trades.
        h.key("ESCAPE");
        assertNull(h.mc.screen);
        // Only the first two entries are compared, each as "count item > count item"; all three
        // placed stacks kept their count of 3.
        List<String> trades = npc.getTrades().entries.subList(0, 2).stream()
                .map(e -> e.costA.getCount() + " " + e.costA.getItem() + " > " + e.result.getCount() + " " + e.result.getItem()).toList();
        assertEquals(List.of("3 minecraft:emerald > 3 minecraft:bread", "3 minecraft:diamond > 3 minecraft:iron_ingot"), trades);
    }

    @Test
    void aStallGoodIsRemovedFromItsEditorWithTheCameraFolded() throws Exception {
        NpcEntity npc = openEditor("Stallkeeper");
        NpcTrades t = npc.getTrades();
        // The first trade entry is set directly on the NPC's trades, and a stand is added for it
        // two blocks east of the NPC.
        t.entries.get(0).costA = new ItemStack(Items.EMERALD, 2);
        t.entries.get(0).result = new ItemStack(Items.BREAD, 3);
        NpcTrades.Stand s = new NpcTrades.Stand();
        s.entry = 0;
        s.pos = npc.position().add(2, 0, 0);
        t.stands.add(s);
        h.tick(10);   // the server syncs the stall
        press("gui.forbiddennpc.cat.talk");
        press("gui.forbiddennpc.tab.stall");
        String ok = Component.translatable("gui.forbiddennpc.tip.ok").getString();   // the tab's tip covers the lower rows
        // The tip's OK button is pressed only if the tip is showing.
        h.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(ok))
                .findFirst().ifPresent(c -> press("gui.forbiddennpc.tip.ok"));
        h.scroll(-200, 250, 150, "");   // down to the goods, the last section
        for (int i = 0; i < 40; i++) h.frame(null);
        // Goods rows are labelled from "#1 "; the first visible one opens the stall editor for the
        // stand added above.
        AbstractWidget row = (AbstractWidget) h.mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith("#1 "))
                .findFirst().orElseThrow();
        h.clickScreen(row.getX() + 10, row.getY() + 10);
        assertInstanceOf(StallEditScreen.class, h.mc.screen);
        h.scroll(-200, h.mc.screen.width - 100, 150, "");   // the camera section stays folded
        press("gui.forbiddennpc.stall.remove");
        // Two ticks let the removal reach the NPC's trades.
        h.tick(2);
        assertTrue(npc.getTrades().stands.isEmpty(), "the good is gone");
    }

    @Test
    void theWandsWheelTurnsAndLiftsTheAimedNpc() {
        NpcEntity npc = create("Statue");
        h.give("forbiddennpc:npc_wand", 1);
        h.look(h.client.getX(), h.client.getY() + 100, h.client.getZ() + 0.01);   // aims at the NPC the player stands in
        h.tick(10);
        // One wheel notch turns the aimed NPC, and its yaw lands on a multiple of 15 degrees.
        h.scroll(1, 0, 0, "");
        float turned = npc.getYRot();
        assertEquals(0, turned % 15, "snapped to 15 degrees");
        h.tick(2);
        h.scroll(1, 0, 0, "");
        // A second notch adds exactly 15 degrees, wrapped into -180 to 180; for example 165 + 15
        // wraps to -180.
        assertEquals(Mth.wrapDegrees(turned + 15), npc.getYRot());
        double y = npc.getY();
        h.tick(2);
        // With shift held, a notch down lowers the NPC by half a block instead of turning it.
        h.scroll(-1, 0, 0, "shift");
        assertEquals(y - 0.5, npc.getY(), 1e-6);
    }
}
