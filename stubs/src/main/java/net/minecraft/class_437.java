// Stand-in for Minecraft's Screen (class_437): children that take input, drawables drawn in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    /** width, height */
    public int field_22789, field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): clears the children and builds them again */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, this, width, height);
        method_25426();
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** init */
    protected void method_25426() {
    }

    /** resize */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** addSelectableChild */
    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** The widgets among the children, as a live list: removing one removes it from the screen. */
    public List<class_339> buttons() {
        return new java.util.AbstractList<>() {
            private List<class_339> view() {
                return children.stream().filter(c -> c instanceof class_339).map(c -> (class_339) c).toList();
            }

            @Override
            public class_339 get(int index) {
                return view().get(index);
            }

            @Override
            public int size() {
                return view().size();
            }

            @Override
            public class_339 remove(int index) {
                class_339 widget = get(index);
                children.remove(widget);
                drawables.remove(widget);
                return widget;
            }

            @Override
            public void add(int index, class_339 widget) {
                children.add(widget);
                drawables.add(widget);
            }
        };
    }

    /** getFocused */
    public class_364 method_25399() {
        return focused;
    }

    /** setFocused */
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : new ArrayList<>(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** The tooltip set for this frame (kept, not drawn). */
    private List<class_5481> tooltip;

    /** setTooltip(List<OrderedText>) */
    public void method_47414(List<class_5481> tooltip) {
        this.tooltip = tooltip;
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Always draws the in-game tint; Minecraft draws a panorama and blur behind menus when no
        // world is loaded.
        method_52752(context);
    }

    /** renderInGameBackground */
    public void method_52752(class_332 context) {
        context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    /** applyBlur */
    protected void method_57734(float delta) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Forwarded for any button and with no drag state; Minecraft forwards drags only for the
        // left button while a child is being dragged.
        return focused != null && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Tries each child under the mouse in turn; Minecraft's screen asks only the first hovered
        // child.
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    /** keyPressed: Escape closes the screen when it allows it */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft's screen, Tab and the arrow keys never move focus here; keys other than
        // Escape go only to the focused child.
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed */
    public void method_25432() {
    }

    /** tick */
    public void method_25393() {
    }
}
