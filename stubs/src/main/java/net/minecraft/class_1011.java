// Stand-in for Minecraft's NativeImage (class_1011): an image whose pixels live in an int array
// (ABGR, as the game keeps them), read from and written to PNG with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        class_1011 image = new class_1011(read.getWidth(), read.getHeight(), true);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    /** copyPixelsRgba: the pixels as the game stores them (R in the low byte). */
    public int[] method_48463() {
        return pixels().clone();
    }

    /** upload: there is no GPU here; the image is only closed when asked. */
    public void method_22619(int level, int offsetX, int offsetY, int unpackSkipPixels, int unpackSkipRows,
            int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean close) {
        pixels();
        if (close) {
            close();
        }
    }

    /** Writes the image as a PNG file. */
    public void writeTo(File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] abgr = pixels();
        for (int i = 0; i < abgr.length; i++) {
            int c = abgr[i];
            out.setRGB(i % width, i / width, (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16);
        }
        ImageIO.write(out, "png", file);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
