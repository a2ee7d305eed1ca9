// Stand-in for Minecraft's StringVisitable (class_5348): only its StyledVisitor.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** The plain string of a visitable text. */
    static String plain(class_5348 text) {
        return text instanceof class_2561 t ? t.getString() : String.valueOf(text);
    }

    /** StyledVisitor */
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String part);
    }
}
