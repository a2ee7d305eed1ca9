// Stand-in for Fabric Loader's ModMetadata: read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;
import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final JsonObject json;

    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : getId();
    }

    public Version getVersion() {
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        return () -> version;
    }

    /** "fabric" for a mod; the loader's own built-in mods are "builtin". */
    public String getType() {
        return json.has("type") ? json.get("type").getAsString() : "fabric";
    }
}
