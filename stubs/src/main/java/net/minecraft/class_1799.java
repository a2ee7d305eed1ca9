// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and its data components.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.Map;

public class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    /** CODEC: {"id": "namespace:path", "count": n}; the id must name a registered item */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (!(plain(ops) instanceof JsonOps)) return DataResult.error("Only JSON is supported");
            JsonObject json = new JsonObject();
            // Encoding writes only the id and count and drops any components, while the game's
            // codec also writes the components that differ from the item's defaults.
            json.addProperty("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
            json.addProperty("count", stack.count);
            return DataResult.success((T) json);
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            if (!(plain(ops) instanceof JsonOps) || !(input instanceof JsonObject json) || !json.has("id")) {
                return DataResult.error("Not an item stack: " + input);
            }
            try {
                class_2960 id = class_2960.method_12829(json.get("id").getAsString());
                if (id == null || !class_7923.field_41178.method_10250(id)) return DataResult.error("Unknown item: " + json.get("id"));
                JsonElement count = json.get("count");
                // Any whole count is accepted here, and so is air, which the game's codec rejects
                // along with counts outside 1 to 99.
                return DataResult.success(new class_1799(class_7923.field_41178.method_10223(id), count == null ? 1 : count.getAsInt()));
            } catch (RuntimeException e) {
                return DataResult.error(e.getMessage());
            }
        }

        private static DynamicOps<?> plain(DynamicOps<?> ops) {
            return ops instanceof class_6903<?> registryOps ? registryOps.delegate : ops;
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(int count) {
        this(class_1802.field_8162, count);
    }

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item.method_8389();
        this.count = count;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** isOf */
    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    /** isIn(TagKey) */
    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(class_7923.field_41178.method_10221(method_7909()));
    }

    /** setCount */
    public void method_7939(int count) {
        this.count = count;
    }

    /** get(ComponentType) */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        // Only values stored on this stack are found, so an unset type gives null, while the game
        // falls back to the item's default components.
        return (T) components.get(type);
    }

    /** getCount */
    public int method_7947() {
        return count;
    }

    /** hashCode(ItemStack) */
    public static int method_57355(class_1799 stack) {
        return stack == null ? 0 : 31 * stack.method_7909().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return count + " " + method_7909();
    }
}
