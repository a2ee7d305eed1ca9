// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws a player's face.
package net.minecraft;

public final class class_7532 {
    private class_7532() {
    }

    /** draw */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
        context.method_25293(textures.texture(), x, y, size, size, 8f, 8f, 8, 8, 64, 64);
    }
}
