/*
 * Runs servers and clients to check the work the core hands on to LuckPerms commands and to Amecs.
 * The first test makes changes in one server run, restarts on the same folder and checks that they
 * still hold, then undoes them. The second compares the key-modifier file written into a client
 * folder with the copy bundled as a resource.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs handed on to the LuckPerms stand-in (lp commands) and to Amecs (the default key combos file). */
class LuckPermsAmecsTest {
    /**
     * File name of the Amecs key combos, in the client's folder and under the bundled defaults.
     */
    private static final String KEYS = "options.amecs.key_modifiers.txt";

    @TempDir
    Path dir;

    @Test
    void lpNodesOutrankRanksAndOutliveARestart() throws IOException {
        Path srv = folder("srv");
        Files.createDirectories(srv.resolve("ftbranks"));
        // The donor rank grants bakumon.nick.self, so Alice could set a nickname if nothing
        // overrode it.
        Files.writeString(srv.resolve("ftbranks/ranks.json"),
                "{\"donor\":{\"name\":\"Donor\",\"power\":10,\"permissions\":{\"bakumon.nick.self\":true}}}");
        Files.writeString(srv.resolve("ftbranks/players.json"), "{\"Alice\":[\"donor\"]}");
        // The usercache maps the name Alice to her offline UUID, so console commands can reach her
        // without her being online.
        Files.writeString(srv.resolve("usercache.json"), "[{\"name\":\"Alice\",\"uuid\":\""
                + UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)) + "\"}]");
        Files.createDirectories(srv.resolve("emotes"));
        // An emote file named for the da_emotes pack, holding the Wave emote.
        Files.writeString(srv.resolve("emotes/pack.da_emotes.Wave.json"),
                "{\"name\":\"Wave\",\"uuid\":\"0b6c7a52-4f3e-4a43-9d0e-3f0a8f7b2c11\",\"emote\":{\"stopTick\":20}}");
        try (Start server = Start.server(srv)) {
            // Revokes nickname access and gives the pack while Alice is offline; the second run
            // shows that both held across the restart.
            server.type("bakumon nick Alice revoke").await("Removed Alice's nickname and nickname access\\.");
            server.type("bakumon emotes give Alice da_emotes").await("Gave the da_emotes emote pack to Alice\\.");
        }
        try (Start server = Start.server(srv); Start alice = Start.client(folder("alice"), srv, "Alice")) {
            // Refused despite the donor rank, so the revoke outranks the rank's permission.
            alice.type("/bakumon nick set Ally").await("\\[CHAT\\] You don't have /bakumon nick yet");
            alice.type("/emote Wave").type("/emote Nope");
            // Both commands are typed together, and the first reply must be the unknown-emote one,
            // so /emote Wave drew no "don't own yet" refusal while the pack was given.
            assertTrue(alice.await("don't own yet|No emote called 'Nope'").contains("No emote called"));
            server.type("bakumon nick Alice restore").await("Nickname access restored for Alice");
            server.type("bakumon emotes take Alice da_emotes").await("Took the da_emotes emote pack from Alice\\.");
            // After the restore and take, the results reverse: the nickname is set and Wave is
            // refused as unowned.
            alice.type("/bakumon nick set Ally").await("\\[CHAT\\] Set the nickname of Alice to Ally\\.");
            alice.type("/emote Wave").await("\\[CHAT\\] That emote is in an emote pack you don't own yet\\.");
        }
    }

    @Test
    void amecsDefaultsAreWrittenOnceAndOnlyWithAmecs() throws IOException {
        String defaults;
        // The bundled defaults that a client should write into its folder.
        try (InputStream in = getClass().getResourceAsStream("/assets/bakumon-core/defaults/" + KEYS)) {
            defaults = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path srv = folder("srv");
        try (Start server = Start.server(srv)) {
            try (Start alice = Start.client(folder("alice"), srv, "Alice"); Start bob = Start.client(folder("bob"), srv, "Bob", "amecs")) {
                // Alice's client gets a copy of the defaults, while Bob's, started with the extra
                // "amecs" argument, gets none.
                assertEquals(defaults, Start.read(dir.resolve("alice").resolve(KEYS)));
                assertFalse(Files.exists(dir.resolve("bob").resolve(KEYS)));
            }
            // The file is edited between runs; the next join must leave the edit in place, so the
            // defaults are written only once.
            Files.writeString(dir.resolve("alice").resolve(KEYS), "edited\n");
            try (Start alice = Start.client(dir.resolve("alice"), srv, "Alice")) {
                assertEquals("edited\n", Start.read(dir.resolve("alice").resolve(KEYS)));
            }
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }
}
