package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bakumon.Start;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that hand on to the backpack and cosmetic armor mods, through their stand-ins. */
class BackpackCosArmorTest {
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path dir;

    @Test
    void inventoryButtonHidesAndShowsTheBackpack() throws IOException {
        try (Start server = Start.server(folder("srv"));
             Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice");
             Start bob = Start.tracedClient(folder("bob"), dir.resolve("srv"), "Bob")) {
            alice.type("#key e").type("#tick").type("#screen");
            String[] at = alice.await("item @\\d+,\\d+ 8x8: 1 sophisticatedbackpacks:backpack$").replaceAll(".*@(\\d+),(\\d+) .*", "$1 $2").split(" ");
            String click = "#click " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 2);
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is hidden ");
            bob.await("from server: Hidden\\[players=\\[" + ALICE + "\\]\\]");
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is shown again\\.");
            bob.await("from server: Hidden\\[players=\\[\\]\\]");
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is hidden ");
        }
        try (InputStream saved = new GZIPInputStream(Files.newInputStream(dir.resolve("srv/world/data/bakumon_hidden_backpacks.dat")))) {
            assertTrue(new String(saved.readAllBytes(), StandardCharsets.ISO_8859_1).contains(ALICE));
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }
}
