// Stand-in for Minecraft's PlayerModelPart (class_1664): the skin layers a player can show or hide.
package net.minecraft;

public enum class_1664 {
    /** CAPE */
    field_7559,
    /** JACKET */
    field_7564,
    /** LEFT_SLEEVE */
    field_7568,
    /** RIGHT_SLEEVE */
    field_7570,
    /** LEFT_PANTS_LEG */
    field_7566,
    /** RIGHT_PANTS_LEG */
    field_7565,
    /** HAT */
    field_7563
}
