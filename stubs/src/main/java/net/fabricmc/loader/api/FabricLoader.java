// Stand-in for Fabric Loader's FabricLoader: the mods found as fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static FabricLoader instance;

    private final EnvType env;
    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(EnvType env, Path gameDir) {
        this.env = env;
        this.gameDir = gameDir;
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    ModContainer mod = new ModContainer(json, url);
                    mods.putIfAbsent(mod.getMetadata().getId(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the mods on the class path; the starts call this once. */
    public static FabricLoader load(EnvType env, Path gameDir) {
        instance = new FabricLoader(env, gameDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        if (instance == null) load(EnvType.SERVER, Path.of("").toAbsolutePath());
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public EnvType getEnvironmentType() {
        return env;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The config folder, made when missing as the loader does. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            java.nio.file.Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** The entry points of every mod under the key, created as Fabric does: one instance per class. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonElement points = mod.json.has("entrypoints") ? mod.json.getAsJsonObject("entrypoints").get(key) : null;
            if (points == null) continue;
            for (JsonElement point : points.getAsJsonArray()) {
                // Only a plain class name is handled, and an object entry's adapter key is
                // ignored. Fabric Loader also accepts Class::field and Class::method values.
                String name = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                try {
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entry point " + name + " of " + mod.getMetadata().getId(), e);
                }
            }
        }
        return out;
    }
}
