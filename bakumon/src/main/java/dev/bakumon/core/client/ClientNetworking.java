/*
 * Wires each server-to-client payload type to the client helper that acts on it, and hooks client
 * lifecycle events. Each receiver lambda hands its payload straight to PackInstaller, ClientMeta,
 * BattleLock, HudData or ClientFx and does no work of its own beyond logging. The disconnect hook
 * undoes per-server state: meta cleared, battle lock released, effects cleared. PackInstaller and
 * the download overlay register their own hooks last.
 */
package dev.bakumon.core.client;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.BattleLockPayload;
import dev.bakumon.core.ClientFxPayload;
import dev.bakumon.core.PackDataPayload;
import dev.bakumon.core.PackListPayload;
import dev.bakumon.core.PlayerMetaPayload;
import dev.bakumon.core.SideHud;
import dev.bakumon.core.TabExtrasPayload;
import dev.bakumon.core.hud.HudData;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

// Registers the client-side receivers: server pack data and pack lists,
// online-player meta, tab extras, the Arena / Team Battles battle-screen
// lock, side-HUD hiding and client effects. State is reset on disconnect.
public final class ClientNetworking {
    private ClientNetworking() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PackDataPayload.ID,
                (payload, context) -> PackInstaller.acceptInline(payload));
        ClientPlayNetworking.registerGlobalReceiver(PackListPayload.ID,
                (payload, context) -> PackInstaller.install(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(PlayerMetaPayload.ID,
                (payload, context) -> ClientMeta.update(payload.players()));
        ClientPlayNetworking.registerGlobalReceiver(TabExtrasPayload.ID,
                (payload, context) -> ClientMeta.tabExtras(payload));
        ClientPlayNetworking.registerGlobalReceiver(BattleLockPayload.ID,
                (payload, context) -> {
                    BattleLock.set(payload.locked());
                    BakumonCore.LOGGER.info("Battle screen {} (Arena / Team Battles match)",
                            payload.locked() ? "locked" : "unlocked");
                });
        ClientPlayNetworking.registerGlobalReceiver(SideHud.Hidden.ID,
                (payload, context) -> {
                    // Only a true flag acts, by clearing the side-HUD data; a false flag does
                    // nothing here.
                    if (payload.hidden()) HudData.get().clear();
                });
        ClientPlayNetworking.registerGlobalReceiver(ClientFxPayload.ID,
                (payload, context) -> ClientFx.handle(context.client(), payload.json()));
        // Disconnect resets per-server client state, so nothing from one server carries into the
        // next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientMeta.clear();
            // Forcing false matters because a connection that drops mid-match gets no unlock
            // payload, and the battle screen would otherwise stay locked.
            BattleLock.set(false);
            ClientFx.clear(client);
        });
        // Resume the last session's server pack once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(PackInstaller::resumeLastSession);
        PackInstaller.register();
        PackDownloadOverlay.register();
    }
}
