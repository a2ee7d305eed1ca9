// Stand-in for Minecraft's IconSet (class_8518): which window icon set vanilla picks; no set is named here.
package net.minecraft;

public enum class_8518 {
}
