// Stand-in for Minecraft's WeightedSoundSet (class_1146): the sound files of one event, picked by weight.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1146 {
    private final class_2960 id;
    private final List<class_1111> sounds = new ArrayList<>();

    public class_1146(class_2960 id, String subtitle) {
        this.id = id;
    }

    /** add */
    public void method_4885(class_1111 sound) {
        sounds.add(sound);
    }

    /** getSound: a file picked by weight, or null when the set has none */
    public class_1111 method_4887(class_5819 random) {
        int total = sounds.stream().mapToInt(class_1111::method_4769).sum();
        if (total <= 0) return null;
        int pick = (int) (random.method_43058() * total);
        for (class_1111 sound : sounds) {
            pick -= sound.method_4769();
            if (pick < 0) return sound;
        }
        return sounds.get(sounds.size() - 1);
    }
}
