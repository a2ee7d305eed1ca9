/*
 * Builds and sends each player's pack offer: sync reads the local badge pack from disk, merges
 * custom badges when the result still fits the size limits, sends those bytes and then a list
 * naming the badge pack plus every remote pack whose SHA-1 is already known. Those remote SHA-1s
 * come from refreshRemote, which runs one background job per remote pack, reusing a cached hash or
 * hashing the download, and stores results in the shared REMOTE_SHA1 map that sync reads. A remote
 * pack is listed only after its job has succeeded. loadTeamArt reuses the same disk read for its
 * effects on badge artwork.
 */
package dev.bakumon.core;

import dev.bakumon.core.cosmetics.SecurePacks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Offers the badge pack and any configured remote packs to players with the core mod, listed in a
 * {@link PackListPayload}. Clients without the core mod get a chat notice instead.
 */
final class PackService {
    /** The pack name the badge pack is listed and sent under. */
    static final String BADGE_PACK_NAME = "bakumon-badges";
    /**
     * Used when the configured file is null or blank; either path is resolved against the
     * directory from method_3831 and must stay inside it.
     */
    private static final String DEFAULT_PACK_FILE = "resourcepack/badges.zip";
    private static final class_2561 CLIENT_UPDATE_NOTICE = class_2561.method_43470("Bakumon packs unavailable: update to the latest Bakumon modpack to see badges and HUD. You may continue playing without them.");

    /** Follows redirects and bounds connecting. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    /** Resolved remote-pack SHA-1s by pack name. */
    private static final Map<String, String> REMOTE_SHA1 = new ConcurrentHashMap<>();

    private PackService() {
    }

    /**
     * Sends the local badge pack (name, SHA-1 and bytes) and then the pack list naming it plus every
     * resolved remote pack.
     */
    static void sync(class_3222 player, CoreConfig config) {
        if (!config.resourcePack.enabled) {
            return;
        }
        // A client that cannot receive PackListPayload gets only the notice, with no pack data and
        // no list.
        if (!ServerPlayNetworking.canSend(player, PackListPayload.ID)) {
            player.method_7353(CLIENT_UPDATE_NOTICE, false);
            return;
        }
        List<PackListPayload.Entry> entries = new ArrayList<>();
        PackFile badges = null;
        // A failed read is logged and leaves badges null, so the list still goes out with just the
        // remote packs.
        try {
            badges = readBadgePack(player.method_5682(), config);
        } catch (IOException | NoSuchAlgorithmException exception) {
            BakumonCore.LOGGER.error("Unable to read the badge pack.", exception);
        }
        if (badges != null) {
            // The badge entry has an empty URL because its bytes travel in PackDataPayload, while
            // remote entries carry their download URL.
            entries.add(new PackListPayload.Entry(BADGE_PACK_NAME, badges.sha1(), ""));
        }
        for (CoreConfig.RemotePack remote : config.remotePacks) {
            // Remote packs with a null name, or whose SHA-1 is not resolved yet or failed to
            // resolve, are left out.
            String sha1 = remote.name == null ? null : REMOTE_SHA1.get(remote.name);
            if (sha1 != null) {
                entries.add(new PackListPayload.Entry(remote.name, sha1, remote.url));
            }
        }
        if (badges != null) {
            // Sent before the list.
            ServerPlayNetworking.send(player, new PackDataPayload(BADGE_PACK_NAME, badges.sha1(), badges.bytes()));
        }
        ServerPlayNetworking.send(player, new PackListPayload(entries));
        SecurePacks.push(player);
    }

    /**
     * Resolves every configured remote pack's SHA-1 in the background, using a HEAD ETag/Content-Length
     * memo to skip re-hashing unchanged archives. A failing pack is skipped and logged.
     */
    static CompletableFuture<Void> refreshRemote(CoreConfig config) {
        List<CompletableFuture<Void>> jobs = new ArrayList<>();
        for (CoreConfig.RemotePack remote : config.remotePacks) {
            // Packs without a name or URL get no job and keep whatever SHA-1 REMOTE_SHA1 already
            // holds for them.
            if (remote.name == null || remote.url == null || remote.url.isBlank()) {
                continue;
            }
            jobs.add(CompletableFuture.runAsync(() -> resolveRemote(remote)));
        }
        // resolveRemote catches IO, digest and runtime exceptions itself, so one failing pack does
        // not fail the combined future; with no eligible packs it completes at once.
        return CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new));
    }

    private static void resolveRemote(final CoreConfig.RemotePack remote) {
        try {
            // The HEAD request reads ETag and Content-Length without downloading; redirects are
            // followed, so the status checked is the final one.
            HttpResponse<Void> head = HTTP.send(
                    HttpRequest.newBuilder(URI.create(remote.url)).timeout(Duration.ofSeconds(30)).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
            if (head.statusCode() != 200) {
                BakumonCore.LOGGER.error("Remote pack {} returned HTTP {}.", remote.name, head.statusCode());
                return;
            }
            // For example ETag abc and Content-Length 1000 give "abc|1000"; a missing header
            // leaves its side empty.
            String version = head.headers().firstValue("ETag").orElse("") + "|"
                    + head.headers().firstValue("Content-Length").orElse("");
            PackCache cache = PackCache.load();
            PackCache.Entry cached = cache.entries.get(remote.url);
            // The memo is keyed by URL, not pack name, so two names sharing a URL share one cached
            // hash.
            if (cached != null && cached.version().equals(version) && !version.equals("|")) {
                REMOTE_SHA1.put(remote.name, cached.sha1());
                BakumonCore.LOGGER.info("Remote pack {} unchanged (SHA-1 {}).", remote.name, cached.sha1());
                return;
            }
            BakumonCore.LOGGER.info("Hashing remote pack {} ({} bytes); this may take a while.", remote.name,
                    head.headers().firstValue("Content-Length").orElse("?"));
            // The GET may run up to 30 minutes; its body is hashed as it streams and never held
            // whole in memory.
            HttpResponse<InputStream> response = HTTP.send(
                    HttpRequest.newBuilder(URI.create(remote.url)).timeout(Duration.ofMinutes(30)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                BakumonCore.LOGGER.error("Remote pack {} returned HTTP {}.", remote.name, response.statusCode());
                return;
            }
            String sha1;
            try (InputStream body = response.body()) {
                sha1 = sha1(body);
            }
            // Published before the cache file is written, so a failed save is logged but the pack
            // is still offered.
            REMOTE_SHA1.put(remote.name, sha1);
            // An entry without ETag or Content-Length ("|") is stored but never reused.
            // The file is read again under the lock, so packs resolving at once keep each other's entries.
            synchronized (PackCache.class) {
                PackCache latest = PackCache.load();
                latest.entries.put(remote.url, new PackCache.Entry(version, sha1));
                latest.save();
            }
            BakumonCore.LOGGER.info("Remote pack {} has SHA-1 {}.", remote.name, sha1);
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            BakumonCore.LOGGER.error("Unable to resolve remote pack {} from {}.", remote.name, remote.url, exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag; nothing is stored for this pack.
            Thread.currentThread().interrupt();
        }
    }

    static String describeRemote() {
        return REMOTE_SHA1.isEmpty() ? "none resolved" : REMOTE_SHA1.toString();
    }

    private static String sha1(InputStream input) throws IOException, NoSuchAlgorithmException {
        // DigestInputStream adds every byte read to the digest, and transferTo pulls the whole
        // stream through it into a sink that drops the bytes; the result is 40 lowercase hex
        // characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (DigestInputStream stream = new DigestInputStream(input, digest)) {
            stream.transferTo(OutputStreamSink.INSTANCE);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Reads the local badge pack to load team badge artwork; failures are only logged.
     */
    static void loadTeamArt(MinecraftServer server, CoreConfig config) {
        try {
            // Called only for the effects inside readBadgePack (TeamBadgeArt.update and
            // CustomBadges.scanArt); the returned pack is discarded.
            readBadgePack(server, config);
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            BakumonCore.LOGGER.warn("Could not read the badge pack for team badge artwork.", exception);
        }
    }

    private static PackFile readBadgePack(MinecraftServer server, CoreConfig config) throws IOException, NoSuchAlgorithmException {
        String configuredPath = config.resourcePack.file;
        if (configuredPath == null || configuredPath.isBlank()) {
            configuredPath = DEFAULT_PACK_FILE;
        }
        Path serverRoot = server.method_3831().toAbsolutePath().normalize();
        // Normalizing after resolve removes ".." steps before the prefix check, so "../other.zip"
        // lands outside the root and is refused; an absolute configured path replaces the root and
        // is refused unless it lies under it.
        Path packPath = serverRoot.resolve(configuredPath).normalize();
        if (!packPath.startsWith(serverRoot)) {
            BakumonCore.LOGGER.error("Refusing badge pack path outside the server root: {}", configuredPath);
            return null;
        }
        if (!Files.isRegularFile(packPath)) {
            BakumonCore.LOGGER.warn("Badge pack not found at {}.", packPath);
            return null;
        }
        long size = Files.size(packPath);
        // An empty file is refused, as is one over either the payload cap or the configured
        // maxBytes.
        if (size <= 0 || size > PackDataPayload.MAX_PACK_BYTES || size > config.resourcePack.maxBytes) {
            BakumonCore.LOGGER.error("Badge pack size {} is outside the allowed limit at {}.", size, packPath);
            return null;
        }
        byte[] bytes = Files.readAllBytes(packPath);
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        // Team badge art is taken from the stock pack, before custom badges are merged in.
        TeamBadgeArt.update(sha1, bytes);
        // A different array back means custom badges were merged in.
        CustomBadges.scanArt();
        byte[] withCustom = CustomBadges.merge(sha1, bytes);
        if (withCustom != bytes) {
            // When the merged archive breaks either limit, the stock bytes and their own SHA-1 are
            // sent instead.
            if (withCustom.length > PackDataPayload.MAX_PACK_BYTES || withCustom.length > config.resourcePack.maxBytes) {
                BakumonCore.LOGGER.error("Badge pack with custom badges is {} bytes, over the limit; sending it without them.", withCustom.length);
            } else {
                // The merged bytes get a fresh SHA-1, so the hash listed always matches the bytes
                // sent.
                return new PackFile(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(withCustom)), withCustom);
            }
        }
        return new PackFile(sha1, bytes);
    }

    private record PackFile(String sha1, byte[] bytes) {
    }

    private static final class OutputStreamSink extends OutputStream {
        static final OutputStreamSink INSTANCE = new OutputStreamSink();

        @Override
        public void write(int b) {
        }

        /**
         * Overriding the array write too keeps transfers from falling back to OutputStream's
         * byte-by-byte default.
         */
        @Override
        public void write(byte[] b, int off, int len) {
        }
    }
}
