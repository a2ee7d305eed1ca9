/*
 * Runs a server start and client starts to check two guards on what players do through other mods.
 * Emotes must be known to the server, put the player on the bakumon_emoting team while they play
 * and are stopped when refused. Voice from a player muted in banhammer-punishments.json reaches
 * nobody until the mute's expiry passes. Each test writes its files into the temporary folder
 * before the starts, and try-with-resources closes every start even when an await fails. Each
 * await blocks until a matching line shows, so the order of type and await calls is the order the
 * test expects things to happen in.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What players start in other mods, from the client start: playing an emote, talking on voice chat. */
class PlayerActionsJobTest {
    @TempDir
    Path dir;

    @Test
    void clientEmotesAreGuarded() throws Exception {
        // Both sides get Wave and Dance. Dance's file name carries a dotted prefix that Wave's
        // lacks, and Dance is the one later refused as part of an unowned pack.
        for (String side : new String[] {"srv", "alice"}) {
            emote(side, "wave.json", "00000000-0000-0000-0000-000000000001", "Wave");
            emote(side, "pack.da_emotes.dance.json", "00000000-0000-0000-0000-000000000002", "Dance");
        }
        // Flip exists only in Alice's folder, so the server doesn't know it and stops it, logging
        // its name and uuid.
        emote("alice", "flip.json", "00000000-0000-0000-0000-000000000003", "Flip");
        try (Start server = Start.server(dir.resolve("srv")); Start alice = Start.client(dir.resolve("alice"), dir.resolve("srv"), "Alice")) {
            // The chat line after each emote reaches the server once the emote has.
            alice.type("#emote Wave").await("\\[EMOTE\\] playing Wave");
            alice.type("w");
            server.await("<Alice> w");
            // The $ anchors the member list, so Alice must be the team's only member.
            server.type("team list bakumon_emoting").await("Team \\[bakumon_emoting\\] has 1 member\\(s\\): Alice$");
            alice.type("#emote stop").type("s");
            server.await("<Alice> s");
            server.type("team list bakumon_emoting").await("There are no members on team \\[bakumon_emoting\\]");
            // The server's /emote plays it on her client too, and its stop ends it there.
            alice.type("/emote Wave").await("\\[EMOTE\\] playing Wave");
            server.type("team list bakumon_emoting").await("Team \\[bakumon_emoting\\] has 1 member\\(s\\): Alice$");
            alice.type("/emote stop").await("\\[EMOTE\\] Wave stopped by the server");
            Thread.sleep(1100); // the once-a-second check lets go of an ended emote
            server.type("team list bakumon_emoting").await("There are no members on team \\[bakumon_emoting\\]");
            // Dance is refused twice over: the action bar says why, and the emote is then stopped
            // on her client.
            alice.type("#emote Dance").await("\\[ACTION BAR\\] That emote is part of an emote pack you don't own yet");
            alice.await("\\[EMOTE\\] Dance stopped by the server");
            alice.type("#emote Flip").await("\\[ACTION BAR\\] That emote isn't available on this server");
            server.await("Stopped unapproved emote Flip \\(00000000-0000-0000-0000-000000000003\\) from Alice\\.");
        }
    }

    @Test
    void mutedVoiceReachesNobodyUntilTheMuteEnds() throws Exception {
        // The mute file is written only after the starts are up, so the server has to read it
        // while it is running.
        Path srv = Files.createDirectories(dir.resolve("srv"));
        try (Start server = Start.server(srv);
             Start alice = Start.client(Files.createDirectories(dir.resolve("alice")), srv, "Alice");
             Start bob = Start.client(Files.createDirectories(dir.resolve("bob")), srv, "Bob")) {
            // This is the name-based uuid an offline player called Bob gets, so the mute entry
            // names his account.
            UUID bobId = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
            // The mute lasts ten seconds from now and is written in Instant's ISO-8601 form.
            Instant expires = Instant.now().plusSeconds(10);
            Files.writeString(srv.resolve("banhammer-punishments.json"),
                    "[{\"player\":\"" + bobId + "\",\"type\":\"mute\",\"expires\":\"" + expires + "\"}]");
            // Alice is not muted, so Bob hearing her first shows that voice works before the mute
            // comes into play.
            alice.type("#talk");
            bob.await("\\[VOICE\\] Alice$");
            // The command's answer comes back after both talks were handled.
            bob.type("#talk").type("#talk").type("/bakumon gems");
            bob.await("\\[ACTION BAR\\] You are muted until ");
            // Bob talked twice, but only one muted notice may show. The await takes either another
            // action bar or the command's chat answer, and it must get the chat line.
            assertTrue(bob.await("\\[ACTION BAR\\]|\\[CHAT\\] You have 0 BakuGems").contains("[CHAT]"), "a second voice notice");
            alice.type("hi");
            // If Bob's muted talk had gone through, Alice would see his voice line before her own
            // chat echo.
            assertTrue(alice.await("\\[VOICE\\] Bob|<Alice> hi").contains("<Alice> hi"), "a muted voice went through");
            // Sleeps until the expiry plus 200 ms. Math.max keeps a negative wait from reaching
            // Thread.sleep if the expiry has already passed.
            Thread.sleep(Math.max(0, Duration.between(Instant.now(), expires).toMillis()) + 200);
            bob.type("#talk");
            alice.await("\\[VOICE\\] Bob$");
        }
    }

    private void emote(String side, String file, String uuid, String name) throws IOException {
        // Each emote is a small JSON with uuid, name and a looping 40-tick body. The emotes folder
        // is created for each side as needed.
        Files.writeString(Files.createDirectories(dir.resolve(side).resolve("emotes")).resolve(file),
                "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\",\"emote\":{\"stopTick\":40,\"isLoop\":\"true\"}}");
    }
}
