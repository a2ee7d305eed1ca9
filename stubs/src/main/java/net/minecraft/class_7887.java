// Stand-in for Minecraft's BuiltinRegistries (class_7887): the built-in registry lookup.
package net.minecraft;

public class class_7887 {
    /** createWrapperLookup */
    public static class_7225.class_7874 method_46817() {
        return class_7225.class_7874.EMPTY;
    }
}
