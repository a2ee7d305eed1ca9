// Stand-in for Minecraft's BufferBuilder (class_287): takes vertices, keeps none, and ends in an empty buffer.
package net.minecraft;

public class class_287 implements class_4588 {
    /** end */
    public class_9801 method_60800() {
        return new class_9801();
    }
}
