package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.ui.UiPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client receivers for the UI channels: {@code open} shows a screen or overlay, {@code patch}
 * updates the open screen, and {@code close} takes it away again.
 */
public final class UiClient {
    private UiClient() {}

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // only greet a server that accepts the hello channel
            if (ClientPlayNetworking.canSend(UiPayloads.Hello.ID))
                ClientPlayNetworking.send(new UiPayloads.Hello(1));
        });

        ClientPlayNetworking.registerGlobalReceiver(UiPayloads.Open.ID, (payload, ctx) -> {
            JsonObject j = parse(payload.json());
            if (j == null) return;
            class_310 mc = ctx.client();
            // A missing id is treated as an empty id.
            String id = j.has("id") ? j.get("id").getAsString() : "";

            // An overlay is drawn over the live game and never replaces the current screen.
            if (j.has("overlay") && j.get("overlay").getAsBoolean()) {
                UiOverlay.show(j);
                return;
            }

            class_437 cur = mc.field_1755;
            // A screen with the same id is updated in place. Anything else open, including non-UI
            // screens, is replaced.
            if (cur instanceof UiScreen us && us.screenId().equals(id)) {
                us.reopen(j); // same screen, new definition
            } else {
                mc.method_1507(new UiScreen(j));
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(UiPayloads.Patch.ID, (payload, ctx) -> {
            JsonObject j = parse(payload.json());
            if (j == null) return;
            class_437 cur = ctx.client().field_1755;
            // A patch applies only to the open UiScreen whose id equals "screen". A missing
            // "screen" matches only an empty id.
            if (cur instanceof UiScreen us
                    && us.screenId()
                            .equals(j.has("screen") ? j.get("screen").getAsString() : "")) us.patch(j);
        });

        ClientPlayNetworking.registerGlobalReceiver(UiPayloads.Close.ID, (payload, ctx) -> {
            class_437 cur = ctx.client().field_1755;
            // An empty screen id closes any open UiScreen.
            if (cur instanceof UiScreen us
                    && (payload.screen().isEmpty() || us.screenId().equals(payload.screen())))
                us.closeFromServer();
            // overlays of the same id close too
            UiOverlay.close(payload.screen());
        });
    }

    /**
     * Returns null for malformed JSON or a non-object, and callers then drop the packet.
     */
    private static JsonObject parse(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException bad) {
            BakumonCore.LOGGER.warn("Bakumon UI: unreadable screen from the server: {}", bad.toString());
            return null;
        }
    }
}
