// Stand-in for Minecraft's EntityDimensions (class_4048): an entity's width, height and eye height.
package net.minecraft;

/** comp_2185 width, comp_2186 height, comp_2187 eyeHeight */
public record class_4048(float comp_2185, float comp_2186, float comp_2187) {
}
