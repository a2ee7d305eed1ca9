// Stand-in for Minecraft's CommandExecutionC2SPacket (class_9449): a command typed by a player.
package net.minecraft;

public record class_9449(String comp_2532) {
}
