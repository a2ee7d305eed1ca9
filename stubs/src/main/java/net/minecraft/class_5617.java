// Stand-in for Minecraft's EntityRendererFactory (class_5617): makes an entity's renderer.
package net.minecraft;

public interface class_5617<T extends class_1297> {
    /** Context: what a renderer is made with. */
    final class class_5618 {
    }
}
