// Stand-in for Minecraft's Team (class_268): a named scoreboard team.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 extends class_270 {
    private final String name;
    /** The members' names (the host's team command lists them). */
    public final Set<String> members = new LinkedHashSet<>();
    private class_271 collisionRule = class_271.field_1437;
    private class_124 color = class_124.field_1070;

    class_268(String name) {
        this.name = name;
    }

    @Override
    public String method_1197() {
        return name;
    }

    @Override
    public class_271 method_1203() {
        return collisionRule;
    }

    /** setCollisionRule */
    public void method_1145(class_271 rule) {
        collisionRule = rule;
    }

    /** getColor */
    public class_124 method_1202() {
        return color;
    }
}
