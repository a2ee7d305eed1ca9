/*
 * Wires client networking so server HUD payloads land in HudData and are cleared on disconnect.
 */
package dev.bakumon.core.hud;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * サーバーから届いた {@link HudPayload} を {@link HudData} に格納するクライアントレシーバ。
 */
public final class HudPacketHandler {

	private HudPacketHandler() {
	}

	public static void register() {
		// Each payload replaces the stored one whole; nothing is merged or queued.
		ClientPlayNetworking.registerGlobalReceiver(HudPayload.ID, (payload, context) -> HudData.get().update(payload));
		// 切断時に状態を破棄し、古いHUDを見えたままにしない
		ClientPlayConnectionEvents.DISCONNECT
				.register((handler, client) -> HudData.get().clear());
	}
}
