// Stand-in for Minecraft's ClickEvent (class_2558).
package net.minecraft;

/**
 * Lacks Minecraft's change-page and open-file actions.
 */
public record class_2558(class_2558.class_2559 action, String value) {
    /** ClickEvent.Action */
    public enum class_2559 {
        /** OPEN_URL */
        field_11749("open_url"),
        /** RUN_COMMAND */
        field_11750("run_command"),
        /** SUGGEST_COMMAND */
        field_11745("suggest_command"),
        /** COPY_TO_CLIPBOARD */
        field_21462("copy_to_clipboard");

        final String name;

        class_2559(String name) {
            this.name = name;
        }
    }
}
