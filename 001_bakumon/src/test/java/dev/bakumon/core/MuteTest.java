package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A BanHammer mute (banhammer-punishments.json) on the commands of players joined from client starts. */
class MuteTest {
    @TempDir
    Path dir;

    @Test
    void mutedPlayersCommandsAreRefusedAndOthersRun() throws IOException {
        Path srv = Files.createDirectories(dir.resolve("srv"));
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Files.writeString(srv.resolve("banhammer-punishments.json"),
                "[{\"player\":\"" + alice + "\",\"type\":\"mute\",\"expires\":\"2999-01-01T12:00:00Z\"}]");
        try (Start server = Start.server(srv);
             Start aliceClient = Start.client(Files.createDirectories(dir.resolve("alice")), srv, "Alice");
             Start bob = Start.client(Files.createDirectories(dir.resolve("bob")), srv, "Bob")) {
            aliceClient.type("/bakumon gems").await("\\[CHAT\\] You are muted until 2999-01-0[12] \\d\\d:\\d\\d\\. Appeal");
            // Login stays usable while muted; the console logs only the commands that run, so the first is this one.
            aliceClient.type("/Login abc");
            assertTrue(server.await("Alice issued server command: ").endsWith("/Login abc"));
            bob.type("/bakumon gems").await("\\[CHAT\\] You have 0 BakuGems\\.");
        }
    }
}
