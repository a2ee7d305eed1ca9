// Stand-in for Minecraft's Items (class_1802): the vanilla items the project names, registered in ITEM.
package net.minecraft;

public final class class_1802 {
    private class_1802() {
    }

    /** AIR */
    public static final class_1792 field_8162 = register("air");
    /** EMERALD */
    public static final class_1792 field_8687 = register("emerald");
    /** SHIELD */
    public static final class_1792 field_8255 = register("shield");
    /** TRIDENT */
    public static final class_1792 field_8547 = register("trident");
    /** MACE */
    public static final class_1792 field_49814 = register("mace");

    private static class_1792 register(String path) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(path), new class_1792());
    }
}
