package dev.bakumon.core.client.branding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_642;
import net.minecraft.class_7225;
import net.minecraft.class_7887;

/**
 * Cycling MOTDs: a server may send a JSON object with a {@code motd} array of
 * serialized texts. Each entry is parsed into a {@link net.minecraft.class_2561}
 * and the list is rotated on a wall clock.
 *
 * <p>Results are keyed by server address. A server is worth cycling only if it
 * publishes more than one entry; otherwise the plain static text is used.
 */
public final class MotdCycle {
    /** Per-MOTD hold time, in ms. */
    private static final long SHOW_MS = 4000L;

    /** address → the ordered list of MOTD lines advertised by the server. */
    private static final Map<String, List<class_2561>> PAGES = new ConcurrentHashMap<>();

    /** Registry lookup used to parse the MOTD texts, created once on first use. */
    private static class_7225.class_7874 lookup;

    private MotdCycle() {
    }

    /**
     * Parse the {@code motd} array from {@code field} and remember it for this server
     * when it holds more than one entry; otherwise forget the server.
     */
    public static void remember(class_642 server, String field) {
        if (server == null) {
            return;
        }
        List<class_2561> pages = new ArrayList<>();
        try {
            // Anything other than a JSON object holding a "motd" array leaves the list empty, so
            // the server is forgotten.
            if (field != null && JsonParser.parseString(field) instanceof JsonObject root
                    && root.get("motd") != null && root.get("motd").isJsonArray()) {
                for (JsonElement entry : root.getAsJsonArray("motd")) {
                    // A non-string entry throws here.
                    class_2561 parsed = class_2561.class_2562.method_10877(entry.getAsString(),
                            registries());
                    if (parsed != null) {
                        pages.add(parsed);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // One bad entry drops every page, so a partial list is never cycled.
            pages.clear();
        }
        // A single page is not stored; current() then returns null and the static text is shown.
        if (pages.size() > 1) {
            // Stored as an unmodifiable copy, so current() can read it while remember() replaces
            // it.
            PAGES.put(server.field_3761, List.copyOf(pages));
        } else {
            PAGES.remove(server.field_3761);
        }
    }

    /**
     * Synchronized so the lookup is created only once, even with concurrent callers.
     */
    private static synchronized class_7225.class_7874 registries() {
        if (lookup == null) {
            lookup = class_7887.method_46817();
        }
        return lookup;
    }

    /**
     * The MOTD to show for this server right now, or {@code null} to fall back to
     * the plain static {@code motd} (not ours, or only one option advertised).
     */
    public static class_2561 current(class_642 server) {
        java.util.List<class_2561> pages = server == null ? null : PAGES.get(server.field_3761);
        // Stored pages for an address that no longer passes the server check are kept but not
        // shown.
        if (pages == null || !Branding.isBakumonServer(server.field_3761)) {
            return null;
        }
        // With three pages, each is held for 4 s and the cycle repeats every 12 s; index = (ms /
        // 4000) % 3.
        return pages.get((int) ((class_156.method_658() / SHOW_MS) % pages.size()));
    }
}
