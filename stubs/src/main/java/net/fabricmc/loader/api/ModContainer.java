// Stand-in for Fabric Loader's ModContainer: a mod's metadata and its files (a jar or a folder).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Holds a parsed fabric.mod.json and its URL, and findPath looks files up under the jar's or
 * folder's root; unlike Fabric Loader, where ModContainer is an interface, this is a final class.
 */
public final class ModContainer {
    final JsonObject json;
    private final URL source;
    private final ModMetadata metadata;
    private Path root;

    ModContainer(JsonObject json, URL source) {
        this.json = json;
        this.source = source;
        this.metadata = new ModMetadata(json);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** Stand-in mods are never nested in another mod. */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }

    public Optional<Path> findPath(String file) {
        Path path = root().resolve(file.startsWith("/") ? file.substring(1) : file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }

    private synchronized Path root() {
        if (root != null) return root;
        try {
            if ("jar".equals(source.getProtocol())) {
                String spec = source.toString();
                java.net.URI jar = java.net.URI.create(spec.substring(0, spec.indexOf("!/")));
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(jar, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(jar);
                }
                root = fs.getPath("/");
            } else {
                root = Path.of(source.toURI()).getParent();
            }
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
