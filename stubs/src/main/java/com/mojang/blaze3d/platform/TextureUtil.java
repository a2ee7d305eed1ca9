// Stand-in for blaze3d's TextureUtil: allocating GL texture storage does nothing here.
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static void prepareImage(int id, int maxLevel, int width, int height) {
    }
}
