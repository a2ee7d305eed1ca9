// Stand-in for Brigadier's CommandContext: the source, the input and the arguments parsed so far.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a command sees when it runs, and what suggestion providers see. The parser fills it in
 * through {@link #copy()}, {@link #withNode}, {@link #withArgument} and {@link #withCommand}.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final int start;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    /** One node the input went through, and the text it took. */
    public record ParsedNode<S>(CommandNode<S> node, StringRange range) {
    }

    /** {@code start} is where the command begins in {@code input}. */
    public CommandContext(S source, String input, int start) {
        this.source = source;
        this.input = input;
        this.start = start;
    }

    public S getSource() {
        return source;
    }

    /** The whole text being parsed. */
    public String getInput() {
        return input;
    }

    /**
     * The value parsed for argument {@code name}, e.g. {@code getArgument("amount", Long.class)}.
     *
     * @throws IllegalArgumentException if there is no such argument, or it is of another type
     */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // int.class and the like are checked as their wrapper classes.
        Class<?> wanted = MethodType.methodType(type).wrap().returnType();
        if (!wanted.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + type);
        }
        return (V) value;
    }

    public int getStart() {
        return start;
    }

    public List<ParsedNode<S>> getNodes() {
        return nodes;
    }

    /** The command of the last node parsed, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** A copy to parse one branch on without touching this one. */
    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source, input, start);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public void withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedNode<>(node, range));
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }
}
