// Stand-in for FTB Ranks' PermissionValue: a node's value as a rank file gives it.
package dev.ftb.mods.ftbranks.api;

import com.google.gson.JsonElement;
import java.util.Optional;

public final class PermissionValue {
    private final JsonElement value;

    PermissionValue(JsonElement value) {
        this.value = value;
    }

    /** The value when it is a JSON boolean, else empty. */
    public Optional<Boolean> asBoolean() {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? Optional.of(value.getAsBoolean()) : Optional.empty();
    }
}
