package com.veltalio.forbiddennpc.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class SceneSkipTest {
    final ExampleHost host = ExampleHost.start();

    /** A scene whose actor says a line at tick 40; viewers may skip it. */
    private static CompoundTag scene(String actor) {
        CompoundTag step = new CompoundTag();
        step.putString("Do", "say");
        step.putString("Text", "Too late");
        CompoundTag act = new CompoundTag();
        act.putInt("T", 40);
        act.putString("Npc", actor);
        act.put("Step", step);
        ListTag acts = new ListTag();
        acts.add(act);
        CompoundTag scene = new CompoundTag();
        scene.putString("Name", "skip_" + actor);
        scene.putInt("Len", 60);
        scene.putBoolean("Skip", true);
        scene.put("Acts", acts);
        return scene;
    }

    @Test
    void aViewerWithoutEditRightsSkipsTheSceneOnTheServerToo() {
        host.command("/fnpc create SkipActor");
        NpcEntity npc = NpcSelection.get(host.player);
        // A guest on a server: no operator, not the world's owner, in survival.
        host.server.setSingleplayerProfile(null);
        host.player.setGameMode(GameType.SURVIVAL);
        host.player.setPermissionLevel(0);
        try {
            SceneServer.play(host.level, scene("SkipActor"), List.of(host.player));
            host.key("key.sneak", 25);
            host.tick(30);
            assertNull(npc.getBubble(), "the skipped scene's act still ran on the server");
        } finally {
            host.server.setSingleplayerProfile(host.player.getGameProfile());
            host.player.setGameMode(GameType.CREATIVE);
            host.player.setPermissionLevel(4);
            npc.discard();
        }
        // Not skipped, the act runs.
        host.command("/fnpc create SkipActor2");
        NpcEntity other = NpcSelection.get(host.player);
        SceneServer.play(host.level, scene("SkipActor2"), List.of(host.player));
        host.tick(45);
        assertEquals("Too late", other.getBubble());
        other.discard();
    }

    /** The "+" of a track focuses its new key's text box, so typing right after it lands there. */
    @Test
    void typingAfterThePlusOfTheSubsTrackLandsInTheNewSubtitle() {
        host.mc.setScreen(new SceneScreen(null));
        // The tracks' "+" buttons stand in one column at the left, Camera first, then Subs.
        List<AbstractWidget> plus = host.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().equals("+")).map(c -> (AbstractWidget) c)
                .sorted(Comparator.comparingInt(AbstractWidget::getX).thenComparingInt(AbstractWidget::getY)).toList();
        host.clickScreen(plus.get(1).getX() + 4, plus.get(1).getY() + 4);
        host.type("Hello");
        assertTrue(host.screenText().contains("[Hello]"), host.screenText());
        host.mc.setScreen(null);
    }

    /** Clicks the visible widget of the open screen whose text starts with a prefix. */
    private void press(String prefix) {
        AbstractWidget w = host.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget b && b.visible
                && b.getMessage().getString().startsWith(prefix)).map(c -> (AbstractWidget) c).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " in " + host.screenText()));
        host.clickScreen(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** "Record again" on a take whose NPC is not around keeps the take, and pressing it again does not throw. */
    @Test
    void recordingATakeAgainWithoutItsNpcAroundKeepsTheTake() throws Exception {
        List<String> before = SceneServer.list(host.server);
        CompoundTag scene = TagParser.parseTag("{Name:\"rerecord_gone\",Len:100,Acts:[{T:40,Npc:\"Nobody Around\","
                + "Step:{Do:\"group\",Rec:1b,Len:20,Steps:[{Do:\"say\",Text:\"Hi\"}]}}]}");
        SceneServer.save(host.server, scene);   // a scene file in the world with a take of an NPC not here
        try {
            host.mc.setScreen(new SceneScreen(null));
            press(Component.translatable("gui.forbiddennpc.scene.board").getString());
            press("rerecord_gone");   // its card loads it
            press("\u23E9");          // next key: the take, selected
            String again = "\u23FA " + Component.translatable("gui.forbiddennpc.scene.rerecord").getString();
            press(again);
            press(again);
            assertEquals(1, SceneScreen.editing().getList("Acts", Tag.TAG_COMPOUND).size(), host.screenText());
        } finally {
            host.mc.setScreen(null);
            for (String n : SceneServer.list(host.server))   // the card saved the scene that was open, too
                if (!before.contains(n)) Files.delete(SceneServer.folder(host.server).resolve(n + ".snbt"));
        }
    }
}
