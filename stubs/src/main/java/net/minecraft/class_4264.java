// Stand-in for Minecraft's PressableWidget (class_4264): a widget pressed by a click or Enter.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft's widget, keypad Enter (335) does not press it here, and no click sound
        // plays.
        if (!field_22763 || !field_22764 || (keyCode != 257 && keyCode != 32)) return false;
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759,
                field_22763 ? 0xFF6F6F6F : 0xFF3F3F3F);
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, 0xFFFFFF);
    }
}
