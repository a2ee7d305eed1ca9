// Stand-in for Minecraft's ResourcePackProfile (class_3288): a pack the manager can offer, with its info, its
// pack.mcmeta description and its position; it opens the pack on demand.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_3288 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResourcePackProfile");
    private final class_9224 info;
    private final class_7680 factory;
    private final class_7679 metadata;
    private final class_9225 position;

    private class_3288(class_9224 info, class_7680 factory, class_7679 metadata, class_9225 position) {
        this.info = info;
        this.factory = factory;
        this.metadata = metadata;
        this.position = position;
    }

    /**
     * create: reads the pack's pack.mcmeta; a pack without a readable one gives null (and a
     * warning), as in the game.
     */
    public static class_3288 method_45275(class_9224 info, class_7680 factory, class_3264 type, class_9225 position) {
        try (class_3262 pack = factory.method_52424(info)) {
            class_7367<InputStream> meta = pack.method_14410("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", info.id());
                return null;
            }
            JsonObject json;
            try (InputStream in = meta.get()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .getAsJsonObject("pack");
            }
            String description = json != null && json.has("description") ? json.get("description").getAsString() : "";
            return new class_3288(info, factory, new class_7679(class_2561.method_43470(description)), position);
        } catch (Exception e) {
            LOGGER.warn("Couldn't read metadata of pack {}: {}", info.id(), e.toString());
            return null;
        }
    }

    /** The pack's id, such as "file/MyPack.zip". */
    public String id() {
        return info.id();
    }

    /** Whether the pack is always enabled. */
    public boolean required() {
        return position.required();
    }

    /** Where the pack goes among the enabled ones. */
    public class_3289 position() {
        return position.defaultPosition();
    }

    /** Opens the pack to read from it. */
    public class_3262 open() {
        return factory.method_52425(info, metadata);
    }

    /** PackFactory */
    public interface class_7680 {
        /** open */
        class_3262 method_52424(class_9224 info);

        /** openWithOverlays */
        class_3262 method_52425(class_9224 info, class_7679 metadata);
    }

    /** Metadata: what pack.mcmeta says */
    public record class_7679(class_2561 description) {
    }

    /** InsertionPosition */
    public enum class_3289 {
        /** TOP */
        field_14280,
        /** BOTTOM */
        field_14281
    }
}
