// Stand-in for Minecraft's Transformation (class_804): a model's display transform; the stand-in's
// models have none, so applying one leaves the pose as it is.
package net.minecraft;

public final class class_804 {
    static final class_804 IDENTITY = new class_804();

    private class_804() {
    }

    /** apply(leftHanded, matrices) */
    public void method_23075(boolean leftHanded, class_4587 matrices) {
    }
}
