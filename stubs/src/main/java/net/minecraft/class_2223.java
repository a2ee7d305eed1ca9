// Stand-in for Minecraft's ParticleEffectArgumentType (class_2223): reads "namespace:path" with optional
// "{...}" options into a particle effect; the stand-in takes any well-formed id for a particle type.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2223 {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown particle"));
    private static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(new LiteralMessage("Unclosed particle options"));

    private class_2223() {
    }

    /** A parsed particle: its type id and its options as written ("" when none). */
    private record Parsed(class_2960 type, String options) implements class_2394 {
        @Override
        public String toString() {
            return type + options;
        }
    }

    /** readParameters */
    public static class_2394 method_9418(StringReader reader, class_7225.class_7874 registries) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        class_2960 type = id.isEmpty() ? null : class_2960.method_12829(id);
        if (type == null) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader);
        }
        int optionsStart = reader.getCursor();
        // Options are kept as raw text and only their brace balance is checked, counting braces
        // inside quotes too; Minecraft parses them as SNBT for the particle type and rejects bad
        // values.
        if (reader.canRead() && reader.peek() == '{') {
            int depth = 0;
            do {
                char c = reader.read();
                if (c == '{') depth++;
                else if (c == '}') depth--;
            } while (depth > 0 && reader.canRead());
            if (depth > 0) throw UNCLOSED.createWithContext(reader);
        }
        return new Parsed(type, reader.getString().substring(optionsStart, reader.getCursor()));
    }
}
