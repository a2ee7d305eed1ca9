// Stand-in for Minecraft's SimpleOption (class_7172): one option's current value.
package net.minecraft;

public class class_7172<T> {
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** getValue */
    public T method_41753() {
        return value;
    }
}
