// Stand-in for Minecraft's AbstractTexture (class_1044): a texture with a made-up GL id and no GPU storage.
package net.minecraft;

import java.io.IOException;

public abstract class class_1044 implements AutoCloseable {
    private static int nextId = 1;
    private int glId = -1;

    /** load */
    public abstract void method_4625(class_3300 manager) throws IOException;

    /** getGlId */
    public int method_4624() {
        if (glId == -1) {
            glId = nextId++;
        }
        return glId;
    }

    @Override
    public void close() {
    }
}
