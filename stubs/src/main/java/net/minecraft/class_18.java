// Stand-in for Minecraft's PersistentState (class_18): saved data that is written when marked dirty.
package net.minecraft;

import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    /** writeNbt */
    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    /** markDirty */
    public void method_80() {
        dirty = true;
    }

    /** setDirty */
    public void method_78(boolean value) {
        dirty = value;
    }

    /** isDirty */
    public boolean method_79() {
        return dirty;
    }

    /** PersistentState.Type: a fresh-state factory, the NBT reader and the data-fixer type. */
    public record class_8645<T extends class_18>(Supplier<T> constructor, Reader<T> deserializer, class_4284 dataFixType) {
    }

    /** Reads a state from its saved NBT. */
    @FunctionalInterface
    public interface Reader<T> {
        T apply(class_2487 nbt, class_7225.class_7874 registries);
    }
}
