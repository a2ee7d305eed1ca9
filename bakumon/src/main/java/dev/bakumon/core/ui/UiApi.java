package dev.bakumon.core.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

/** Server-side brain of the Bakumon UI protocol. The wire speaks JSON
 *  descriptors; see UiDemo for a complete server app. */
public final class UiApi {

    // ---- per-player sessions -------------------------------------------
    private static final Map<UUID, Integer> KITS = new ConcurrentHashMap<>();
    /**
     * Screen id last opened per player; actions naming any other screen are dropped.
     */
    private static final Map<UUID, String> OPEN = new ConcurrentHashMap<>();
    /**
     * Per player {window start ms, actions counted in that window}.
     */
    private static final Map<UUID, long[]> RATE = new ConcurrentHashMap<>();
    private static final List<BiConsumer<class_3222, JsonObject>> LISTENERS
            = new CopyOnWriteArrayList<>();

    private UiApi() { }

    /** Wire the handshake + action receivers and the disconnect cleanup. */
    public static void register() {
        // A repeated Hello overwrites the earlier kit version.
        ServerPlayNetworking.registerGlobalReceiver(UiPayloads.Hello.ID,
                (payload, ctx) -> KITS.put(ctx.player().method_5667(), payload.kit()));
        ServerPlayNetworking.registerGlobalReceiver(UiPayloads.Action.ID,
                (payload, ctx) -> onAction(ctx.player(), payload.json()));
        // All per-player state is dropped on disconnect so a reconnect starts clean; listeners
        // stay registered.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.field_14140.method_5667();
            KITS.remove(id);
            OPEN.remove(id);
            RATE.remove(id);
        });
    }

    /** Kit version of the player's client engine; 0 if it can't open screens. */
    public static int kit(class_3222 player) {
        // A Hello only counts while the client can receive Open; without that channel the kit is
        // 0.
        return ServerPlayNetworking.canSend(player, UiPayloads.Open.ID)
                ? KITS.getOrDefault(player.method_5667(), 0) : 0;
    }

    /** Open a screen for the player. Returns false when there's no client
     *  engine, so the caller can fall back to a chat panel. */
    public static boolean open(class_3222 player, String json) {
        if (kit(player) <= 0) return false;
        String id;
        try {
            // A missing "id" gives null from get, and getAsString then throws, which lands in the
            // catch below.
            id = JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
        } catch (RuntimeException bad) {
            BakumonCore.LOGGER.warn("Bakumon UI: a screen without an id was not sent: {}", bad.toString());
            return false;
        }
        // Recorded before sending, so the first action from the new screen already matches;
        // replaces any earlier screen.
        OPEN.put(player.method_5667(), id);
        ServerPlayNetworking.send(player, new UiPayloads.Open(json));
        return true;
    }

    /** Patch the player's currently open screen. */
    public static void patch(class_3222 player, String json) {
        // Sent whether or not a screen is recorded as open.
        if (kit(player) > 0) ServerPlayNetworking.send(player, new UiPayloads.Patch(json));
    }

    /** Close the open screen; a null screen id is sent as "". */
    public static void close(class_3222 player, String screen) {
        if (kit(player) <= 0) return;
        // Cleared even when the given screen isn't the one recorded.
        OPEN.remove(player.method_5667());
        ServerPlayNetworking.send(player, new UiPayloads.Close(screen == null ? "" : screen));
    }

    /** The player's open screen id, "" if none. */
    public static String openScreen(class_3222 player) {
        return OPEN.getOrDefault(player.method_5667(), "");
    }

    /** Subscribe to every player action. Filter by the wrapper's "screen" in
     *  the listener. */
    public static void listen(BiConsumer<class_3222, JsonObject> listener) {
        LISTENERS.add(listener);
    }

    // ---- receive path (anti-abuse runs before anyone listens) ----------
    private static void onAction(class_3222 player, String json) {
        long now = System.currentTimeMillis();
        // The rate check comes before parsing, so malformed payloads count against the limit too.
        long[] rate = RATE.computeIfAbsent(player.method_5667(), k -> new long[]{now, 0});
        // Fixed one-second window: 30 actions up to t=900ms pass, the 31st at t=950 is dropped,
        // and t=1001 starts a new window.
        if (now - rate[0] > 1000) {
            rate[0] = now;
            rate[1] = 0;
        }
        if (++rate[1] > 30) return; // 30 actions/s per player: the rest are dropped

        JsonObject action;
        String screen;
        boolean closed;
        try {
            action = JsonParser.parseString(json).getAsJsonObject();
            // No "screen" becomes "", which never matches a missing entry, so actions arriving with
            // no screen open are ignored.
            screen = action.has("screen") ? action.get("screen").getAsString() : "";
            closed = action.has("action") && "closed".equals(action.get("action").getAsString());
        } catch (RuntimeException bad) {
            return;
        }
        if (!screen.equals(OPEN.get(player.method_5667()))) return; // stale or forged: ignore
        // Cleared before listeners run, so openScreen already returns "" inside a "closed"
        // handler.
        if (closed)
            OPEN.remove(player.method_5667());
        // Copy-on-write lets listen run during dispatch; a failing listener is logged and the rest
        // still run.
        for (BiConsumer<class_3222, JsonObject> listener : LISTENERS) {
            try {
                listener.accept(player, action);
            } catch (RuntimeException error) {
                BakumonCore.LOGGER.warn("Bakumon UI: action listener failed: {}", error.toString());
            }
        }
    }
}
