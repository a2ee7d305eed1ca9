// Stand-in for Minecraft's VertexFormats (class_290): the vertex layouts callers name.
package net.minecraft;

public class class_290 {
    /** POSITION_TEXTURE */
    public static final class_293 field_1585 = new class_293();
}
