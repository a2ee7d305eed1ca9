package dev.bakumon.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The modpack check list: the server carries its expected mods in the status JSON and the client
 * compares them against what is installed.
 *
 * <p>Everything rides the status JSON under one top-level key. The mod list is a string of
 * semicolon-separated entries: a {@code ~} prefix marks a soft entry, an empty {@code @version}
 * means any version, and {@code !id} means the mod must NOT be present.</p>
 *
 * <p>The same object also carries an identity note ({@code pack} / {@code guide}).</p>
 */
public final class ModCheckList {
    /** The status-JSON key. */
    public static final String FIELD = "bakumon_modpack";

    /** Serialized field. Null when the whole feature is off. */
    private static volatile String serverField;

    /** Mods the check never reports on: the game, Java and the Fabric loader / API. */
    public static boolean ignored(String id) {
        // The id must be non-null. Checked before any lookup, so neither expected nor forbidden
        // entries for these ids produce diffs.
        return id.equals("minecraft")
                || id.equals("java")
                || id.equals("fabricloader")
                || id.equals("fabric")
                || id.equals("fabric-api")
                || id.startsWith("fabric-");
    }

    private ModCheckList() {
    }

    /** One expected mod. {@code removed} = the server forbids the mod ({@code !id}). */
    public record Entry(String id, String version, boolean soft, boolean removed) {
    }

    /**
     * One difference: {@code missing} (listed mod absent), {@code version} (present but
     * different) or {@code extra} (a mod the server forbids is installed). {@code expected} is the
     * listed version for missing and version, empty for extra.
     */
    public record Diff(String kind, String id, String name, String expected, String installed,
                       boolean soft) {
    }

    /** The prepared field, or null. */
    public static String serverField() {
        return serverField;
    }

    /** Prepares the status field. {@code mods} null disables the feature. */
    static void setServerField(String pack, List<Entry> mods, String guide) {
        // Null turns the feature off; an empty list still sends a field with an empty mods string.
        if (mods == null) {
            serverField = null;
            return;
        }
        JsonObject field = new JsonObject();
        // A format marker for readers of the field.
        field.addProperty("v", 1);
        field.addProperty("pack", pack == null ? "" : pack);
        if (guide != null && !guide.isBlank()) {
            field.addProperty("guide", guide);
        }
        field.addProperty("mods", encode(mods));
        // Shared MOTD messages ride along in the same field.
        if (MotdCarrier.messages() != null) {
            field.add("motd", MotdCarrier.messages());
        }
        // Serialized once here, and every ping reuses the string.
        serverField = field.toString();
    }

    /** The semicolon-separated encoding; nothing is escaped. */
    static String encode(List<Entry> mods) {
        StringBuilder out = new StringBuilder();
        for (Entry mod : mods) {
            if (!out.isEmpty()) {
                out.append(';');
            }
            // Removed wins over soft, so a forbidden entry never carries '~'.
            out.append(mod.removed() ? "!" : (mod.soft() ? "~" : "")).append(mod.id());
            // A removed mod carries no version.
            if (!mod.removed()) {
                // A null version encodes as "id@", which decodes to an empty version, meaning any
                // version.
                out.append('@').append(mod.version() == null ? "" : mod.version());
            }
        }
        return out.toString();
    }

    /** Decodes the encoded list; null gives an empty list. */
    public static List<Entry> decode(String encoded) {
        List<Entry> mods = new ArrayList<>();
        if (encoded == null) {
            return mods;
        }
        // Empty parts from a leading, trailing or doubled ';' are skipped.
        for (String part : encoded.split(";")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.startsWith("!")) {
                mods.add(new Entry(part.substring(1), "", false, true));
                continue;
            }
            boolean soft = part.startsWith("~");
            String body = soft ? part.substring(1) : part;
            // Splits at the first '@', so a version may itself contain '@'. With no '@' at all,
            // any version is accepted.
            int at = body.indexOf('@');
            mods.add(at < 0 ? new Entry(body, "", soft, false)
                    : new Entry(body.substring(0, at), body.substring(at + 1), soft, false));
        }
        return mods;
    }

    /**
     * Compares the expected list against the installed mods, looked up by lowercased modid.
     * {@code names} maps modid to display name (missing entries fall back to the modid).
     */
    public static List<Diff> compare(List<Entry> expected, Map<String, String> installed,
                                     Map<String, String> names) {
        List<Diff> out = new ArrayList<>();
        for (Entry entry : expected) {
            if (entry.removed() || ignored(entry.id())) {
                continue;
            }
            // The installed and names maps must already be keyed by the lowercased modid.
            String key = entry.id().toLowerCase(Locale.ROOT);
            String have = installed.get(key);
            String name = names.getOrDefault(key, entry.id());
            if (have == null) {
                out.add(new Diff("missing", entry.id(), name, entry.version(), "", entry.soft()));
            } else if (!entry.version().isEmpty() && !entry.version().equals(have)) {
                out.add(new Diff("version", entry.id(), name, entry.version(), have, entry.soft()));
            }
        }
        // Forbidden mods that are installed, reported as soft. An id that is also listed as
        // expected is a config contradiction; the expected entry wins.
        for (Entry entry : expected) {
            String key = entry.id().toLowerCase(Locale.ROOT);
            if (!entry.removed() || ignored(entry.id()) || !installed.containsKey(key)) {
                continue;
            }
            // Matched without regard to case, the same way the installed lookup is done.
            boolean contradicted = expected.stream().anyMatch(
                    sibling -> !sibling.removed() && sibling.id().equalsIgnoreCase(entry.id()));
            if (!contradicted) {
                out.add(new Diff("extra", entry.id(),
                        names.getOrDefault(key, entry.id()), "", installed.get(key), true));
            }
        }
        return out;
    }

    /**
     * Adds the field to a status JSON. No-op when the feature is off. Fails soft: a bad stored
     * field must never break the ping, and the field is left out when the status would grow
     * past the size cap.
     */
    public static void addTo(JsonElement response, String field, int existingLength) {
        if (field == null || !response.isJsonObject()) {
            return;
        }
        // 32 characters of headroom cover the 15-character key plus quotes, colon and comma.
        // Example: 29,900 existing plus a 100-character field plus 32 is 30,032, so the field is
        // dropped.
        if (existingLength + field.length() + 32 > 30000) {
            // Too large: drop the field instead of the ping.
            return;
        }
        // Failures are swallowed silently, and the response is left without the field.
        try {
            response.getAsJsonObject().add(FIELD, JsonParser.parseString(field));
        } catch (RuntimeException e) {
            // Stored JSON broke: skip the feature, keep the ping alive.
        }
    }
}
