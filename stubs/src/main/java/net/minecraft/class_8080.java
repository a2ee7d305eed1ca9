// Stand-in for Minecraft's LimbAnimator (class_8080): a living entity's walk animation state; a mixin target only.
package net.minecraft;

public class class_8080 {
}
