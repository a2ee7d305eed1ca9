// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's side of the connection to a server.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class class_634 {
    private final class_310 client;
    private final class_2535 connection;
    private final GameProfile profile;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    private final class_637 commandSource = new class_637();
    /** The tab list's header and footer. */
    public class_2561 header, footer;

    public class_634(class_310 client, class_2535 connection, GameProfile profile) {
        this.client = client;
        this.connection = connection;
        this.profile = profile;
    }

    public class_2535 connection() {
        return connection;
    }

    /** getProfile */
    public GameProfile method_2879() {
        return profile;
    }

    /** getPlayerList */
    public Collection<class_640> method_2880() {
        return playerList.values();
    }

    /** getListedPlayerListEntries */
    public Collection<class_640> method_45732() {
        return playerList.values();
    }

    /** sendChatMessage */
    public void method_45729(String message) {
        connection.send("chat", message);
    }

    /** sendChatCommand */
    public void method_45730(String command) {
        connection.send("command", command);
    }

    /** Handles one frame from the server. */
    public void handle(class_2535.Frame frame) {
        switch (frame.kind()) {
            case "channels" -> connection.readChannels(frame.data());
            case "payload" -> ClientPlayNetworking.receive(client, frame.data());
            case "message" -> {
                class_2540 buf = new class_2540(frame.data());
                class_2561 text = class_2561.class_2562.method_10877(buf.method_19772(), null);
                client.showMessage(text, buf.readBoolean());
            }
            case "packet" -> {
                class_2540 buf = new class_2540(frame.data());
                String type = buf.method_19772();
                if (type.equals(class_2703.class.getName())) onPlayerList(new class_2703(buf));
                if (type.equals(class_7597.class.getName())) {
                    class_7597 packet = new class_7597(buf);
                    commandSource.method_44765(packet.comp_886(), packet.comp_887());
                }
                if (type.equals(class_2772.class.getName())) {
                    class_2772 packet = new class_2772(buf);
                    header = packet.header();
                    footer = packet.footer();
                }
            }
            case "left" -> remove(java.util.UUID.fromString(new class_2540(frame.data()).method_19772()));
            default -> {
            }
        }
    }

    private void onPlayerList(class_2703 packet) {
        for (class_2703.Entry entry : packet.entries()) {
            if (packet.actions().contains(class_2703.class_5893.field_29136)) {
                playerList.computeIfAbsent(entry.id(), id -> {
                    GameProfile listed = new GameProfile(id, entry.name());
                    if (!entry.textures().isEmpty()) listed.getProperties().put("textures", new Property("textures", entry.textures()));
                    return new class_640(listed);
                });
                if (client.field_1687 != null && client.field_1687.method_18456().stream().noneMatch(p -> p.method_5667().equals(entry.id()))) {
                    client.field_1687.addEntity(new class_745(client.field_1687, new GameProfile(entry.id(), entry.name())));
                }
            }
            class_640 listed = playerList.get(entry.id());
            if (listed != null && packet.actions().contains(class_2703.class_5893.field_29139)) listed.method_2962(entry.displayName());
        }
    }

    /** Drops a player who left. */
    private void remove(UUID id) {
        playerList.remove(id);
        if (client.field_1687 != null) client.field_1687.method_18456().stream().filter(p -> p.method_5667().equals(id))
                .findFirst().ifPresent(client.field_1687::removeEntity);
    }
}
