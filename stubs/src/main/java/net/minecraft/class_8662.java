// Stand-in for Minecraft's TextIconButtonWidget (class_8662): a button drawn as an icon.
package net.minecraft;

public abstract class class_8662 extends class_4185 {
    protected class_8662(int width, int height, class_2561 message, class_4241 onPress) {
        super(0, 0, width, height, message, onPress, field_40754);
    }
}
