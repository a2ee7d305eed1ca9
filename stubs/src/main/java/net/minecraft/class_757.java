// Stand-in for Minecraft's GameRenderer (class_757): hands out the shader programs by name.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_TEX = new class_5944();
    private final class_4184 camera = new class_4184();

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** getPositionTexProgram */
    public static class_5944 method_34542() {
        return POSITION_TEX;
    }
}
