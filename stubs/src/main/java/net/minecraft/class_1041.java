// Stand-in for Minecraft's Window (class_1041): an 854x480 window at GUI scale 2, with no real display.
package net.minecraft;

public class class_1041 {
    private final int width = 854, height = 480;
    private final double scale = 2;

    /** getHandle */
    public long method_4490() {
        return 1L;
    }

    /** getFramebufferWidth */
    public int method_4489() {
        return width;
    }

    /** getFramebufferHeight */
    public int method_4506() {
        return height;
    }

    /** getScaledWidth */
    public int method_4486() {
        return (int) Math.ceil(width / scale);
    }

    /** getScaledHeight */
    public int method_4502() {
        return (int) Math.ceil(height / scale);
    }

    /** getScaleFactor */
    public double method_4495() {
        return scale;
    }
}
