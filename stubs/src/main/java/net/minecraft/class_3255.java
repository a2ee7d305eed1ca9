// Stand-in for Minecraft's AbstractFileResourcePack (class_3255): a pack that knows its info and id.
package net.minecraft;

public abstract class class_3255 implements class_3262 {
    private final class_9224 info;

    protected class_3255(class_9224 info) {
        this.info = info;
    }

    @Override
    public String method_14409() {
        return info.id();
    }
}
