/*
 * Prepares a watermarked, encrypted copy of the cosmetics pack for each client that sends a public
 * key, and maps a mark found in a leaked file back to a player. onRequest stores the client key
 * and calls send, push resends only to players whose key is stored, and onLeave drops both the key
 * and the cached marked pack. send builds or reuses the marked pack off the server thread, then
 * hands the finished payload back to the server thread. The lazily loaded secret feeds the
 * watermark code, the pack key and the trace readers, so all of them depend on the same
 * .pack-secret file.
 */
package dev.bakumon.core.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Serves the cosmetics pack to the players who have the mod, each copy watermarked with that player's own code.
 *
 * <p>The marked pack is sealed with a key derived from the server secret and sent together with that key, which
 * is itself sealed under a transport key agreed against the client's public key. Marked packs are cached per
 * player per base pack, and {@code _watermarks.json} records which player each code belongs to.
 *
 * <p>{@code trace <file>} reads the mark back out of a leaked file and names the player it was sent to.
 */
public final class SecurePacks {
    /**
     * Pretty printing keeps _watermarks.json indented and readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * baseSha1 ties a cached copy to the base pack it came from. version is the first 40 hex
     * characters of the marked bytes' SHA-256, used both as the version sent to the client and
     * inside every key context.
     */
    private record Marked(String baseSha1, String version, byte[] bytes) {}

    /**
     * The presence of a key here marks a player as having requested the pack, and push relies on
     * that.
     */
    private static final Map<UUID, byte[]> CLIENT_KEYS = new ConcurrentHashMap<>();
    /**
     * Holds one marked pack per player; a rebuild replaces the entry rather than adding another.
     */
    private static final Map<UUID, Marked> MARKED = new ConcurrentHashMap<>();
    /**
     * Cached after the first good load; it is reset to null on a bad length so the next call
     * rereads the file.
     */
    private static byte[] secret;

    private SecurePacks() {}

    /** The server's pack secret, created on first use. */
    private static synchronized byte[] secret() throws IOException {
        if (secret != null) {
            return secret;
        }
        Path file = CosmeticsService.dir().resolve(".pack-secret");
        if (Files.isRegularFile(file)) {
            // trim drops a trailing newline from a hand-edited file before Base64 decoding.
            secret = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.UTF_8).trim());
        } else {
            secret = PackCrypto.random(32);
            Files.createDirectories(file.getParent());
            Files.writeString(file, Base64.getEncoder().encodeToString(secret), StandardCharsets.UTF_8);
            try {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException | IOException ignore) {
                // Best effort; not every filesystem supports POSIX permissions.
            }
            BakumonCore.LOGGER.info("Cosmetics: created the pack secret ({}); keep it private.", file);
        }
        // A freshly generated secret is always 32 bytes, so this only rejects a file of another
        // length, for example a valid Base64 string of 16 bytes.
        if (secret.length != 32) {
            secret = null;
            throw new IOException(".pack-secret must be 32 bytes (Base64)");
        }
        return secret;
    }

    /** The player's 32-bit watermark code, derived from the secret. */
    static int code(UUID player) throws GeneralSecurityException, IOException {
        // The "wm-code|" prefix keeps this tag distinct from the "pack-key|" tags made with the
        // same secret.
        byte[] tag = PackCrypto.hmac(secret(), "wm-code|" + player);
        // Reads the first four tag bytes big-endian, so bytes 12 34 56 78 give 0x12345678; the &
        // 0xff stops negative bytes from sign-extending.
        return (tag[0] & 0xff) << 24 | (tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | (tag[3] & 0xff);
    }

    /** A request from a mod player. */
    public static void onRequest(class_3222 player, CosmeticsPayloads.PackRequest request) {
        // A later request replaces the stored key, so the newest key wins.
        CLIENT_KEYS.put(player.method_5667(), request.publicKey());
        send(player, request.cachedVersion());
    }

    /** Resends the pack to a player who has already requested it. */
    public static void push(class_3222 player) {
        if (CLIENT_KEYS.containsKey(player.method_5667())) {
            // An empty string never equals a 40-character version, so a push always carries the
            // full sealed pack.
            send(player, "");
        }
    }

    public static void onLeave(UUID player) {
        CLIENT_KEYS.remove(player);
        // The code is derived deterministically, so a returning player is re-marked with the same
        // code and the same _watermarks.json entry.
        MARKED.remove(player);
    }

    private static void send(class_3222 player, String cachedVersion) {
        byte[] base = CosmeticsService.packBytes();
        byte[] clientKey = CLIENT_KEYS.get(player.method_5667());
        // Returns silently if no pack is loaded, no key is stored, or the client cannot receive
        // the payload.
        if (base == null || clientKey == null || !ServerPlayNetworking.canSend(player, CosmeticsPayloads.SecurePack.ID)) {
            return;
        }
        // These values are read on the calling thread before the asynchronous work starts.
        UUID uuid = player.method_5667();
        String name = player.method_7334().getName();
        String baseSha1 = CosmeticsService.packSha1();
        MinecraftServer server = player.method_5682();
        CompletableFuture.supplyAsync(() -> {
            try {
                Marked marked = MARKED.get(uuid);
                // Rebuilds when nothing is cached or the base pack's hash has changed since the
                // copy was made.
                if (marked == null || !marked.baseSha1().equals(baseSha1)) {
                    int code = code(uuid);
                    byte[] pack = PackWatermark.markPack(base, secret(), code);
                    String version = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pack)).substring(0, 40);
                    marked = new Marked(baseSha1, version, pack);
                    MARKED.put(uuid, marked);
                    remember(code, uuid, name);
                }
                // The context binds both derived keys to this player and this marked version.
                String context = uuid + "|" + marked.version();
                byte[] packKey = PackCrypto.hmac(secret(), "pack-key|" + context);
                // A fresh key pair on every send makes the transport key differ each time, even
                // for an unchanged client key.
                KeyPair ours = PackCrypto.newKeyPair();
                byte[] transport = PackCrypto.hkdf(PackCrypto.agree(ours, clientKey),
                        uuid.toString().getBytes(StandardCharsets.UTF_8),
                        "bakumon cosmetics transport v1|" + context);
                // Only the holder of the private key behind clientKey can derive the transport key
                // that opens this packKey.
                byte[] sealedKey = PackCrypto.seal(transport, packKey, "key|" + context);
                // When the client reports the current version, the pack bytes are left out and
                // only a fresh sealed key and the version are sent.
                byte[] sealedPack = marked.version().equals(cachedVersion)
                        ? new byte[0]
                        : PackCrypto.seal(packKey, marked.bytes(), "pack|" + context);
                return new CosmeticsPayloads.SecurePack(
                        PackCrypto.publicBytes(ours), marked.version(), sealedKey, sealedPack);
            } catch (Exception e) {
                BakumonCore.LOGGER.error("Cosmetics: could not prepare {}'s pack.", name, e);
                // Failures are logged and turned into null, which thenAccept skips.
                return null;
            }
        }).thenAccept(payload -> {
            if (payload != null && server != null) {
                // The send runs on the server thread, and the method_14239 check happens there at
                // send time, after the asynchronous work.
                server.execute(() -> {
                    if (!player.method_14239()) {
                        ServerPlayNetworking.send(player, payload);
                    }
                });
            }
        });
    }

    /** Records which player a watermark code belongs to in {@code _watermarks.json}. */
    private static synchronized void remember(int code, UUID uuid, String name) {
        try {
            Path file = CosmeticsService.dir().resolve("_watermarks.json");
            JsonObject keys = Files.isRegularFile(file)
                    ? GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class)
                    : new JsonObject();
            String hex = String.format("%08x", code);
            // A new entry is written when the code is absent or belongs to another UUID, so a
            // colliding code overwrites its earlier owner. The same UUID only refreshes the name
            // and keeps "first".
            if (!keys.has(hex) || !keys.getAsJsonObject(hex).get("uuid").getAsString().equals(uuid.toString())) {
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", uuid.toString());
                entry.addProperty("name", name);
                entry.addProperty("first", Instant.now().toString());
                keys.add(hex, entry);
            } else {
                keys.getAsJsonObject(hex).addProperty("name", name);
            }
            // The whole file is rewritten on each call.
            Files.writeString(file, GSON.toJson(keys), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A logging failure is swallowed, so the pack is still sent.
            BakumonCore.LOGGER.warn("Cosmetics: could not record watermark {}.", Integer.toHexString(code), e);
        }
    }

    /** {@code trace <file>} — reads a leaked file and names the player. */
    static LiteralArgumentBuilder<class_2168> traceCommand() {
        return class_2170.method_9247("trace")
                .then(class_2170.method_9244("file", StringArgumentType.greedyString()).executes(context -> {
                    String requested = StringArgumentType.getString(context, "file").trim();
                    Path folder = CosmeticsService.dir().resolve("_trace").toAbsolutePath().normalize();
                    // Normalising and then checking startsWith keeps the name inside _trace, so
                    // "../.pack-secret" resolves outside the folder and is refused.
                    Path file = folder.resolve(requested).normalize();
                    String answer;
                    if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                        context.getSource().method_9213(class_2561.method_43470(
                                "Put the leaked file in " + folder + " and give its name."));
                        return 0;
                    }
                    try {
                        byte[] data = Files.readAllBytes(file);
                        // A name ending in .png, in any case, goes to the PNG reader, and every
                        // other name goes to readGeo.
                        int[][] votes = requested.toLowerCase().endsWith(".png")
                                ? PackWatermark.readPng(data, secret())
                                : PackWatermark.readGeo(data, secret());
                        boolean[] bits = PackWatermark.decide(votes);
                        // decide may return null, and code may also return null, so both cases
                        // reach the "no mark" answer.
                        Integer code = bits == null ? null : PackWatermark.code(secret(), bits);
                        if (code == null) {
                            answer = "No Bakumon mark found in " + requested
                                    + " (not from our pack, too small, or re-encoded).";
                        } else {
                            String hex = String.format("%08x", code);
                            Path logPath = CosmeticsService.dir().resolve("_watermarks.json");
                            JsonObject keys = Files.isRegularFile(logPath)
                                    ? GSON.fromJson(Files.readString(logPath, StandardCharsets.UTF_8), JsonObject.class)
                                    : new JsonObject();
                            // The smallest second entry across all votes is reported as the
                            // weakest bit's read count.
                            int weakest = Integer.MAX_VALUE;
                            for (int[] vote : votes) {
                                weakest = Math.min(weakest, vote[1]);
                            }
                            String strength = " (each bit read " + weakest + "+ times)";
                            // A code with no log entry is still reported as a valid mark.
                            answer = keys.has(hex)
                                    ? "Mark " + hex + ": " + keys.getAsJsonObject(hex).get("name").getAsString()
                                    + " (" + keys.getAsJsonObject(hex).get("uuid").getAsString()
                                    + "), first sent " + keys.getAsJsonObject(hex).get("first").getAsString()
                                    + strength
                                    : "Mark " + hex + " is valid but not in _watermarks.json" + strength;
                        }
                    } catch (Exception e) {
                        // Any failure, including a bad secret, is reported to the sender with its
                        // message.
                        answer = "Could not read " + requested + ": " + e.getMessage();
                    }
                    // Copied into an effectively final local because the lambda below captures it.
                    String result = answer;
                    context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                    // Returns 1 even when no mark is found; 0 is returned only when the file is
                    // missing or outside the folder.
                    return 1;
                }));
    }
}
