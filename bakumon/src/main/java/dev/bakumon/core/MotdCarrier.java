package dev.bakumon.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.pb4.placeholders.api.TextParserUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/**
 * Renders fuji's MOTD message entries for the server list status response:
 * each entry is run through the Text Placeholder API parser and stored as
 * serialized text.
 */
final class MotdCarrier {

    /**
     * Volatile so a refresh's newly built array is seen whole by threads reading the status
     * response. The array is fully built before it is assigned and is never edited afterwards.
     */
    private static volatile JsonArray messages;

    private MotdCarrier() {
    }

    /**
     * Rendered entries for the status response: at least two once messages
     * exist, otherwise {@code null}.
     */
    static JsonArray messages() {
        return messages;
    }

    /**
     * Re-reads the fuji MOTD config and re-renders its entries, turning
     * {@code <newline>} into a line break.
     */
    static void refresh(MinecraftServer server) {
        // The path is config/fuji/modules/motd/config.json under the loader's config directory.
        Path config = FabricLoader.getInstance().getConfigDir()
                .resolve("fuji").resolve("modules").resolve("motd").resolve("config.json");
        // Nothing to do until there is something to render.
        if (server == null || !FabricLoader.getInstance().isModLoaded("placeholder-api")
                || !Files.isRegularFile(config)) {
            messages = null;
            return;
        }
        try {
            // Bad JSON, a missing "messages" or "text" key, or a wrong type throws here. The catch
            // then clears the old set instead of keeping it.
            JsonObject json = JsonParser.parseString(Files.readString(config, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray rendered = new JsonArray();
            for (JsonElement element : json.getAsJsonArray("messages")) {
                String text = element.getAsJsonObject().get("text").getAsString().replace("<newline>", "\n");
                class_2561 parsed = TextParserUtils.formatText(text);
                rendered.add(class_2561.class_2562.method_10867(parsed, server.method_30611()));
            }
            // Fewer than two entries are not used.
            messages = rendered.size() > 1 ? rendered : null;
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, so placeholder classes that fail to link leave no
            // entries instead of breaking the refresh.
            messages = null;
            BakumonCore.LOGGER.debug("MOTD messages for the server list skipped: {}", e.toString());
        }
    }
}
