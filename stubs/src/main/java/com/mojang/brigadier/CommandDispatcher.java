// Stand-in for brigadier (command parsing library), not part of the mod: only what the mod calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the whole input along the tree and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = walk(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private Command<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw CommandSyntaxException.error(
                            "Expected whitespace to end one argument, but found trailing data", r);
                }
                if (!r.canRead()) {
                    if (child.getCommand() == null) {
                        throw CommandSyntaxException.error("Unknown or incomplete command", r);
                    }
                    arguments.putAll(args);
                    return child.getCommand();
                }
                r.skip();
                // The redirect is followed with the same source; brigadier can also apply a
                // redirect modifier that changes the source, which this stub never applies.
                Command<S> found = walk(child.getRedirect() != null ? child.getRedirect() : child, r, source, args);
                arguments.putAll(args);
                return found;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (error != null) throw error;
        throw CommandSyntaxException.error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }

    /** A literal matching the next word is the only candidate; otherwise the argument nodes are. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) return List.of(literal);
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) out.add(child);
        }
        return out;
    }
}
