/*
 * Loads an image from the mod's own files through Branding.open, records its size and uploads it
 * with a small mipmap chain, on the render thread either directly or through a queued call. The
 * width and height fields are volatile and stay 0 until method_4625 succeeds, so Branding.texture
 * can treat a width of 0 or less as a failed load.
 */
package dev.bakumon.core.client.branding;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_3300;
import net.minecraft.class_4725;

final class BrandTexture extends class_1044 {
    private static final int MAX_LEVELS = 4;

    private final String path;

    private volatile int width;
    private volatile int height;

    BrandTexture(String path) {
        this.path = path;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    @Override
    public void method_4625(class_3300 manager) throws IOException {
        class_1011 image;
        try (InputStream in = Branding.open(path)) {
            image = class_1011.method_4309(in);
        }
        // The size is stored before the upload so it is readable even while the upload is still
        // queued.
        this.width = image.method_4307();
        this.height = image.method_4323();
        if (RenderSystem.isOnRenderThreadOrInit()) {
            upload(image);
        } else {
            RenderSystem.recordRenderCall(() -> upload(image));
        }
    }

    private void upload(class_1011 image) {
        int levels = 0;
        // Adds mip levels while the shorter side halved once more stays at least 16, up to
        // MAX_LEVELS; for 256x128, 128 halves to 64, 32 and 16, giving 3 levels.
        while (levels < MAX_LEVELS && (Math.min(image.method_4307(), image.method_4323()) >> (levels + 1)) >= 16) {
            levels++;
        }
        class_1011[] mips = class_4725.method_24102(new class_1011[] {image}, levels);
        TextureUtil.prepareImage(this.method_4624(), levels, image.method_4307(), image.method_4323());
        for (int level = 0; level < mips.length; level++) {
            class_1011 mip = mips[level];
            mip.method_22619(level, 0, 0, 0, 0, mip.method_4307(), mip.method_4323(), true, true, levels > 0, true);
        }
    }
}
