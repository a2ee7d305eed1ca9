/*
 * Keeps named entries of a version and a SHA-1 string, stored as pretty-printed JSON in the Fabric
 * config directory. load reads that file through Gson, and save writes the whole object back over
 * it. Callers change entries in memory and then call save to persist them.
 */
package dev.bakumon.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Small persistent cache of pack versions and SHA-1 hashes.
 */
final class PackCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("bakumon-core-packcache.json");

    /**
     * Order is kept for a fresh cache, so entries are saved in the order they were added.
     */
    Map<String, Entry> entries = new LinkedHashMap<>();

    static synchronized PackCache load() {
        try {
            if (Files.exists(PATH)) {
                PackCache loaded = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), PackCache.class);
                // A file whose JSON is null or has no entries falls through to an empty cache.
                if (loaded != null && loaded.entries != null) return loaded;
            }
        } catch (IOException | RuntimeException exception) {
            // An unreadable file is only logged, and the next save overwrites it.
            BakumonCore.LOGGER.warn("Ignoring unreadable {}.", PATH, exception);
        }
        return new PackCache();
    }

    synchronized void save() {
        try {
            Files.writeString(PATH, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A failed write is only logged, and the entries in memory are kept.
            BakumonCore.LOGGER.error("Unable to write {}.", PATH, exception);
        }
    }

    record Entry(String version, String sha1) {}
}
