// Stand-in for Minecraft's DiffuseLighting (class_308): the GUI lighting switches, which do nothing here.
package net.minecraft;

public class class_308 {
    /** disableGuiDepthLighting */
    public static void method_34742() {
    }

    /** enableGuiDepthLighting */
    public static void method_24211() {
    }
}
