// Stand-in for Minecraft's TextFieldWidget (class_342): one line of editable text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setText */
    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (changedListener != null) changedListener.accept(text);
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setMaxLength */
    public void method_1880(int length) {
        // Existing longer text is not cut to the new length, while the game trims it at once and
        // reports the change.
        maxLength = length;
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> listener) {
        changedListener = listener;
    }

    /** setPlaceholder */
    public void method_47404(class_2561 text) {
        placeholder = text;
    }

    /** isActive: focused, visible and editable */
    public boolean method_20315() {
        return method_25370() && field_22764 && field_22763;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315() || chr < ' ') return false;
        if (text.length() < maxLength) method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) return false;
        // Only backspace (259) is handled, and it removes the last character; there is no cursor,
        // no selection and none of the game's other editing keys.
        if (keyCode == 259 && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25365(true);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xFF000000);
        if (text.isEmpty() && placeholder != null) {
            context.method_27535(font, placeholder, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0x707070);
        } else {
            context.method_25303(font, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0xE0E0E0);
        }
    }
}
