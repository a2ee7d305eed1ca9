/*
 * Checks the bakumon console commands together with how the core config, badges and gems are kept
 * on disk. Each test prepares files in the temporary folder, types commands into a server start
 * and awaits the replies. Where a file is asserted, it is read after the try block has closed the
 * start.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's console commands, typed on the server start. */
class ServerCommandsTest {
    @TempDir
    Path dir;

    @Test
    void tabToggleIsSaved() throws IOException {
        try (Start server = Start.server(dir)) {
            server.type("bakumon tab status").await("Tab indicators: TPS on, MSPT on, RAM on\\.");
            server.type("bakumon tab toggle ram").await("RAM in the tab list is now off\\.");
        }
        // Read after the start closes, so the toggled setting is checked as saved.
        assertTrue(Start.read(dir.resolve("config/bakumon-core.json")).contains("\"showRam\": false"));
    }

    @Test
    void nullBadgeMapsGetTheBuiltInBadgesAndKeepTheOtherSettings() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // teamBadges is null and the tab section lists only showRam. The check expects showRam to
        // stay false, the other indicators to default to on, and the badge list to be filled with
        // built-in badges.
        Files.writeString(dir.resolve("config/bakumon-core.json"), "{\"teamBadges\": null, \"tab\": {\"showRam\": false}}");
        try (Start server = Start.server(dir)) {
            server.type("bakumon tab status").await("Tab indicators: TPS on, MSPT on, RAM off\\.");
            server.type("bakumon badge list").await("Registered team badges: .*roscenthal");
        }
    }

    @Test
    void aConfigWithASyntaxErrorIsKeptOnDisk() throws IOException {
        // The closing brace is missing, so the file doesn't parse. The server runs on defaults
        // (RAM on), and neither startup nor a reload may overwrite the file.
        String broken = "{\"tab\": {\"showRam\": false}";
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/bakumon-core.json"), broken);
        try (Start server = Start.server(dir)) {
            server.type("bakumon tab status").await("Tab indicators: TPS on, MSPT on, RAM on\\.");
            server.type("bakumon badge reload").await("Bakumon Core configuration reloaded\\.");
        }
        assertEquals(broken, Start.read(dir.resolve("config/bakumon-core.json")));
    }

    @Test
    void customBadgesAreCreatedAndBadIdsRefused() throws IOException {
        try (Start server = Start.server(dir)) {
            server.type("bakumon badge list").await("Registered team badges: ");
            server.type("bakumon badge custom create star Shiny Star").await("Created custom badge star \\(\"Shiny Star\"\\)");
            // The uppercase letters and the hyphen break the id rule the reply states.
            server.type("bakumon badge custom create Bad-Id Bad").await("Badge ids are 1-32 lowercase letters, digits or _\\.");
        }
        // Custom badges are saved under the world folder, not in config.
        assertTrue(Start.read(dir.resolve("world/bakumon-badges/badges.json")).contains("\"label\": \"Shiny Star\""));
    }

    @Test
    void gemsOfACachedPlayerSurviveARestart() throws IOException {
        // The usercache entry lets commands resolve Steve by name without him ever joining.
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Steve\",\"uuid\":\"8667ba71-b85a-4004-af54-457a9734eed7\"}]");
        try (Start server = Start.server(dir)) {
            server.type("bakumon gems give Steve 5").await("Steve now has 5 BakuGems \\(was 0\\)\\.");
        }
        // The first start must write the gems to world data; the second start then reads them
        // back.
        assertTrue(Files.exists(dir.resolve("world/data/bakumon_gems.dat")));
        try (Start server = Start.server(dir)) {
            server.type("bakumon gems balance Steve").await("Steve has 5 BakuGems");
        }
    }
}
