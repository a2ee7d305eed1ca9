// Stand-in for Minecraft's RegistryOps (class_6903): a serialized form that also carries the registries.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    /** The serialized form this one forwards to. */
    final DynamicOps<T> delegate;
    private final class_7225.class_7874 registries;

    private class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    /** of */
    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        return new class_6903<>(delegate instanceof class_6903<T> ops ? ops.delegate : delegate, registries);
    }
}
