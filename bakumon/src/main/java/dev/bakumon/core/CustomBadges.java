package dev.bakumon.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side store for custom badges. Badges with artwork become glyphs in the badge font, merged
 * into the resource pack, and players can be given and stripped of them.
 */
final class CustomBadges {
    /**
     * Where custom badges live in the private use area.
     */
    static final int FIRST = 0xE700;
    /**
     * This range gives 256 slots, the limit reported by create.
     */
    static final int LAST = 0xE7FF;

    private static final String FONT = "assets/bakumon/font/ranks.json";
    private static final String TEXTURES = "assets/bakumon/textures/font/badges/custom/";
    private static final int MAX_SIDE = 256;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    static final class Badge {
        String label = "";
        String codePoint = "";
        long createdAt;
        String createdBy = "";
    }

    static final class Data {
        Map<String, Badge> badges = new LinkedHashMap<>();
        Map<String, List<String>> awards = new LinkedHashMap<>();
        /**
         * Gson builds Data through its no-argument constructor, so fields missing from the file
         * keep these defaults. An explicit null still gets through, which is why start checks both
         * maps.
         */
        int maxShown = 2;
    }

    private static Path root;
    private static Data data = new Data();
    private static Set<String> withArt = Set.of();
    private static String artStamp = "";
    private static String mergedFor = "";
    private static byte[] merged;

    private CustomBadges() {
    }

    // region Persistence

    static synchronized void start(MinecraftServer server) {
        root = server.method_27050(class_5218.field_24188).resolve("bakumon-badges");
        try {
            Files.createDirectories(root);
        } catch (IOException exception) {
            BakumonCore.LOGGER.warn("Custom badges: couldn't create {}: {}", root, exception.toString());
        }
        Path file = root.resolve("badges.json");
        data = new Data();
        if (Files.isRegularFile(file)) {
            try {
                Data loaded = GSON.fromJson(Files.readString(file), Data.class);
                // If reading or parsing fails, the empty Data stays in place.
                if (loaded != null) data = loaded;
            } catch (IOException | RuntimeException exception) {
                BakumonCore.LOGGER.error("Custom badges: couldn't read {}; keeping none until it's fixed.", file, exception);
            }
        }
        if (data.badges == null) data.badges = new LinkedHashMap<>();
        if (data.awards == null) data.awards = new LinkedHashMap<>();
        scanArt();
        BakumonCore.LOGGER.info("Custom badges: {} defined, {} with artwork, {} players hold one.",
                data.badges.size(), withArt.size(), data.awards.size());
    }

    private static void save() {
        // Before start there's no folder, so changes are kept in memory only.
        if (root == null) return;
        try {
            Path file = root.resolve("badges.json");
            Path temp = root.resolve("badges.json.tmp");
            // The file is written to a temporary name and then moved over the old one, so
            // badges.json is either the old or the new version, never half-written. If the move
            // fails, it's logged and the old file stays.
            Files.writeString(temp, GSON.toJson(data));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            BakumonCore.LOGGER.error("Custom badges: couldn't save badges.json.", exception);
        }
    }

    /**
     * A zip entry with a fixed timestamp, so the merged pack is byte-identical every time it's
     * rebuilt from the same input.
     */
    private static ZipEntry fixedEntry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(315_532_800_000L); // 1980-01-01: the earliest date DOS / zip can hold
        return entry;
    }

    static Path artFolder() {
        return root;
    }

    /**
     * Where {@code id}'s artwork is, whether or not it exists: a PNG named &lt;id&gt;.png in
     * {@link #artFolder()}.
     */
    static Path artPath(String id) {
        Path world = root.resolve(id + ".png");
        // The world's own file is checked first.
        if (Files.isRegularFile(world)) return world;
        // The world's own artwork wins; a shipped default in the config folder is only the fallback.
        Path shipped = FabricLoader.getInstance().getConfigDir()
                .resolve("bakumon-core/custom-badges/" + id + ".png");
        return Files.isRegularFile(shipped) ? shipped : world;
    }

    /**
     * Rescans the artwork of every defined badge. Returns whatever was rejected and why, or an empty
     * string.
     */
    static synchronized String scanArt() {
        if (root == null) return "not started";
        Set<String> valid = new LinkedHashSet<>();
        StringBuilder stamp = new StringBuilder();
        List<String> problems = new ArrayList<>();
        for (String id : data.badges.keySet()) {
            Path png = artPath(id);
            if (!Files.isRegularFile(png)) continue;
            try {
                byte[] bytes = Files.readAllBytes(png);
                String problem = pngProblem(bytes);
                if (problem != null) {
                    problems.add(id + ".png: " + problem);
                    continue;
                }
                valid.add(id);
                stamp.append(id).append(':').append(Files.size(png)).append(':')
                        .append(Files.getLastModifiedTime(png).toMillis()).append(';');
            } catch (IOException exception) {
                problems.add(id + ".png: " + exception.getMessage());
            }
        }
        withArt = valid;
        // The code points are part of the stamp: they're written into ranks.json, so a create or remove
        // must invalidate the merged pack even if no artwork was added or changed.
        data.badges.forEach((id, badge) -> stamp.append(id).append('=').append(badge.codePoint).append(';'));
        artStamp = stamp.toString();
        if (!problems.isEmpty()) BakumonCore.LOGGER.warn("Custom badges: artwork skipped: {}", String.join("; ", problems));
        return problems.isEmpty() ? "" : String.join("; ", problems);
    }

    /** Checks the PNG header. Returns a reason it can't be used, or null if it can. */
    static String pngProblem(byte[] png) {
        // The minimum of 33 bytes is the 8-byte signature plus a complete IHDR chunk (4 length, 4
        // type, 13 data, 4 CRC). Only the first four signature bytes are compared.
        if (png.length < 33 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            return "not a PNG";
        }
        // Bytes 16-23 are the IHDR width and height, read big-endian. They come after the 8-byte
        // signature and the chunk's 4-byte length and 4-byte type. For example, 00 00 00 20 gives
        // a width of 32. A value with the top bit set comes out negative and is rejected by the <=
        // 0 check below.
        int width = ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff);
        int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
        if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
            return width + "x" + height + " (must be at most " + MAX_SIDE + "x" + MAX_SIDE + "; 16x16 or 32x32 is best)";
        }
        return null;
    }

    /**
     * The resource pack with custom badges merged into it, or {@code base} untouched when there are
     * none. Cached against the base pack's SHA1 and the artwork stamp.
     */
    static synchronized byte[] merge(String baseSha1, byte[] base) {
        // Without any artwork, the caller gets back the same array it passed in, and the cache is
        // not touched.
        if (withArt.isEmpty()) return base;
        // Any change to the base pack, to a PNG's size or modification time, or to any code point
        // gives a new key and forces a rebuild.
        String key = baseSha1 + "|" + artStamp;
        if (key.equals(mergedFor) && merged != null) return merged;
        try {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(base));
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream(base.length + (1 << 16));
                 ZipOutputStream out = new ZipOutputStream(bytes)) {
                JsonObject font = null;
                ZipEntry entry;
                // Every copied entry is rewritten with the fixed timestamp. The font file is held
                // back and written once at the end, after the custom providers are added to it.
                while ((entry = in.getNextEntry()) != null) {
                    byte[] content = in.readAllBytes();
                    if (FONT.equals(entry.getName())) {
                        font = JsonParser.parseReader(
                                new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8)
                        ).getAsJsonObject();
                    } else if (!entry.getName().startsWith(TEXTURES)) {
                        out.putNextEntry(fixedEntry(entry.getName()));
                        out.write(content);
                        out.closeEntry();
                    }
                    // Custom-badge textures already in the base pack are dropped here; they're re-added
                    // below from the current artwork, exactly once each.
                }
                if (font == null) {
                    font = new JsonObject();
                    font.add("providers", new JsonArray());
                }
                // A base font file without a "providers" array makes this null. The add below then
                // throws, and the base pack is sent unchanged.
                JsonArray providers = font.getAsJsonArray("providers");
                for (String id : withArt) {
                    int code = codePoint(id);
                    // A badge whose stored code point doesn't parse gets neither a texture nor a
                    // glyph.
                    if (code < 0) continue;
                    out.putNextEntry(fixedEntry(TEXTURES + id + ".png"));
                    out.write(Files.readAllBytes(artPath(id)));
                    out.closeEntry();
                    JsonObject provider = new JsonObject();
                    provider.addProperty("type", "bitmap");
                    provider.addProperty("file", "bakumon:font/badges/custom/" + id + ".png");
                    // The glyph is drawn 8 units tall with an ascent of 8, whatever the PNG's
                    // pixel size.
                    provider.addProperty("ascent", 8);
                    provider.addProperty("height", 8);
                    JsonArray chars = new JsonArray();
                    chars.add(new String(Character.toChars(code)));
                    provider.add("chars", chars);
                    providers.add(provider);
                }
                out.putNextEntry(fixedEntry(FONT));
                out.write(GSON.toJson(font).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                out.finish();
                // Only cached once the archive is finished; if anything throws before this point, the
                // cache is left as it was.
                merged = bytes.toByteArray();
                mergedFor = key;
                BakumonCore.LOGGER.info("Custom badges: badge pack rebuilt with {} custom badge(s).", withArt.size());
                return merged;
            }
        } catch (IOException | RuntimeException exception) {
            BakumonCore.LOGGER.error("Custom badges: couldn't merge the artwork into the badge pack; sending it without them.", exception);
            return base;
        }
    }

    // endregion
    // region Badge management

    static String normalise(String id) {
        // Locale.ROOT keeps lowercasing independent of the server's locale. A null id becomes "",
        // which validId rejects.
        return id == null ? "" : id.toLowerCase(Locale.ROOT);
    }

    static boolean validId(String id) {
        // Ids become file names and resource paths, and resource paths must be lowercase.
        return id.matches("[a-z0-9_]{1,32}");
    }

    /** Defined badges by id, regardless of whether artwork exists yet. */
    static synchronized Map<String, Badge> badges() {
        // This is a copy, so callers can't change the stored badges through it.
        return Map.copyOf(data.badges);
    }

    static synchronized boolean hasArt(String id) {
        return withArt.contains(id);
    }

    static synchronized int codePoint(String id) {
        Badge badge = data.badges.get(id);
        if (badge == null || badge.codePoint == null || !badge.codePoint.startsWith("U+")) return -1;
        try {
            return Integer.parseInt(badge.codePoint.substring(2), 16);
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    static synchronized String create(String id, String label, String by) {
        if (!validId(id)) {
            return "Badge ids are 1-32 lowercase letters, digits or _.";
        }
        if (data.badges.containsKey(id)) {
            return "There's already a custom badge " + id + ". Use 'label' to rename it.";
        }
        Set<Integer> used = new HashSet<>();
        data.badges.keySet().forEach(other -> used.add(codePoint(other)));
        // This takes the lowest code point no current badge uses, so a deleted badge's code point
        // is reused. Unparseable code points add -1 to the set, which matches nothing.
        int code = FIRST;
        while (code <= LAST && used.contains(code)) code++;
        if (code > LAST) {
            return "No free code points left for custom badges (256 max).";
        }
        Badge badge = new Badge();
        badge.label = label;
        // For example, 0xE701 is stored as "U+E701", the form codePoint parses back.
        badge.codePoint = String.format("U+%04X", code);
        badge.createdAt = System.currentTimeMillis();
        badge.createdBy = by;
        data.badges.put(id, badge);
        save();
        // A rescan is needed even without artwork, because the new code point must change the
        // stamp.
        scanArt();
        return null;
    }

    static synchronized boolean relabel(String id, String label) {
        Badge badge = data.badges.get(id);
        if (badge == null) return false;
        badge.label = label;
        save();
        return true;
    }

    /** Returns how many players lost it, or -1 if there's no such badge. */
    static synchronized int delete(String id) {
        if (data.badges.remove(id) == null) return -1;
        int holders = 0;
        for (List<String> held : data.awards.values()) {
            if (held.remove(id)) holders++;
        }
        // Emptied lists are dropped, so the number of award entries stays equal to the number of
        // players holding a badge.
        data.awards.values().removeIf(List::isEmpty);
        save();
        scanArt();
        return holders;
    }

    static synchronized boolean give(UUID player, String id) {
        List<String> held = data.awards.computeIfAbsent(player.toString(), ignored -> new ArrayList<>());
        if (held.contains(id)) return false;
        held.add(id);
        save();
        return true;
    }

    static synchronized boolean take(UUID player, String id) {
        List<String> held = data.awards.get(player.toString());
        if (held == null || !held.remove(id)) return false;
        // The player's entry is removed once their last badge goes, matching delete.
        if (held.isEmpty()) data.awards.remove(player.toString());
        save();
        return true;
    }

    /** Every custom badge the player has been given. */
    static synchronized List<String> held(UUID player) {
        List<String> held = data.awards.get(player.toString());
        return held == null ? List.of() : List.copyOf(held);
    }

    static synchronized int holders(String id) {
        int count = 0;
        for (List<String> held : data.awards.values()) {
            if (held.contains(id)) count++;
        }
        return count;
    }

    /**
     * What the player actually shows: the most recently granted badges that have artwork, up to the
     * cap, in the order they were granted.
     */
    static synchronized List<String> shown(UUID player) {
        List<String> held = data.awards.get(player.toString());
        if (held == null || held.isEmpty()) return List.of();
        List<String> result = new ArrayList<>();
        // This walks from the newest grant backwards and inserts at the front, so the result stays
        // in grant order. Badges without artwork don't take a slot. For example, with held [a, b,
        // c, d], all with art, and maxShown 2, the result is [c, d]. A negative maxShown shows
        // nothing.
        for (int i = held.size() - 1; i >= 0 && result.size() < Math.max(0, data.maxShown); i--) {
            String id = held.get(i);
            if (withArt.contains(id) && data.badges.containsKey(id)) result.add(0, id);
        }
        return result;
    }

    static synchronized String label(String id) {
        Badge badge = data.badges.get(id);
        // For an unknown id, the id itself is shown as the label.
        return badge == null ? id : badge.label;
    }

    // endregion
}
