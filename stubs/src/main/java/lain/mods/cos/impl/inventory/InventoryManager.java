// Stand-in for Cosmetic Armor's inventory manager (ModObjects.invMan): each player's cosmetic armor, read from
// <world>/cosarmor/<uuid>.json when first asked for (as the player joins) and written there on handleSaveToFile
// and as the player leaves: {"slots": [{"id", "count"}, ...], "hidden": [["modid", "key"], ...]}.
package lain.mods.cos.impl.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1799;

public final class InventoryManager {
    private final Map<UUID, InventoryCosArmor> inventories = new ConcurrentHashMap<>();
    /** The folder of the files, set as the server starts. */
    public Path dir;

    public InventoryCosArmor getCosArmorInventory(UUID player) {
        return inventories.computeIfAbsent(player, this::read);
    }

    public void handleSaveToFile(UUID player) {
        InventoryCosArmor inventory = inventories.get(player);
        if (inventory == null) return;
        JsonObject json = new JsonObject();
        JsonArray slots = new JsonArray();
        for (int i = 0; i < inventory.getSlots(); i++) slots.add(class_1799.field_24671.encodeStart(JsonOps.INSTANCE, inventory.method_5438(i)).getOrThrow());
        JsonArray hidden = new JsonArray();
        inventory.forEachHidden((modid, key) -> {
            JsonArray flag = new JsonArray();
            flag.add(modid);
            flag.add(key);
            hidden.add(flag);
        });
        json.add("slots", slots);
        json.add("hidden", hidden);
        try {
            Files.createDirectories(dir);
            Files.writeString(file(player), json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves a leaving player's cosmetic armor and lets it go. */
    public void unload(UUID player) {
        handleSaveToFile(player);
        inventories.remove(player);
    }

    private Path file(UUID player) {
        return dir.resolve(player + ".json");
    }

    private InventoryCosArmor read(UUID player) {
        InventoryCosArmor inventory = new InventoryCosArmor();
        if (!Files.exists(file(player))) return inventory;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file(player))).getAsJsonObject();
            List<JsonElement> slots = json.getAsJsonArray("slots").asList();
            for (int i = 0; i < Math.min(slots.size(), inventory.getSlots()); i++) {
                inventory.setStack(i, class_1799.field_24671.parse(JsonOps.INSTANCE, slots.get(i)).getOrThrow());
            }
            for (JsonElement flag : json.getAsJsonArray("hidden")) {
                inventory.setHidden(flag.getAsJsonArray().get(0).getAsString(), flag.getAsJsonArray().get(1).getAsString(), true);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return inventory;
    }
}
