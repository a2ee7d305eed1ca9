package dev.bakumon.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import dev.bakumon.core.mixin.ChunkLoadingManagerAccessor;
import dev.bakumon.core.mixin.EntityTrackerAccessor;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

/**
 * The built-in skin module. A player's chosen skin (a Minecraft account's, or one signed from an image link) is
 * kept per world in bakumon-skins.json, put on the player's profile as the {@code textures} property when they
 * join, and shown again to the others when it changes. The Mojang profile and session servers and the skin
 * signing service are reached at the base addresses in the {@code skins} settings.
 */
final class SkinService {

    private static final Gson GSON = new Gson();
    private static final String TEXTURES = "textures";
    /** What a Minecraft account name may hold; anything else can't be an account. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    /** A signed skin: the base64 textures value and its signature (null when unsigned). */
    record Skin(String value, String signature) {}

    /**
     * A player's choice. source is "mojang" (from holds the account name) or "url" (from holds the link, style the
     * arm style asked for); after a clear only the change time is left.
     */
    private record Saved(String source, String from, String style, String value, String signature, long changed) {}

    /** A failure worded for the player; SkinCommands shows its message after "Couldn't set the skin: ". */
    static final class SkinException extends RuntimeException {
        SkinException(String message) {
            super(message);
        }
    }

    /** Choices by player UUID, read at start and written whole on every change. */
    private static final Map<UUID, Saved> SAVED = new ConcurrentHashMap<>();
    /**
     * The textures each online player's profile had before the module first replaced them (null for none), so a
     * clear can put the account's own skin back. Touched on the server thread only.
     */
    private static final Map<UUID, Property> ORIGINAL = new HashMap<>();

    private static MinecraftServer server;
    private static Path file;
    private static volatile boolean active;

    private SkinService() {}

    /** Loads the saved choices of this world; with enabled false the module stays off. */
    static void start(MinecraftServer host, boolean enabled) {
        active = enabled;
        if (!enabled) return;
        server = host;
        file = host.method_27050(class_5218.field_24188).resolve("bakumon-skins.json");
        SAVED.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            Map<UUID, Saved> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<Map<UUID, Saved>>() {}.getType());
            if (loaded != null) SAVED.putAll(loaded);
        } catch (IOException | RuntimeException e) {
            BakumonCore.LOGGER.warn("Skins: couldn't read {}: {}", file, e.toString());
        }
    }

    static void stop() {
        active = false;
        server = null;
        SAVED.clear();
        ORIGINAL.clear();
    }

    static boolean active() {
        return active;
    }

    /** Puts the saved skin on a joining player's profile, before the player is shown to anyone. */
    static void onInit(class_3222 player) {
        Skin skin = saved(player.method_5667());
        if (active && skin != null) wear(player, skin);
    }

    /**
     * Called on every join, also while skins are off, when it does nothing. onInit has already put the saved
     * skin on; a profile that no longer carries it by now gets it again and is shown again.
     */
    static void onJoin(class_3222 player) {
        Skin skin = saved(player.method_5667());
        if (!active || skin == null) return;
        Collection<Property> worn = player.method_7334().getProperties().get(TEXTURES);
        if (worn.stream().noneMatch(p -> p.value().equals(skin.value()))) {
            wear(player, skin);
            reshow(player);
        }
    }

    /** The saved skin, or null when the player has none. */
    static Skin saved(UUID id) {
        Saved saved = SAVED.get(id);
        return saved == null || saved.value() == null ? null : new Skin(saved.value(), saved.signature());
    }

    /**
     * Looks a Minecraft account's skin up without applying it.
     *
     * @param orNull complete with null instead of failing when there is no such account or it has no skin
     */
    static CompletableFuture<Skin> mojang(String name, boolean orNull) {
        CoreConfig.Skins settings = settings();
        String unknown = "there's no Minecraft account called " + name + ".";
        if (!NAME.matcher(name).matches()) return nothing(orNull, unknown);
        return send(HttpRequest.newBuilder(URI.create(settings.profileServer + "/users/profiles/minecraft/" + name)))
                .thenCompose(profile -> profile == null ? nothing(orNull, unknown)
                        : send(HttpRequest.newBuilder(URI.create(settings.sessionServer + "/session/minecraft/profile/"
                                + profile.get("id").getAsString() + "?unsigned=false"))).thenApply(SkinService::textures))
                .thenCompose(skin -> skin != null || orNull ? CompletableFuture.completedFuture(skin)
                        : nothing(false, name + "'s account has no skin."));
    }

    /**
     * Has the signing service sign the skin image at a link, without applying it.
     *
     * @param variant {@code classic}, {@code slim}, or {@code auto} to let the service read the arm style from
     *                the image
     * @param orNull  complete with null instead of failing when the service finds nothing there
     */
    static CompletableFuture<Skin> url(String link, String variant, boolean orNull) {
        if (!link.startsWith("https://") && !link.startsWith("http://")) {
            return CompletableFuture.failedFuture(new SkinException("that isn't a web link."));
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", link);
        // No variant asks the service to read it from the image.
        if (!variant.equals("auto")) body.addProperty("variant", variant);
        return send(HttpRequest.newBuilder(URI.create(settings().signServer + "/generate/url"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())))
                .thenCompose(answer -> {
                    if (answer == null) return nothing(orNull, "no skin was found at that link.");
                    JsonObject texture = answer.getAsJsonObject("data").getAsJsonObject("texture");
                    return CompletableFuture.completedFuture(new Skin(texture.get("value").getAsString(),
                            texture.has("signature") ? texture.get("signature").getAsString() : null));
                });
    }

    /** Gives the player a Minecraft account's skin. */
    static CompletableFuture<Void> setMojang(GameProfile target, String name) {
        MinecraftServer host = server;
        return mojang(name, false).thenAcceptAsync(skin -> keep(target,
                new Saved("mojang", name, null, skin.value(), skin.signature(), System.currentTimeMillis())), host);
    }

    /**
     * Gives the player the skin at an image link.
     *
     * @param style {@code auto}, {@code classic} or {@code slim}
     */
    static CompletableFuture<Void> setUrl(GameProfile target, String link, String style) {
        MinecraftServer host = server;
        return url(link, style, false).thenAcceptAsync(skin -> keep(target,
                new Saved("url", link, style, skin.value(), skin.signature(), System.currentTimeMillis())), host);
    }

    /** Drops the chosen skin, so the player shows the account's own (or the default) again. */
    static CompletableFuture<Void> clear(GameProfile target) {
        keep(target, new Saved(null, null, null, null, null, System.currentTimeMillis()));
        return CompletableFuture.completedFuture(null);
    }

    /** Fetches the chosen skin again from where it came from. */
    static CompletableFuture<Void> refresh(GameProfile target) {
        Saved saved = SAVED.get(target.getId());
        if (saved == null || saved.value() == null) {
            return CompletableFuture.failedFuture(new SkinException("there's no chosen skin to fetch again."));
        }
        return saved.source().equals("mojang") ? setMojang(target, saved.from())
                : setUrl(target, saved.from(), saved.style());
    }

    /** Seconds left before the player may change their skin again; 0 when they may. */
    static long cooldownLeft(UUID id, int seconds) {
        Saved saved = SAVED.get(id);
        long left = saved == null ? 0 : saved.changed() + seconds * 1000L - System.currentTimeMillis();
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /** The text after "Your skin: ", e.g. "Notch's Minecraft skin, classic arms". */
    static String describe(UUID id) {
        Saved saved = SAVED.get(id);
        if (saved == null || saved.value() == null) return "the default";
        JsonObject skin = JsonParser.parseString(new String(Base64.getDecoder().decode(saved.value()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
        boolean slim = skin != null && skin.has("metadata")
                && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
        return (saved.source().equals("mojang") ? saved.from() + "'s Minecraft skin" : "from " + saved.from())
                + ", " + (slim ? "slim" : "classic") + " arms";
    }

    // ---------------------------------------------------------------- helpers

    private static CoreConfig.Skins settings() {
        return BakumonCoreMod.config == null || BakumonCoreMod.config.skins == null
                ? new CoreConfig.Skins() : BakumonCoreMod.config.skins;
    }

    /** The textures property of a session profile, or null when there is none. */
    private static Skin textures(JsonObject session) {
        if (session == null) return null;
        for (JsonElement element : session.getAsJsonArray("properties")) {
            JsonObject property = element.getAsJsonObject();
            if (TEXTURES.equals(property.get("name").getAsString())) {
                return new Skin(property.get("value").getAsString(),
                        property.has("signature") ? property.get("signature").getAsString() : null);
            }
        }
        return null;
    }

    /** Null when orNull, otherwise the failure with the player's message. */
    private static <T> CompletableFuture<T> nothing(boolean orNull, String message) {
        return orNull ? CompletableFuture.completedFuture(null) : CompletableFuture.failedFuture(new SkinException(message));
    }

    /**
     * Sends a request and reads the JSON answer. Null stands for "not found" (HTTP 204 or 404); any other refusal
     * and an unreachable service fail with a SkinException.
     */
    private static CompletableFuture<JsonObject> send(HttpRequest.Builder request) {
        HttpRequest built = request.header("User-Agent", BakumonCore.MOD_ID).timeout(Duration.ofSeconds(30)).build();
        return HTTP.sendAsync(built, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).handle((response, error) -> {
            if (error != null) {
                BakumonCore.LOGGER.warn("Skins: {} failed: {}", built.uri(), error.toString());
                throw new SkinException("the skin service can't be reached right now.");
            }
            if (response.statusCode() == 204 || response.statusCode() == 404) return null;
            JsonObject json;
            try {
                json = response.body().isBlank() ? new JsonObject()
                        : JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (RuntimeException e) {
                if (response.statusCode() / 100 == 2) throw e;
                json = new JsonObject();
            }
            if (response.statusCode() / 100 != 2) {
                JsonElement why = json.has("error") ? json.get("error") : json.get("errorMessage");
                throw new SkinException("the skin service refused it ("
                        + (why == null ? "HTTP " + response.statusCode() : why.getAsString()) + ").");
            }
            return json;
        });
    }

    /** Stores a choice (on the server thread), and puts it on the player and shows it again when they're online. */
    private static void keep(GameProfile target, Saved choice) {
        SAVED.put(target.getId(), choice);
        try {
            Files.writeString(file, GSON.toJson(SAVED), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BakumonCore.LOGGER.warn("Skins: couldn't save {}: {}", file, e.toString());
        }
        BakumonCore.LOGGER.info("Skins: {} now wears {}.", target.getName(), describe(target.getId()));
        class_3222 player = server.method_3760().method_14602(target.getId());
        if (player != null) {
            wear(player, saved(target.getId()));
            reshow(player);
        }
    }

    /** Replaces the profile's textures with the skin, or with the remembered original when skin is null. */
    private static void wear(class_3222 player, Skin skin) {
        PropertyMap properties = player.method_7334().getProperties();
        Collection<Property> old = properties.removeAll(TEXTURES);
        if (!ORIGINAL.containsKey(player.method_5667())) {
            ORIGINAL.put(player.method_5667(), old.isEmpty() ? null : old.iterator().next());
        }
        Property now = skin == null ? ORIGINAL.get(player.method_5667()) : new Property(TEXTURES, skin.value(), skin.signature());
        if (now != null) properties.put(TEXTURES, now);
    }

    /**
     * Shows the player again to everyone else: their tab entry is removed and added back with the new profile, and
     * every other player stops and restarts tracking the player's entity, which spawns it again with the new skin.
     * The tracker part needs the accessor mixins applied.
     */
    private static void reshow(class_3222 player) {
        List<class_3222> others = server.method_3760().method_14571().stream().filter(p -> p != player).toList();
        class_7828 remove = new class_7828(List.of(player.method_5667()));
        class_2703 add = class_2703.method_43886(List.of(player));
        for (class_3222 other : others) {
            other.field_13987.method_14364(remove);
            other.field_13987.method_14364(add);
        }
        if (player.method_51469().method_14178().field_17254 instanceof ChunkLoadingManagerAccessor manager
                && manager.bakumonCore$entityTrackers().get(player.method_5628()) instanceof EntityTrackerAccessor tracker) {
            for (class_3222 other : others) {
                tracker.bakumonCore$stopTracking(other);
                tracker.bakumonCore$updateTrackedStatus(other);
            }
        }
    }
}
