package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.bakumon.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server start does at a join: the login queries the client answers. */
class LoginQueryAndPlayerListTest {
    @TempDir
    Path dir;

    @Test
    void clientAnswersTheLoginQueries() throws IOException {
        Files.writeString(folder("srv").resolve("server.properties"), "server-port=" + Start.freePort()
                + "\nlogin-queries=bakumon:session,bakumon:device,bakumon:none\n");
        try (Start server = Start.server(dir.resolve("srv"))) {
            String token;
            try (Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
                server.await("Login query bakumon:session from Alice: false$");
                token = server.await("Login query bakumon:device from Alice: [0-9a-f]{64}$").replaceAll(".*: ", "");
                server.await("Login query bakumon:none from Alice: not understood$");
                assertEquals(token, Start.read(dir.resolve("alice/config/bakumon-core-device.token")));
            }
            try (Start alice = Start.client(dir.resolve("alice"), dir.resolve("srv"), "Alice");
                 Start bob = Start.client(folder("bob"), dir.resolve("srv"), "Bob")) {
                server.await("Login query bakumon:device from Alice: " + token + "$");
                assertNotEquals(token, server.await("Login query bakumon:device from Bob: ").replaceAll(".*: ", ""));
            }
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }
}
