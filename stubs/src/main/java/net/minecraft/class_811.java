// Stand-in for Minecraft's ModelTransformationMode (class_811): where an item model is being shown.
package net.minecraft;

public enum class_811 {
    /** GUI */
    field_4317,
    /** GROUND */
    field_4318,
    /** FIXED */
    field_4319
}
