// Stand-in for Minecraft's PersistentStateManager (class_26): saved data under <world>/data/<id>.dat.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Path dir;
    private final Map<String, class_18> loaded = new LinkedHashMap<>();

    public class_26(Path dir) {
        this.dir = dir;
    }

    /** getOrCreate */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        return (T) loaded.computeIfAbsent(id, key -> {
            Path file = dir.resolve(key + ".dat");
            if (!Files.exists(file)) return type.constructor().get();
            try {
                class_2487 root = class_2507.read(file);
                // Deserializes with an empty registry lookup, where Minecraft passes the world's
                // registries.
                return type.deserializer().apply(root.method_10562("data"), class_7225.class_7874.EMPTY);
            } catch (IOException e) {
                // A failed read throws here; Minecraft logs it and creates a fresh state.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** save: writes every state marked dirty */
    public void method_125() {
        loaded.forEach((id, state) -> {
            if (!state.method_79()) return;
            class_2487 root = new class_2487();
            root.method_10566("data", state.method_75(new class_2487(), class_7225.class_7874.EMPTY));
            try {
                Files.createDirectories(dir);
                class_2507.write(root, dir.resolve(id + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            state.method_78(false);
        });
    }
}
