// Stand-in for the mod that sells Pokemon styles in the wardrobe: it registers the "pokemon" wardrobe
// section (WardrobeService.extend, reached by reflection since the stand-ins are built before the mod).
// Styles and the party every player has come from config/pokemon-styles.json:
//   {"styles": [{"id", "name", "species": [...], "aspects": [...], "price"}],
//    "party": [{"slot", "species", "name", "shiny"}]}
// Owned styles and the style each party slot wears are kept per player while the server runs; "buy"
// takes the price in Rubies.
package dev.standin.pokemon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

public final class PokemonStyles implements DedicatedServerModInitializer {
    private final Map<UUID, Set<String>> owned = new HashMap<>();
    private final Map<UUID, Map<Integer, String>> worn = new HashMap<>();
    private JsonObject config;
    private Method balance, take;

    @Override
    public void onInitializeServer() {
        // Without the core (e.g. the older badges mod started alone) there is no wardrobe to extend.
        if (!FabricLoader.getInstance().isModLoaded("bakumon-core")) return;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("pokemon-styles.json");
        try {
            config = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            Class<?> wardrobe = Class.forName("dev.bakumon.core.cosmetics.WardrobeService");
            balance = wardrobe.getMethod("balance", UUID.class);
            take = wardrobe.getMethod("take", UUID.class, String.class, long.class, String.class, String.class);
            Function<class_3222, String> snapshot = player -> snapshot(player).toString();
            BiFunction<class_3222, String, String> action = this::action;
            wardrobe.getMethod("extend", String.class, Function.class, BiFunction.class).invoke(null, "pokemon", snapshot, action);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The wardrobe isn't there to extend", e);
        }
    }

    private JsonArray list(String key) {
        return config.has(key) ? config.getAsJsonArray(key) : new JsonArray();
    }

    private JsonObject style(String id) {
        for (JsonElement s : list("styles")) {
            if (s.getAsJsonObject().get("id").getAsString().equals(id)) return s.getAsJsonObject();
        }
        return null;
    }

    private static boolean fits(JsonObject style, JsonObject member) {
        return style.getAsJsonArray("species").contains(member.get("species"));
    }

    private long rubies(UUID player) {
        try {
            return (long) balance.invoke(null, player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject snapshot(class_3222 player) {
        UUID id = player.method_5667();
        Map<Integer, String> wearing = worn.getOrDefault(id, Map.of());
        JsonObject out = new JsonObject();
        out.addProperty("currency", "rubies");
        out.addProperty("rubies", rubies(id));
        JsonArray styles = new JsonArray();
        for (JsonElement e : list("styles")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            String styleId = s.get("id").getAsString();
            s.addProperty("owned", owned.getOrDefault(id, Set.of()).contains(styleId));
            s.addProperty("fits", list("party").asList().stream().filter(m -> fits(s, m.getAsJsonObject())).count());
            s.addProperty("wearing", wearing.values().stream().filter(styleId::equals).count());
            styles.add(s);
        }
        out.add("styles", styles);
        JsonArray party = new JsonArray();
        for (JsonElement e : list("party")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            String style = wearing.get(m.get("slot").getAsInt());
            if (style != null) {
                m.addProperty("style", style);
                m.add("aspects", style(style).get("aspects"));
            }
            party.add(m);
        }
        out.add("party", party);
        return out;
    }

    /** The screen's operations: buy, equip (every party member it fits), apply and remove (one slot). */
    private String action(class_3222 player, String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        String op = data.get("op").getAsString();
        JsonObject style = data.has("style") ? style(data.get("style").getAsString()) : null;
        UUID id = player.method_5667();
        Set<String> mine = owned.computeIfAbsent(id, k -> new HashSet<>());
        Map<Integer, String> wearing = worn.computeIfAbsent(id, k -> new HashMap<>());
        if (style == null) return "No such style.";
        String styleId = style.get("id").getAsString(), name = style.get("name").getAsString();
        int slot = data.has("slot") ? data.get("slot").getAsInt() : 0;
        if (op.equals("buy")) {
            long price = style.get("price").getAsLong();
            if (mine.contains(styleId)) return "You already own " + name + ".";
            if (rubies(id) < price) return "You need " + price + " Rubies for " + name + ".";
            try {
                take.invoke(null, id, player.method_7334().getName(), price, "pokemon-styles", "bought " + styleId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mine.add(styleId);
            return "You bought " + name + ".";
        }
        if (!mine.contains(styleId)) return "You don't own " + name + " yet.";
        if (op.equals("remove")) {
            return wearing.remove(slot, styleId) ? name + " taken off." : "That Pokemon isn't wearing " + name + ".";
        }
        int changed = 0;
        for (JsonElement e : list("party")) {
            JsonObject m = e.getAsJsonObject();
            int at = m.get("slot").getAsInt();
            if ((op.equals("equip") || at == slot) && fits(style, m)) {
                wearing.put(at, styleId);
                changed++;
            }
        }
        return changed == 0 ? name + " doesn't fit that Pokemon." : name + " applied to " + changed + " Pokemon.";
    }
}
