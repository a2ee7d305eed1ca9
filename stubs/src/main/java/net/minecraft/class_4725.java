// Stand-in for Minecraft's MipmapHelper (class_4725): builds the smaller mip levels by averaging 2x2 pixels.
package net.minecraft;

public class class_4725 {
    /** getMipmapLevelsImages */
    public static class_1011[] method_24102(class_1011[] images, int mipmap) {
        if (mipmap + 1 <= images.length) {
            return images;
        }
        class_1011[] levels = new class_1011[mipmap + 1];
        System.arraycopy(images, 0, levels, 0, images.length);
        for (int level = images.length; level <= mipmap; level++) {
            class_1011 big = levels[level - 1];
            int bw = big.method_4307(), bh = big.method_4323();
            class_1011 small = new class_1011(Math.max(1, bw >> 1), Math.max(1, bh >> 1), false);
            int[] src = big.pixels(), dst = small.pixels();
            for (int y = 0; y < small.method_4323(); y++) {
                for (int x = 0; x < small.method_4307(); x++) {
                    int x0 = Math.min(x * 2, bw - 1), x1 = Math.min(x * 2 + 1, bw - 1);
                    int y0 = Math.min(y * 2, bh - 1), y1 = Math.min(y * 2 + 1, bh - 1);
                    int[] four = {src[y0 * bw + x0], src[y0 * bw + x1], src[y1 * bw + x0], src[y1 * bw + x1]};
                    int out = 0;
                    // A plain per-channel average; Minecraft blends colour channels on a gamma
                    // curve and treats transparent pixels specially.
                    for (int shift = 0; shift < 32; shift += 8) {
                        int sum = 0;
                        for (int c : four) sum += c >>> shift & 0xFF;
                        out |= (sum / 4) << shift;
                    }
                    dst[y * small.method_4307() + x] = out;
                }
            }
            levels[level] = small;
        }
        return levels;
    }
}
