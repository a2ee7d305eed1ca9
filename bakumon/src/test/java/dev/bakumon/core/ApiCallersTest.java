/*
 * Checks the core's public APIs by typing the api-callers mod's commands on the server console
 * while Alice's traced client is joined. Each console answer is checked, and where the API reaches
 * the client, the client's log is checked too. Before starting, the test writes a skin image for
 * the skin server and a custom badge image. It also writes a core config that points all three
 * skin endpoints at a local HTTP server; that server is stopped in finally whatever the outcome.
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
 * The core's public APIs as other server mods call them: the api-callers stand-in mod's console commands, with a
 * client joined, and the skin stand-in (one account, Notch) for the skin look-up.
 */
class ApiCallersTest {
    @TempDir
    Path dir;

    @Test
    void eachApiReachesItsFeatureAndUnknownsAreAnsweredFalse() throws Exception {
        Path skins = Files.createDirectories(dir.resolve("skins"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve("Notch.png").toFile());
        // The art a mod ships for its custom badge.
        Path art = Files.createDirectories(dir.resolve("srv/config/bakumon-core/custom-badges"));
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", art.resolve("moon.png").toFile());
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer skinServer = SkinServer.start(0, skins);
        String base = "http://127.0.0.1:" + skinServer.getAddress().getPort();
        Files.writeString(dir.resolve("srv/config/bakumon-core.json"), "{\"skins\": {\"enabled\": true, \"profileServer\": \""
                + base + "\", \"sessionServer\": \"" + base + "\", \"signServer\": \"" + base + "\"}}");
        // Alice's offline UUID, which the tab payload must list.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        String sound = "{\"type\":\"sound\",\"id\":\"minecraft:entity.player.levelup\"}";
        try (Start server = Start.server(dir.resolve("srv"));
             Start client = Start.tracedClient(Files.createDirectories(dir.resolve("alice")), dir.resolve("srv"), "Alice")) {
            // The .* lets other fields come between amount and player in the change event.
            server.type("api gems give Alice 5").await("BakuGemsApi change: \\{action=give, amount=5, .*player=Alice, total=5,");
            // Spending 3 of the 5 just given succeeds.
            server.type("api gems spend Alice 3").await("BakuGemsApi.spend: true$");
            server.type("api fx Alice " + sound).await("BakuFxApi.send: true$");
            client.await("\\[SOUND\\] minecraft:entity\\.player\\.levelup ");
            // An unknown player makes send answer false rather than fail.
            server.type("api fx Nobody " + sound).await("BakuFxApi.send: false$");
            server.type("api busy Nobody").await("Nobody busy: false$");
            server.type("api tab Alice 3");
            // queued=3 is the number passed to api tab, and the players list must hold only Alice.
            client.await("from server: TabExtrasPayload\\[.*title=Now Streaming, [^]]*players=\\[" + alice + "\\].*queued=3,");
            server.type("api badge Alice moon Full Moon").await("ensureCustomBadge: true, giveCustomBadge: true$");
            // Both calls refuse the id Bad-Id, so the listing below shows only moon.
            server.type("api badge Alice Bad-Id Bad").await("ensureCustomBadge: false, giveCustomBadge: false$");
            // The custom badge gets the id custom:moon and a glyph anywhere in the private-use
            // range.
            server.type("api badges Alice").await("BakuProfileApi.badges: \\[\\{id=custom:moon, label=Full Moon, glyph=[\\uE000-\\uF8FF], kind=custom}]");
            client.type("#hold tab");
            // Uses ClientJoinTest's polling because the tab list draws the badge only after the
            // server's data arrives.
            ClientJoinTest.awaitHudRow(client, ": [\\uE000-\\uF8FF] Alice$");
            server.type("api battle Alice true");
            client.await("Battle screen locked");
            // The skin answer must hold two base64 strings.
            server.type("api skin Notch").await("BakuSkinsApi.mojang Notch: \\[[A-Za-z0-9+/=]+, [A-Za-z0-9+/=]+]$");
        } finally {
            // Runs even when an await fails, so the HTTP server never outlives the test.
            skinServer.stop(0);
        }
    }
}
