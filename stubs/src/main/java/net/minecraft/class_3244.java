// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a joined player's side of the connection.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3244 {
    /** player */
    public class_3222 field_14140;
    private final MinecraftServer server;
    private final class_2535 connection;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public class_2535 connection() {
        return connection;
    }

    /** sendPacket */
    public void method_14364(class_2596 packet) {
        // The game gives the packet object to its connection to encode; here the class name and
        // packet data are written instead.
        class_2540 buf = new class_2540();
        buf.method_10814(packet.getClass().getName());
        packet.write(buf);
        connection.send("packet", buf.remainingBytes());
    }

    /** A system message in the player's chat, or over the hotbar. */
    void sendMessage(class_2561 message, boolean overlay) {
        class_2540 buf = new class_2540();
        buf.method_10814(class_2561.class_2562.method_10867(message, null));
        buf.writeBoolean(overlay);
        connection.send("message", buf.remainingBytes());
    }

    /** Handles the frames the client sent since the last tick. */
    public void tick() {
        for (class_2535.Frame frame : connection.receive()) {
            switch (frame.kind()) {
                case "channels" -> connection.readChannels(frame.data());
                case "payload" -> ServerPlayNetworking.receive(field_14140, frame.data());
                case "command" -> {
                    String command = new class_2540(frame.data()).method_19772();
                    server.log(field_14140.method_7334().getName() + " issued server command: /" + command);
                    server.method_3734().method_44252(server.commandSource(field_14140), command);
                }
                case "chat" -> {
                    String text = new class_2540(frame.data()).method_19772();
                    // The game broadcasts a signed chat message; here a plain system line is sent.
                    server.method_3760().method_43514(class_2561.method_43470("<").method_10852(field_14140.method_5476())
                            .method_27693("> " + text), false);
                }
                default -> {
                }
            }
        }
    }

    /** disconnect */
    public void method_14367(class_2561 reason) {
        connection.send("disconnect", class_2561.class_2562.method_10867(reason, null));
        connection.close();
    }
}
