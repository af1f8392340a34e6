// Stand-in for brigadier (command parsing library), not part of the mod: only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final CommandExceptionType PLAIN = new CommandExceptionType() {};

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are never filled in here, unlike brigadier, where a static switch that is
        // on by default enables them.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A syntax error with a plain text message at the reader's cursor. */
    public static CommandSyntaxException error(String text, ImmutableStringReader reader) {
        // Brigadier has no such factory, and its errors come from exception types such as
        // SimpleCommandExceptionType.
        return new CommandSyntaxException(PLAIN, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    public CommandExceptionType getType() { return type; }
    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
