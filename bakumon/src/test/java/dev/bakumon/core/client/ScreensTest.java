/*
 * Opens client screens from a client start that is joined to a server start. It reads the screens
 * back with screen, which polls printed screen lines until one matches a regex. Server console
 * commands change ownership, Rubies and operator status while a screen is open, and the test
 * expects the open screen to reflect those changes. Files that the screens save (worn cosmetics,
 * the emote cache, the emote wheel config) are checked on disk, some after the starts close.
 */
package dev.bakumon.core.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client screens (wardrobe, UI kit, emote wheel, mod check), driven from a client start joined to a server start. */
class ScreensTest {
    @TempDir
    Path dir;

    /** A server folder with one head cosmetic, Halo, on sale for 50 Rubies. */
    private Path serverWithHalo() throws IOException {
        Path server = Files.createDirectories(dir.resolve("server"));
        Path halo = Files.createDirectories(server.resolve("config/bakumon-core/cosmetics/halo"));
        Files.writeString(halo.resolve("cosmetic.json"), "{\"name\":\"Halo\",\"slot\":\"head\"}");
        Files.writeString(halo.resolve("model.geo.json"), "{\"minecraft:geometry\":[{\"bones\":[]}]}");
        // The shop file sits beside the cosmetic folders, at cosmetics/_shop.json, and lists
        // prices by folder id.
        Files.writeString(halo.resolve("../_shop.json"), "{\"items\":{\"halo\":{\"price\":50}}}");
        return server;
    }

    /** Prints the client's screen until one of its drawn lines matches, and returns that line; fails after 20 s. */
    private static String screen(Start client, String regex) throws InterruptedException {
        // Polls every 200 ms until a deadline taken from nanoTime; each pass prints the screen
        // once.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(200)) {
            // The unknown verb marks the end of one print, so a print without a match is told apart.
            String line = client.type("#screen").type("#sync").await(regex + "|Unknown verb #sync");
            if (!line.contains("Unknown verb #sync")) return line;
        }
        throw new AssertionError("The screen never showed " + regex);
    }

    @Test
    void wardrobeWearsOwnedItemsAndRefusesShortBuys() throws Exception {
        Path serverDir = serverWithHalo();
        try (Start server = Start.server(serverDir);
             Start client = Start.client(Files.createDirectories(dir.resolve("alice")), serverDir, "Alice")) {
            client.type("/cosmetics");
            // Each screen call waits for a single line, so the Head slot and the Halo entry are
            // checked one after the other.
            screen(client, ": Head$");
            screen(client, ": Halo$");
            // The grant comes from the server while the wardrobe stays open, and the open screen
            // must show the owned count.
            server.type("bakumon cosmetics grant Alice halo").await("Alice now owns halo\\.");
            screen(client, ": 1 owned$");
            client.type("#click 50 80");
            screen(client, ": WEARING$");
            // The worn choice is saved per slot in the world folder as soon as the click lands.
            assertTrue(Start.read(serverDir.resolve("world/bakumon-cosmetics-worn.json")).contains("\"head\":\"halo\""));

            // After the revoke, the same click no longer wears Halo and shows its 50-Ruby offer
            // instead.
            server.type("bakumon cosmetics revoke Alice halo").await("Alice no longer owns halo\\.");
            server.type("bakumon rubies give Alice 10").await("Alice now has 10 Rubies\\.");
            screen(client, ": 10$");
            client.type("#click 50 80");
            screen(client, ": 50 Rubies - click to try on$");
            // With 10 Rubies against a price of 50, the buy must be refused.
            client.type("#click 355 201");
            screen(client, ": Not enough Rubies$");
        }
    }

    @Test
    void uiDemoEchoesClicksAndEscapeCloses() throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve("server"));
        try (Start server = Start.server(serverDir);
             Start client = Start.client(Files.createDirectories(dir.resolve("alice")), serverDir, "Alice")) {
            // Alice is made an operator before she runs the demo command.
            server.type("op Alice").await("Made Alice a server operator");
            client.type("/bakumon ui demo");
            screen(client, ": Click anything: the server echoes it here\\.$");
            client.type("#click 158 67");
            screen(client, ": Action: tile:pass$");
            client.type("#key esc");
            // "== no screen" is how the print reads when no screen is open.
            screen(client, "^== no screen$");
        }
    }

    @Test
    void emoteWheelPlacesServerEmotesTheClientCached() throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve("server"));
        // The exact bytes are kept, since the client's cache file is named by their SHA-1 in hex.
        byte[] wave = "{\"name\":\"Wave\",\"uuid\":\"3f2a9c10-0000-4000-8000-000000000001\",\"emote\":{\"stopTick\":20}}".getBytes();
        Files.write(Files.createDirectories(serverDir.resolve("emotes")).resolve("wave.json"), wave);
        Path clientDir = Files.createDirectories(dir.resolve("alice"));
        Path cached = clientDir.resolve("bakumon-core/emote-cache")
                .resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(wave)) + ".json");
        try (Start server = Start.server(serverDir); Start client = Start.client(clientDir, serverDir, "Alice")) {
            client.type("/bakumon emotes wheel");
            screen(client, ": Page 1 / 10$");
            client.type("#click 360 197");
            screen(client, ": .*Undo$");
            client.type("#click 55 85");
            screen(client, ": On your wheel: page 1$");
        }
        // Both checks run after the starts close: the emote cached under its hash, and the wheel
        // placement written into the emotecraft config by uuid.
        assertTrue(Files.exists(cached));
        assertTrue(Start.read(clientDir.resolve("config/emotecraft.json")).contains("3f2a9c10-0000-4000-8000-000000000001"));
    }

    @Test
    void modCheckShowsDifferencesOrAMatch() throws Exception {
        Path serverDir = dir.resolve("server");
        Path manifest = Files.createDirectories(serverDir.resolve("config/bakumon-core")).resolve("client-mods.json");
        // A required mod the client lacks must be reported as one missing.
        Files.writeString(manifest, "{\"mods\":[{\"id\":\"fancymod\",\"name\":\"Fancy Mod\",\"version\":\"1.0\",\"required\":true}]}");
        try (Start server = Start.server(serverDir)) {
            try (Start alice = Start.client(Files.createDirectories(dir.resolve("alice")), serverDir, "Alice")) {
                alice.type("/bakumon modcheck");
                screen(alice, ": Your modpack differs from the server: 1 missing$");
                screen(alice, ": Fancy Mod$");
            }
            // The manifest is rewritten while the server stays up, and Bob's check must compare
            // against the new contents.
            Files.writeString(manifest, "{\"mods\":[{\"id\":\"geckolib\",\"version\":\"0.0.0-stub\",\"required\":true}]}");
            try (Start bob = Start.client(Files.createDirectories(dir.resolve("bob")), serverDir, "Bob")) {
                bob.type("/bakumon modcheck");
                screen(bob, ": Every pack mod matches the server\\.$");
            }
        }
    }

    @Test
    void pokemonStylesAreBoughtThroughTheWardrobeExtension() throws Exception {
        Path serverDir = serverWithHalo();
        // One style for pikachu priced at 5, and a party whose slot 0 holds a pikachu, so the
        // style applies.
        Files.writeString(serverDir.resolve("config/pokemon-styles.json"),
                "{\"styles\":[{\"id\":\"gold\",\"name\":\"Golden Coat\",\"species\":[\"pikachu\"],\"aspects\":[\"gold\"],\"price\":5}],"
                        + "\"party\":[{\"slot\":0,\"species\":\"pikachu\",\"name\":\"Sparky\"}]}");
        try (Start server = Start.server(serverDir);
             Start client = Start.client(Files.createDirectories(dir.resolve("alice")), serverDir, "Alice")) {
            server.type("bakumon rubies give Alice 10").await("Alice now has 10 Rubies\\.");
            client.type("/cosmetics");
            screen(client, ": Pok.mon$");
            client.type("#click 100 21");
            screen(client, ": Golden Coat$");
            client.type("#click 50 75");
            screen(client, ": Buy 5$");
            // Clicked twice at that point; the balances checked next show the price was taken only
            // once.
            client.type("#click 355 201").type("#click 355 201");
            // The wallet beside the button (10 before): the price taken through the wardrobe's Rubies.
            screen(client, "@337,177 \\d+x9: 5$");
            // The server's balance must agree with the wallet the wardrobe shows.
            server.type("bakumon rubies balance Alice").await("Alice: 5 Rubies");
        }
    }
}
