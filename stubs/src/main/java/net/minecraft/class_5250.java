// Stand-in for Minecraft's MutableText (class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(class_7417 content) {
        this.content = content;
    }

    @Override
    public class_7417 method_10851() {
        return content;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** append(Text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** append(String) */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        return method_10862(change.apply(style));
    }

    /** formatted(Formatting) */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_27707(formatting));
    }

    /** formatted(Formatting...) */
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    /** withColor(int) */
    public class_5250 method_54663(int rgb) {
        return method_10862(style.method_36139(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && t.content.equals(content) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        // Leaves the style out, unlike Minecraft's hash, which also covers it; texts that are
        // equal still hash alike.
        return content.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        // The plain string; Minecraft's toString describes the content, style and siblings
        // instead.
        return getString();
    }
}
