// Stand-in for Minecraft's Formatting (class_124): the chat colours and styles the project uses.
package net.minecraft;

public enum class_124 {
    /** GREEN */
    field_1060("green", 0x55FF55),
    /** AQUA */
    field_1075("aqua", 0x55FFFF),
    /** RED */
    field_1061("red", 0xFF5555),
    /** YELLOW */
    field_1054("yellow", 0xFFFF55),
    /** WHITE */
    field_1068("white", 0xFFFFFF),
    /** GOLD */
    field_1065("gold", 0xFFAA00),
    /** GRAY */
    field_1080("gray", 0xAAAAAA),
    /** DARK_GRAY */
    field_1063("dark_gray", 0x555555),
    /** BOLD */
    field_1067("bold", 0),
    /** ITALIC */
    field_1056("italic", 0),
    /** RESET */
    field_1070("reset", 0);

    final String name;
    final int color;

    class_124(String name, int color) {
        this.name = name;
        this.color = color;
    }

    /** getColorIndex: -1 for the styles */
    public int method_536() {
        return color == 0 ? -1 : ordinal();
    }
}
