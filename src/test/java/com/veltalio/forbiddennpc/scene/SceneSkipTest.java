package com.veltalio.forbiddennpc.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.NpcSelection;
import host.ExampleHost;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
}
