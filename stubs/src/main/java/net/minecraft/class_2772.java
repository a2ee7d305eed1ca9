// Stand-in for Minecraft's PlayerListHeaderS2CPacket (class_2772): the tab list's header and footer.
package net.minecraft;

public record class_2772(class_2561 header, class_2561 footer) implements class_2596 {
    public class_2772(class_2540 buf) {
        // Both texts travel as JSON strings here, unlike Minecraft.
        this(class_2561.class_2562.method_10877(buf.method_19772(), null), class_2561.class_2562.method_10877(buf.method_19772(), null));
    }

    @Override
    public void write(class_2540 buf) {
        buf.method_10814(class_2561.class_2562.method_10867(header, null));
        buf.method_10814(class_2561.class_2562.method_10867(footer, null));
    }
}
