// Stand-in for Minecraft's TagKey (class_6862): a tag's id; the stand-in keeps its vanilla members with it.
package net.minecraft;

import java.util.Set;

public final class class_6862<T> {
    private final class_2960 id;
    private final Set<class_2960> members;

    class_6862(class_2960 id, Set<class_2960> members) {
        this.id = id;
        this.members = members;
    }

    boolean contains(class_2960 entry) {
        return members.contains(entry);
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
