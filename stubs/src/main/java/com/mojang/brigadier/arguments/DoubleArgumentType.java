// Stand-in for Brigadier's DoubleArgumentType: a decimal number argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A double between {@code minimum} and {@code maximum}, both inclusive. */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        String problem = value < minimum ? "less than " + minimum : value > maximum ? "more than " + maximum : null;
        if (problem != null) {
            reader.setCursor(start);
            // A new exception type with the finished message is made for each failure, unlike
            // Brigadier, which throws its shared built-in doubleTooLow or doubleTooBig type and
            // passes the value and bound as arguments.
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Double must not be " + problem + ", found " + value)).createWithContext(reader);
        }
        return value;
    }
}
