// Stand-in for Brigadier's CommandSyntaxException: a command failure with a message and where it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * Thrown for unknown commands, bad or missing arguments, and by commands themselves.
 * {@link #getMessage()} is the readable text plus, when the input is known, the text up to the
 * failing position; {@link #getRawMessage()} is the message alone.
 */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /** {@code input} and {@code cursor} say where in the command the failure is. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** E.g. {@code Long must not be less than 0, found -1 at position 23: ...ive Steve -1<--[HERE]}. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() {
        return message;
    }

    /** At most ten characters before the cursor, marked; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(cursor, input.length());
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
