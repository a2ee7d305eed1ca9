// Stand-in for Minecraft's TextHandler (class_5225): measures text the way its TextRenderer does.
package net.minecraft;

public class class_5225 {
    private final class_327 font;

    public class_5225(class_327 font) {
        this.font = font;
    }

    /** getWidth(StringVisitable) */
    public float method_27488(class_5348 text) {
        return font.method_27525(text);
    }
}
