// Stand-in for Minecraft's DefaultClientResourcePackProvider (class_1065): offers the always-on "vanilla" pack,
// which here reads the class path, so it serves the game's and every loaded mod's assets (in the game, mod
// assets come through Fabric's own pack).
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Builds a single profile named vanilla, whose two factory methods both return a ClassPathPack;
 * the profile reaches the adder only when creation returns non-null.
 */
public class class_1065 implements class_3285 {
    private static final byte[] META = "{\"pack\":{\"pack_format\":34,\"description\":\"The default look of Minecraft\"}}"
            .getBytes(StandardCharsets.UTF_8);

    @Override
    public void method_14453(Consumer<class_3288> adder) {
        class_3288 profile = class_3288.method_45275(
                new class_9224("vanilla", class_2561.method_43470("Default"), class_5352.field_25348, Optional.empty()),
                new class_3288.class_7680() {
                    @Override
                    public class_3262 method_52424(class_9224 info) {
                        return new ClassPathPack(info);
                    }

                    @Override
                    public class_3262 method_52425(class_9224 info, class_3288.class_7679 metadata) {
                        return method_52424(info);
                    }
                },
                class_3264.field_14188, new class_9225(true, class_3288.class_3289.field_14281, true));
        if (profile != null) adder.accept(profile);
    }

    /** The class path read as a pack. */
    private static final class ClassPathPack extends class_3255 {
        private static final ClassLoader LOADER = class_1065.class.getClassLoader();

        ClassPathPack(class_9224 info) {
            super(info);
        }

        private static class_7367<InputStream> resource(String name) {
            URL url = LOADER.getResource(name);
            return url == null ? null : url::openStream;
        }

        /** Every class-path folder (on disk or in a jar) that holds the given folder. */
        private static List<Path> roots(String folder) {
            List<Path> roots = new ArrayList<>();
            try {
                for (URL url : Collections.list(LOADER.getResources(folder))) {
                    URI uri = url.toURI();
                    if (uri.getScheme().equals("file")) {
                        roots.add(Path.of(uri));
                    } else if (uri.getScheme().equals("jar")) {
                        FileSystem jar;
                        try {
                            jar = FileSystems.newFileSystem(uri, Map.of());
                        } catch (FileSystemAlreadyExistsException open) {
                            // A jar already opened as a file system by an earlier listing is
                            // reused instead of failing.
                            jar = FileSystems.getFileSystem(uri);
                        }
                        roots.add(jar.provider().getPath(uri));
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                // an unreadable class-path entry lists nothing
            }
            return roots;
        }

        @Override
        public class_7367<InputStream> method_14410(String... segments) {
            String name = String.join("/", segments);
            // pack.mcmeta comes from the fixed META bytes rather than the class path, so the pack
            // always reports format 34.
            return name.equals("pack.mcmeta") ? () -> new ByteArrayInputStream(META) : resource(name);
        }

        @Override
        public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
            return resource(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
        }

        @Override
        public void method_14408(class_3264 type, String namespace, String prefix, class_3262.class_7664 consumer) {
            for (Path root : roots(type.method_14413() + "/" + namespace)) {
                class_3279.walk(root, namespace, prefix, consumer);
            }
        }

        @Override
        public Set<String> method_14406(class_3264 type) {
            Set<String> names = new TreeSet<>();
            // The TreeSet merges namespaces found in several roots and sorts them.
            for (Path root : roots(type.method_14413())) names.addAll(class_3279.folders(root));
            return names;
        }

        @Override
        public void close() {
        }
    }
}
