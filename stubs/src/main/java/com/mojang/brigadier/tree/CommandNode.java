// Stand-in for Brigadier's CommandNode: a node of the command tree with children, a requirement and a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** Children are kept by name in the order they were added. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The literal, the argument's name, or "" for the root. */
    public abstract String getName();

    /**
     * Reads this node's text at the cursor; an argument stores its value in the context.
     *
     * @throws CommandSyntaxException when the text doesn't fit this node
     */
    public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    /** Completions for this node when the word being typed starts at {@code builder.getStart()}. */
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** False hides the node (and all below it) from this source when parsing and suggesting. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** The child called {@code name}, or null. */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * Adds {@code node} as a child. When a child of that name exists already, the two are merged:
     * the existing child keeps its requirement, takes the new command if there is one, and gets the
     * new node's children added to its own the same way.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }
}
