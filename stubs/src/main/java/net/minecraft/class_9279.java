// Stand-in for Minecraft's NbtComponent (class_9279): an item's custom NBT data.
package net.minecraft;

public final class class_9279 {
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** copyNbt */
    public class_2487 method_57461() {
        return copy(nbt);
    }

    /**
     * Only the top-level entries are copied into a new compound, so nested tags stay shared with
     * this component, unlike Minecraft's copyNbt, which returns a deep copy.
     */
    private static class_2487 copy(class_2487 nbt) {
        class_2487 out = new class_2487();
        out.entries.putAll(nbt.entries);
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9279 other && nbt.equals(other.nbt);
    }

    @Override
    public int hashCode() {
        return nbt.hashCode();
    }
}
