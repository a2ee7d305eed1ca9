/*
 * Downloads or receives server-listed resource packs, checks each by SHA-1, stores it in the
 * client's pack folder under a name-plus-hash file name and enables it, then batches the reloads.
 * install saves the list and calls start, and resumeLastSession replays saved entries that have a
 * URL. start runs fetch on a worker pool and then enable on the client thread. fetch shares work
 * per file name through IN_FLIGHT, removes older versions and calls ensureFile, which reuses a
 * cached hash, writes inline data or resumes a download, and verifies before moving the file into
 * place. enable records names in CHANGED, and tick reloads once after changes settle, then
 * restores the settings it touched.
 */
package dev.bakumon.core.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.PackDataPayload;
import dev.bakumon.core.PackListPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * 서버가 알려 준 리소스팩들을 받아 리소스팩 폴더에 두고 켠다.
 *
 * 팩 파일 이름에는 sha1 앞부분이 붙는다. 현재 목록의 파일을 켜고, 같은 이름의 예전 버전은
 * 끄고 지운다. 사용자가 고른 다른 팩은 그대로 둔다.
 */
public final class PackInstaller {

    /**
     * Follows normal redirects with a 20-second connect timeout; the per-request timeout is set in
     * download.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build();
    /**
     * A cached pool of daemon threads, so downloads in progress do not keep the JVM alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "bakumon-pack-installer");
        thread.setDaemon(true);
        return thread;
    });
    /** 서버가 직접 보낸 팩 데이터를 이름별로 담아 두고, 설치할 때 꺼낸다. */
    private static final Map<String, PackDataPayload> INLINE = new ConcurrentHashMap<>();
    /** 파일 이름별로 진행 중인 설치. */
    private static final Map<String, CompletableFuture<Void>> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * The saved list that resumeLastSession reads in a later session.
     */
    private static final String LIST_FILE = ".bakumon-packs-list.json";
    /**
     * A properties file mapping each pack file name to "size:mtimeMillis=sha1".
     */
    private static final String HASH_CACHE = ".bakumon-packs.properties";
    private static final Gson GSON = new Gson();

    /**
     * Names whose enabled state changed since the last reload; it is a concurrent set because
     * worker threads and the client thread both reach it.
     */
    private static final Set<String> CHANGED = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so tick sees the latest time when checking the 750 ms quiet period.
     */
    private static volatile long lastChange;
    /**
     * reloading and reloadNames are touched only in tick.
     */
    private static boolean reloading;
    /** Names taken from CHANGED when the running reload started. */
    private static Set<String> reloadNames = Set.of();
    /** 리로드 동안만 바꿔 두는 설정값들 — 끝나면 되돌린다. */
    private static Boolean hudBefore;
    /**
     * null means there is nothing to restore.
     */
    private static Boolean pauseBefore;

    private PackInstaller() {
    }

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PackInstaller::tick);
    }

    /**
     * 팩이 바뀌었어도 즉시 다시 로드하지 않고, 변경이 가라앉고 열린 화면이 없을 때 다시 로드한다.
     */
    private static void tick(class_310 client) {
        // While reloading, tick waits until method_18506() returns null again, then restores both
        // saved settings and reports the batch of names.
        if (reloading) {
            // 리로드가 끝나면 설정을 되돌리고 바뀐 팩을 알린다.
            if (client.method_18506() == null) {
                reloading = false;
                if (hudBefore != null) {
                    client.field_1690.field_1842 = hudBefore;
                    hudBefore = null;
                }
                if (pauseBefore != null) {
                    client.field_1690.field_1837 = pauseBefore;
                    pauseBefore = null;
                }
                // The message is sent only when field_1724 is present and the batch held at least
                // one name.
                if (client.field_1724 != null && !reloadNames.isEmpty()) {
                    client.field_1724.method_7353(class_2561.method_43470("Bakumon packs updated: "
                        + String.join(", ", reloadNames) + "."), false);
                }
                reloadNames = Set.of();
            }
            return;
        }
        // Example: the last change at t=1000 ms blocks a reload at t=1700; at t=1751, with no
        // screen open and method_18506() null, the reload starts.
        if (!CHANGED.isEmpty() && System.currentTimeMillis() - lastChange > 750L
            && client.method_18506() == null && client.field_1755 == null) {
            // 리로드 동안 HUD를 숨기고 일시정지 설정을 끈다 (끝나면 되돌린다).
            hudBefore = client.field_1690.field_1842;
            client.field_1690.field_1842 = true;
            reloading = true;
            // Takes a snapshot first and removes only those names, so names added while the reload
            // runs stay in CHANGED for the next round.
            reloadNames = Set.copyOf(CHANGED);
            CHANGED.removeAll(reloadNames);
            client.field_1690.method_49598(client.method_1520());
            // field_1837 is saved and cleared only after method_49598 has been called; both values
            // are restored when the reload finishes.
            pauseBefore = client.field_1690.field_1837;
            client.field_1690.field_1837 = false;
        }
    }

    /** 바뀐 팩을 알린다. 다음 리로드 한 번에 묶인다. */
    public static void changed(String name) {
        // Uses the same batching as enable: the reload waits until 750 ms pass with no new change.
        CHANGED.add(name);
        lastChange = System.currentTimeMillis();
    }

    static void acceptInline(PackDataPayload payload) {
        // Keyed by pack name, so a later payload with the same name replaces the earlier one;
        // entries are never removed here.
        INLINE.put(payload.name(), payload);
    }

    static void install(class_310 client, PackListPayload list) {
        Path packDir = client.method_1479();
        // The list is saved before any download starts, so the next session can resume it even if
        // every download fails.
        saveList(packDir, list.packs());
        start(client, packDir, list.packs());
    }

    /**
     * 이전 세션에 저장해 둔 목록에서 URL이 있는 팩을 다시 확인하고 켠다.
     */
    static void resumeLastSession(class_310 client) {
        Path packDir = client.method_1479();
        // Inline entries are skipped because INLINE is filled only by acceptInline during a
        // connection; in a fresh session ensureFile would throw for them.
        List<PackListPayload.Entry> remote = loadList(packDir).stream()
            .filter(entry -> !entry.url().isEmpty())
            .toList();
        start(client, packDir, remote);
    }

    private static void start(class_310 client, Path packDir, List<PackListPayload.Entry> entries) {
        // Legacy cleanup runs on the pool with no ordering against the fetches.
        WORKER.execute(() -> removeLegacyCache(packDir));
        for (PackListPayload.Entry entry : entries) {
            // enable runs on the client executor only after fetch completes normally, and a
            // failure in either step reaches exceptionally.
            fetch(packDir, entry)
                .thenRunAsync(() -> enable(client, entry), client)
                .exceptionally(error -> {
                    // Unwraps CompletionException so the log shows the real cause.
                    Throwable cause = error instanceof CompletionException && error.getCause() != null
                        ? error.getCause()
                        : error;
                    BakumonCore.LOGGER.error("Unable to install Bakumon pack {}.", entry.name(), cause);
                    // Reports the failure to the overlay only for URL entries, since only
                    // downloads call PackDownloadOverlay.begin.
                    if (!entry.url().isEmpty()) {
                        PackDownloadOverlay.failed(entry.name(), cause.getMessage());
                    }
                    return null;
                });
        }
    }

    /** 파일 이름이 같으면 진행 중인 설치를 공유한다. */
    private static CompletableFuture<Void> fetch(Path packDir, PackListPayload.Entry entry) {
        // compute is atomic per key: an unfinished future is shared, while a finished or failed
        // one is replaced by a fresh run; each caller still chains its own enable.
        return IN_FLIGHT.compute(fileName(entry), (name, running) -> {
            if (running != null && !running.isDone()) {
                return running;
            }
            return CompletableFuture.runAsync(() -> {
                // Old versions are cleaned first, so a legacy partial gets renamed to the current
                // partial and can be resumed by ensureFile.
                removeOldVersions(packDir, entry);
                try {
                    ensureFile(packDir, entry);
                } catch (Exception exception) {
                    // Wraps checked exceptions because the Runnable passed to runAsync cannot
                    // throw them.
                    throw new CompletionException(exception);
                }
            }, WORKER);
        });
    }

    private static void ensureFile(Path packDir, PackListPayload.Entry entry)
        throws IOException, NoSuchAlgorithmException, InterruptedException {
        Path target = packDir.resolve(fileName(entry));
        // cachedSha1 may hash the file once and record it, so unchanged files skip hashing on
        // later runs.
        if (Files.isRegularFile(target) && entry.sha1().equalsIgnoreCase(cachedSha1(packDir, target))) {
            return; // 이미 받은 파일의 해시가 맞으면 그대로 쓴다
        }
        Files.createDirectories(packDir);
        // Bytes go to a .part file and are moved over the target only after the hash matches, so
        // the target never holds unverified data.
        Path partial = packDir.resolve(fileName(entry) + ".part");
        if (entry.url().isEmpty()) {
            PackDataPayload inline = INLINE.get(entry.name());
            // This checks only the hash the payload claims; the written bytes are still hashed
            // below.
            if (inline == null || !inline.sha1().equalsIgnoreCase(entry.sha1())) {
                throw new IOException("inline pack data missing for " + entry.name());
            }
            Files.write(partial, inline.zipBytes());
        } else {
            download(entry, partial);
            PackDownloadOverlay.verifying(entry.name());
        }
        String actual = sha1(partial);
        // Only URL entries get a retry, and deleting the partial first makes the second download
        // start from byte 0 instead of resuming.
        if (!actual.equalsIgnoreCase(entry.sha1()) && !entry.url().isEmpty()) {
            // 이어받기가 꼬였을 수 있으니 처음부터 한 번만 다시 받는다.
            Files.deleteIfExists(partial);
            BakumonCore.LOGGER.warn("Bakumon pack {}: SHA-1 mismatch (got {}), downloading it again.",
                entry.name(), actual);
            download(entry, partial);
            PackDownloadOverlay.verifying(entry.name());
            actual = sha1(partial);
        }
        if (!actual.equalsIgnoreCase(entry.sha1())) {
            Files.deleteIfExists(partial);
            throw new IOException("SHA-1 mismatch for " + entry.name()
                + ": expected " + entry.sha1() + ", got " + actual);
        }
        // REPLACE_EXISTING covers a target that exists with a wrong hash; the hash is recorded
        // after the move so the stamp reflects the final file.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        rememberSha1(packDir, target, actual);
    }

    /** 끊어진 받기는 이어받는다. 서버가 범위 요청에 전체 파일로 답하면 처음부터 받는다. */
    private static void download(PackListPayload.Entry entry, Path partial)
        throws IOException, InterruptedException {
        // Example: a 3,145,728-byte partial sends "Range: bytes=3145728-".
        long have = Files.isRegularFile(partial) ? Files.size(partial) : 0L;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(entry.url()))
            .timeout(Duration.ofMinutes(5))
            .GET();
        if (have > 0L) {
            request.header("Range", "bytes=" + have + "-");
        }
        HttpResponse<InputStream> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        int status = response.statusCode();
        // 206 is accepted only when a range was requested; a 200 reply rewrites the partial from
        // the start, because the stream then opens without APPEND and truncates.
        boolean resume = status == 206 && have > 0L;
        // For a corrupt partial that hits the 416 branch, the hash check fails next, and
        // ensureFile's retry deletes the partial and downloads the whole file.
        if (status == 416 && have > 0L) {
            response.body().close();
            return; // 이미 전부 받았다 — 해시 검증으로 넘어간다
        }
        if (status != 200 && !resume) {
            response.body().close();
            throw new IOException("HTTP " + status + " for " + entry.url());
        }
        long start = resume ? have : 0L;
        // The overlay total is start plus Content-Length; for example, 4,000 bytes kept plus a
        // 6,000-byte body gives 10,000, and an unknown length is passed as -1.
        long length = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        PackDownloadOverlay.begin(entry.name(), start, length < 0 ? -1 : start + length);
        long written = start;
        try (InputStream input = response.body();
             OutputStream output = resume
                 ? Files.newOutputStream(partial, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                 : Files.newOutputStream(partial)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Ends at -1 from read; a 0 return cannot occur here because the buffer is never
            // empty.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                written += read;
                PackDownloadOverlay.progress(entry.name(), written);
            }
        }
    }

    private static void enable(class_310 client, PackListPayload.Entry entry) {
        class_3283 manager = client.method_1520();
        // method_14445 runs before the id lookup; if the id is not in method_29206(), the entry is
        // dropped without calling PackDownloadOverlay.ready.
        manager.method_14445();
        String id = "file/" + fileName(entry);
        if (!manager.method_29206().contains(id)) {
            return;
        }

        // 같은 팩의 다른 버전은 끄고 현재 파일을 켠다. 실제로 바뀐 게 있을 때만 리로드를 예약한다.
        boolean changed = false;
        // Iterates over a copy because method_49428 may change the enabled collection during the
        // loop.
        for (String enabledId : List.copyOf(manager.method_29210())) {
            if (!enabledId.equals(id) && enabledId.startsWith("file/")
                && isVersionOf(entry, enabledId.substring("file/".length()))) {
                changed |= manager.method_49428(enabledId);
            }
        }
        if (!manager.method_29210().contains(id)) {
            changed |= manager.method_49427(id);
        }
        if (!entry.url().isEmpty()) {
            PackDownloadOverlay.ready(entry.name());
        }
        // changed is true only if a disable or enable call reported a change, so re-enabling an
        // already active pack does not cause a reload.
        if (changed) {
            // 여러 팩의 변경은 한 번의 리로드로 묶는다.
            CHANGED.add(entry.name());
            lastChange = System.currentTimeMillis();
        }
    }

    /** 팩 zip의 sha1을 매번 다시 계산하지 않는다 — 크기·수정시간이 같으면 예전 값을 쓴다. */
    private static synchronized String cachedSha1(Path packDir, Path file)
        throws IOException, NoSuchAlgorithmException {
        // Example: a 1,024-byte file with mtime 5000 has stamp "1024:5000", and the cached value
        // is used only when the property starts with "1024:5000=".
        Properties cache = loadHashCache(packDir);
        String key = file.getFileName().toString();
        String stamp = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis();
        String cached = cache.getProperty(key);
        if (cached != null && cached.startsWith(stamp + "=")) {
            return cached.substring(stamp.length() + 1);
        }
        String sha1 = sha1(file);
        rememberSha1(packDir, file, sha1);
        return sha1;
    }

    /**
     * Reads, edits and rewrites the whole file; both cache methods are synchronized on the class,
     * so parallel workers do not drop each other's entries.
     */
    private static synchronized void rememberSha1(Path packDir, Path file, String sha1) throws IOException {
        Properties cache = loadHashCache(packDir);
        cache.setProperty(file.getFileName().toString(),
            Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis() + "=" + sha1);
        try (OutputStream output = Files.newOutputStream(packDir.resolve(HASH_CACHE))) {
            cache.store(output, "Bakumon pack hash cache");
        }
    }

    private static Properties loadHashCache(Path packDir) throws IOException {
        Properties cache = new Properties();
        Path path = packDir.resolve(HASH_CACHE);
        if (Files.isRegularFile(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                cache.load(input);
            }
        }
        return cache;
    }

    private static void saveList(Path packDir, List<PackListPayload.Entry> entries) {
        try {
            Files.createDirectories(packDir);
            Files.writeString(packDir.resolve(LIST_FILE), GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            BakumonCore.LOGGER.warn("Unable to remember the Bakumon pack list.", exception);
        }
    }

    private static List<PackListPayload.Entry> loadList(Path packDir) {
        Path path = packDir.resolve(LIST_FILE);
        if (!Files.isRegularFile(path)) {
            return List.of();
        }
        try {
            List<PackListPayload.Entry> entries = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                new TypeToken<List<PackListPayload.Entry>>() {
                }.getType());
            // Drops entries missing a field or with a sha1 shorter than 12 characters, because
            // fileName takes its first 12.
            return entries == null ? List.of() : entries.stream()
                .filter(entry -> entry.name() != null && entry.sha1() != null && entry.sha1().length() >= 12
                    && entry.url() != null)
                .toList();
        } catch (Exception exception) {
            BakumonCore.LOGGER.warn("Ignoring unreadable {}.", path, exception);
            return List.of();
        }
    }

    private static String baseName(PackListPayload.Entry entry) {
        // Any character other than a letter, digit, dot, underscore or hyphen becomes _, so "My
        // Pack!" becomes "My_Pack_".
        return entry.name().replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static String fileName(PackListPayload.Entry entry) {
        // Example: name "Badges" with sha1 starting "ABCDEF012345" gives
        // "Badges-abcdef012345.zip".
        return baseName(entry) + "-" + entry.sha1().toLowerCase(Locale.ROOT).substring(0, 12) + ".zip";
    }

    private static boolean isVersionOf(PackListPayload.Entry entry, String file) {
        String base = baseName(entry);
        // The base is quoted so a dot in it is matched literally; only lowercase hex matches, the
        // same as fileName produces, and the hashless base.zip also counts.
        return file.equals(base + ".zip") || file.matches(Pattern.quote(base) + "-[0-9a-f]{12}\\.zip");
    }

    private static void removeOldVersions(Path packDir, PackListPayload.Entry entry) {
        if (!Files.isDirectory(packDir)) {
            return;
        }
        String current = fileName(entry);
        Path currentPartial = packDir.resolve(current + ".part");
        Path legacyPartial = packDir.resolve(baseName(entry) + ".zip.part");
        // A legacy "base.zip.part" is renamed to the current partial only when neither the current
        // partial nor the target exists; a failed rename is ignored.
        if (!Files.exists(currentPartial) && !Files.exists(packDir.resolve(current)) && Files.isRegularFile(legacyPartial)) {
            try {
                Files.move(legacyPartial, currentPartial);
            } catch (IOException ignored) {
            }
        }
        // The glob can also match other packs sharing the prefix, for example "ui-extra.zip" for
        // base "ui"; isVersionOf filters them out after ".part" is stripped.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(packDir, baseName(entry) + "*")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                String zip = name.endsWith(".part") ? name.substring(0, name.length() - 5) : name;
                if (!name.equals(current) && !name.equals(current + ".part") && isVersionOf(entry, zip)) {
                    try {
                        Files.deleteIfExists(file);
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException exception) {
            BakumonCore.LOGGER.warn("Unable to clean old versions of pack {}.", entry.name(), exception);
        }
    }

    private static void removeLegacyCache(Path packDir) {
        Path legacy = packDir.resolve("bakumon");
        if (!Files.isDirectory(legacy)) {
            return;
        }
        // Deletes legacy badges-*.zip* files; the folder itself is then deleted only if it is
        // empty, and a non-empty folder's failure is ignored.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(legacy, "badges-*.zip*")) {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        } catch (IOException exception) {
            BakumonCore.LOGGER.warn("Unable to clean the old badge pack cache.", exception);
        }
        try {
            Files.deleteIfExists(legacy);
        } catch (IOException ignored) {
        }
    }

    private static String sha1(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        // Produces lowercase hex; every comparison against expected hashes uses equalsIgnoreCase.
        return HexFormat.of().formatHex(digest.digest());
    }

}
