/*
 * Evaluates condition strings against a player. The work runs in layers: alternatives, then AND
 * groups, then single tokens, and each token is dispatched on its lowercased key. Most keys are
 * answered from the player, the level, the item registry or the scoreboard. Quest keys go to the
 * FTB bridge, and the var:, flag:, talked and task keys go to the caller's fact predicate. For
 * example, "tag:vip level:10 | creative" holds for a tagged player at level 10 or above, or for
 * any creative player.
 */
package com.veltalio.forbiddennpc.compat;

import com.veltalio.forbiddennpc.compat.ftb.FtbQuestsBridge;

import java.util.function.BiPredicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.neoforged.fml.ModList;

/**
 * Condition expressions: alternatives separated by "|", each a group of conditions
 * separated by whitespace or "&" that must all hold; a "!" prefix negates a condition.
 * An empty expression always holds. Without FTB Quests every quest condition fails.
 */
public final class NpcCondition {
    public static final boolean FTB = ModList.get().isLoaded("ftbquests");

    private NpcCondition() {}

    /**
     * The fact predicate answers the var:, flag:, talked and myquest: lookups that live
     * outside this class.
     */
    public static boolean test(String expression, Player player,
                               java.util.function.BiPredicate<Player, String> fact) {
        // A null or blank expression returns true before any splitting is done.
        if (expression == null || expression.isBlank()) {
            return true;
        }
        // The pipe is escaped because split takes a regex. The first alternative that passes ends
        // the search. An empty alternative, as in "tag:a|", has no tokens, so it holds.
        for (String alternative : expression.split("\\|")) {
            if (all(alternative, player, fact)) return true;
        }
        return false;
    }

    private static boolean all(String group, Player player,
                               java.util.function.BiPredicate<Player, String> fact) {
        // Runs of whitespace or "&" separate tokens, so "tag:vip&level:10" gives "tag:vip" and
        // "level:10". Splitting a string that starts with a separator gives a leading empty token,
        // which the next line skips.
        for (String token : group.trim().split("[\\s&]+")) {
            if (token.isEmpty()) continue;
            boolean negate = token.startsWith("!");
            if (negate) token = token.substring(1);
            // Fails the group when the result equals negate: a plain condition that is false, or a
            // "!" condition that is true.
            if (one(token, player, fact) == negate) return false;
        }
        return true;
    }

    private static boolean one(String token, Player player,
                               java.util.function.BiPredicate<Player, String> fact) {
        int colon = token.indexOf(':');
        // Only the key is lowercased and the argument keeps its case. A token without a colon gets
        // an empty argument.
        String key = colon < 0 ? token.toLowerCase() : token.substring(0, colon).toLowerCase();
        String argument = colon < 0 ? "" : token.substring(colon + 1);
        try {
            return switch (key) {
                // Completion requires state 2. An unknown quest code gives -1, so it fails both
                // "done" and "started", while "started" also accepts completed quests.
                case "quest", "done" ->
                        FTB && FtbQuestsBridge.state(player, argument) == 2;
                case "started" ->
                        FTB && FtbQuestsBridge.state(player, argument) >= 1;
                case "tag" -> player.getTags().contains(argument);
                case "level" -> player.experienceLevel >= Integer.parseInt(argument);
                case "var" -> fact.test(player, "var:" + argument);
                // Rolled again on each evaluation, so "chance:25" passes on about a quarter of the
                // calls.
                case "chance" -> Math.random() * 100 < Double.parseDouble(argument);
                case "talked" -> fact.test(player, "talked");
                case "flag" -> fact.test(player, "flag:" + argument);
                // Each key maps onto the fact predicate, for example "taskready:abc" is asked as
                // "myquest:ready:abc".
                case "task", "taskready", "taskdone", "notask" -> {
                    String state = switch (key) {
                        case "task" -> "active";
                        case "taskready" -> "ready";
                        case "taskdone" -> "done";
                        default -> "none";
                    };
                    yield fact.test(player, "myquest:" + state + ":" + argument);
                }
                case "time" -> {
                    // The tick within the current day. The named ranges overlap, so a tick of
                    // 11500 counts as both "day" and "evening". Any other argument is false.
                    long day = player.level().getDayTime() % 24000L;
                    yield switch (argument) {
                        case "day" -> day < 12000;
                        case "night" -> day >= 13000 && day < 23000;
                        case "morning" -> day < 3000;
                        case "evening" -> day >= 11000 && day < 14000;
                        default -> false;
                    };
                }
                case "rain" -> player.level().isRaining();
                case "creative" -> player.isCreative();
                case "item" -> {
                    // For "minecraft:diamond*3", need is 3 and the id is "minecraft:diamond". With
                    // no "*", lastIndexOf gives -1 and need is 1. A "*" in first position is not
                    // read as a count.
                    int star = argument.lastIndexOf('*');
                    int need = star > 0 ? Integer.parseInt(argument.substring(star + 1)) : 1;
                    ResourceLocation id = ResourceLocation.tryParse(
                            star > 0 ? argument.substring(0, star) : argument);
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        Item item = BuiltInRegistries.ITEM.get(id);
                        yield player.getInventory().countItem(item) >= need;
                    }
                    yield false;
                }
                case "score" -> score(player, argument);
                default -> false; // unknown condition
            };
        } catch (RuntimeException | LinkageError weird) {
            return false;
        }
    }

    /** Scoreboard check like "objective>=30"; a missing score counts as 0, a missing objective fails. */
    private static boolean score(Player player, String expression) {
        // The two-character operators are tried first. Otherwise "obj>=30" would match ">" and
        // then fail to parse "=30".
        for (String op : new String[]{">=", "<=", "=", ">", "<"}) {
            int at = expression.indexOf(op);
            // Skips an operator that is absent, and also one at position 0, which would leave an
            // empty objective name.
            if (at <= 0) continue;
            String name = expression.substring(0, at);
            // Only the value is trimmed, so "obj >= 30" looks up an objective named "obj ". A bad
            // number throws, and one() turns that into false.
            int value = Integer.parseInt(expression.substring(at + op.length()).trim());
            Objective objective = player.getScoreboard().getObjective(name);
            if (objective == null) return false;
            ReadOnlyScoreInfo info = player.getScoreboard()
                    .getPlayerScoreInfo(player, objective);
            int score = info == null ? 0 : info.value();
            return switch (op) {
                case ">=" -> score >= value;
                case "<=" -> score <= value;
                case ">" -> score > value;
                case "<" -> score < value;
                default -> score == value;
            };
        }
        // Reached only when no operator follows a non-empty name.
        return false;
    }
}
