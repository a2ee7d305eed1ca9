package dev.bakumon.core;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

/**
 * Server-side entry point for toggling a player's client-side battle lock.
 */
public final class BakuBattleApi {
    private BakuBattleApi() {
    }

    /** Sends the lock state if the player's client can receive it. */
    public static void lock(class_3222 player, boolean locked) {
        // For a null player, or a client without this payload channel, nothing is sent and no
        // error is raised.
        if (player != null && ServerPlayNetworking.canSend(player, BattleLockPayload.ID)) {
            ServerPlayNetworking.send(player, new BattleLockPayload(locked));
        }
    }
}
