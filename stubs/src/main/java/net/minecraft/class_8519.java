// Stand-in for Minecraft's LogoDrawer (class_8519): draws the game logo; only a mixin's parameter type here.
package net.minecraft;

public class class_8519 {
}
