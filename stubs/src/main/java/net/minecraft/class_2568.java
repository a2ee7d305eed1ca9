// Stand-in for Minecraft's HoverEvent (class_2568): only the show-text action.
package net.minecraft;

public record class_2568(class_2568.class_5247<?> action, Object value) {
    /** getAction */
    public class_5247<?> method_10892() {
        return action;
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T method_10891(class_5247<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    /** HoverEvent.Action */
    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
