// Stand-in for Minecraft's ConfirmLinkScreen (class_407): asks before opening a link; shows the link.
package net.minecraft;

public class class_407 extends class_437 {
    private final class_437 parent;
    private final String link;

    private class_407(class_437 parent, String link) {
        super(class_2561.method_43471("chat.link.confirm"));
        this.parent = parent;
        this.link = link;
    }

    /** open */
    public static void method_49623(class_437 parent, String url) {
        // No yes or no buttons are built, so the link is never opened from this screen.
        class_310.method_1551().method_1507(new class_407(parent, url));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51433(field_22793, link, 10, 10, 0xFFFFFFFF, false);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
