/*
 * Boots the mod through ExampleHost and checks what a player meets first. It confirms that the NPC
 * entity type, items, creative tab, menus with their screens, network payloads, key mappings and
 * both command roots are registered, then runs the create, path and remove commands and reads what
 * chat reports. Messages are captured from standard output by typed, and expected text is rebuilt
 * from the same translation keys with text, so the assertions follow the language files rather
 * than hard-coded wording. Commands run as the host's player, except in the operator test, which
 * builds a second ServerPlayer.
 */
package com.veltalio.forbiddennpc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.*;
import com.veltalio.forbiddennpc.registry.ModMenus;
import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * Set in a field initialiser, so it runs for every test instance JUnit creates, which by
     * default is one per test method.
     */
    final ExampleHost h = ExampleHost.start();

    /** What the player is told while the lines are typed (messages print on standard output). */
    private String typed(String... lines) {
        // The original stream is kept so the finally block can restore it even when a command
        // throws; without that, later output would keep going into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is fixed on both the writing and the decoding side, so
        // translated text with non-ASCII characters reads back exactly as printed.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            // Lines run in order, so each sees the state the earlier ones left, such as the NPC a
            // preceding create selected.
            for (String line : lines) h.command(line);
        } finally {
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /**
     * Every id the mod registers is in the forbiddennpc namespace; for example id("npc") is
     * forbiddennpc:npc.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("forbiddennpc", path);
    }

    /**
     * Resolves a key the way chat renders it, with args filling the key's placeholders, so the
     * comparison is against displayed text and not the raw key.
     */
    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Test
    void modStartsWithAllItsRegistrations() {
        // The entity type registry is a defaulted one and returns its default entry for an unknown
        // key, so mapping the result back to its key is what proves forbiddennpc:npc is really
        // registered.
        var npcType = BuiltInRegistries.ENTITY_TYPE.get(id("npc"));
        assertEquals(id("npc"), BuiltInRegistries.ENTITY_TYPE.getKey(npcType));
        assertTrue(DefaultAttributes.hasSupplier(npcType), "NPC attributes");
        for (String item : List.of("npc_wand", "npc_spawn_egg", "order_ticket"))
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id("main")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("trade_edit")) && BuiltInRegistries.MENU.containsKey(id("npc_equip")));
        // A registered menu type is not enough on the client; each also needs a screen factory in
        // the host's menu screen table.
        assertNotNull(h.menuScreens.screens.get(ModMenus.TRADE_EDIT.get()), "trade edit screen");
        assertNotNull(h.menuScreens.screens.get(ModMenus.NPC_EQUIP.get()), "equipment screen");
        assertDoesNotThrow(() -> {  // each payload in the direction its handler runs
            // The flag passed to find selects the direction: true for this first group, false for
            // the second.
            for (var t : List.of(NpcEditPayload.TYPE, DialogActionPayload.TYPE, PlayerActionPayload.TYPE,
                    ToolPayload.TYPE, FilesRequestPayload.TYPE)) PayloadRegistrar.find(t, true);
            for (var t : List.of(NpcDataPayload.TYPE, OpenDialogPayload.TYPE, BubblePayload.TYPE, InfoPayload.TYPE,
                    ShopPayload.TYPE, FilesPayload.TYPE)) PayloadRegistrar.find(t, false);
        });
        // The whole list is compared in order, so exactly these three mappings must be registered,
        // in this order, and no others.
        assertEquals(List.of("key.forbiddennpc.help", "key.forbiddennpc.quests", "key.forbiddennpc.quests_edit"),
                h.keys.mappings.stream().map(KeyMapping::getName).toList());
        var root = h.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("fnpc"));
        assertNotNull(root.getChild("npcstudios"));
    }

    @Test
    void createMakesANamedNpcBesideThePlayerAndSaysSo() {
        // The transcript is kept so both the selection message and the done message can be looked
        // for in it.
        String said = typed("/fnpc create Bob");
        NpcEntity bob = NpcSelection.get(h.player);  // in the player's level, alive, selected
        assertNotNull(bob);
        assertEquals("Bob", bob.getRawName());
        // Less than two blocks counts as beside the player.
        assertTrue(bob.position().distanceTo(h.player.position()) < 2, "beside the player");
        // The selected message takes the NPC's display name as its argument, so the expected text
        // is built from the entity itself.
        assertTrue(said.contains(text("msg.forbiddennpc.selected", bob.getDisplayName())), said);
        assertTrue(said.contains(text("msg.forbiddennpc.done")), said);
    }

    @Test
    void pathHereThenListPrintsThePathWithOnePoint() {
        // The path commands act on the current selection, so an NPC is created and selected first.
        typed("/fnpc create Pathy");
        // Read before path here records the player's spot; the player does not move between, so
        // this is where the single point should be.
        Vec3 p = h.player.position();
        String said = typed("/fnpc path here", "/fnpc path list");
        // The new path's defaults as list prints them: loop mode, smoothing 1.00, 3.0 blocks per
        // second, one point.
        assertTrue(said.contains("Pathy | mode: loop | smooth: 1.00 | speed: 3.0 b/s | points: 1"), said);
        // Points are numbered from 1 and printed to one decimal under Locale.ROOT, so the decimal
        // separator is a dot on any machine; for example x = 0.5 prints as 0.5.
        assertTrue(said.contains(String.format(Locale.ROOT, "#1  %.1f %.1f %.1f", p.x, p.y, p.z)), said);
        // Listing under the npcstudios root shows the same one-point path, proving the alias
        // reaches the same commands and state.
        assertTrue(typed("/npcstudios path list").contains("points: 1"), "the alias reaches the same commands");
    }

    @Test
    void commandsWithoutALivingSelectionAnswerNoSelection() {
        String none = text("msg.forbiddennpc.no_selection");
        typed("/fnpc create Gone");
        // From here on, both a command that only reads the path and one that writes it must answer
        // no_selection rather than act on the discarded entity.
        typed("/fnpc remove");  // the selection now points at a discarded NPC
        assertTrue(typed("/fnpc path list").contains(none));
        assertTrue(typed("/fnpc path here").contains(none));
    }

    @Test
    void onlyOperatorsMayUseTheCommandsOrTheirAlias() {
        // A second player built only for its command source; unlike the host's player it is not
        // made an operator here.
        ServerPlayer guest = new ServerPlayer(h.server, h.level, new GameProfile(UUID.randomUUID(), "Guest"),
                ClientInformation.createDefault());
        // Placed where the host's player stands, so the search box below covers where create would
        // have put an NPC.
        guest.setPos(h.player.getX(), h.player.getY(), h.player.getZ());
        // The random suffix keeps the name unique, so an NPC left behind by another test can never
        // match it.
        String name = "Intruder" + UUID.randomUUID().toString().substring(0, 8);
        for (String cmd : List.of("/fnpc create ", "/npcstudios create "))
            h.server.getCommands().performPrefixedCommand(guest.createCommandSourceStack(), cmd + name);
        // The guest's block inflated by 8 covers any spot beside the guest; no NPC with the name
        // there means both roots refused.
        assertTrue(h.level.getEntitiesOfClass(NpcEntity.class, new AABB(guest.blockPosition()).inflate(8),
                n -> n.getRawName().equals(name)).isEmpty());
    }
}
