// Stand-in for Minecraft's BakedModel (class_1087): a model ready to draw.
package net.minecraft;

public interface class_1087 {
    /** hasDepth: drawn as a 3D block rather than a flat item */
    boolean method_4712();

    /** getTransformation */
    class_809 method_4709();
}
