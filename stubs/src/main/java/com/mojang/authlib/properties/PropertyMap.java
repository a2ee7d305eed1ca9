// Stand-in for authlib's PropertyMap: profile properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public Collection<Property> get(String name) {
        return byName.getOrDefault(name, List.of());
    }

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, n -> new ArrayList<>()).add(property);
    }

    public Collection<Property> removeAll(String name) {
        List<Property> gone = byName.remove(name);
        return gone == null ? List.of() : gone;
    }

    /**
     * This stub returns a new list, unlike authlib's Guava multimap view, so later puts do not
     * show in it.
     */
    public Collection<Property> values() {
        List<Property> all = new ArrayList<>();
        byName.values().forEach(all::addAll);
        return all;
    }
}
