// Stand-in for Minecraft's SoundInstance (class_1113): a sound to play, with its category, volume and pitch.
package net.minecraft;

public interface class_1113 {
    /** createRandom */
    static class_5819 method_43221() {
        return class_5819.method_43047();
    }

    /** getId */
    class_2960 method_4775();

    /** getSoundSet: the files this sound may play; also picks the one it will */
    class_1146 method_4783(class_1144 manager);

    /** getCategory */
    class_3419 method_4774();

    /** getVolume */
    float method_4781();

    /** getPitch */
    float method_4782();

    /** AttenuationType */
    enum class_1114 {
        /** NONE */
        field_5478,
        /** LINEAR */
        field_5476
    }
}
