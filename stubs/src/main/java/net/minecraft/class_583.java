// Stand-in for Minecraft's EntityModel (class_583): the base of entity models; draws nothing.
package net.minecraft;

public abstract class class_583<T extends class_1297> {
}
