package dev.bakumon.core.client;

import dev.bakumon.core.ClientStatePayload;

import net.minecraft.class_310;
import net.minecraft.class_5498;

/**
 * Client effects sent by the server as JSON: camera mode, sounds, banners and
 * item source info. Also reports to the server whether the player is in a menu.
 */
public final class ClientFx {

    private ClientFx() {
    }

    private static class_5498 saved;
    /** A forced camera mode is re-applied every tick. */
    private static class_5498 forced;

    private static Boolean lastBusy;
    private static long lastBusySent;

    public static void register() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register((client) -> {
                    // Only reset when the player has changed it, so a locked mode is put back
                    // within a tick.
                    if (forced != null && client.field_1690.method_31044() != forced) {
                        client.field_1690.method_31043(forced);
                    }
                    reportBusy(client);
                });
    }

    /**
     * Tells the server whether the player has a screen or overlay open.
     */
    private static void reportBusy(class_310 client) {
        if (client.method_1562() == null
                || !net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                .canSend(ClientStatePayload.ID)) {
            // Reset so the first tick after connecting, or after the server accepts the payload,
            // always sends.
            lastBusy = null;
            return;
        }
        boolean busy = client.field_1755 != null || client.method_18506() != null;
        long now = System.currentTimeMillis();
        // Sent on change, and resent every few seconds while busy.
        if (lastBusy == null || busy != lastBusy || (busy && now - lastBusySent > 5000)) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                    .send(new ClientStatePayload(busy));
            lastBusy = busy;
            lastBusySent = now;
        }
    }

    public static void handle(class_310 client, String json) {
        com.google.gson.JsonObject fx;
        try {
            fx = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException bad) {
            dev.bakumon.core.BakumonCore.LOGGER.warn(
                    "Client effect ignored (not JSON): {}", bad.toString());
            return;
        }
        // A missing type becomes "" and falls to the debug log below.
        String type = fx.has("type") ? fx.get("type").getAsString() : "";
        try {
            switch (type) {
                case "camera" -> camera(client, fx);
                case "sound", "banner", "banner_clear" -> FxMedia.handle(client, type, fx);
                case "emi_info" -> ItemSources.set(fx);
                default -> dev.bakumon.core.BakumonCore.LOGGER
                        .debug("Client effect of unknown type {} ignored", type);
            }
        } catch (RuntimeException failed) {
            // A bad effect must not take the handler down with it.
            dev.bakumon.core.BakumonCore.LOGGER.warn(
                    "Client effect {} failed: {}", type, failed.toString());
        }
    }

    private static void camera(
            class_310 client, com.google.gson.JsonObject fx) {
        // No mode means restore; matching ignores case.
        String mode = fx.has("mode") ? fx.get("mode").getAsString().toLowerCase(java.util.Locale.ROOT) : "restore";
        if (mode.equals("restore")) {
            forced = null;
            if (saved != null) {
                client.field_1690.method_31043(saved);
                saved = null;
            }
            return;
        }
        class_5498 wanted = switch (mode) {
            case "first" -> class_5498.field_26664;
            case "third_front" -> class_5498.field_26666;
            // Any mode other than first and third_front, unknown ones included, selects
            // field_26665.
            default -> class_5498.field_26665;
        };
        // Only the mode the player had before gets restored, however many times this fires.
        if (saved == null) {
            saved = client.field_1690.method_31044();
        }
        client.field_1690.method_31043(wanted);
        // Without a true lock, any earlier lock is released.
        forced = fx.has("lock") && fx.get("lock").getAsBoolean() ? wanted : null;
    }

    /** Restores the saved camera mode and drops all effect state. */
    public static void clear(class_310 client) {
        forced = null;
        // Forces the busy state to be sent again after the reset.
        lastBusy = null;
        ItemSources.clear();
        if (saved != null) {
            client.field_1690.method_31043(saved);
            saved = null;
        }
        FxMedia.clear();
    }
}
