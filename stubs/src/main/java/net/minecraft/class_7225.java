// Stand-in for Minecraft's RegistryWrapper (class_7225): only the lookup that codecs are handed.
package net.minecraft;

public interface class_7225 {
    /** WrapperLookup */
    interface class_7874 {
        class_7874 EMPTY = new class_7874() {
        };

        /** getOps */
        default <T> class_6903<T> method_57093(com.mojang.serialization.DynamicOps<T> delegate) {
            return class_6903.method_46632(delegate, this);
        }
    }
}
