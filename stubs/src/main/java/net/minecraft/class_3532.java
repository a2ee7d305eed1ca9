// Stand-in for Minecraft's MathHelper (class_3532): clamps, sine/cosine and HSV colours.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /** sin */
    public static float method_15374(float value) {
        // Uses exact Math.sin, while the game reads a precomputed table, so results can differ
        // slightly.
        return (float) Math.sin(value);
    }

    /** cos */
    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    /** clamp(int) */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float) */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double) */
    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** hsvToRgb: hue, saturation and value in 0..1 to a 0xRRGGBB colour */
    public static int method_15369(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        // A negative sector wraps around here, while the game's version throws for any sector
        // outside 0 to 5.
        switch (sector < 0 ? sector + 6 : sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return method_15340((int) (r * 255.0F), 0, 255) << 16 | method_15340((int) (g * 255.0F), 0, 255) << 8
                | method_15340((int) (b * 255.0F), 0, 255);
    }
}
