package dev.bakumon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mute check on commands, called as ServerPlayNetworkHandlerMixin calls it for each command a player runs (the
 * mixin names the game's yarn methods, so the stand-ins leave it unapplied), with a BanHammer mute in
 * banhammer-punishments.json (the banhammer stand-in mod is on the test class path).
 */
class MuteTest {
    @TempDir
    Path dir;

    @Test
    void mutedPlayersCommandsAreRefusedWithTheNoticeAndOthersRun() throws IOException {
        Files.writeString(dir.resolve("banhammer-punishments.json"),
                "[{\"player\":\"" + offline("Alice") + "\",\"type\":\"mute\",\"expires\":\"2999-01-01T12:00:00Z\"}]");
        FabricLoader.load(EnvType.SERVER, dir);
        MinecraftServer host = new MinecraftServer(dir);
        List<String> told = new ArrayList<>();
        class_3222 alice = player(host, "Alice", told), bob = player(host, "Bob", told);
        assertTrue(MuteService.blockCommand(alice, "bakumon gems"));
        // Login stays usable while muted, whatever its case and slash.
        assertFalse(MuteService.blockCommand(alice, "/Login abc"));
        assertFalse(MuteService.blockCommand(bob, "bakumon gems"));
        assertEquals(1, told.size(), told.toString());
        assertTrue(told.get(0).matches("You are muted until 2999-01-0[12] \\d\\d:\\d\\d\\. Appeal .*"), told.get(0));
    }

    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player whose chat lines are kept in {@code told}. */
    private static class_3222 player(MinecraftServer host, String name, List<String> told) {
        return new class_3222(host, host.method_30002(), new GameProfile(offline(name), name)) {
            @Override
            public void method_7353(class_2561 message, boolean overlay) {
                told.add(message.getString());
            }
        };
    }
}
