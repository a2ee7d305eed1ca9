/*
 * Joins clients to a server run and inspects what they draw and log: HUD rows, chat, resource pack
 * reloads, payloads and chat suggestions. Client-drawn state is read through hudRow, which asks
 * for a HUD and screen dump and returns the first matching line. awaitHudRow repeats it up to 40
 * times at 250 ms because HUD data arrives on the server's cadence, and awaitBusy polls the
 * console's api busy command the same way. Each test writes its own config, rank files or packs
 * into its temp folder before starting the server.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.bakumon.Start;
import dev.standin.packs.PackServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client start joined to the server start: the HUD, effects, packs and nickname completion it gets. */
class ClientJoinTest {
    @TempDir
    Path dir;

    @Test
    void sideHudHideStopsTheHudAndSbAnswersLocally() throws Exception {
        try (Start server = Start.server(folder("srv")); Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
            // Waiting for the row first means the later null result comes from the hide, not from
            // a HUD that had not arrived yet.
            awaitHudRow(alice, ": Alice$");
            alice.type("/bakumon sidehud hide").await("\\[CHAT\\] Side HUD hidden\\. /bakumon sidehud show brings it back\\.$");
            // The server sends the HUD every 2 s; a payload after the hide would draw it again.
            Thread.sleep(3000);
            // null means the dump reached its end marker without a matching line.
            assertNull(hudRow(alice, ": Alice$"));
            alice.type("/sb").await("\\[CHAT\\] Scoreboard hidden\\. Type /sb to show it again\\.");
        }
    }

    @Test
    void consoleGemsReachTheSideHud() throws Exception {
        try (Start server = Start.server(folder("srv")); Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
            // The reply reports both the new and the old balance.
            server.type("bakumon gems give Alice 5").await("Alice now has 5 BakuGems \\(was 0\\)\\.");
            // The row must end with the new total 5 and hold a 0 earlier on the same row.
            awaitHudRow(alice, ": 0 .* 5$");
        }
    }

    @Test
    void bannerIsShownAndMissingTemplateRefused() throws Exception {
        try (Start server = Start.server(folder("srv")); Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
            // A padded row's text wraps at the row's inner width, and the row is as tall as those lines.
            server.type("bakumon fx send Alice {\"type\":\"banner\",\"doc\":{\"size\":[200,120],\"root\":{\"type\":\"column\",\"children\":["
                    + "{\"type\":\"row\",\"pad\":[0,40],\"children\":[{\"type\":\"text\",\"text\":\"Hello {player} one two three four five six seven eight\"}]},"
                    + "{\"type\":\"text\",\"text\":\"Below\"}]}}}").await("Sent 1 effect\\(s\\) to 1 player\\(s\\)\\.");
            // {player} in the banner text is filled with the receiving player's name.
            awaitHudRow(alice, ": Hello Alice");
            // rows gives [top, bottom] for a drawn line, for the last wrapped line of the padded
            // row and for the text below it.
            int[] last = rows(hudRow(alice, ": seven eight$")), below = rows(hudRow(alice, ": Below$"));
            // The padded row's last line must end at or above the point where Below starts, so the
            // row is tall enough for all its wrapped lines.
            assertTrue(last[1] <= below[0], "the row ends at " + last[1] + ", Below starts at " + below[0]);
            // An unknown template name is refused with the file name and folder it looked for.
            server.type("bakumon fx play Alice nope").await("No fx template nope\\.json in config/bakumon-core/fx\\.");
        }
    }

    @Test
    void badgePackIsWrittenAndEnabled() throws IOException {
        // folder("srv") creates the server folder; resourcepack is made inside it for the badge
        // pack.
        Files.createDirectories(folder("srv").resolve("resourcepack"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("srv/resourcepack/badges.zip")))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":34,\"description\":\"Badges\"}}".getBytes(StandardCharsets.UTF_8));
        }
        try (Start server = Start.server(dir.resolve("srv")); Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
            // The client must reload with the pack installed as bakumon-badges- plus 12 hex
            // characters and .zip.
            String reload = alice.await("Reloading ResourceManager: .*file/bakumon-badges-[0-9a-f]{12}\\.zip$");
            // Everything up to file/ is stripped to get that file name, which must exist in the
            // client's resourcepacks folder.
            assertTrue(Files.isRegularFile(dir.resolve("alice/resourcepacks").resolve(reload.replaceAll(".*file/", ""))));
        }
    }

    @Test
    void remotePacksAreHashedCachedAndInstalled() throws IOException {
        Path packs = folder("packs");
        // Two packs with different descriptions, so their contents and hashes differ.
        for (String name : new String[] {"tcg", "extra"}) {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(packs.resolve(name + ".zip")))) {
                zip.putNextEntry(new ZipEntry("pack.mcmeta"));
                zip.write(("{\"pack\":{\"pack_format\":34,\"description\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Serves the packs folder over HTTP on a free port.
        HttpServer host = PackServer.start(0, packs);
        String url = "http://127.0.0.1:" + host.getAddress().getPort();
        Files.createDirectories(folder("srv").resolve("config"));
        Files.writeString(dir.resolve("srv/config/bakumon-core.json"), "{\"remotePacks\":[{\"name\":\"bakumon-tcg\",\"url\":\""
                + url + "/tcg.zip\"},{\"name\":\"extra\",\"url\":\"" + url + "/extra.zip\"}]}");
        try (Start server = Start.server(dir.resolve("srv"))) {
            // The server logs a 40-hex-digit SHA-1 for each remote pack under its configured name.
            server.await("Remote pack bakumon-tcg has SHA-1 [0-9a-f]{40}\\.");
            server.await("Remote pack extra has SHA-1 [0-9a-f]{40}\\.");
            try (Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
                alice.await("\\[CHAT\\] Bakumon packs updated: .*bakumon-tcg");
            }
        } finally {
            // Stopped in finally so the pack server never outlives the test.
            host.stop(0);
        }
        // The cache file is read after the server has closed; it must record both pack URLs.
        String cache = Start.read(dir.resolve("srv/config/bakumon-core-packcache.json"));
        assertTrue(cache.contains(url + "/tcg.zip") && cache.contains(url + "/extra.zip"), cache);
    }

    @Test
    void otherClientGetsMetaAndTabExtrasOfBoth() throws IOException {
        Files.createDirectories(folder("srv").resolve("ftbranks"));
        Files.writeString(dir.resolve("srv/ftbranks/ranks.json"), "{\"mods\":{\"name\":\"Mods\",\"power\":50}}");
        // Both players get the mods rank; Bob's payloads must then describe both of them.
        Files.writeString(dir.resolve("srv/ftbranks/players.json"), "{\"Alice\":[\"mods\"],\"Bob\":[\"mods\"]}");
        try (Start server = Start.server(dir.resolve("srv"));
             Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice");
             Start bob = Start.tracedClient(folder("bob"), dir.resolve("srv"), "Bob")) {
            // The alternation accepts the two names in either order.
            bob.await("from server: PlayerMetaPayload\\[players=\\[.*name=Alice, .*name=Bob, |"
                    + "from server: PlayerMetaPayload\\[players=\\[.*name=Bob, .*name=Alice, ");
            // [-0-9a-f]{36} matches a UUID string, and the Online Staff panel must list exactly
            // two.
            bob.await("from server: TabExtrasPayload\\[panels=\\[Panel\\[corner=top-left, title=Online Staff, [^]]*players=\\[[-0-9a-f]{36}, [-0-9a-f]{36}\\]");
        }
    }

    @Test
    void tabListShowsTheDecoratedName() throws Exception {
        Files.createDirectories(folder("srv").resolve("ftbranks"));
        Files.writeString(dir.resolve("srv/ftbranks/ranks.json"), "{\"admin\":{\"name\":\"Admin\",\"power\":100}}");
        Files.writeString(dir.resolve("srv/ftbranks/players.json"), "{\"Alice\":[\"admin\"]}");
        try (Start server = Start.server(dir.resolve("srv")); Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
            // Holding tab keeps the tab list drawn while awaitHudRow dumps the HUD.
            alice.type("#hold tab");
            // The staff badge glyph before the name comes from the server's list name.
            awaitHudRow(alice, ": [\\uE000-\\uF8FF] Alice$");
        }
    }

    @Test
    void busyWhileAScreenIsOpenAndNotAfterLeaving() throws Exception {
        try (Start server = Start.server(folder("srv"))) {
            try (Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
                // The server reports the busy flag as false as soon as Alice joins.
                server.await("Alice busy: false \\(joined\\)");
                server.type("op Alice").await("Made Alice a server operator");
                alice.type("/bakumon ui demo");
                // Opening the demo screen must flip the flag to true, closing it with esc must
                // flip it back, and reopening must set it again.
                awaitBusy(server, true);
                alice.type("#key esc");
                awaitBusy(server, false);
                alice.type("/bakumon ui demo");
                awaitBusy(server, true);
            }
            // Left with the screen open: back again, the flag of the earlier visit is gone before the client reports.
            server.await("Alice left the game");
            // A new client folder joins as Alice again; the server must report false at once, not
            // the true left from the screen still open at the earlier leave.
            try (Start alice = Start.client(folder("alice2"), dir.resolve("srv"), "Alice")) {
                server.await("Alice busy: false \\(joined\\)");
            }
        }
    }

    @Test
    void nicknameIsOfferedToOtherClients() throws IOException {
        try (Start server = Start.server(folder("srv"));
             Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice");
             Start carol = Start.client(folder("carol"), dir.resolve("srv"), "Carol")) {
            server.type("bakumon nick Alice Bob").await("Set the nickname of Alice to Bob\\.");
            // Carol's chat suggestions must offer Alice's nickname as @Bob.
            carol.await("\\[CHAT SUGGESTIONS\\] \\[@Bob\\]");
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }

    /** The first line the HUD draws (#hud) that matches, or null when none does. */
    private static String hudRow(Start client, String row) {
        // The "== no screen" line from the screen dump serves as the end marker of this dump.
        client.type("#hud").type("#screen");
        // The alternation returns either the first matching HUD line or the end marker, whichever
        // comes first.
        String line = client.await(row + "|== no screen");
        if (line.endsWith("== no screen")) return null;
        // On a match, reads on to the marker so the next call does not search what is left of this
        // dump.
        client.await("== no screen");
        return line;
    }

    /** The top and bottom of a drawn line ("text @x,y WxH: ..."). */
    private static int[] rows(String line) {
        // "text @10,54 120x9: Hi" reduces to "54 9", which gives [54, 63].
        String[] parts = line.replaceAll(".*@\\d+,(\\d+) \\d+x(\\d+):.*", "$1 $2").split(" ");
        // The bottom is the top plus the height.
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[0]) + Integer.parseInt(parts[1])};
    }

    /** Asks the api-callers stand-in mod (BakuFxApi.busy) about Alice until it answers {@code busy}. */
    private static void awaitBusy(Start server, boolean busy) throws InterruptedException {
        // 40 tries at 250 ms give the flag about 10 s to change.
        for (int tries = 0; tries < 40; tries++) {
            // The console line ends in ": true" or ": false", and endsWith compares it with the
            // wanted answer.
            if (server.type("api busy Alice").await("Alice busy: (true|false)$").endsWith(": " + busy)) return;
            Thread.sleep(250);
        }
        throw new AssertionError("BakuFxApi.busy never answered " + busy);
    }

    /** Asks for the HUD until a drawn line matches (payloads come on the server's cadence). */
    static String awaitHudRow(Start client, String row) throws InterruptedException {
        // Up to 40 tries at 250 ms, about 10 s, before failing with the pattern in the message.
        for (int tries = 0; tries < 40; tries++) {
            String line = hudRow(client, row);
            if (line != null) return line;
            Thread.sleep(250);
        }
        throw new AssertionError("The HUD never drew a line matching " + row);
    }
}
