// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from an image in memory.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    @Override
    public void method_4625(class_3300 manager) {
    }

    /** getImage */
    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
