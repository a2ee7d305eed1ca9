/*
 * Collects item pages from one or more server messages and publishes them as an immutable list.
 * set() parses each message, which may carry gzip plus Base64 in "gz", and appends its pages to a
 * shared buffer; on the last part it swaps the buffer into pages. A message with part 0 resets the
 * buffer, so parts are expected in order from 0 to parts - 1. pages() returns the last published
 * list, never one still being built. When the set differs from the previous one and EMI is loaded,
 * EMI is reloaded by reflection.
 */
package dev.bakumon.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_7225;
import net.minecraft.class_7887;

// Item pages sent by the server for EMI. They may arrive split into parts,
// optionally gzipped; EMI is reloaded when the complete set changes.
public final class ItemSources {
    /**
     * One page: its item ids, any text lines sent for it, and exact stacks
     * as raw JSON.
     */
    public record Page(String id, List<String> items, List<class_2561> lines, List<JsonElement> stacks) {
    }

    /**
     * Volatile so a reader on another thread sees a replaced list without locking; the list is
     * only replaced, never changed in place.
     */
    private static volatile List<Page> pages = List.of();
    private static class_7225.class_7874 lookup;

    private ItemSources() {
    }

    public static List<Page> pages() {
        return pages;
    }

    /**
     * Only touched inside the synchronized set() and clear paths of set(); it holds pages of a set
     * still arriving.
     */
    private static final List<Page> incoming = new ArrayList<>();

    static synchronized void set(JsonObject fx) {
        JsonElement pagesJson = fx.get("pages");
        // "gz" replaces "pages"; an unreadable payload drops only this message and leaves the
        // buffer untouched.
        if (fx.has("gz")) {
            try (var in = new GZIPInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(fx.get("gz").getAsString())))) {
                pagesJson = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException bad) {
                BakumonCore.LOGGER.warn("EMI pages part unreadable: {}", bad.toString());
                return;
            }
        }
        // The defaults make a plain message one whole set: part 0 of 1 clears the buffer, adds its
        // pages and publishes at once.
        int part = fx.has("part") ? fx.get("part").getAsInt() : 0;
        int parts = fx.has("parts") ? fx.get("parts").getAsInt() : 1;
        if (part == 0) {
            incoming.clear();
        }
        var out = incoming;
        if (pagesJson instanceof JsonArray list) {
            for (JsonElement element : list) {
                // Entries that are not objects or lack an "items" array are skipped without error.
                if (element instanceof JsonObject page && page.get("items") instanceof JsonArray items) {
                    List<String> ids = new ArrayList<>();
                    items.forEach(item -> ids.add(item.getAsString()));
                    List<JsonElement> stacks = new ArrayList<>();
                    if (page.get("stacks") instanceof JsonArray exact) {
                        exact.forEach(stacks::add);
                    }
                    List<class_2561> lines = new ArrayList<>();
                    if (page.get("lines") instanceof JsonArray texts) {
                        for (JsonElement line : texts) {
                            lines.add(text(line));
                        }
                    }
                    // A page without an id gets one from its position in the whole buffer; for
                    // example, a page arriving after three earlier ones becomes "page/3".
                    String id = page.has("id") ? page.get("id").getAsString() : "page/" + out.size();
                    out.add(new Page(id, List.copyOf(ids), List.copyOf(lines), List.copyOf(stacks)));
                }
            }
        }
        // For example, with parts = 3, parts 0 and 1 return here and part 2 publishes.
        if (part < parts - 1) {
            return;
        }
        // Record equality compares every field, so only a real content change triggers an EMI
        // reload.
        boolean changed = !out.equals(pages);
        pages = List.copyOf(out);
        incoming.clear();
        if (changed && FabricLoader.getInstance().isModLoaded("emi")) {
            try {
                Class.forName("dev.emi.emi.runtime.EmiReloadManager").getMethod("reload").invoke(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failed) {
                BakumonCore.LOGGER.debug("EMI reload for server pages skipped: {}", failed.toString());
            }
        }
    }

    private static class_2561 text(JsonElement line) {
        // Plain strings become literal text; objects and arrays go through the JSON text parser,
        // and anything it rejects is shown as raw JSON, so a bad line still appears.
        if (line.isJsonPrimitive()) {
            return class_2561.method_43470(line.getAsString());
        }
        try {
            class_2561 parsed = class_2561.class_2562.method_10872(line, registries());
            return parsed != null ? parsed : class_2561.method_43473();
        } catch (RuntimeException bad) {
            return class_2561.method_43470(line.toString());
        }
    }

    /**
     * Built once on first use and reused; synchronized so concurrent callers share one instance.
     */
    private static synchronized class_7225.class_7874 registries() {
        if (lookup == null) {
            lookup = class_7887.method_46817();
        }
        return lookup;
    }

    /**
     * Clears only the published list and reloads nothing; a half-received set stays in incoming
     * until the next part 0 discards it.
     */
    static void clear() {
        pages = List.of();
    }
}
