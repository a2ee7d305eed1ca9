// Stand-in for Minecraft's ResourcePackSource (class_5352): where a pack comes from.
package net.minecraft;

public final class class_5352 {
    /** NONE: a pack the player put in the resource-pack folder */
    public static final class_5352 field_25347 = new class_5352("none");
    /** BUILTIN */
    public static final class_5352 field_25348 = new class_5352("builtin");
    /** SERVER */
    public static final class_5352 field_25350 = new class_5352("server");

    private final String name;

    private class_5352(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
