// Stand-in for Minecraft's GameRenderer (class_757): hands out the shader programs by name.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_TEX = new class_5944();

    /** getPositionTexProgram */
    public static class_5944 method_34542() {
        return POSITION_TEX;
    }
}
