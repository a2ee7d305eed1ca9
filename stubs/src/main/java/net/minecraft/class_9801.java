// Stand-in for Minecraft's BuiltBuffer (class_9801): a finished vertex buffer, holding no vertices here.
package net.minecraft;

public class class_9801 {
}
