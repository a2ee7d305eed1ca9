package dev.bakumon.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Sends the server's emotes to joining players who have Bakumon core, so the animations other
 * players use show up for them.
 *
 * <p>Emotes are Emotecraft {@code .json} files in the game directory's {@code emotes/} folder, each
 * with an optional {@code .png} icon next to it. Joining clients get a manifest and ask for the
 * ones they're missing by hash.
 */
public final class EmoteSync {
    private EmoteSync() {}

    /**
     * The uuid comes from the emote file's "uuid" field, and icon is an empty array when no .png
     * sits beside the .json.
     */
    private record Entry(UUID uuid, String file, byte[] json, byte[] icon) {}

    /**
     * Keyed by content hash, in the sorted filename order. load() clears it first, so emotes
     * removed from the folder are gone after a reload.
     */
    private static final Map<String, Entry> EMOTES = new LinkedHashMap<>();
    /**
     * Starts as an empty JSON array; load() replaces it only after scanning a folder that exists.
     */
    private static String manifest = "[]";
    // Players still to receive the manifest after joining: uuid -> tick they stop waiting.
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();
    // Anti-spam: the last tick each player asked, so a client can't make us resend Data over and over.
    private static final Map<UUID, Integer> ANSWERED = new ConcurrentHashMap<>();
    /**
     * Counts tick() calls. PENDING deadlines and ANSWERED timestamps are both in these units.
     */
    private static int ticker;

    static void start() {
        load();
        // answer() goes through the server's executor so it runs on the thread that also runs
        // tick(), where EMOTES and ticker are read and written.
        ServerPlayNetworking.registerGlobalReceiver(EmoteSyncPayloads.Request.ID,
                (p, ctx) -> ctx.server().execute(() -> answer(ctx.player(), p.hashes())));
    }

    /** Scan the game directory's {@code emotes} folder for {@code .json} + optional {@code .png} pairs. */
    private static void load() {
        EMOTES.clear();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("emotes");
        if (!Files.isDirectory(dir)) {
            return;
        }
        JsonArray manifestEntries = new JsonArray();
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so the manifest lists emotes in the same filename order on every load.
            for (Path json : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                String file = json.getFileName().toString();
                try {
                    byte[] jsonBytes = Files.readAllBytes(json);
                    // ".json" is 5 characters, so "wave.json" looks for "wave.png" beside it.
                    Path png = json.resolveSibling(file.substring(0, file.length() - 5) + ".png");
                    byte[] iconBytes = Files.isRegularFile(png) ? Files.readAllBytes(png) : new byte[0];
                    // The Data packet caps each file at 900 KiB (EmoteSyncPayloads.MAX_FILE_BYTES);
                    // skip oversized emotes loudly rather than dropping them silently for clients.
                    if (jsonBytes.length > EmoteSyncPayloads.MAX_FILE_BYTES
                            || iconBytes.length > EmoteSyncPayloads.MAX_FILE_BYTES) {
                        BakumonCore.LOGGER.warn("Emote sync: {} is too big to send ({} + {} bytes); clients won't get it.",
                                file, jsonBytes.length, iconBytes.length);
                        continue;
                    }
                    // Parsed only to read "uuid". A non-object root, a missing field or a
                    // malformed uuid throws a RuntimeException, and the catch below skips the
                    // file.
                    JsonObject meta = JsonParser.parseString(new String(jsonBytes, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    UUID uuid = UUID.fromString(meta.get("uuid").getAsString());
                    // The hash covers the json followed by the icon, so changing either one gives
                    // a new hash and clients fetch it again.
                    String hash = sha1(jsonBytes, iconBytes);

                    // Files with identical json and icon bytes share a hash, and the later file's
                    // entry replaces the earlier one here.
                    EMOTES.put(hash, new Entry(uuid, file, jsonBytes, iconBytes));
                    JsonObject m = new JsonObject();
                    m.addProperty("u", uuid.toString());
                    m.addProperty("f", file);
                    m.addProperty("h", hash);
                    // Tells the client whether the Data packet will carry an icon.
                    m.addProperty("i", iconBytes.length > 0);
                    manifestEntries.add(m);
                } catch (IOException | RuntimeException e) {
                    // One bad file is logged and skipped; the remaining files still load.
                    BakumonCore.LOGGER.warn("Emote sync: skipped {} ({}).", file, e.toString());
                }
            }
        } catch (IOException e) {
            BakumonCore.LOGGER.warn("Emote sync: couldn't list the emotes folder: {}", e.toString());
        }
        manifest = manifestEntries.toString();
        BakumonCore.LOGGER.info("Emote sync: {} emotes ready for Bakumon clients.", EMOTES.size());
    }

    static void onJoin(class_3222 player) {
        // Don't send yet: the client's channel may not be open. tick() sends the manifest once it is.
        PENDING.put(player.method_5667(), ticker + 300); // give up after ~15s
    }

    /**
     * Clearing both maps means a rejoin starts a fresh manifest wait and has no leftover request
     * cooldown.
     */
    static void onLeave(UUID uuid) {
        PENDING.remove(uuid);
        ANSWERED.remove(uuid);
    }

    /** Drives the join-time manifest send; called from the server tick. */
    static void tick(MinecraftServer server) {
        ticker++;
        // Works only on every 5th tick, about four times a second, and not at all while nobody is
        // waiting.
        if (PENDING.isEmpty() || ticker % 5 != 0) {
            return;
        }
        // An entry leaves once the player is offline, its 300-tick deadline has passed, or the
        // manifest went out. Otherwise it stays for the next pass.
        PENDING.entrySet().removeIf(e -> {
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null || e.getValue() < ticker) {
                return true; // gone or out of time
            }
            // canSend is true only once the client has declared the Manifest channel. Clients
            // without it never do, so they time out of PENDING.
            if (ServerPlayNetworking.canSend(player, EmoteSyncPayloads.Manifest.ID)) {
                ServerPlayNetworking.send(player, new EmoteSyncPayloads.Manifest(manifest));
                return true; // delivered
            }
            return false; // channel not open yet; keep trying
        });
    }

    /**
     * Sends one Data packet per requested hash that matches a loaded emote. Unknown, blank or
     * repeated hashes are ignored. A request within 200 ticks of the last answered one is dropped,
     * not queued.
     */
    private static void answer(class_3222 player, String hashes) {
        // Drop anything that isn't an emote we actually scanned: this, plus accepting only our
        // .json/.png files, keeps a player from making us read and stream arbitrary files.
        Integer last = ANSWERED.get(player.method_5667());
        if (last != null && ticker - last < 200) {
            return; // one Request per ~10s per player
        }
        // Recorded before matching, so even a request that matches nothing starts the cooldown.
        ANSWERED.put(player.method_5667(), ticker);

        // Collected in a map so a hash listed twice is sent only once.
        Map<String, Entry> matched = new HashMap<>();
        // An empty string splits into one empty entry, which matches nothing.
        for (String hash : hashes.split(",")) {
            Entry entry = EMOTES.get(hash.trim());
            if (entry != null) {
                matched.put(hash.trim(), entry);
            }
        }
        for (Map.Entry<String, Entry> e : matched.entrySet()) {
            Entry entry = e.getValue();
            ServerPlayNetworking.send(player,
                    new EmoteSyncPayloads.Data(e.getKey(), entry.file(), entry.json(), entry.icon()));
        }
    }

    /**
     * SHA-1 gives 20 bytes, formatted as 40 lowercase hex characters. That fits the 64-character
     * hash field of Data.
     */
    private static String sha1(byte[] json, byte[] icon) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(json);
            digest.update(icon);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
