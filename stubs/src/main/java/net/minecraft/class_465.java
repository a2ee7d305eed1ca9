// Stand-in for Minecraft's HandledScreen (class_465): a container screen with its panel and hovered slot.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    /** x, y: the panel's origin */
    protected int field_2776, field_2800;
    /** backgroundWidth, backgroundHeight */
    protected int field_2792 = 176, field_2779 = 166;
    /** focusedSlot: the slot under the mouse */
    protected class_1735 field_2787;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
    }
}
