/*
 * Checks the two features that hand work to the backpack and cosmetic armor mods. Each is followed
 * from Alice's client through to what other clients are sent and what is saved in the world
 * folder. Bob's traced client logs the payloads it receives from the server, which is how the
 * other players' view is seen. Both tests then read the saved files to confirm that the state
 * persisted.
 */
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
    /**
     * Alice's offline UUID as a string; it appears in payloads, in the hidden-backpack data and in
     * the cosmetic armor file name.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path dir;

    @Test
    void inventoryButtonHidesAndShowsTheBackpack() throws IOException {
        try (Start server = Start.server(folder("srv"));
             Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice");
             Start bob = Start.tracedClient(folder("bob"), dir.resolve("srv"), "Bob")) {
            // Opens the inventory with e, lets a tick pass, then dumps the screen so the backpack
            // item's position can be read.
            alice.type("#key e").type("#tick").type("#screen");
            // The dump gives the item as @x,y with an 8x8 size, and the regex keeps only x and y:
            // "@40,60 8x8" gives ["40", "60"].
            String[] at = alice.await("item @\\d+,\\d+ 8x8: 1 sophisticatedbackpacks:backpack$").replaceAll(".*@(\\d+),(\\d+) .*", "$1 $2").split(" ");
            // Adding 2 to each coordinate clicks inside the 8x8 item rather than on its corner,
            // e.g. "#click 42 62".
            String click = "#click " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 2);
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is hidden ");
            // Bob is sent the full list of hidden players, first with Alice in it and then empty.
            bob.await("from server: Hidden\\[players=\\[" + ALICE + "\\]\\]");
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is shown again\\.");
            bob.await("from server: Hidden\\[players=\\[\\]\\]");
            // The third click hides the backpack again, so Alice is hidden when the server stops
            // and the saved file must hold her UUID.
            alice.type(click).await("\\[ACTION BAR\\] Your backpack is hidden ");
        }
        // The data file is gzip-compressed. Decoding it as ISO-8859-1 maps each byte to one char,
        // so the UUID text can be found without parsing.
        try (InputStream saved = new GZIPInputStream(Files.newInputStream(dir.resolve("srv/world/data/bakumon_hidden_backpacks.dat")))) {
            assertTrue(new String(saved.readAllBytes(), StandardCharsets.ISO_8859_1).contains(ALICE));
        }
    }

    @Test
    void cosmeticArmorIsSavedResentAndItsToggleRemembered() throws Exception {
        // Per-player cosmetic armor file, named by Alice's UUID.
        Path file = dir.resolve("srv/world/cosarmor/" + ALICE + ".json");
        try (Start server = Start.server(folder("srv")); Start bob = Start.tracedClient(folder("bob"), dir.resolve("srv"), "Bob")) {
            try (Start alice = Start.client(folder("alice"), dir.resolve("srv"), "Alice")) {
                // The saver takes its baseline on its first look, once a second.
                Thread.sleep(1500);
                alice.type("/cosarmor hide examplemod cape").await("\\[CHAT\\] examplemod:cape is hidden");
                alice.type("/cosarmor 0 minecraft:diamond_helmet").await("\\[CHAT\\] Cosmetic armor slot 0 now holds minecraft:diamond_helmet");
                // Polls up to 12 times at 250 ms, about 3 s, for the saver to write the helmet
                // before the assertion.
                for (int tries = 0; !(Files.exists(file) && Start.read(file).contains("diamond_helmet")) && tries < 12; tries++) Thread.sleep(250);
                assertTrue(Start.read(file).contains("diamond_helmet"));
                // Key o turns cosmetic armor off for everyone; a tick follows before this client
                // closes.
                alice.type("#key o").await("\\[ACTION BAR\\] Cosmetic armor off for everyone");
                alice.type("#tick");
            }
            // Rejoins with the same client folder. Bob, still connected, must be sent the saved
            // slot and the hidden flag again.
            try (Start alice = Start.client(dir.resolve("alice"), dir.resolve("srv"), "Alice")) {
                bob.await("from server: PayloadSyncCosArmor\\[player=" + ALICE + ", slot=0, stack=1 minecraft:diamond_helmet\\]");
                bob.await("from server: PayloadSyncHiddenFlags\\[player=" + ALICE + ", modid=examplemod, key=cape, hidden=true\\]");
                alice.type("#key o");
                // The await matches either wording and endsWith picks which one. "on" after
                // pressing o again shows that the off state from the first visit was remembered.
                assertTrue(alice.await("\\[ACTION BAR\\] Cosmetic armor ").endsWith("Cosmetic armor on"));
            }
        }
    }

    private Path folder(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name));
    }
}
