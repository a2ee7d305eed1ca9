package dev.bakumon.core;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.bakumon.core.cosmetics.MediaLibrary;

import java.nio.file.Path;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Admin commands for firing client effects at players, plus the template source for editing
 * productions.
 *
 * <ul>
 *   <li><b>/fx play &lt;players&gt; &lt;template&gt;</b>: the JSON at {@code config/bakumon-core/fx/
 *       &lt;template&gt;.json}. Drop files, tweak them, fire and iterate without a rebuild.
 *       Suggests the template names.</li>
 *   <li><b>/fx send &lt;players&gt; &lt;json&gt;</b>: fire inline JSON (one effect object or an array),
 *       for quick tests.</li>
 *   <li><b>/fx media</b>: lists the loaded media library.</li>
 * </ul>
 *
 * <p>Placeholders expanded server-side before sending: {@code {player}} becomes the target's name,
 * and {@code "media": "<key>"} on an image effect pulls the widget from the media library
 * ({@code config/bakumon-core/media}); any sibling keys in the effect other than {@code type} take
 * precedence.
 */
public final class FxCommands {
    private FxCommands() {
    }

    /**
     * Read fresh on every play and every suggestion, so edited templates need no reload.
     */
    public static Path dir() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("bakumon-core").resolve("fx");
    }

    /** Register-able command tree. */
    public static LiteralArgumentBuilder<class_2168> command() {
        // template is a single word. json is greedy, so everything after the players argument,
        // spaces included, is the JSON.
        return class_2170.method_9247("fx")
                .requires(source -> source.method_9259(3))
                .then(class_2170.method_9247("play")
                        .then(class_2170.method_9244("players", class_2186.method_9308())
                        .then(class_2170.method_9244("template", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9265(templates(), b))
                        .executes(ctx -> play(ctx.getSource(),
                                class_2186.method_9312(ctx, "players"),
                                StringArgumentType.getString(ctx, "template"))))))
                .then(class_2170.method_9247("send")
                        .then(class_2170.method_9244("players", class_2186.method_9308())
                        .then(class_2170.method_9244("json", StringArgumentType.greedyString())
                        .executes(ctx -> send(ctx.getSource(),
                                class_2186.method_9312(ctx, "players"),
                                StringArgumentType.getString(ctx, "json"))))))
                .then(class_2170.method_9247("media")
                        .executes(ctx -> {
                            ctx.getSource().method_9226(() -> class_2561
                                    .method_43470("Media: images/animations " + MediaLibrary.images().keySet()
                                            + ", sounds " + MediaLibrary.sounds()
                                            + " (config/bakumon-core/media; /bakumon cosmetics reload after changes)"), false);
                            return 1;
                        }));
    }

    /**
     * File names without ".json". A missing or unreadable folder gives an empty list.
     */
    private static java.util.List<String> templates() {
        java.util.List<String> names = new java.util.ArrayList<>();
        try (var files = java.nio.file.Files.list(dir())) {
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .forEach(n -> names.add(n.substring(0, n.length() - ".json".length())));
        } catch (Exception ignored) {
            // No fx directory yet: no suggestions.
        }
        return names;
    }

    private static int play(class_2168 source,
                            java.util.Collection<class_3222> targets, String template) {
        // Lowercased, and every character outside a-z, 0-9, '_', '.' and '-' becomes '_'. For
        // example, "Big Boom!" reads big_boom_.json.
        Path file = dir().resolve(template.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9_.-]", "_") + ".json");
        String json;
        try {
            json = java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, including a missing file, reports the file name and returns 0.
            source.method_9213(class_2561
                    .method_43470("No fx template " + file.getFileName() + " in config/bakumon-core/fx."));
            return 0;
        }
        return send(source, targets, json);
    }

    private static int send(class_2168 source,
                            java.util.Collection<class_3222> targets, String json) {
        com.google.gson.JsonElement parsed;
        try {
            parsed = com.google.gson.JsonParser.parseString(json);
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("Not valid JSON: " + e.getMessage()));
            return 0;
        }
        java.util.List<com.google.gson.JsonObject> effects = new java.util.ArrayList<>();
        // An array keeps only its object elements. A bare string or number yields no effects, and
        // the command reports 0 sent.
        if (parsed instanceof com.google.gson.JsonArray array) {
            array.forEach(e -> { if (e instanceof com.google.gson.JsonObject o) effects.add(o); });
        } else if (parsed instanceof com.google.gson.JsonObject object) {
            effects.add(object);
        }
        int sent = 0;
        for (class_3222 player : targets) {
            for (com.google.gson.JsonObject effect : effects) {
                // Copied per player so the {player} and media expansion for one target doesn't
                // carry over to the next.
                com.google.gson.JsonObject resolved =
                        expand(effect.deepCopy(), player.method_7334().getName()).getAsJsonObject();
                // Counts only the effects BakuFxApi.send reports as sent. The total is also the
                // command's result.
                if (BakuFxApi.send(player, resolved.toString())) {
                    sent++;
                }
            }
        }
        // Copied into a final local so the feedback lambda can use it.
        int total = sent;
        source.method_9226(() -> class_2561
                .method_43470("Sent " + total + " effect(s) to " + targets.size() + " player(s)."), false);
        return total;
    }

    /**
     * Server-side placeholder expansion for an fx effect tree: {@code {player}} anywhere, and
     * "media" resolution for images. Sibling keys next to "media" (other than "type") win over the
     * library entry, so a template file can be a thin override: {@code {"type":"image","media":"lynx.happy","item":"minecraft:nether_star"}}.
     */
    public static com.google.gson.JsonElement expand(com.google.gson.JsonElement element, String playerName) {
        if (element instanceof com.google.gson.JsonObject object) {
            // media is resolved only on objects whose type is "image"; anywhere else it stays an
            // ordinary key.
            if (object.has("media") && object.has("type")
                    && "image".equals(object.get("type").getAsString())) {
                MediaLibrary.Image image = MediaLibrary.image(object.get("media").getAsString());
                if (image != null) {
                    // Library defaults under the sibling keys (siblings win, except "type").
                    image.widget().entrySet().forEach(e -> {
                        // Library keys fill in only missing siblings. The exception is type, which
                        // the library value replaces.
                        if (!object.has(e.getKey()) || e.getKey().equals("type")) {
                            object.add(e.getKey(), e.getValue());
                        }
                    });
                }
                // Removed even when the key isn't in the library, so "media" never reaches the
                // client.
                object.remove("media");
            }
            // Iterates a copy of the keys because the loop writes back into the same object.
            for (String key : new java.util.ArrayList<>(object.keySet())) {
                object.add(key, expand(object.get(key), playerName));
            }
            return object;
        }
        if (element instanceof com.google.gson.JsonArray array) {
            // Arrays are rebuilt, but objects are edited in place, so callers pass a copy.
            com.google.gson.JsonArray copy = new com.google.gson.JsonArray();
            array.forEach(e -> copy.add(expand(e, playerName)));
            return copy;
        }
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            if (text.contains("{player}")) {
                // Replaces every occurrence. For a player named Steve, "{player} vs {player}"
                // becomes "Steve vs Steve".
                return new com.google.gson.JsonPrimitive(text.replace("{player}", playerName));
            }
        }
        // Numbers, booleans, JSON null and strings without the placeholder come back unchanged.
        return element;
    }
}
