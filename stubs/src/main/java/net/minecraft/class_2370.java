// Stand-in for Minecraft's SimpleRegistry (class_2370): a registry kept in two maps.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2370<T> implements class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    /** Adds an entry; an identifier is registered only once. */
    synchronized void add(class_2960 id, T entry) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        byId.put(id, entry);
        ids.put(entry, id);
    }

    @Override
    public synchronized T method_10223(class_2960 id) {
        return byId.get(id);
    }

    @Override
    public synchronized class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    @Override
    public synchronized boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }
}
