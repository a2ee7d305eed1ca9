// Stand-in for Brigadier's IntegerArgumentType: a whole number (int) argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** An int between {@code minimum} and {@code maximum}, both inclusive. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        String problem = value < minimum ? "less than " + minimum : value > maximum ? "more than " + maximum : null;
        if (problem != null) {
            reader.setCursor(start);
            // A new exception type with the finished message is made for each failure, unlike
            // Brigadier, which throws its shared built-in integerTooLow or integerTooBig type and
            // passes the value and bound as arguments.
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Integer must not be " + problem + ", found " + value)).createWithContext(reader);
        }
        return value;
    }
}
