// Stand-in for Minecraft's BufferRenderer (class_286): drawing a built buffer does nothing here.
package net.minecraft;

public class class_286 {
    /** drawWithGlobalProgram */
    public static void method_43433(class_9801 buffer) {
    }
}
