package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.bakumon.Start;
import dev.standin.skins.SkinServer;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Looks skins up through the stand-in profile, session and signing servers, started in-process on a free port
 * with one account (Notch) whose skin is a plain 64x64 PNG.
 */
class SkinServiceTest {

    @Test
    void looksUpAccountsAndLinks(@TempDir Path dir) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0xFF336699);
        ImageIO.write(image, "png", dir.resolve("Notch.png").toFile());
        HttpServer server = SkinServer.start(0, dir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        BakumonCoreMod.config = new CoreConfig();
        BakumonCoreMod.config.skins.profileServer = base;
        BakumonCoreMod.config.skins.sessionServer = base;
        BakumonCoreMod.config.skins.signServer = base;
        try {
            SkinService.Skin notch = SkinService.mojang("Notch", false).join();
            assertTrue(decode(notch).contains("\"profileName\":\"Notch\""));
            assertNotNull(notch.signature());

            assertNull(SkinService.mojang("Nobody", true).join());
            CompletionException unknown = assertThrows(CompletionException.class,
                    () -> SkinService.mojang("Nobody", false).join());
            assertInstanceOf(SkinService.SkinException.class, unknown.getCause());
            assertEquals("there's no Minecraft account called Nobody.", unknown.getCause().getMessage());

            SkinService.Skin linked = SkinService.url(base + "/skins/Notch.png", "slim", false).join();
            assertTrue(decode(linked).contains(base + "/skins/Notch.png"));
            assertTrue(decode(linked).contains("\"model\":\"slim\""));
        } finally {
            BakumonCoreMod.config = null;
            server.stop(0);
        }
    }

    @Test
    void consoleSetsSkinsThatSurviveARestart(@TempDir Path dir) throws Exception {
        Path skins = Files.createDirectories(dir.resolve("skins"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve("Notch.png").toFile());
        HttpServer skinServer = SkinServer.start(0, skins);
        String base = "http://127.0.0.1:" + skinServer.getAddress().getPort();
        Path run = Files.createDirectories(dir.resolve("server/config"));
        Files.writeString(run.resolve("bakumon-core.json"), "{\"skins\": {\"enabled\": true, \"profileServer\": \"" + base
                + "\", \"sessionServer\": \"" + base + "\", \"signServer\": \"" + base + "\"}}");
        Files.writeString(dir.resolve("server/usercache.json"), "[{\"name\":\"Steve\",\"uuid\":\"8667ba71-b85a-4004-af54-457a9734eed7\"}]");
        try {
            try (Start server = Start.server(dir.resolve("server"))) {
                server.type("bakumon skin player Steve mojang Nobody").await("there's no Minecraft account called Nobody\\.");
                server.type("bakumon skin player Steve url " + base + "/skins/Notch.png").await("Steve's skin is set from that link");
                server.type("bakumon skin player Steve clear").await("Steve's skin is back to the default\\.");
                server.type("bakumon skin player Steve mojang Notch").await("Steve's skin is now Notch's Minecraft skin\\.");
            }
            try (Start server = Start.server(dir.resolve("server"))) {
                server.type("bakumon skin info Steve").await("Steve's skin: Notch's Minecraft skin, slim arms\\.");
            }
        } finally {
            skinServer.stop(0);
        }
    }

    private static String decode(SkinService.Skin skin) {
        return new String(Base64.getDecoder().decode(skin.value()), StandardCharsets.UTF_8);
    }
}
