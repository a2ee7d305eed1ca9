package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.cosmetics.CosmeticsPayloads;
import dev.bakumon.core.cosmetics.PackCrypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

/**
 * Receives the per-player-encrypted cosmetics pack (see {@link
 * dev.bakumon.core.cosmetics.PackCrypto}) and turns it into a live, in-memory resource pack — no
 * plaintext ever touches the player's resourcepacks folder.
 */
public final class SecurePackClient {
    /**
     * Leading int of every cache file written here; a file that starts with any other int counts
     * as no cache.
     */
    private static final int MAGIC = 0x42414B43;

    /** The client keypair of the latest pack request; the transport key is agreed from it. */
    private static KeyPair session;
    private static UUID player;
    /** Version of the pack currently held in memory. */
    private static String loadedVersion = "";
    /**
     * Allows one fresh full-pack request per join, so a pack that keeps failing cannot cause an
     * endless request loop.
     */
    private static boolean retried;

    private SecurePackClient() {}

    public static void register() {
        // Every join resets the retry budget and offers the cached version, so the reply may carry
        // an empty sealed pack when that version is already on disk.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            player = handler.method_2879().getId();
            retried = false;
            request(cachedVersion());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // With both cleared, accept ignores any pack that arrives after the disconnect.
            session = null;
            player = null;
        });

        ClientPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.SecurePack.ID,
                (payload, context) -> accept(context.client(), payload));

        removePlainCopies();
    }

    private static void request(String cached) {
        // Nothing is sent before the player is known or while the server has no receiver for pack
        // requests.
        if (player == null || !ClientPlayNetworking.canSend(CosmeticsPayloads.PackRequest.ID)) return;
        // A new keypair for every request: only the reply to the latest request is opened with the
        // matching keypair.
        session = PackCrypto.newKeyPair();
        ClientPlayNetworking.send(
                new CosmeticsPayloads.PackRequest(PackCrypto.publicBytes(session), cached));
    }

    private static void accept(net.minecraft.class_310 client, CosmeticsPayloads.SecurePack payload) {
        if (session == null || player == null) return;
        // Binds both unwraps to this player and version; for version "v3" the labels become
        // "key|<uuid>|v3" and "pack|<uuid>|v3".
        String context = player + "|" + payload.version();
        byte[] transport = null;
        byte[] packKey = null;
        try {
            transport = PackCrypto.hkdf(
                    PackCrypto.agree(session, payload.publicKey()),
                    player.toString().getBytes(StandardCharsets.UTF_8),
                    "bakumon cosmetics transport v1|" + context);
            // The pack key is unwrapped before the cache is touched, so a bad key fails before
            // anything is written or read.
            packKey = PackCrypto.open(transport, payload.sealedKey(), "key|" + context);

            byte[] sealed = payload.sealedPack();
            if (sealed.length > 0) {
                // The cache holds only still-sealed bytes. It is written before opening, so a pack
                // that then fails is removed again by the catch below.
                writeCache(payload.version(), sealed); // what the client already fetched (disposable)
            } else {
                sealed = readCache(payload.version());
                // No file, a foreign leading int or another version all end here: one request with
                // "" asks the server for the full pack.
                if (sealed == null) { // cache missing or stale → ask for the full pack
                    retry();
                    return;
                }
            }

            byte[] zip = PackCrypto.open(packKey, sealed, "pack|" + context);
            // An already loaded version is still opened but not swapped in again.
            if (!payload.version().equals(loadedVersion)) {
                // Unzip entirely in memory and serve the virtual pack — no plaintext ever on disk.
                MemoryPack.set(unzip(zip));
                // Clears the plaintext zip once unzip has copied every entry out.
                Arrays.fill(zip, (byte) 0);
                loadedVersion = payload.version();
                // Enables and reloads the pack if it is not loaded yet, otherwise swaps it in live.
                enableAndReload(client);
            }
        } catch (Exception failed) {
            // A bad pack must never take down the join. Drop the cache and ask again.
            BakumonCore.LOGGER.warn("Cosmetics pack could not be opened ({}); asking again.", failed.toString());
            // Only one retry runs per join, so a second failure in the same session is logged and
            // then left alone.
            deleteCache();
            retry();
        } finally {
            // Runs on every path, including the early return for a retry, so neither key outlives
            // this call.
            if (transport != null) Arrays.fill(transport, (byte) 0);
            if (packKey != null) Arrays.fill(packKey, (byte) 0);
        }
    }

    private static void retry() {
        if (retried) return;
        retried = true;
        request("");
    }

    /**
     * When the cosmetics pack is already loaded, swap its textures/models live without a full
     * resource reload. Otherwise enable it and hand the reload to the pack installer.
     */
    private static void enableAndReload(net.minecraft.class_310 client) {
        // Defers the pack-manager and texture work to the client's own thread through execute.
        client.execute(() -> {
            net.minecraft.class_3283 resources = client.method_1520();
            boolean installed = client.method_1478().method_29213()
                    .anyMatch(pack -> "bakumon_cosmetics".equals(pack.method_14409()));
            if (!installed) {
                // Rescan, enable the pack if it is available but not selected, then reload.
                resources.method_14445();
                if (resources.method_29206().contains("bakumon_cosmetics")
                        && !resources.method_29210().contains("bakumon_cosmetics")) {
                    resources.method_49427("bakumon_cosmetics");
                }
                // The reload is handed to the installer, and the live swap below is skipped.
                dev.bakumon.core.client.PackInstaller.changed("bakumon-cosmetics");
                return;
            }
            refresh(client);
        });
    }

    private static void refresh(net.minecraft.class_310 client) {
        // Drop the cosmetics textures so they are loaded again from the new pack.
        Map<net.minecraft.class_2960, net.minecraft.class_1044> textures =
                ((dev.bakumon.core.mixin.client.TextureManagerAccessor) client.method_1531()).bakumon$textures();
        // Iterates a copy because releasing a texture changes the map being walked.
        for (net.minecraft.class_2960 id : List.copyOf(textures.keySet())) {
            if ("bakumon_cosmetics".equals(id.method_12836())) client.method_1531().method_4615(id);
        }
        GlowTextures.reset();

        // Re-run GeckoLib's loader so models and animations come from the new pack.
        software.bernie.geckolib.cache.GeckoLibCache.reload(
                new net.minecraft.class_3302.class_4045() {
                    @Override
                    public <T> CompletableFuture<T> method_18352(T preparedObject) {
                        return CompletableFuture.completedFuture(preparedObject);
                    }
                },
                client.method_1478(),
                net.minecraft.class_3694.field_16280,
                net.minecraft.class_3694.field_16280,
                class_156.method_18349(),
                client).whenComplete((done, error) -> {
                    if (error != null) {
                        BakumonCore.LOGGER.warn("Cosmetics models could not be refreshed: {}", error.toString());
                    } else {
                        BakumonCore.LOGGER.info("Cosmetics pack {} applied (live, no resource reload).",
                                loadedVersion);
                    }
                });
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directories are skipped and entry names are kept as they stand; if a name
                // repeats, the later entry wins.
                if (!entry.isDirectory()) files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    // ── Encrypted cache (a cache of bytes the player already fetched — disposable by design) ──

    private static Path cacheFile() {
        try {
            // One cache file per player. The name is the first 24 hex digits (96 bits) of
            // SHA-256("bakumon-cosmetics|<uuid>") plus ".bin", under bakumon-cache in the game
            // dir.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("bakumon-cosmetics|" + player).getBytes(StandardCharsets.UTF_8));
            String name = HexFormat.of().formatHex(hash).substring(0, 24) + ".bin";
            return FabricLoader.getInstance().getGameDir().resolve("bakumon-cache").resolve(name);
        } catch (Exception impossible) {
            // SHA-256 is required on every Java platform, so this only wraps a checked exception.
            throw new IllegalStateException(impossible);
        }
    }

    private static String cachedVersion() {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(cacheFile()))) {
            // File layout: int MAGIC, version as modified UTF-8, then the sealed pack bytes to the
            // end of the file.
            return in.readInt() == MAGIC ? in.readUTF() : "";
        } catch (IOException | RuntimeException none) {
            return "";
        }
    }

    private static byte[] readCache(String version) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(cacheFile()))) {
            // A version mismatch returns null, so sealed bytes are never opened under another
            // version's key.
            if (in.readInt() != MAGIC || !in.readUTF().equals(version)) return null;
            return in.readAllBytes();
        } catch (IOException | RuntimeException none) {
            return null;
        }
    }

    private static void writeCache(String version, byte[] sealed) {
        try {
            Path file = cacheFile();
            Files.createDirectories(file.getParent());
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(sealed.length + 64);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(MAGIC);
                out.writeUTF(version);
                out.write(sealed);
            }
            // The full file is written under a ".part" name first, so the final name only ever
            // receives a completely written cache.
            Path partial = file.resolveSibling(file.getFileName() + ".part");
            Files.write(partial, bytes.toByteArray());
            Files.move(partial, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            BakumonCore.LOGGER.warn("Could not cache the cosmetics pack: {}", failed.toString());
        }
    }

    private static void deleteCache() {
        try {
            Files.deleteIfExists(cacheFile());
        } catch (IOException | RuntimeException swallowed) { /* best effort */ }
    }

    /**
     * Deletes any plain cosmetics pack found in resourcepacks/ (every name starting with
     * "bakumon-cosmetics").
     */
    private static void removePlainCopies() {
        Path packs = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        try (Stream<Path> list = Files.list(packs)) {
            // Matching is by name prefix only. A non-empty folder cannot be deleted; that
            // IOException is ignored.
            list.filter(path -> path.getFileName().toString().startsWith("bakumon-cosmetics"))
                    .forEach(path -> {
                        try { Files.deleteIfExists(path); } catch (IOException ignored) { }
                    });
        } catch (IOException | RuntimeException noFolder) { /* nothing to clean */ }
    }
}
