/*
 * Drives the skin console commands against a local HTTP server that answers profile, session and
 * signing requests and serves skins from a folder of PNGs. The config points all three servers at
 * that one base URL. The first start refuses an unknown account, then sets and clears skins for a
 * cached offline player. The second start checks that the last skin survived the restart and is
 * worn when that player joins with a client. The HTTP server is stopped in finally, whatever the
 * starts do.
 */
package dev.bakumon.core;

import com.sun.net.httpserver.HttpServer;

import dev.bakumon.Start;
import dev.standin.skins.SkinServer;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sets skins from the server console through the stand-in profile, session and signing servers, started in-process on
 * a free port with one account (Notch) whose skin is a plain 64x64 PNG.
 */
class SkinServiceTest {

    @Test
    void consoleSetsSkinsThatSurviveARestartAndAreWornOnJoin(@TempDir Path dir) throws Exception {
        Path skins = Files.createDirectories(dir.resolve("skins"));
        // A blank 64x64 ARGB image is enough for a skin, and its file name is the account name
        // that gets looked up.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve("Notch.png").toFile());
        // Port 0 binds a free port, which is read back from the bound address to build the base
        // URL.
        HttpServer skinServer = SkinServer.start(0, skins);
        String base = "http://127.0.0.1:" + skinServer.getAddress().getPort();
        Path run = Files.createDirectories(dir.resolve("server/config"));
        Files.writeString(run.resolve("bakumon-core.json"), "{\"skins\": {\"enabled\": true, \"profileServer\": \"" + base
                + "\", \"sessionServer\": \"" + base + "\", \"signServer\": \"" + base + "\"}}");
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // The usercache entry lets console commands find Steve by name before he joins.
        Files.writeString(dir.resolve("server/usercache.json"), "[{\"name\":\"Steve\",\"uuid\":\"" + steve + "\"}]");
        try {
            try (Start server = Start.server(dir.resolve("server"))) {
                // An account name the skin server doesn't know is refused with a message.
                server.type("bakumon skin player Steve mojang Nobody").await("there's no Minecraft account called Nobody\\.");
                server.type("bakumon skin player Steve url " + base + "/skins/Notch.png").await("Steve's skin is set from that link");
                server.type("bakumon skin player Steve clear").await("Steve's skin is back to the default\\.");
                server.type("bakumon skin info Steve").await("Steve's skin: the default\\.");
                // This command runs last, so this skin is the one the second start must report.
                server.type("bakumon skin player Steve mojang Notch").await("Steve's skin is now Notch's Minecraft skin\\.");
            }
            try (Start server = Start.server(dir.resolve("server"));
                 Start client = Start.client(Files.createDirectories(dir.resolve("steve")), dir.resolve("server"), "Steve")) {
                // After the restart the stored skin is reported along with its arm model.
                server.type("bakumon skin info Steve").await("Steve's skin: Notch's Minecraft skin, slim arms\\.");
                // The tab list draws Steve's head from the skin his profile carried when he joined.
                client.type("#hold tab");
                // The client's texture id is the name-based uuid of the skin URL, so the expected
                // row is built the same way from base.
                ClientJoinTest.awaitHudRow(client, ": minecraft:skins/"
                        + UUID.nameUUIDFromBytes((base + "/skins/Notch.png").getBytes(StandardCharsets.UTF_8)) + "$");
            }
        } finally {
            // Stopped in finally so the port is freed even when an await fails.
            skinServer.stop(0);
        }
    }
}
