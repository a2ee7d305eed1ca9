package dev.bakumon.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Glyph code points for team badges, read from the badge resource pack's manifest. No pack or no code point for
 * an id: the team tag stays plain text.
 */
final class TeamBadgeArt {

    /** Path of the manifest inside the pack that lists the badge ids and their code points. */
    static final String MANIFEST = "assets/bakumon/team_badges.json";

    /**
     * Replaced as a whole immutable map, never changed in place. That lets codePoint() read it
     * without the lock.
     */
    private static volatile Map<String, Integer> glyphs = Map.of();
    private static String loadedSha1 = "";

    private TeamBadgeArt() {}

    /** Reads the badge ids and their code points from {@code pack}; does nothing if the pack's SHA-1 is unchanged. */
    static synchronized void update(String sha1, byte[] pack) {
        // The SHA-1 is recorded before parsing, so a pack that fails to parse is not retried until
        // its SHA-1 changes.
        if (sha1.equals(loadedSha1)) return;
        loadedSha1 = sha1;
        Map<String, Integer> found = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!MANIFEST.equals(entry.getName())) continue;
                JsonObject badges = JsonParser.parseReader(
                        new InputStreamReader(zip, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("badges");
                for (Map.Entry<String, JsonElement> badge : badges.entrySet()) {
                    String value = badge.getValue().getAsString();
                    // Only "U+" hex values count, e.g. "U+E001" becomes 57345. Keys are lowercased
                    // to match codePoint(). A bad hex value throws into the catch, and the entries
                    // read before it are still kept.
                    if (value.startsWith("U+")) found.put(badge.getKey().toLowerCase(Locale.ROOT), Integer.parseInt(value.substring(2), 16));
                }
                // Only the first manifest entry is read.
                break;
            }
        } catch (IOException | RuntimeException exception) {
            BakumonCore.LOGGER.warn("Could not read the team badge list from the badge pack; team tags stay text only.", exception);
        }
        // With no manifest or a failed read this is empty, so every team tag stays text.
        glyphs = Map.copyOf(found);
        if (!found.isEmpty()) {
            BakumonCore.LOGGER.info("Team badge artwork in the badge pack: {}.", String.join(", ", found.keySet()));
        }
    }

    /** The glyph code point for a team's badge id, or -1 when there is none (party teams never get one). */
    static int codePoint(String badgeId, CoreConfig.TeamBadge badge) {
        if (badgeId == null || badge == null || badge.party) return -1;
        Integer glyph = glyphs.get(badgeId.toLowerCase(Locale.ROOT));
        return glyph == null ? -1 : glyph;
    }
}
