// Stand-in for BanHammer's API: punishments read from the run folder's banhammer-punishments.json
// ([{player: UUID, type: "mute", expires?: ISO-8601 instant}]), re-read when the file changes.
package eu.pb4.banhammer.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.loader.api.FabricLoader;

public final class BanHammer {
    private static Map<UUID, List<PunishmentData.Synced>> punishments = Map.of();
    private static FileTime readAt;

    private BanHammer() {
    }

    /** True while the player has an unexpired punishment of the type. */
    public static boolean isPunished(UUID player, PunishmentType type) {
        return getPunishments(player, type).stream().anyMatch(p -> !p.isExpired());
    }

    /** The player's punishments of the type, expired ones included. */
    public static List<PunishmentData.Synced> getPunishments(UUID player, PunishmentType type) {
        return load().getOrDefault(player, List.of()).stream().filter(p -> p.type == type).toList();
    }

    private static synchronized Map<UUID, List<PunishmentData.Synced>> load() {
        Path file = FabricLoader.getInstance().getGameDir().resolve("banhammer-punishments.json");
        try {
            FileTime modified = Files.exists(file) ? Files.getLastModifiedTime(file) : null;
            if (modified == null ? readAt == null : modified.equals(readAt)) return punishments;
            Map<UUID, List<PunishmentData.Synced>> read = new HashMap<>();
            if (modified != null) {
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject entry = element.getAsJsonObject();
                    PunishmentType type = PunishmentType.valueOf(entry.get("type").getAsString().toUpperCase(Locale.ROOT));
                    Instant expires = entry.has("expires") ? Instant.parse(entry.get("expires").getAsString()) : null;
                    read.computeIfAbsent(UUID.fromString(entry.get("player").getAsString()), id -> new ArrayList<>())
                            .add(new PunishmentData.Synced(type, expires));
                }
            }
            punishments = read;
            readAt = modified;
            return read;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
