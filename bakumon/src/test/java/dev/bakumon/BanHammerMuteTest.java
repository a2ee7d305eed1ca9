/*
 * End-to-end mute tests that run server and client processes through Start, type commands and wait
 * for printed lines. The first test checks that a rank permission gates the command and that the
 * mute record is written. The second checks that a console mute silences voice.
 */
package dev.bakumon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BanHammer's mute command from the starts: allowed by the FTB rank node banhammer.mute (Alice's rank has it, Bob's
 * doesn't), written to banhammer-punishments.json, and read there by the core's mute check (on voice chat: the one
 * on commands is a mixin on the game's yarn-named methods, which the stand-ins don't have; MuteTest checks it).
 */
class BanHammerMuteTest {
    /**
     * Name-based UUID from "OfflinePlayer:" plus the name, so it matches the usercache entry and
     * the id the record is checked against.
     */
    private static final UUID CAROL = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));

    /**
     * A fresh folder for each test, so every server and client folder starts empty.
     */
    @TempDir
    Path dir;

    @Test
    void rankNodeAllowsTheMuteAndItIsWritten() throws IOException {
        Path server = Files.createDirectories(dir.resolve("srv/ftbranks"));
        // Only the mod rank grants the node; the member rank's permissions are empty.
        Files.writeString(server.resolve("ranks.json"), "{\"mod\":{\"name\":\"Mod\",\"power\":50,\"permissions\":{\"banhammer.mute\":true}},"
                + "\"member\":{\"name\":\"Member\",\"power\":10,\"permissions\":{}}}");
        Files.writeString(server.resolve("players.json"), "{\"Alice\":[\"mod\"],\"Bob\":[\"member\"]}");
        // Steps up to srv, the server's own folder, after writing the rank files below it.
        server = server.getParent();
        // Lets the command resolve Carol, who never joins in this test.
        Files.writeString(server.resolve("usercache.json"), "[{\"name\":\"Carol\",\"uuid\":\"" + CAROL + "\"}]");
        // Resources close in reverse order, so the clients quit before the server stops. The file
        // is read only after that.
        try (Start run = Start.badgesServer(server);
             Start alice = Start.badgesClient(Files.createDirectories(dir.resolve("alice")), server, "Alice");
             Start bob = Start.badgesClient(Files.createDirectories(dir.resolve("bob")), server, "Bob")) {
            // Bob goes first, so any record on disk can only have come from Alice's command.
            bob.type("/mute Carol 10m").await("\\[CHAT\\] Unknown command");
            alice.type("/mute Carol 10m").await("\\[CHAT\\] Muted Carol for 10m\\.");
        }
        JsonArray mutes = JsonParser.parseString(Start.read(server.resolve("banhammer-punishments.json"))).getAsJsonArray();
        // Exactly one record also shows that Bob's attempt wrote nothing.
        assertEquals(1, mutes.size());
        JsonObject mute = mutes.get(0).getAsJsonObject();
        assertEquals(CAROL.toString(), mute.get("player").getAsString());
        assertEquals("mute", mute.get("type").getAsString());
        // Expiry is about now plus 10m at command time. With a few seconds of shutdown, roughly
        // 9m55s would be left, which falls inside the 9 to 10 minute window.
        Duration left = Duration.between(Instant.now(), Instant.parse(mute.get("expires").getAsString()));
        assertTrue(left.compareTo(Duration.ofMinutes(9)) > 0 && left.compareTo(Duration.ofMinutes(10)) <= 0, left.toString());
    }

    @Test
    void coreMutesTheVoiceOfThePlayerTheCommandMuted() throws IOException {
        Path server = Files.createDirectories(dir.resolve("srv"));
        try (Start run = Start.server(server); Start carol = Start.client(Files.createDirectories(dir.resolve("carol")), server, "Carol")) {
            // A console line, so the command is typed without a slash.
            run.type("mute Carol 10m").await("Muted Carol for 10m\\.");
            carol.type("#talk").await("\\[ACTION BAR\\] You are muted until .*\\. Appeal with a ticket");
        }
    }
}
