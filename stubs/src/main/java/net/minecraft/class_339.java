// Stand-in for Minecraft's ClickableWidget (class_339): a box on the screen with a message.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    private int x, y;
    /** width, height */
    protected int field_22758, field_22759;
    /** active, visible */
    public boolean field_22763 = true, field_22764 = true;
    /** hovered */
    protected boolean field_22762;
    /** alpha */
    protected float field_22765 = 1f;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** getX */
    public int method_46426() {
        return x;
    }

    /** getY */
    public int method_46427() {
        return y;
    }

    /** setX */
    public void method_46421(int x) {
        this.x = x;
    }

    /** setY */
    public void method_46419(int y) {
        this.y = y;
    }

    /** setPosition */
    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** setDimensionsAndPosition */
    public void method_55444(int width, int height, int x, int y) {
        this.field_22758 = width;
        this.field_22759 = height;
        method_48229(x, y);
    }

    /** getWidth */
    public int method_25368() {
        return field_22758;
    }

    /** getHeight */
    public int method_25364() {
        return field_22759;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** setTooltip */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** isHovered */
    public boolean method_49606() {
        return field_22762;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        // Hover here also needs the widget to be active, because it reuses isMouseOver, while the
        // game sets hovered from the mouse position alone.
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
        if (field_22762 && tooltip != null) {
            context.method_51434(class_310.method_1551().field_1772, java.util.List.of(tooltip.text()), mouseX, mouseY);
        }
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        // Unlike the game's widget, this plays no click sound.
        method_25348(mouseX, mouseY);
        return true;
    }

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {
    }
}
