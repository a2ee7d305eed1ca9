// Stand-in for Minecraft's GameProfileArgumentType (class_2191): players by name or selector, online or in the user cache.
package net.minecraft;

import com.mojang.authlib.GameProfile;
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

public final class class_2191 implements ArgumentType<class_2300> {
    /** UNKNOWN_PLAYER_EXCEPTION */
    public static final SimpleCommandExceptionType field_9862 = new SimpleCommandExceptionType(class_2561.method_43470("Unknown player"));

    /** gameProfile */
    public static class_2191 method_9329() {
        return new class_2191();
    }

    /** getProfileArgument */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2300 target = context.getArgument(name, class_2300.class);
        class_2168 source = context.getSource();
        if (target.target().startsWith("@")) {
            List<GameProfile> profiles = target.method_9813(source).stream().map(class_3222::method_7334).toList();
            if (profiles.isEmpty()) throw class_2186.field_9856.create();
            return profiles;
        }
        class_3222 online = source.method_9211().method_3760().method_14566(target.target());
        if (online != null) return List.of(online.method_7334());
        return List.of(source.method_9211().method_3793().method_14515(target.target()).orElseThrow(field_9862::create));
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        // Selectors are taken as raw text up to a space and never checked; Minecraft parses them
        // fully, so bracket options and the rejection of selectors that are not for players happen
        // only there.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return new class_2300(reader.getString().substring(start, reader.getCursor()));
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are offered, and only to server sources; Minecraft also
        // suggests selectors and gives any command source its player names.
        return context.getSource() instanceof class_2168 source
                ? class_2172.method_9264(source.method_9211().method_3760().method_14571().stream().map(p -> p.method_7334().getName()), builder)
                : Suggestions.empty();
    }
}
