// Stand-in for Minecraft's ScreenHandler (class_1703): the server-synced side of a container screen.
package net.minecraft;

public abstract class class_1703 {
}
