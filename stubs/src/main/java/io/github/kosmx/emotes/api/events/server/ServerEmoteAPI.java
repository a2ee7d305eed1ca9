// Stand-in for Emotecraft's ServerEmoteAPI: the server's emotes (every JSON file in the run folder's emotes/,
// read on first use: {name, uuid?, ...}, the UUID derived from the file's bytes when absent) and
// which emote each player plays (a play or a stop is sent to the player's client).
package io.github.kosmx.emotes.api.events.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import io.github.kosmx.emotes.server.EmotecraftServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerEmoteAPI {
    private static final Logger LOGGER = LoggerFactory.getLogger("emotecraft");
    private static Map<UUID, KeyframeAnimation> loaded;
    private static final Map<UUID, Played> PLAYING = new ConcurrentHashMap<>();

    private record Played(KeyframeAnimation emote, boolean forced) {
    }

    private ServerEmoteAPI() {
    }

    /** The server's emotes by UUID, in file name order; a file that can't be read is skipped. */
    public static synchronized Map<UUID, KeyframeAnimation> getLoadedEmotes() {
        if (loaded != null) return loaded;
        Map<UUID, KeyframeAnimation> read = new LinkedHashMap<>();
        Path folder = FabricLoader.getInstance().getGameDir().resolve("emotes");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    try {
                        byte[] bytes = Files.readAllBytes(file);
                        JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                        UUID uuid = json.has("uuid") ? UUID.fromString(json.get("uuid").getAsString()) : UUID.nameUUIDFromBytes(bytes);
                        // A name given as a JSON text object is kept as its JSON.
                        JsonElement name = json.get("name");
                        read.put(uuid, new KeyframeAnimation(uuid, name == null ? null : name.isJsonPrimitive() ? name.getAsString() : name.toString()));
                    } catch (IOException | RuntimeException e) {
                        LOGGER.warn("Skipped emote {}: {}", file.getFileName(), e.toString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        loaded = read;
        return loaded;
    }

    /** The emote the player is playing, or null. */
    public static KeyframeAnimation getPlayedEmote(UUID player) {
        Played played = PLAYING.get(player);
        return played == null ? null : played.emote();
    }

    /** Whether the player's current emote was forced by the server (the player can't stop it). */
    public static boolean isForcedEmote(UUID player) {
        Played played = PLAYING.get(player);
        return played != null && played.forced();
    }

    /** Starts the emote for the player, and the player's client is told. */
    public static void playEmote(UUID player, KeyframeAnimation emote, boolean forced) {
        PLAYING.put(player, new Played(emote, forced));
        EmotecraftServer.send(player, emote, true);
    }

    /** Sets the player's emote; null stops it, and the player's client is told. */
    public static void setPlayerPlayingEmote(UUID player, KeyframeAnimation emote) {
        if (emote != null) {
            PLAYING.put(player, new Played(emote, false));
            return;
        }
        Played stopped = PLAYING.remove(player);
        if (stopped != null) EmotecraftServer.send(player, stopped.emote(), false);
    }
}
