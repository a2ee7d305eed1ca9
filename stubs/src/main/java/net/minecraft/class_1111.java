// Stand-in for Minecraft's Sound (class_1111): one sound file of a sound set, with its weight.
package net.minecraft;

public class class_1111 {
    private final int weight;

    public class_1111(class_2960 id, class_5862 volume, class_5862 pitch, int weight, class_1112 registrationType,
            boolean stream, boolean preload, int attenuation) {
        this.weight = weight;
    }

    /** getWeight */
    public int method_4769() {
        return weight;
    }

    /** RegistrationType */
    public enum class_1112 {
        /** FILE */
        field_5474
    }
}
