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

    /** getRegistryManager */
    public class_5455 method_30349() {
        return class_5455.field_40585;
    }

    public void tick() {
        time++;
    }
}
