// Stand-in for Minecraft's UserCache (class_3312): known players read from usercache.json in the run folder.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Path file;
    /** Lower-case name to profile. */
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public class_3312(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                method_14508(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** add */
    public void method_14508(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** findByName */
    public Optional<GameProfile> method_14515(String name) {
        // A name missing from the file gives empty; the game's cache can also look the player up
        // online.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    /** getByUuid */
    public Optional<GameProfile> method_14512(UUID id) {
        return byName.values().stream().filter(p -> p.getId().equals(id)).findFirst();
    }

    /** save */
    public void method_14518() {
        // Saved without the expiry date the game writes for each entry.
        JsonArray out = new JsonArray();
        byName.values().forEach(p -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            out.add(o);
        });
        try {
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
