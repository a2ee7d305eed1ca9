/*
 * Checks two things the server does when a client joins: the login queries it sends, listed in
 * server.properties, and the player-list entries it sends to other clients. The first test rejoins
 * with the same client folder to show that the device token is stored and sent again, and that a
 * second client's token differs. The second test runs a local skin server and sets and clears
 * Alice's skin while Bob's traced client logs each entry he is sent.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sun.net.httpserver.HttpServer;

import dev.bakumon.Start;
import dev.standin.skins.SkinServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server start does at a join: the login queries the client answers, and whole player-list entries. */
class LoginQueryAndPlayerListTest {
    @TempDir
    Path dir;

    @Test
    void clientAnswersTheLoginQueries() throws IOException {
        // Writing server.properties here means choosing the port too; the third query is one the
        // client is expected not to understand.
        Files.writeString(folder("srv").resolve("server.properties"), "server-port=" + Start.freePort()
                + "\nlogin-queries=bakumon:session,bakumon:device,bakumon:none\n");
        try (Start server = Start.server(dir.resolve("srv"))) {
            String token;
            try (Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
                server.await("Login query bakumon:session from Alice: false$");
                // The token is 64 hex digits; the greedy .*: strips everything up to the last ":
                // ".
                token = server.await("Login query bakumon:device from Alice: [0-9a-f]{64}$").replaceAll(".*: ", "");
                server.await("Login query bakumon:none from Alice: not understood$");
                // The client keeps the same token in its config folder.
                assertEquals(token, Start.read(dir.resolve("alice/config/bakumon-core-device.token")));
            }
            // Same folder for Alice, so she must answer with the stored token; Bob's new folder
            // must give a different one.
            try (Start alice = Start.client(dir.resolve("alice"), dir.resolve("srv"), "Alice");
                 Start bob = Start.client(folder("bob"), dir.resolve("srv"), "Bob")) {
                server.await("Login query bakumon:device from Alice: " + token + "$");
                assertNotEquals(token, server.await("Login query bakumon:device from Bob: ").replaceAll(".*: ", ""));
            }
        }
    }

    @Test
    void laterJoinerSeesTheDecoratedNameAndTheSkin() throws Exception {
        Path skins = folder("skins");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve("Notch.png").toFile());
        HttpServer skinServer = SkinServer.start(0, skins);
        String base = "http://127.0.0.1:" + skinServer.getAddress().getPort();
        // folder("srv/config") also creates srv; all three skin endpoints point at the local skin
        // server.
        Files.writeString(folder("srv/config").resolve("bakumon-core.json"), "{\"skins\": {\"enabled\": true, \"profileServer\": \""
                + base + "\", \"sessionServer\": \"" + base + "\", \"signServer\": \"" + base + "\"}}");
        Files.writeString(folder("srv/ftbranks").resolve("ranks.json"), "{\"admin\":{\"name\":\"Admin\",\"power\":100}}");
        Files.writeString(dir.resolve("srv/ftbranks/players.json"), "{\"Alice\":[\"admin\"]}");
        try (Start server = Start.server(dir.resolve("srv"));
             Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice");
             Start bob = Start.tracedClient(folder("bob"), dir.resolve("srv"), "Bob")) {
            // The staff badge glyph before Alice's name comes with the entry Bob is sent as he joins.
            bob.type("#hold tab").type("#tick").type("#hud").await("text .*: [\\uE000-\\uF8FF] Alice$");
            // With no skin set yet, Alice's entry carries an empty property list.
            bob.await("player list entry Alice: .* \\[\\]$");
            alice.type("/skin set Notch");
            // After /skin set, the entry is sent again with a textures property that has a value
            // and a signature.
            bob.await("player list entry Alice: .* \\[Property\\[name=textures, value=[A-Za-z0-9+/=]+, signature=");
            alice.type("/skin clear");
            // Clearing the skin sends the entry again with no properties.
            bob.await("player list entry Alice: .* \\[\\]$");
        } finally {
            // Stopped in finally so the skin server never outlives the test.
            skinServer.stop(0);
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }
}
