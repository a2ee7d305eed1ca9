// Stand-in for Minecraft's EntityRenderer (class_897): the base of entity renderers; draws nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
}
