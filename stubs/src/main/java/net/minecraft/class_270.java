// Stand-in for Minecraft's AbstractTeam (class_270): only its collision rule.
package net.minecraft;

public abstract class class_270 {
    /** getName */
    public abstract String method_1197();

    /** getCollisionRule */
    public abstract class_271 method_1203();

    /** CollisionRule */
    public enum class_271 {
        /** ALWAYS */
        field_1437,
        /** NEVER */
        field_1435
    }
}
