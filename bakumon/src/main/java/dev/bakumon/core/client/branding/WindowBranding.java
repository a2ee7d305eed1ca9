package dev.bakumon.core.client.branding;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_6417;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Sets the game window's icon to the pack logo.
 */
public final class WindowBranding {
    /** Icon sizes loaded, in pixels. */
    private static final int[] SIZES = {16, 32, 48, 128, 256};

    private WindowBranding() {
    }

    /**
     * Installs the pack logo as the window icon.
     *
     * @return whether an icon was set. When false the window keeps its default icon.
     */
    public static boolean setIcon(long handle) {
        if (!Branding.enabled()) {
            return false;
        }
        try {
            // Every size must load. A missing or unreadable PNG makes the whole call return false,
            // and no icon is set.
            int platform = GLFW.glfwGetPlatform();
            if (platform == GLFW.GLFW_PLATFORM_COCOA) {
                // macOS: set the application icon from the largest image.
                class_6417.method_41718(() -> {
                    try {
                        return Branding.open(path(256));
                    } catch (Throwable error) {
                        // The supplier cannot declare checked exceptions, so I/O errors are
                        // rethrown unchanged and reach the outer catch.
                        throw sneakyThrow(error);
                    }
                });
                return true;
            }
            if (platform != GLFW.GLFW_PLATFORM_WIN32 && platform != GLFW.GLFW_PLATFORM_X11) {
                // Other platforms keep the default icon.
                return false;
            }

            List<ByteBuffer> pixels = new java.util.ArrayList<>(SIZES.length);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GLFWImage.Buffer images = GLFWImage.malloc(SIZES.length, stack);
                for (int i = 0; i < SIZES.length; i++) {
                    try (InputStream in = Branding.open(path(SIZES[i]));
                         class_1011 image = class_1011.method_4309(in)) {
                        // 4 bytes per pixel, allocated off-heap: 256x256 needs 262144 bytes.
                        ByteBuffer buffer = MemoryUtil.memAlloc(image.method_4307() * image.method_4323() * 4);
                        // Recorded before filling, so the finally block frees it even if a later
                        // step throws.
                        pixels.add(buffer);
                        buffer.asIntBuffer().put(image.method_48463());
                        // position selects which image struct the setters fill. It is reset to 0
                        // before the buffer is passed to GLFW.
                        images.position(i);
                        images.width(image.method_4307());
                        images.height(image.method_4323());
                        images.pixels(buffer);
                    }
                }
                // GLFW copies the pixels before returning.
                GLFW.glfwSetWindowIcon(handle, images.position(0));
            } finally {
                pixels.forEach(MemoryUtil::memFree);
            }
            return true;
        } catch (Exception e) {
            Branding.warn("window icon", e);
            return false;
        }
    }

    private static String path(int size) {
        return "assets/bakumon-core/icon/icon_" + size + "x" + size + ".png";
    }

    /** Rethrows {@code thrown} unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable leaves as-is. The return type lets callers
        // write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
