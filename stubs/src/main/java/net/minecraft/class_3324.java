// Stand-in for Minecraft's PlayerManager (class_3324): the online players.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer(UUID) */
    public class_3222 method_14602(UUID id) {
        return players.stream().filter(p -> p.method_5667().equals(id)).findFirst().orElse(null);
    }

    /** getPlayer(String) */
    public class_3222 method_14566(String name) {
        return players.stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** broadcast(Text, overlay): to every player and the console */
    public void method_43514(class_2561 message, boolean overlay) {
        server.method_43496(message);
        players.forEach(p -> p.method_7353(message, overlay));
    }

    /** sendToAll */
    public void method_14581(class_2596 packet) {
        players.forEach(p -> p.field_13987.method_14364(packet));
    }

    public void add(class_3222 player) {
        players.add(player);
    }

    public void remove(class_3222 player) {
        // This only drops the player from the list, while the game's remove also saves the player
        // and takes the entity out of its world.
        players.remove(player);
    }
}
