// Stand-in for Minecraft's Text (class_2561): a string content, a style and siblings.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;

public interface class_2561 extends Message, class_5348 {
    /** The content: a literal string or a translation key. */
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    /** copy */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851());
        copy.method_10862(method_10866());
        method_10855().forEach(copy::method_10852);
        return copy;
    }

    /** asOrderedText: the styled characters, this text's style under each sibling's. */
    default class_5481 method_30937() {
        // Code points go out in plain order and § formatting codes are not read; Minecraft builds
        // this through the language's reordering, which reads them.
        return visitor -> method_27658((style, part) -> {
            int[] cps = part.codePoints().toArray();
            for (int i = 0; i < cps.length; i++) {
                if (!visitor.accept(i, style, cps[i])) return Optional.of(Boolean.FALSE);
            }
            return Optional.empty();
        }, class_2583.field_24360).isEmpty();
    }

    /** visit(StyledVisitor, Style): each part with its style laid over the parent's. */
    default <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
        class_2583 mine = method_10866().method_27702(style);
        Optional<T> result = visitor.accept(mine, method_10851().asString());
        if (result.isPresent()) return result;
        for (class_2561 sibling : method_10855()) {
            result = sibling.method_27658(visitor, mine);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(new class_8828.class_2585(text));
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, new Object[0]));
    }

    /** translatable with arguments */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args));
    }

    /** Text.Serialization: text to and from JSON. */
    final class class_2562 {
        private class_2562() {
        }

        /** toJsonString */
        public static String method_10867(class_2561 text, class_7225.class_7874 registries) {
            // The registries argument is ignored in both directions; Minecraft's serialization
            // passes it to the text codecs.
            return TextJson.write(text).toString();
        }

        /** fromJson(String) */
        public static class_5250 method_10877(String json, class_7225.class_7874 registries) {
            return TextJson.read(JsonParser.parseString(json));
        }

        /** fromJson(JsonElement) */
        public static class_5250 method_10872(JsonElement json, class_7225.class_7874 registries) {
            return TextJson.read(json);
        }
    }
}
