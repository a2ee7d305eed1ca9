package dev.bakumon.core;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

/**
 * Server entry point for sending client FX payloads.
 */
public final class BakuFxApi {
    private BakuFxApi() {
    }

    /** Returns false if the player or json is null or the client cannot receive the payload. */
    public static boolean send(class_3222 player, String json) {
        // Checking canSend first keeps payloads from going to clients that never registered this
        // channel.
        if (player == null || json == null || !ServerPlayNetworking.canSend(player, ClientFxPayload.ID)) return false;
        ServerPlayNetworking.send(player, new ClientFxPayload(json));
        return true;
    }

    /** Whether the player's client reports a screen or overlay open; false for no player and once the player leaves. */
    public static boolean busy(class_3222 player) {
        return player != null && BakumonCoreMod.busy.contains(player.method_5667());
    }
}
