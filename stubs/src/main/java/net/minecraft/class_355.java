// Stand-in for Minecraft's PlayerListHud (class_355): the tab list, with the header and footer the server sent.
package net.minecraft;

public class class_355 {
    /** client */
    private final class_310 field_2155;

    public class_355(class_310 client) {
        this.field_2155 = client;
    }

    /** render: names in a column under the header, each after its player's head, the footer below */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        class_634 handler = field_2155.method_1562();
        if (handler == null) return;
        int y = 10;
        if (handler.header != null) context.method_27534(field_2155.field_1772, handler.header, scaledWindowWidth / 2, y, 0xFFFFFF);
        for (class_640 entry : handler.method_45732()) {
            y += 9;
            class_2561 name = entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().getName());
            context.method_27534(field_2155.field_1772, name, scaledWindowWidth / 2, y, 0xFFFFFF);
            class_7532.method_52722(context, entry.method_52810(), scaledWindowWidth / 2 - 60, y, 8);
        }
        if (handler.footer != null) context.method_27534(field_2155.field_1772, handler.footer, scaledWindowWidth / 2, y + 12, 0xFFFFFF);
    }
}
