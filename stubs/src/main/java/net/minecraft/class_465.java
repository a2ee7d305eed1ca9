// Stand-in for Minecraft's HandledScreen (class_465): a container screen with its panel and hovered slot.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    // Fields named as the accessor mixins read them (the starts apply accessor mixins).
    /** The panel's origin. */
    protected int x, y;
    protected int backgroundWidth = 176, backgroundHeight = 166;
    /** The slot under the mouse. */
    protected class_1735 focusedSlot;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
    }

    /** init: the panel centred on the screen */
    @Override
    protected void method_25426() {
        x = (field_22789 - backgroundWidth) / 2;
        y = (field_22790 - backgroundHeight) / 2;
    }
}
