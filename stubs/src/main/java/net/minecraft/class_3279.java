// Stand-in for Minecraft's FileResourcePackProvider (class_3279): every folder and .zip file in a folder (the
// client's resourcepacks/) is offered as the pack "file/<name>", read straight from disk.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_3279 implements class_3285 {
    private static final Logger LOGGER = LoggerFactory.getLogger("FileResourcePackProvider");
    private final Path dir;

    public class_3279(Path dir) {
        this.dir = dir;
    }

    @Override
    public void method_14453(Consumer<class_3288> adder) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path path : files.sorted().toList()) {
                String name = path.getFileName().toString();
                if (!Files.isDirectory(path) && !name.endsWith(".zip")) continue;
                class_3288 profile = class_3288.method_45275(
                        new class_9224("file/" + name, class_2561.method_43470(name), class_5352.field_25347, Optional.empty()),
                        factory(path), class_3264.field_14188, new class_9225(false, class_3288.class_3289.field_14280, false));
                if (profile != null) adder.accept(profile);
            }
        } catch (IOException e) {
            LOGGER.warn("Couldn't list the resource packs in {}: {}", dir, e.toString());
        }
    }

    /** Opens the folder or .zip file at path as a pack. */
    static class_3288.class_7680 factory(Path path) {
        return new class_3288.class_7680() {
            @Override
            public class_3262 method_52424(class_9224 info) {
                return Files.isDirectory(path) ? new FolderPack(info, path) : new ZipPack(info, path);
            }

            @Override
            public class_3262 method_52425(class_9224 info, class_3288.class_7679 metadata) {
                return method_52424(info);
            }
        };
    }

    /** A regular file, or null. */
    static class_7367<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    /** Hands every file under base/prefix to the consumer, named namespace:path-below-base. */
    static void walk(Path base, String namespace, String prefix, class_3262.class_7664 consumer) {
        Path start = base.resolve(prefix);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                class_2960 id = class_2960.method_43902(namespace, base.relativize(file).toString().replace('\\', '/'));
                if (id != null) consumer.accept(id, () -> Files.newInputStream(file));
            }
        } catch (IOException e) {
            LOGGER.warn("Couldn't list {}: {}", start, e.toString());
        }
    }

    /** The names of the folders in dir. */
    static Set<String> folders(Path dir) {
        // Any folder name counts as a namespace here; the game skips names with characters not
        // allowed in a namespace and logs a warning.
        Set<String> names = new TreeSet<>();
        if (!Files.isDirectory(dir)) return names;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isDirectory).forEach(path -> names.add(path.getFileName().toString()));
        } catch (IOException e) {
            LOGGER.warn("Couldn't list {}: {}", dir, e.toString());
        }
        return names;
    }

    /** A pack kept as a folder. */
    private static final class FolderPack extends class_3255 {
        private final Path root;

        FolderPack(class_9224 info, Path root) {
            super(info);
            this.root = root;
        }

        @Override
        public class_7367<InputStream> method_14410(String... segments) {
            return file(root.resolve(String.join("/", segments)));
        }

        @Override
        public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
            return file(root.resolve(type.method_14413()).resolve(id.method_12836()).resolve(id.method_12832()));
        }

        @Override
        public void method_14408(class_3264 type, String namespace, String prefix, class_3262.class_7664 consumer) {
            walk(root.resolve(type.method_14413()).resolve(namespace), namespace, prefix, consumer);
        }

        @Override
        public Set<String> method_14406(class_3264 type) {
            return folders(root.resolve(type.method_14413()));
        }

        @Override
        public void close() {
        }
    }

    /** A pack kept as a .zip file, opened on the first read. */
    private static final class ZipPack extends class_3255 {
        private final Path path;
        private ZipFile zip;

        ZipPack(class_9224 info, Path path) {
            super(info);
            this.path = path;
        }

        private synchronized ZipFile zip() throws IOException {
            if (zip == null) zip = new ZipFile(path.toFile());
            return zip;
        }

        private class_7367<InputStream> entry(String name) {
            try {
                ZipFile file = zip();
                ZipEntry entry = file.getEntry(name);
                return entry == null || entry.isDirectory() ? null : () -> file.getInputStream(entry);
            } catch (IOException e) {
                LOGGER.warn("Couldn't open the pack {}: {}", path, e.toString());
                return null;
            }
        }

        @Override
        public class_7367<InputStream> method_14410(String... segments) {
            return entry(String.join("/", segments));
        }

        @Override
        public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
            return entry(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
        }

        @Override
        public void method_14408(class_3264 type, String namespace, String prefix, class_3262.class_7664 consumer) {
            String start = type.method_14413() + "/" + namespace + "/";
            String folder = start + prefix + (prefix.isEmpty() || prefix.endsWith("/") ? "" : "/");
            try {
                ZipFile file = zip();
                for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(folder)) continue;
                    class_2960 id = class_2960.method_43902(namespace, entry.getName().substring(start.length()));
                    if (id != null) consumer.accept(id, () -> file.getInputStream(entry));
                }
            } catch (IOException e) {
                LOGGER.warn("Couldn't open the pack {}: {}", path, e.toString());
            }
        }

        @Override
        public Set<String> method_14406(class_3264 type) {
            // As in folders(), any top-level folder name is kept as a namespace, where the game
            // drops and warns about invalid ones.
            Set<String> names = new TreeSet<>();
            String start = type.method_14413() + "/";
            try {
                for (Enumeration<? extends ZipEntry> entries = zip().entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    int slash = name.indexOf('/', start.length());
                    if (name.startsWith(start) && slash > start.length()) names.add(name.substring(start.length(), slash));
                }
            } catch (IOException e) {
                LOGGER.warn("Couldn't open the pack {}: {}", path, e.toString());
            }
            return names;
        }

        @Override
        public synchronized void close() {
            try {
                if (zip != null) zip.close();
            } catch (IOException ignored) {
                // nothing left to read from it
            }
            zip = null;
        }
    }
}
