/*
 * Checks the NpcCondition expression language against a bare ServerPlayer built on its own server
 * and level, tagged "guard" and at level 10. Keys the tests treat as facts go to the facts
 * predicate, which records each question in asked so that the order of evaluation can be checked.
 * The tests cover blank input, the precedence of and, or and not, case rules, item counts,
 * scoreboard comparisons and unknown keys.
 */
package com.veltalio.forbiddennpc.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Objective;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcConditionTest {
    @TempDir
    Path dir;
    ServerPlayer player;
    /**
     * Facts in the order the predicate was asked them, checked in factsAnswerVarAndFlag.
     */
    final List<String> asked = new ArrayList<>();
    /** Knows only var:gold=5 and flag:met. */
    final BiPredicate<Player, String> facts = (p, fact) -> {
        asked.add(fact);
        return fact.equals("var:gold=5") || fact.equals("flag:met");
    };

    @BeforeEach
    void setUp() {
        // A minimal server in a temporary directory with one overworld level, which is enough for
        // tags, inventory, scoreboard and game mode.
        MinecraftServer server = new MinecraftServer(dir);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, level);
        player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"), ClientInformation.createDefault());
        player.getTags().add("guard");
        player.experienceLevel = 10;
    }

    private boolean test(String expression) {
        return NpcCondition.test(expression, player, facts);
    }

    @Test
    void emptyExpressionAlwaysHolds() {
        assertTrue(test(""));
        assertTrue(test("   "));
        // Blank, whitespace-only and null expressions all count as no condition.
        assertTrue(test(null));
    }

    @Test
    void andOrNotCombine() {
        assertTrue(test("tag:guard & level:10"));
        // Terms separated by a space must both hold, just as with "&", and level 11 fails against
        // level 10.
        assertFalse(test("tag:guard level:11"));
        assertFalse(test("tag:Guard"));                   // the argument keeps its case
        assertTrue(test("TAG:guard !tag:thief"));         // the key does not
        assertFalse(test("!tag:guard"));
        assertTrue(test("tag:thief | level:5"));          // "|" binds looser than "&"
        // This reads as (tag:thief & level:5) | (creative & tag:guard). The first group fails for
        // lack of the thief tag, and the second fails until the game mode is set to creative.
        assertFalse(test("tag:thief level:5 | creative & tag:guard"));
        player.setGameMode(GameType.CREATIVE);
        assertTrue(test("tag:thief level:5 | creative & tag:guard"));
    }

    @Test
    void factsAnswerVarAndFlag() {
        assertTrue(test("var:gold=5 flag:met"));
        assertFalse(test("var:gold=6"));
        assertFalse(test("talked"));
        assertEquals(List.of("var:gold=5", "flag:met", "var:gold=6", "talked"), asked);
    }

    @Test
    void badOrUnknownConditionsFail() {
        // A non-numeric level yields false rather than an exception.
        assertFalse(test("level:ten"));
        assertFalse(test("sunny"));
        assertFalse(test("quest:abc"));     // no FTB quest file on the server
        assertFalse(test("started:abc"));
    }

    @Test
    void itemCountsAndScoresCompare() {
        player.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        assertTrue(test("item:minecraft:diamond"));
        // With 2 diamonds in the inventory, *2 holds and *3 fails.
        assertTrue(test("item:minecraft:diamond*2"));
        assertFalse(test("item:minecraft:diamond*3"));
        assertFalse(test("item:minecraft:nothing"));

        Objective coins = player.getScoreboard().addObjective("coins");
        player.getScoreboard().addObjective("empty");
        player.getScoreboard().setScore(player, coins, 30);
        assertTrue(test("score:coins>=30"));
        assertFalse(test("score:coins>30"));
        assertTrue(test("score:coins=30 score:coins<=30"));
        assertTrue(test("score:empty<1"));  // no score counts as 0
        // An objective that does not exist fails even a test of >= 0, unlike an objective that
        // exists with no score.
        assertFalse(test("score:missing>=0"));
    }
}
