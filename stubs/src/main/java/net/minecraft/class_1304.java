// Stand-in for Minecraft's EquipmentSlot (class_1304): the armor slots the project names.
package net.minecraft;

public enum class_1304 {
    /** FEET */
    field_6166,
    /** LEGS */
    field_6172,
    /** CHEST */
    field_6174,
    /** HEAD */
    field_6169
}
