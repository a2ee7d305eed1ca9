// Stand-in for Minecraft's SimpleFramebuffer (class_6367): a framebuffer of a given size.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        method_1234(width, height, getError);
    }
}
