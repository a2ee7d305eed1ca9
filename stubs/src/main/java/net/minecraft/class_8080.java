// Stand-in for Minecraft's LimbAnimator (class_8080): a living entity's walk animation state; a mixin target only.
package net.minecraft;

public class class_8080 {
    // Named as the accessor mixin reads them.
    private float prevSpeed, speed, pos;
}
