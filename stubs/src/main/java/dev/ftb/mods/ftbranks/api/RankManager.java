// Stand-in for FTB Ranks' RankManager: ranks from ftbranks/ranks.json, players' ranks from ftbranks/players.json
// (written back when a rank is added or removed).
package dev.ftb.mods.ftbranks.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_3222;

public final class RankManager {
    private final Path playersFile;
    private final Map<String, Rank> ranks = new LinkedHashMap<>();
    /** Player UUID or name -> given rank ids. */
    private final Map<String, List<String>> players = new LinkedHashMap<>();

    /**
     * Reads JSON files, ranks.json and players.json, where FTB Ranks itself reads SNBT files,
     * ranks.snbt and players.snbt.
     */
    RankManager(Path folder) {
        playersFile = folder.resolve("players.json");
        for (Map.Entry<String, JsonElement> e : read(folder.resolve("ranks.json")).entrySet()) {
            JsonObject rank = e.getValue().getAsJsonObject();
            Map<String, JsonElement> permissions = new LinkedHashMap<>();
            if (rank.has("permissions")) permissions.putAll(rank.getAsJsonObject("permissions").asMap());
            ranks.put(e.getKey(), new Rank(this, e.getKey(), rank.has("name") ? rank.get("name").getAsString() : e.getKey(),
                    rank.has("power") ? rank.get("power").getAsInt() : 0, permissions,
                    rank.has("condition") ? rank.get("condition").getAsString() : null));
        }
        for (Map.Entry<String, JsonElement> e : read(playersFile).entrySet()) {
            List<String> ids = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
            players.put(e.getKey(), ids);
        }
    }

    /** Every rank the player holds, highest power first. */
    public List<Rank> getRanks(class_3222 player) {
        return ranks.values().stream().filter(rank -> rank.holds(player))
                .sorted(Comparator.comparingInt(Rank::getPower).reversed()).toList();
    }

    /** The ranks given to the player in players.json, highest power first (conditions aside). */
    public List<Rank> getAddedRanks(GameProfile profile) {
        Set<String> ids = addedIds(profile);
        return ranks.values().stream().filter(rank -> ids.contains(rank.getId()))
                .sorted(Comparator.comparingInt(Rank::getPower).reversed()).toList();
    }

    public Optional<Rank> getRank(String id) {
        return Optional.ofNullable(ranks.get(id));
    }

    Set<String> addedIds(GameProfile profile) {
        Set<String> ids = new HashSet<>();
        players.forEach((key, given) -> {
            if (matches(key, profile)) ids.addAll(given);
        });
        return ids;
    }

    /** Adds the rank under the player's UUID, or removes it from every entry for the player. */
    boolean setAdded(GameProfile profile, String id, boolean added) {
        if (addedIds(profile).contains(id) == added) return false;
        if (added) {
            players.computeIfAbsent(profile.getId().toString(), key -> new ArrayList<>()).add(id);
        } else {
            players.forEach((key, given) -> {
                if (matches(key, profile)) given.removeIf(id::equals);
            });
        }
        try {
            Files.createDirectories(playersFile.getParent());
            Files.writeString(playersFile, new GsonBuilder().setPrettyPrinting().create().toJson(players));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Keys may be a UUID or a player name, compared ignoring case; FTB Ranks keys its players file
     * by UUID.
     */
    private static boolean matches(String key, GameProfile profile) {
        return key.equalsIgnoreCase(profile.getId().toString()) || key.equalsIgnoreCase(profile.getName());
    }

    private static JsonObject read(Path file) {
        // A missing file counts as empty here, so there are no ranks until one is written; FTB
        // Ranks instead writes default ranks on first start.
        if (!Files.exists(file)) return new JsonObject();
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
