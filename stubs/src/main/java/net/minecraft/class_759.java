// Stand-in for Minecraft's HeldItemRenderer (class_759): draws held items; a mixin target only.
package net.minecraft;

public class class_759 {
}
