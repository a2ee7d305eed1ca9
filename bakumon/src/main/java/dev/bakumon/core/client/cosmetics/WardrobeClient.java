/*
 * Holds the client's copy of the wardrobe state and sends the player's wardrobe actions back to
 * the server as JSON. Each wardrobe payload is a JSON snapshot that read parses, reassigning every
 * state field from it. register's receiver then opens CosmeticsScreen if the snapshot asks for it
 * and passes any "qa" block first to that screen and then to worldQa. worldQa can arm a delayed
 * screenshot, which worldShotTick counts down and takes on the end-of-tick event.
 */
package dev.bakumon.core.client.cosmetics;

import com.google.gson.JsonObject;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.cosmetics.CosmeticsPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client state for the wardrobe: server snapshots, caches, and outgoing actions. */
public final class WardrobeClient {
    /**
     * read reassigns each of these fields to a new object on every snapshot, so a reader holding
     * an old reference keeps the old snapshot's value.
     */
    static volatile java.util.Set<String> owned = java.util.Set.of();
    static volatile java.util.List<String> worn = java.util.List.of();
    static volatile java.util.Map<String, ShopItem> shop = java.util.Map.of();
    static volatile java.util.Map<String, Bundle> bundles = java.util.Map.of();
    static volatile long rubies;
    static volatile String currency = "rubies";
    /**
     * Null whenever the latest snapshot has no "link" object.
     */
    static volatile Link link;
    /** The "pokemon" object from the snapshot's ext block. */
    static volatile com.google.gson.JsonObject pokemon;
    /**
     * Unlike the other fields, a snapshot without a non-empty "message" leaves the previous
     * message and its time in place.
     */
    static volatile String message;
    static volatile long messageAt;

    public record ShopItem(String id, long price, long oldPrice, String tag,
            String description, String rarity) { }
    public record Bundle(String id, String name, java.util.List<String> items, long price,
            long oldPrice, String tag, String description, String rarity) { }
    public record Link(String label, String url) { }

    private static final net.minecraft.class_2960 GEMS_ICON =
            net.minecraft.class_2960.method_60655("bakumon", "textures/font/hud/gems.png");
    private static final net.minecraft.class_2960 RUBIES_ICON =
            net.minecraft.class_2960.method_60655("bakumon", "textures/font/hud/rubies.png");

    /**
     * Any currency other than "gems" in any letter case, including null, falls back to the rubies
     * icon.
     */
    static net.minecraft.class_2960 icon(String currency) {
        return "gems".equalsIgnoreCase(currency) ? GEMS_ICON : RUBIES_ICON;
    }

    static String unit(String currency) { return "gems".equalsIgnoreCase(currency) ? "gems" : "Rubies"; }

    /**
     * ARGB colours: blue for gems, red for rubies.
     */
    static int color(String currency) { return "gems".equalsIgnoreCase(currency) ? 0xFF54AEDF : 0xFFFF7882; }

    private WardrobeClient() { }

    /**
     * Applies QA command fields to the game view. perspective: contains "front" → third-person
     * front, "back" or "third" → third-person back, anything else → first-person; worldShot:
     * filename base of a vanilla screenshot taken after "wait" ticks; hideHud keeps the HUD out
     * of the shot.
     */
    private static void worldQa(net.minecraft.class_310 client, com.google.gson.JsonObject qa) {
        // "front" is tested first, so a value such as "backfront" gives the front view.
        if (qa.has("perspective")) {
            String p = qa.get("perspective").getAsString().toLowerCase(java.util.Locale.ROOT);
            client.field_1690.method_31043(p.contains("front")
                    ? net.minecraft.class_5498.field_26666
                    : p.contains("back") || p.contains("third")
                            ? net.minecraft.class_5498.field_26665
                            : net.minecraft.class_5498.field_26664);
        }
        if (qa.has("worldShot")) {
            // Every character outside letters, digits, '_' and '-' becomes '_', so "my shot/1"
            // becomes "my_shot_1".
            worldShot = qa.get("worldShot").getAsString().replaceAll("[^A-Za-z0-9_-]", "_");
            // Wait is floored at 2 ticks and defaults to 10; a "wait" of 0 becomes 2.
            worldShotTicks = qa.has("wait") ? Math.max(2, qa.get("wait").getAsInt()) : 10;
            if (qa.has("hideHud") && qa.get("hideHud").getAsBoolean()) {
                // The current HUD setting is saved only when the HUD is hidden here, so
                // worldShotTick restores only what was changed.
                restoreHud = client.field_1690.field_1842;
                client.field_1690.field_1842 = true;
            }
            // Close the wardrobe so the shot shows the world.
            if (client.field_1755 instanceof CosmeticsScreen) client.method_1507(null);
        }
    }

    private static String worldShot;
    private static int worldShotTicks;
    /**
     * Boxed so that null can mean there is no HUD setting to restore.
     */
    private static Boolean restoreHud;

    private static void worldShotTick(net.minecraft.class_310 client) {
        // Pre-decrement: with 2 ticks armed, the first tick leaves 1 and returns, and the second
        // reaches 0 and takes the shot.
        if (worldShot == null || --worldShotTicks > 0) return;
        String name = worldShot + ".png";
        // Cleared before saving, so each armed shot is taken only once.
        worldShot = null;
        // Saved through vanilla's own screenshot code.
        net.minecraft.class_318.method_22690(client.field_1697, name, client.method_1522(),
                m -> BakumonCore.LOGGER.info("QA screenshot: {}", m.getString()));
        if (restoreHud != null) {
            client.field_1690.field_1842 = restoreHud;
            restoreHud = null;
        }
    }

    /**
     * QA block of the latest snapshot, or null if it had none.
     */
    private static JsonObject qa;

    public static void register() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(WardrobeClient::worldShotTick);
        ClientPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.Wardrobe.ID, (payload, context) -> {
            boolean open;
            try {
                // Malformed JSON, a non-object root or a wrong-typed field makes this throw.
                // Fields that read assigned before the failure keep their new values.
                open = read(com.google.gson.JsonParser.parseString(payload.json()).getAsJsonObject());
            } catch (RuntimeException bad) {
                BakumonCore.LOGGER.warn("Cosmetics: bad wardrobe data from the server: {}", bad.toString());
                return;
            }
            net.minecraft.class_310 client = context.client();
            // An open CosmeticsScreen or PokemonStylesScreen is left in place rather than
            // replaced.
            if (open && !(client.field_1755 instanceof CosmeticsScreen)
                    && !(client.field_1755 instanceof PokemonStylesScreen)) {
                client.method_1507(new CosmeticsScreen());
            }
            // The QA block also reaches a CosmeticsScreen that was already open.
            if (qa != null && client.field_1755 instanceof CosmeticsScreen screen) {
                screen.qa(qa);
            }
            // Runs after the screen has its QA fields, since a world shot closes the screen.
            if (qa != null) worldQa(client, qa);
        });
    }

    /** Applies the snapshot; returns whether the server asked to open the wardrobe. */
    private static boolean read(JsonObject json) {
        // Reset to null when absent, so QA commands from an earlier snapshot do not run again.
        qa = json.has("qa") && json.get("qa").isJsonObject() ? json.getAsJsonObject("qa") : null;
        rubies = json.has("rubies") ? json.get("rubies").getAsLong() : 0L;
        currency = json.has("currency") ? json.get("currency").getAsString() : "rubies";
        // LinkedHashSet keeps the server's order and drops duplicate ids.
        owned = new java.util.LinkedHashSet<>(strings(json, "owned"));
        worn = strings(json, "worn");

        // Entries without an id are skipped. For a repeated id, the later entry's data replaces
        // the earlier one, which keeps its first position in the map.
        java.util.Map<String, ShopItem> entries = new java.util.LinkedHashMap<>();
        if (json.has("shop") && json.get("shop").isJsonArray()) {
            for (var element : json.getAsJsonArray("shop")) {
                if (!element.isJsonObject()) continue;
                var item = element.getAsJsonObject();
                String id = text(item, "id");
                // description and rarity are null when the key is absent, but "" when the key is
                // present and not a primitive.
                if (!id.isEmpty()) entries.put(id, new ShopItem(id, number(item, "price"),
                        number(item, "oldPrice"), text(item, "tag"),
                        item.has("description") ? text(item, "description") : null,
                        item.has("rarity") ? text(item, "rarity") : null));
            }
        }
        shop = entries;

        java.util.Map<String, Bundle> sets = new java.util.LinkedHashMap<>();
        if (json.has("bundles") && json.get("bundles").isJsonArray()) {
            for (var element : json.getAsJsonArray("bundles")) {
                if (!element.isJsonObject()) continue;
                var b = element.getAsJsonObject();
                String id = text(b, "id");
                // A bundle with no usable name shows its id instead.
                if (!id.isEmpty()) sets.put(id, new Bundle(id, text(b, "name").isEmpty() ? id : text(b, "name"),
                        strings(b, "items"), number(b, "price"), number(b, "oldPrice"), text(b, "tag"),
                        b.has("description") ? text(b, "description") : null,
                        b.has("rarity") ? text(b, "rarity") : null));
            }
        }
        bundles = sets;

        if (json.has("link") && json.get("link").isJsonObject()) {
            var l = json.getAsJsonObject("link");
            // The label defaults to "Get Rubies"; a missing url becomes "".
            link = new Link(text(l, "label").isEmpty() ? "Get Rubies" : text(l, "label"), text(l, "url"));
        } else {
            link = null;
        }

        // Null unless both "ext" and "ext.pokemon" are JSON objects.
        pokemon = json.has("ext") && json.get("ext").isJsonObject()
                && json.getAsJsonObject("ext").has("pokemon")
                && json.getAsJsonObject("ext").get("pokemon").isJsonObject()
                ? json.getAsJsonObject("ext").getAsJsonObject("pokemon") : null;
        if (json.has("message") && !text(json, "message").isEmpty()) {
            message = text(json, "message");
            messageAt = System.currentTimeMillis();
        }
        // An absent "open" key means the wardrobe is not opened.
        return json.has("open") && json.get("open").getAsBoolean();
    }

    /** Items previewed while a bundle is highlighted — only the ones this client can render. */
    static java.util.List<String> tryList(String tryOn) {
        // tryOn is either "bundle:<id>" or a single cosmetic id. For "bundle:x" with items [a, b]
        // where only a has a client definition, the result is [a].
        if (tryOn == null) return java.util.List.of();
        if (tryOn.startsWith("bundle:")) {
            Bundle bundle = bundles.get(tryOn.substring("bundle:".length()));
            return bundle == null ? java.util.List.of()
                    : bundle.items().stream().filter(cosmetic -> ClientCosmetics.defs().containsKey(cosmetic)).toList();
        }
        return ClientCosmetics.defs().containsKey(tryOn) ? java.util.List.of(tryOn) : java.util.List.of();
    }

    private static java.util.List<String> strings(JsonObject json, String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            com.google.gson.JsonArray array = json.getAsJsonArray(key);
            // Non-primitive elements are skipped; numbers and booleans are kept as their string
            // form.
            array.forEach(element -> { if (element.isJsonPrimitive()) out.add(element.getAsString()); });
        }
        return out;
    }

    private static String text(JsonObject json, String key) {
        // Returns "" for a missing key, a JSON null, an array or an object.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    private static long number(JsonObject json, String key) {
        // A missing or non-numeric value gives 0, so "price": "abc" reads as 0.
        try { return json.has(key) ? json.get(key).getAsLong() : 0L; } catch (RuntimeException bad) { return 0L; }
    }

    /** Sends a pokemon op to the server through the "ext" action. */
    static void pokemonAction(String op, String style, int slot) {
        // The action is dropped without notice when the server has no receiver for this channel.
        if (!ClientPlayNetworking.canSend(CosmeticsPayloads.Action.ID)) return;
        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        data.addProperty("op", op);
        if (style != null) data.addProperty("style", style);
        // Slot is only sent when positive; 0 or a negative number leaves it out.
        if (slot > 0) data.addProperty("slot", slot);
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        // Envelope shape: {"action":"ext","ext":"pokemon","data":{op, style?, slot?}}.
        out.addProperty("action", "ext");
        out.addProperty("ext", "pokemon");
        out.add("data", data);
        ClientPlayNetworking.send(new CosmeticsPayloads.Action(out.toString()));
    }

    /** Sends one wardrobe action to the server. */
    static void action(String action, String id, String slot) {
        if (!ClientPlayNetworking.canSend(CosmeticsPayloads.Action.ID)) return;
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        // A null id or slot is left out of the JSON rather than sent as null.
        if (id != null) json.addProperty("id", id);
        if (slot != null) json.addProperty("slot", slot);
        ClientPlayNetworking.send(new CosmeticsPayloads.Action(json.toString()));
    }
}
