// Stand-in for Minecraft's Framebuffer (class_276): a render target that keeps its size and a made-up
// colour texture id; nothing is drawn into it.
package net.minecraft;

public abstract class class_276 {
    private static int nextId = 1;
    /** textureWidth */
    public int field_1482;
    /** textureHeight */
    public int field_1481;
    private final int colorAttachment = nextId++;

    /** resize */
    public void method_1234(int width, int height, boolean getError) {
        this.field_1482 = width;
        this.field_1481 = height;
    }

    /** setClearColor */
    public void method_1236(float r, float g, float b, float a) {
    }

    /** clear */
    public void method_1230(boolean getError) {
    }

    /** beginWrite */
    public void method_1235(boolean setViewport) {
    }

    /** setTexFilter */
    public void method_58226(int filter) {
    }

    /** getColorAttachment */
    public int method_30277() {
        return colorAttachment;
    }
}
