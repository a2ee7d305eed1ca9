// Stand-in for Emotecraft's UniversalEmoteSerializer: reads an emote file ({name, description?, uuid?,
// emote: {stopTick, isLoop}}); the UUID is derived from the file's bytes when the file has none.
package io.github.kosmx.emotes.server.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public final class UniversalEmoteSerializer {
    private UniversalEmoteSerializer() {
    }

    /** The emotes of one file; the file name is only used in error messages. */
    public static List<KeyframeAnimation> readData(InputStream stream, String filename) throws IOException {
        byte[] bytes = stream.readAllBytes();
        try {
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!(json.get("emote") instanceof JsonObject emote)) {
                throw new IOException(filename + " is not an emote");
            }
            UUID uuid = json.has("uuid") ? UUID.fromString(json.get("uuid").getAsString()) : UUID.nameUUIDFromBytes(bytes);
            int length = emote.has("stopTick") ? emote.get("stopTick").getAsInt()
                    : emote.has("endTick") ? emote.get("endTick").getAsInt() : 0;
            // isLoop is written as a boolean or as the string "true".
            boolean loop = emote.has("isLoop") && "true".equals(emote.get("isLoop").getAsString());
            KeyframeAnimation animation = new KeyframeAnimation(uuid, text(json.get("name")), length, loop);
            if (json.has("description")) {
                animation.extraData.put("description", text(json.get("description")));
            }
            return List.of(animation);
        } catch (RuntimeException e) {
            throw new IOException(filename + ": " + e, e);
        }
    }

    /** A plain string, or a JSON text kept as its JSON; null when absent. */
    private static String text(JsonElement element) {
        return element == null ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
