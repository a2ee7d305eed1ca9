/*
 * Calls BakuGemsApi directly in the test JVM. It sets the core mod's static server and gems state,
 * registers a listener, then gives and spends gems for a random UUID and checks the exact events
 * heard. The statics are reset to null in finally so later code in the same JVM does not see this
 * server.
 */
package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BakuGemsApi in-process, on a stand-in server that is built but not started. */
class GemsListenerTest {
    @TempDir
    Path dir;

    @Test
    void giveAndSpendReachAListener() throws IOException {
        BakumonCoreMod.server = new MinecraftServer(dir);
        // Gems state is loaded for this server before any API call, since give and spend work
        // through these statics.
        BakumonCoreMod.gems = GemsState.load(BakumonCoreMod.server);
        // CopyOnWriteArrayList lets events be added from any thread while the test reads the list.
        List<Map<String, Object>> heard = new CopyOnWriteArrayList<>();
        BakuGemsApi.listen(heard::add);
        UUID steve = UUID.randomUUID();
        try {
            BakuGemsApi.give(steve, 5, "prize");
            assertTrue(BakuGemsApi.spend(steve, 3, "shop"));
            // amount is the change and total the balance after it: 5 given, then 3 spent, leaves
            // 2. Numbers are longs, and by is "api" for calls made through BakuGemsApi.
            assertEquals(List.of(Map.of("action", "give", "player", steve.toString(), "uuid", steve.toString(),
                            "amount", 5L, "total", 5L, "by", "api", "note", "prize"),
                    Map.of("action", "spend", "player", steve.toString(), "uuid", steve.toString(),
                            "amount", 3L, "total", 2L, "by", "api", "note", "shop")), heard);
        } finally {
            BakumonCoreMod.server = null;
            BakumonCoreMod.gems = null;
        }
    }
}
