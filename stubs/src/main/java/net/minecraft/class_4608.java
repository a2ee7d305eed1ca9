// Stand-in for Minecraft's OverlayTexture (class_4608): the packed overlay coordinates.
package net.minecraft;

public class class_4608 {
    /** DEFAULT_UV: u 0, v 10 */
    public static final int field_21444 = 10 << 16;
}
