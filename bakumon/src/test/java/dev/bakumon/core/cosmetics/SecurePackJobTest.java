/*
 * Starts a server and a client through Start in a temporary folder to test the sealed cosmetics
 * pack end to end. The first test builds one cosmetic bundle and joins as Alice twice, checking
 * that the second join leaves the cached pack file untouched. It then opens that cache by hand
 * with the server's secret and gives the extracted texture to the trace command, expecting Alice's
 * name back. The second test writes a secret that is too short and expects the trace command to
 * refuse it on both tries.
 */
package dev.bakumon.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bakumon.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sealed cosmetics pack between the server and client starts: sent and opened on join, opened from the cache
 * on a rejoin, and traced back to its player from a leaked texture.
 */
class SecurePackJobTest {
    @TempDir
    Path dir;

    @Test
    void packIsSealedCachedAndTracedToItsPlayer() throws Exception {
        Path server = Files.createDirectories(dir.resolve("server"));
        Path client = Files.createDirectories(dir.resolve("client"));
        Path cosmetics = server.resolve("config/bakumon-core/cosmetics");
        Path bundle = Files.createDirectories(cosmetics.resolve("halo"));
        Files.writeString(bundle.resolve("model.geo.json"),
                "{\"minecraft:geometry\":[{\"bones\":[{\"name\":\"head\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[1,1,1]}]}]}]}");
        BufferedImage texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Every one of the 256 pixels of the 16 by 16 image gets the same opaque grey. i % 16 is
        // the column and i / 16 the row, so i = 17 sets pixel (1, 1).
        for (int i = 0; i < 256; i++) texture.setRGB(i % 16, i / 16, 0xff808080);
        ImageIO.write(texture, "png", bundle.resolve("texture.png").toFile());

        try (Start start = Start.server(server)) {
            try (Start alice = Start.client(client, server, "Alice")) {
                alice.await("Cosmetics pack [0-9a-f]+ applied");
            }
            Path cache;
            try (var files = Files.list(client.resolve("bakumon-cache"))) {
                // The folder should hold the pack from the first join; orElseThrow fails the test
                // if the listing is empty.
                cache = files.findFirst().orElseThrow();
            }
            FileTime sealedOnce = Files.getLastModifiedTime(cache);
            try (Start alice = Start.client(client, server, "Alice")) {
                alice.await("Cosmetics pack [0-9a-f]+ applied");
            }
            // No pack bytes came the second time, so the cache was opened and not written again.
            assertEquals(sealedOnce, Files.getLastModifiedTime(cache));

            // The leak: Alice's copy of the texture, opened from her cache with the server's secret.
            byte[] secret = Base64.getDecoder().decode(Files.readString(cosmetics.resolve(".pack-secret")).trim());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(cache)));
            // The cache file starts with an int that this test skips. A modified UTF-8 string
            // follows and becomes part of the context, and the sealed pack runs to the end of the
            // file.
            in.readInt();
            // The context is the UUID that offline mode gives the name Alice, a bar, and the
            // stored string. It must match what the server used, or open throws.
            String context = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)) + "|" + in.readUTF();
            // The pack key is the HMAC of the secret over pack-key| plus the context, and the seal
            // label is pack| plus the context, so both key and label tie the pack to this player
            // and string.
            byte[] pack = PackCrypto.open(PackCrypto.hmac(secret, "pack-key|" + context), in.readAllBytes(), "pack|" + context);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // endsWith finds the halo texture at any folder depth inside the zip. Its
                    // bytes are saved into _trace as leak.png, the file name the trace command is
                    // given next.
                    if (entry.getName().endsWith("textures/cosmetic/halo.png")) {
                        Files.write(Files.createDirectories(cosmetics.resolve("_trace")).resolve("leak.png"), zip.readAllBytes());
                    }
                }
            }
            // The reply must name Alice after an eight hex digit mark, showing that the texture
            // from her cache leads back to her.
            start.type("bakumon cosmetics trace leak.png").await("Mark [0-9a-f]{8}: Alice \\(");
        }
    }

    @Test
    void shortSecretIsRefusedEveryTime() throws Exception {
        Path cosmetics = Files.createDirectories(dir.resolve("config/bakumon-core/cosmetics"));
        // This secret is far shorter than the 32 bytes the expected refusal names.
        Files.writeString(cosmetics.resolve(".pack-secret"), "AAAA");
        // An eight-byte leak.png gives the command a file to open; the expected reply concerns the
        // secret, not the image.
        Files.write(Files.createDirectories(cosmetics.resolve("_trace")).resolve("leak.png"), new byte[8]);
        try (Start start = Start.server(dir)) {
            // Both runs must give the same refusal, so the first failure may leave nothing behind
            // that changes the second.
            for (int i = 0; i < 2; i++) {
                start.type("bakumon cosmetics trace leak.png").await("Could not read leak\\.png: \\.pack-secret must be 32 bytes");
            }
        }
    }
}
