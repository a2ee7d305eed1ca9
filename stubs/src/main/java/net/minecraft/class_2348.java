// Stand-in for Minecraft's SimpleDefaultedRegistry (class_2348): unknown identifiers give the default entry.
package net.minecraft;

public class class_2348<T> extends class_2370<T> {
    private final class_2960 defaultId;

    public class_2348(class_2960 defaultId) {
        this.defaultId = defaultId;
    }

    @Override
    public synchronized T method_10223(class_2960 id) {
        T entry = id == null ? null : super.method_10223(id);
        return entry != null ? entry : super.method_10223(defaultId);
    }

    @Override
    public synchronized class_2960 method_10221(T entry) {
        class_2960 id = super.method_10221(entry);
        return id != null ? id : defaultId;
    }
}
