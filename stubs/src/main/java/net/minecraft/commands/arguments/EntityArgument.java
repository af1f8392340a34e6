// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Player selectors: a player name, @s, @p or @a. */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public record Selector(String text) {
        List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> all = new ArrayList<>(source.getLevel().players());
            return switch (text) {
                // @a gives only the source level's players here; the game's @a takes every player
                // on the server.
                case "@a" -> all;
                case "@s" -> source.getEntity() instanceof ServerPlayer sp ? List.of(sp) : List.of();
                case "@p" -> all.stream()
                        .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                        .map(List::of).orElse(List.of());
                // Names match only with exact case and only in the source's level; the game
                // ignores case, searches all online players and also accepts a UUID.
                default -> all.stream().filter(p -> p.getName().getString().equals(text)).toList();
            };
        }
    }

    public static EntityArgument players() { return new EntityArgument(); }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.canRead() ? String.valueOf(reader.read()) : "";
            if (!kind.equals("a") && !kind.equals("s") && !kind.equals("p")) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '@" + kind + "'", reader);
            }
            return new Selector("@" + kind);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw CommandSyntaxException.error("Invalid name or UUID", reader);
        return new Selector(name);
    }
}
