/*
 * Exercises the badges mod through whole server and client runs started by Start. Each test builds
 * its folders under the temp directory, launches a server and sometimes clients, types console or
 * chat lines and waits for output that matches a regex. serverDir prepares the shared fixture:
 * ops.json making Alice an op, FTB rank files giving her the admin rank, and a badge pack zip with
 * a single entry. folder creates one directory per run so server and client folders never collide.
 * The permission test starts no processes; it initializes the mod in-process against a
 * MinecraftServer built on that folder.
 */
package dev.bakumon.badges;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.bakumon.Start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The older bakumon-badges mod started alone (no core): its server console, a joined op (Alice, whose FTB
 * rank "admin" shows the Admin badge U+E203 and grants banhammer.ban) and the badge pack.
 */
class BadgesModTest {
    /**
     * Private-use character that the pack shows as the Admin badge; chat and preview lines must
     * show it, then a space, then the name.
     */
    private static final String ADMIN = "\uE203";

    @TempDir
    Path dir;

    @Test
    void reloadReadsTheConfigAgain() throws IOException {
        try (Start server = Start.badgesServer(dir)) {
            Path config = dir.resolve("config/bakumon-badges.json");
            // Edits the config the server wrote, changing only the first #FFFFFF, so the list
            // output can only show #123456 if reload read the file again.
            Files.writeString(config, Start.read(config).replaceFirst("#FFFFFF", "#123456"));
            server.type("bakumonbadges reload").await("Bakumon badge configuration reloaded\\.");
            // Regex escapes are needed because await takes a pattern: the parentheses and
            // semicolon of the list line must match literally.
            server.type("bakumonbadges list").await("roscenthal= \\(#123456\\);");
        }
    }

    @Test
    void anotherClientSeesTheDecoratedNameInChat() throws IOException {
        // The same server folder is passed to each client, which is how they find and join this
        // server.
        Path server = serverDir();
        try (Start run = Start.badgesServer(server);
             Start alice = Start.badgesClient(folder("alice"), server, "Alice");
             Start bob = Start.badgesClient(folder("bob"), server, "Bob")) {
            alice.type("hello there");
            // Bob sees the badge only if the server decorates Alice's name in the chat it relays
            // to other players.
            bob.await("\\[CHAT\\] <" + ADMIN + " Alice> hello there");
        }
    }

    @Test
    void previewShowsTheBadgesAndTheChatName() throws IOException {
        Path server = serverDir();
        try (Start run = Start.badgesServer(server); Start alice = Start.badgesClient(folder("alice"), server, "Alice")) {
            alice.type("/bakumonbadges preview").await("Team tag preview: \\[Roscenthal\\]");
            alice.await("Staff badge preview: \uE205 Helper");
            alice.await("Your chat name: " + ADMIN + " Alice");
        }
    }

    @Test
    void teamColorIsCheckedAndSaved() throws IOException {
        Path server = serverDir();
        try (Start run = Start.badgesServer(server); Start alice = Start.badgesClient(folder("alice"), server, "Alice")) {
            // The invalid value comes first; the later call shows that lowercase hex without # is
            // accepted and normalized to #FF5994, with the team displayed as TeamX.
            alice.type("/bakumonbadges set-team-color teamx nothex").await("Use a six-digit hex color such as #FF5994\\.");
            alice.type("/bakumonbadges set-team-color teamx ff5994").await("Updated \\[TeamX\\] to #FF5994\\.");
        }
        // Checked once the runs are closed. The pattern needs a teamx object whose color field,
        // before its first closing brace, is #FF5994.
        assertTrue(Start.read(server.resolve("config/bakumon-badges.json")).matches("(?s).*\"teamx\": \\{[^}]*\"color\": \"#FF5994\".*"));
    }

    @Test
    void joiningClientGetsTheBadgePack() throws Exception {
        Path server = serverDir();
        byte[] pack = Files.readAllBytes(server.resolve("resourcepack/badges.zip"));
        // The client stores the pack under its SHA-1 in lowercase hex, so the expected file name
        // comes from the same bytes the server serves.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack));
        Path client = folder("alice");
        try (Start run = Start.badgesServer(server); Start alice = Start.badgesClient(client, server, "Alice")) {
            alice.await("\\[CHAT\\] Bakumon badge pack loaded\\.");
        }
        // Byte-for-byte equality shows that the client stored the pack unchanged.
        assertArrayEquals(pack, Files.readAllBytes(client.resolve("resourcepacks/bakumon/badges-" + sha1 + ".zip")));
    }

    @Test
    void ftbRankGrantsBanhammerPermission() throws IOException {
        Path server = serverDir();
        // Loads Fabric for the server side on the fixture folder and runs the mod's server
        // initializer before any Permissions.check is made.
        FabricLoader.load(EnvType.SERVER, server);
        new BakumonBadgesMod().onInitializeServer();
        MinecraftServer host = new MinecraftServer(server);
        // The default passed is false, so Alice's true must come from her admin rank; Bob has no
        // rank entry and gets false.
        assertTrue(Permissions.check(player(host, "Alice"), "banhammer.ban", false));
        assertFalse(Permissions.check(player(host, "Bob"), "banhammer.ban", false));
    }

    private static class_3222 player(MinecraftServer host, String name) {
        // Offline-mode UUID: a name-based UUID of "OfflinePlayer:" plus the name, the same one
        // that serverDir writes to ops.json.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new class_3222(host, host.method_30002(), new GameProfile(id, name));
    }

    /** A server folder with Alice an op holding the FTB rank "admin", and the badge pack. */
    private Path serverDir() throws IOException {
        Path server = folder("server");
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // Level 4 is the highest op level.
        Files.writeString(server.resolve("ops.json"), "[{\"uuid\":\"" + alice + "\",\"level\":4}]");
        Files.createDirectories(server.resolve("ftbranks"));
        // The admin rank grants banhammer.ban; players.json then links Alice to the rank by name.
        Files.writeString(server.resolve("ftbranks/ranks.json"),
                "{\"admin\":{\"name\":\"Admin\",\"power\":50,\"permissions\":{\"banhammer.ban\":true}}}");
        Files.writeString(server.resolve("ftbranks/players.json"), "{\"Alice\":[\"admin\"]}");
        // The pack is built in memory as a zip holding only pack.mcmeta. The stream is closed
        // before toByteArray so the zip is complete.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":34,\"description\":\"Badges\"}}".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(server.resolve("resourcepack"));
        Files.write(server.resolve("resourcepack/badges.zip"), zip.toByteArray());
        return server;
    }

    private Path folder(String name) throws IOException {
        // createDirectories returns the path and does not fail if the folder exists, so a name can
        // be used again.
        return Files.createDirectories(dir.resolve(name));
    }
}
