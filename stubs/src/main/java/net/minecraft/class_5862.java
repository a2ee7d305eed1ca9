// Stand-in for Minecraft's ConstantFloatProvider (class_5862): always the same float.
package net.minecraft;

public final class class_5862 {
    private final float value;

    private class_5862(float value) {
        this.value = value;
    }

    /** create */
    public static class_5862 method_33908(float value) {
        return new class_5862(value);
    }
}
