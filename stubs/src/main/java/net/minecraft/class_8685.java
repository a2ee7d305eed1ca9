// Stand-in for Minecraft's SkinTextures (class_8685): the skin a player list entry is drawn with.
package net.minecraft;

public record class_8685(class_2960 texture) {
}
