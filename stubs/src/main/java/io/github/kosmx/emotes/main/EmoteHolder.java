// Stand-in for Emotecraft's EmoteHolder: the emotes the client knows, each with its name, description and
// icon. The list starts with the emote files in the client's emotes/ folder.
package io.github.kosmx.emotes.main;

import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7887;
import org.slf4j.LoggerFactory;

public class EmoteHolder {
    public static final EmoteList list = new EmoteList();

    public final KeyframeAnimation emote;
    public final class_2561 name;
    public final class_2561 description;
    /** The network instance the emote came from; null for the client's own (the stand-in receives none). */
    public final Object fromInstance = null;
    /** The icon image, once one is assigned. */
    public class_1043 nativeIcon;
    private class_2960 iconIdentifier;

    public EmoteHolder(KeyframeAnimation emote) {
        this.emote = emote;
        this.name = text(emote.getName());
        this.description = text((String) emote.extraData.get("description"));
    }

    public static EmoteHolder getEmoteFromUuid(UUID uuid) {
        return list.get(uuid);
    }

    /** Adds the emote, replacing one with the same UUID. */
    public static EmoteHolder addEmoteToList(KeyframeAnimation emote) {
        EmoteHolder holder = new EmoteHolder(emote);
        list.emotes.put(emote.getUuid(), holder);
        return holder;
    }

    /** Reads a PNG as the emote's icon and registers it as a texture. */
    public void assignIcon(InputStream stream) {
        try {
            nativeIcon = new class_1043(class_1011.method_4309(stream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        iconIdentifier = class_2960.method_60655("emotecraft", "icon" + emote.getUuid());
        class_310.method_1551().method_1531().method_4616(iconIdentifier, nativeIcon);
    }

    /** The registered icon texture, or null without an icon. */
    public class_2960 getIconIdentifier() {
        return iconIdentifier;
    }

    /** A plain string, or a JSON text; empty when absent. */
    private static class_2561 text(String value) {
        if (value == null) {
            return class_2561.method_43473();
        }
        if (value.startsWith("{") || value.startsWith("[")) {
            try {
                return class_2561.class_2562.method_10872(JsonParser.parseString(value), class_7887.method_46817());
            } catch (RuntimeException notJson) {
                // shown as written
            }
        }
        return class_2561.method_43470(value);
    }

    /** The known emotes by UUID. */
    public static final class EmoteList implements Iterable<EmoteHolder> {
        private final Map<UUID, EmoteHolder> emotes = new ConcurrentHashMap<>();

        EmoteList() {
            Path folder = FabricLoader.getInstance().getGameDir().resolve("emotes");
            if (!Files.isDirectory(folder)) {
                return;
            }
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        for (KeyframeAnimation emote : UniversalEmoteSerializer.readData(in, file.getFileName().toString())) {
                            emotes.put(emote.getUuid(), new EmoteHolder(emote));
                        }
                    } catch (IOException e) {
                        LoggerFactory.getLogger("emotecraft").warn("Skipped emote {}: {}", file.getFileName(), e.toString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public EmoteHolder get(UUID uuid) {
            return uuid == null ? null : emotes.get(uuid);
        }

        public EmoteHolder remove(UUID uuid) {
            return emotes.remove(uuid);
        }

        @Override
        public Iterator<EmoteHolder> iterator() {
            return emotes.values().iterator();
        }
    }
}
