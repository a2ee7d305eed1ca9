// Stand-in for Minecraft's ModelTransformation (class_809): a model's display transform for each mode.
package net.minecraft;

public final class class_809 {
    static final class_809 NONE = new class_809();

    private class_809() {
    }

    /** getTransformation(mode) */
    public class_804 method_3503(class_811 mode) {
        return class_804.IDENTITY;
    }
}
