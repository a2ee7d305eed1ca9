// Stand-in for Minecraft's Style (class_2583): an immutable set of text formatting.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null, null);
    /** DEFAULT_FONT_ID */
    public static final class_2960 field_24359 = class_2960.method_60656("default");

    final class_5251 color;
    final Boolean bold, italic, underlined, strikethrough, obfuscated;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;
    final String insertion;
    final class_2960 font;

    class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
               Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, String insertion, class_2960 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** getHoverEvent */
    public class_2568 method_10969() {
        return hoverEvent;
    }

    /** getInsertion */
    public String method_10955() {
        return insertion;
    }

    /** withColor(TextColor) */
    public class_2583 method_27703(class_5251 color) {
        // Each with-method builds a new style even when the value is unchanged, where Minecraft
        // returns the same instance, so compare styles with equals and not ==.
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withColor(Formatting) */
    public class_2583 method_10977(class_124 formatting) {
        return method_27703(formatting == null ? null : class_5251.method_27717(formatting.color));
    }

    /** withColor(int) */
    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    /** withBold */
    public class_2583 method_10982(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withItalic */
    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withStrikethrough */
    public class_2583 method_36140(Boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withObfuscated */
    public class_2583 method_36141(Boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent, insertion, font);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent, insertion, font);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event, insertion, font);
    }

    /** withInsertion */
    public class_2583 method_10975(String value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, value, font);
    }

    /** withFont */
    public class_2583 method_27704(class_2960 value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, value);
    }

    /** withFormatting: a colour sets the colour, the others their flag. */
    public class_2583 method_27707(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            default -> method_10977(formatting);
        };
    }

    /** withParent: unset values taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }
}
