// Stand-in for Minecraft's EntityArgumentType (class_2186): player arguments, by name or selector.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class class_2186 implements ArgumentType<class_2300> {
    /** TOO_MANY_PLAYERS_EXCEPTION */
    public static final SimpleCommandExceptionType field_9863 = new SimpleCommandExceptionType(
            class_2561.method_43470("Only one player is allowed, but the provided selector allows more than one"));
    /** PLAYER_NOT_FOUND_EXCEPTION */
    public static final SimpleCommandExceptionType field_9856 = new SimpleCommandExceptionType(class_2561.method_43470("No player was found"));

    private final boolean single;

    private class_2186(boolean single) {
        this.single = single;
    }

    /** player */
    public static class_2186 method_9305() {
        return new class_2186(true);
    }

    /** players */
    public static class_2186 method_9308() {
        return new class_2186(false);
    }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = context.getArgument(name, class_2300.class).method_9813(context.getSource());
        if (players.isEmpty()) throw field_9856.create();
        return players.get(0);
    }

    /** getPlayers */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = context.getArgument(name, class_2300.class).method_9813(context.getSource());
        if (players.isEmpty()) throw field_9856.create();
        return players;
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Any run of non-space characters becomes the selector, so a bracketed selector with
        // spaces inside is cut at the first space, while the game's selector reader parses the
        // brackets.
        class_2300 selector = new class_2300(reader.getString().substring(start, reader.getCursor()));
        if (single && selector.many()) {
            reader.setCursor(start);
            throw field_9863.createWithContext(reader);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are offered, while the game also suggests the @ selectors.
        return context.getSource() instanceof class_2168 source
                ? class_2172.method_9264(source.method_9211().method_3760().method_14571().stream().map(p -> p.method_7334().getName()), builder)
                : Suggestions.empty();
    }
}
