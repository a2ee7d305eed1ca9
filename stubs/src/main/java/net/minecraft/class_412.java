// Stand-in for Minecraft's ConnectScreen (class_412): shows where it would connect. This host connects once,
// at its start, so no new connection is made from here.
package net.minecraft;

public class class_412 extends class_437 {
    private final class_437 parent;
    private final class_639 address;

    private class_412(class_437 parent, class_639 address) {
        super(class_2561.method_43471("connect.connecting"));
        this.parent = parent;
        this.address = address;
    }

    /** connect; the cookie storage is unused here */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
            boolean quickPlay, Object cookieStorage) {
        client.method_1507(new class_412(parent, address));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51433(field_22793, "Connecting to " + address.host() + ":" + address.port(), 10, 10, 0xFFFFFFFF, false);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
