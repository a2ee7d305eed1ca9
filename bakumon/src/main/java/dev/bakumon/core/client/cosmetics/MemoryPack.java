/*
 * Serves an immutable in-memory map of pack paths to bytes as a client resource pack. set and
 * clear swap the whole map through one volatile field, so a reader sees either the old map or the
 * new one, never a mix. PROVIDER offers a profile whose factory builds a Pack for both creation
 * calls. Each Pack resolves single lookups, prefix listings and namespaces against whatever map is
 * current at the moment of the call, and supplies a pack.mcmeta when the map holds none.
 */
package dev.bakumon.core.client.cosmetics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3255;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_7367;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

/**
 * Client resource pack served from memory: the cosmetic files set at runtime, keyed by their path inside the pack
 * (for example {@code assets/bakumon_cosmetics/geo/cosmetic/...}).
 */
public final class MemoryPack {
    public static final String ID = "bakumon_cosmetics";
    /**
     * Served for pack.mcmeta only when the map holds no such file.
     */
    private static final byte[] EMPTY_META = "{\"pack\":{\"pack_format\":34,\"description\":\"Bakumon cosmetics\"}}"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Volatile so render and reload threads see the latest replaced map; starts empty, so lookups
     * before set find nothing.
     */
    private static volatile Map<String, byte[]> files = Map.of();

    private MemoryPack() {}

    /** Replaces every file at once. */
    static void set(Map<String, byte[]> contents) {
        // Map.copyOf throws on null keys or values, and later changes to contents don't reach the
        // pack.
        files = Map.copyOf(contents);
    }

    /** Drops every file. */
    static void clear() {
        files = Map.of();
    }

    public static final class_3285 PROVIDER = new class_3285() {
        @Override
        public void method_14453(Consumer<class_3288> adder) {
            var info = new class_9224(ID, class_2561.method_43470("Bakumon Cosmetics"),
                    class_5352.field_25348, Optional.empty());
            class_3288.class_7680 factory = new class_3288.class_7680() {
                @Override
                public class_3262 method_52424(class_9224 packInfo) {
                    return new Pack(packInfo);
                }

                @Override
                public class_3262 method_52425(class_9224 packInfo, class_3288.class_7679 metadata) {
                    return method_52424(packInfo);
                }
            };
            var profile = class_3288.method_45275(info, factory, class_3264.field_14188,
                    new class_9225(true, class_3288.class_3289.field_14280, false));
            // A null profile is skipped, leaving the pack out of the list.
            if (profile != null) {
                adder.accept(profile);
            }
        }
    };

    private static final class Pack extends class_3255 {
        Pack(class_9224 info) {
            super(info);
        }

        /**
         * Returns null for an absent path; otherwise each call of the supplier opens a fresh
         * stream over the same array.
         */
        private class_7367<InputStream> supply(String path) {
            var data = files.get(path);
            if (data == null && path.equals("pack.mcmeta")) {
                data = EMPTY_META;
            }
            if (data == null) {
                return null;
            }
            // data is reassigned above, so the lambda needs this effectively final copy.
            var found = data;
            return () -> new ByteArrayInputStream(found);
        }

        @Override
        public class_7367<InputStream> method_14410(String... segments) {
            return supply(String.join("/", segments));
        }

        @Override
        public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
            // Client id bakumon_cosmetics:geo/cosmetic/hat.geo.json becomes key
            // assets/bakumon_cosmetics/geo/cosmetic/hat.geo.json.
            return supply(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
        }

        @Override
        public void method_14408(class_3264 type, String namespace, String prefix, class_3262.class_7664 consumer) {
            var start = type.method_14413() + "/" + namespace + "/";
            for (var file : files.entrySet()) {
                var name = file.getKey();
                if (!name.startsWith(start)) {
                    continue;
                }
                // Only files inside the prefix taken as a whole directory.
                if (!name.startsWith(start + prefix + (prefix.isEmpty() || prefix.endsWith("/") ? "" : "/"))) {
                    continue;
                }
                var id = class_2960.method_43902(namespace, name.substring(start.length()));
                // Paths that don't form a valid id are skipped instead of failing the listing.
                if (id == null) {
                    continue;
                }
                var data = file.getValue();
                consumer.accept(id, () -> new ByteArrayInputStream(data));
            }
        }

        @Override
        public Set<String> method_14406(class_3264 type) {
            Set<String> namespaces = new TreeSet<>();
            // The cosmetics namespace is reported for client resources even while the map is
            // empty.
            if (type == class_3264.field_14188) {
                namespaces.add(ID);
            }
            var start = type.method_14413() + "/";
            for (var name : files.keySet()) {
                if (!name.startsWith(start)) {
                    continue;
                }
                // A key with no slash after the namespace, or with an empty namespace, adds
                // nothing.
                var slash = name.indexOf('/', start.length());
                if (slash > start.length()) {
                    namespaces.add(name.substring(start.length(), slash));
                }
            }
            return namespaces;
        }

        /**
         * Nothing to release: the bytes belong to the shared map.
         */
        @Override
        public void close() {}
    }
}
