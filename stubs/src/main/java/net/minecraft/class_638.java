// Stand-in for Minecraft's ClientWorld (class_638): the players the client knows.
package net.minecraft;

import java.util.List;

public class class_638 extends class_1937 {
    private final class_269 scoreboard = new class_269();

    public class_638() {
        super(true);
    }

    @Override
    public net.minecraft.server.MinecraftServer method_8503() {
        return null;
    }

    @Override
    public class_269 method_8428() {
        return scoreboard;
    }

    /** getPlayers */
    public List<class_742> method_18456() {
        return entities.stream().filter(e -> e instanceof class_742).map(e -> (class_742) e).toList();
    }

    /** getEntityById */
    public class_1297 method_8469(int id) {
        return entities.stream().filter(e -> e.method_5628() == id).findFirst().orElse(null);
    }

    /** playSound: through the client's sound manager, at the place */
    @Override
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume,
                            float pitch, boolean useDistance) {
        // The useDistance flag is ignored, so every sound plays at once; the game's ClientWorld
        // delays a sound more than ten blocks from the camera in proportion to its distance.
        class_310.method_1551().method_1483().method_4873(new class_1109(sound.method_14833(), category, volume, pitch,
                class_1113.method_43221(), false, 0, class_1113.class_1114.field_5476, x, y, z, false));
    }

    /** getRegistryManager */
    public class_5455 method_30349() {
        return class_5455.field_40585;
    }

    public void tick() {
        time++;
        for (class_1297 e : entities) {
            e.field_6014 = e.method_23317();
            e.field_6036 = e.method_23318();
            e.field_5969 = e.method_23321();
        }
    }
}
