// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs input, and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree of one side. Input is words separated by single spaces, without a leading
 * slash. Where a literal child matches the next word exactly, only that literal is tried;
 * otherwise every child the source can use is tried, and the branch that reads furthest wins.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command; registering a literal again merges it into the existing node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the command the input ended on and returns its result.
     *
     * @throws CommandSyntaxException for an unknown command, a bad or missing argument, or from the command
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (context.getNodes().isEmpty()) {
            throw error("Unknown command", reader);
        }
        if (reader.canRead()) {
            // One child tried: its own reason, e.g. a number out of range.
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw error("Incorrect argument for command", reader);
        }
        if (context.getCommand() == null) {
            throw error("Incomplete command, an argument is missing", reader);
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(new StringReader(input), source);
    }

    /** Parses from the reader's cursor, e.g. after a leading slash. */
    public ParseResults<S> parse(StringReader reader, S source) {
        return parseNodes(root, new StringReader(reader), new CommandContext<>(source, reader.getString(), reader.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CommandContext<S> branch = context.copy();
            StringReader branchReader = new StringReader(reader);
            try {
                child.parse(branchReader, branch);
                if (branchReader.canRead() && branchReader.peek() != ' ') {
                    throw error("Expected whitespace to end one argument, but found trailing data", branchReader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            branch.withNode(child, StringRange.between(start, branchReader.getCursor()));
            branch.withCommand(child.getCommand());
            if (branchReader.canRead(2)) {
                branchReader.skip();
                potentials.add(parseNodes(child, branchReader, branch));
            } else {
                potentials.add(new ParseResults<>(branch, branchReader, Map.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(context, reader, errors);
        }
        // Fully read input first, then results without errors.
        return potentials.stream().min(Comparator
                .comparing((ParseResults<S> p) -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty())).get();
    }

    /** The literal child named by the next word, if any; otherwise all children. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        return new ArrayList<>(node.getChildren());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completions for the word that ends at {@code cursor}: the usable children of the last node
     * that ends before it. Literals are offered when they start with the typed text (ignoring
     * case); arguments ask their {@code suggests} provider, or else their type.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> context = parse.getContext();
        CommandNode<S> parent = root;
        int start = context.getStart();
        for (CommandContext.ParsedNode<S> parsed : context.getNodes()) {
            if (parsed.range().getEnd() < cursor) {
                parent = parsed.node();
                start = parsed.range().getEnd() + 1;
            }
        }
        String input = parse.getReader().getString();
        String truncated = input.substring(0, cursor);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(truncated, Math.min(start, cursor))));
            } catch (CommandSyntaxException ignored) {
                // A provider that fails offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }
}
