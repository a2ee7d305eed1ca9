/*
 * Loads and saves the client's local preferences as one pretty-printed JSON object held in a
 * lazily created singleton. get() reads the file on its first call and keeps that object for the
 * rest of the run. Callers change the public fields directly and then call save() to write the
 * whole object back. A missing, empty or unreadable file leaves a fresh instance with the field
 * defaults.
 */
package dev.bakumon.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

// Persistent local prefs at config/bakumon-core-client.json.
public final class ClientPrefs {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("bakumon-core-client.json");

    /**
     * Null until the first get(); after that the same object is returned and changed in place by
     * callers.
     */
    private static ClientPrefs instance;

    // Cosmetic Armor's hide-everything toggle, remembered across launches.
    // null until the first toggle.
    public Boolean cosmeticArmorToggle;
    /**
     * Defaults to false, so the scoreboard shows until /sb is used.
     */
    public boolean hudHidden;
    /**
     * Boxed, so it stays null when never set, which keeps unset apart from false.
     */
    public Boolean emoteAutoFill;
    public Map<String, List<String>> emoteWheelSeen;
    public BrandingPrefs branding = new BrandingPrefs();

    public static final class BrandingPrefs {
        // Master switch for the branding.
        public boolean enabled = true;
        public String serverAddress = "play.myserver.example";
        public String serverName = "MyServer";
        public String discordUrl = "https://discord.gg/example";
        public String websiteUrl = "https://myserver.example";
        // OS window title.
        public String windowTitle = "MyServer: Play It Your Way!";
    }

    // A loaded config may lack the branding block; fall back to defaults.
    public BrandingPrefs branding() {
        if (this.branding == null) {
            this.branding = new BrandingPrefs();
        }
        return this.branding;
    }

    public static ClientPrefs get() {
        if (instance == null) {
            instance = new ClientPrefs();
            // A missing file is not an error: the defaults stay, and nothing is written until
            // save().
            if (Files.isRegularFile(FILE)) {
                try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    ClientPrefs loaded = GSON.fromJson(reader, ClientPrefs.class);
                    // fromJson yields null for an empty file, in which case the defaults are kept.
                    if (loaded != null) {
                        instance = loaded;
                    }
                } catch (IOException | RuntimeException e) {
                    BakumonCore.LOGGER.warn("Could not read {}; using defaults.", FILE, e);
                }
            }
        }
        return instance;
    }

    public void save() {
        try {
            // Creates the config directory if absent, so the writer does not fail on a fresh
            // install.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                // Gson skips null fields by default, so unset boxed prefs are simply absent from
                // the file.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // Write errors are only logged; the in-memory values stay changed for this run.
            BakumonCore.LOGGER.warn("Could not save {}.", FILE, e);
        }
    }
}
