// Stand-in for Minecraft's DataFixTypes (class_4284): no fixes are run.
package net.minecraft;

public enum class_4284 {
}
