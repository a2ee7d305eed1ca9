// Stand-in for Minecraft's EntityType (class_1299): a kind of entity.
package net.minecraft;

public final class class_1299<T extends class_1297> {
}
