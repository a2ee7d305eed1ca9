// Stand-in for Minecraft's EntityPose (class_4050): the poses the project puts entities in.
package net.minecraft;

public enum class_4050 {
    /** STANDING */
    field_18076,
    /** FALL_FLYING */
    field_18077,
    /** SWIMMING */
    field_18079,
    /** CROUCHING */
    field_18081
}
