// Stand-in for Minecraft's Registry (class_2378): entries by identifier, both ways.
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> {
    /** get: the entry, or null (a defaulted registry gives its default) */
    T method_10223(class_2960 id);

    /** getId: the identifier of an entry, or null */
    class_2960 method_10221(T entry);

    /** getOrEmpty */
    default Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(method_10250(id) ? method_10223(id) : null);
    }

    /** containsId */
    boolean method_10250(class_2960 id);

    /** register */
    static <V, E extends V> E method_10230(class_2378<V> registry, class_2960 id, E entry) {
        ((class_2370<V>) registry).add(id, entry);
        return entry;
    }
}
