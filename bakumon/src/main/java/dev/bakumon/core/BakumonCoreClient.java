/*
 * Client entry point that calls register on each client-side component once, in the fixed order
 * written here, when Fabric initialises the client. Fabric runs main initializers before client
 * ones, so the payload types registered in BakumonCoreCommon already exist by the time these calls
 * run.
 */
package dev.bakumon.core;

import dev.bakumon.core.client.BackpackHideClient;
import dev.bakumon.core.client.ClientFx;
import dev.bakumon.core.client.ClientNetworking;
import dev.bakumon.core.client.CosArmorToggleMemory;
import dev.bakumon.core.client.DeviceToken;
import dev.bakumon.core.client.EdgeSessionAnswer;
import dev.bakumon.core.client.HudToggleCommand;
import dev.bakumon.core.client.ModCheckClient;
import dev.bakumon.core.client.QaAutoConnect;
import dev.bakumon.core.client.QaPerf;
import dev.bakumon.core.client.branding.Branding;
import dev.bakumon.core.client.cosmetics.ClientCosmetics;
import dev.bakumon.core.client.cosmetics.WardrobeClient;
import dev.bakumon.core.client.emotes.EmoteSyncClient;
import dev.bakumon.core.client.emotes.EmoteWheelClient;
import dev.bakumon.core.client.ui.UiBanners;
import dev.bakumon.core.client.ui.UiClient;
import dev.bakumon.core.client.ui.UiDock;
import dev.bakumon.core.client.ui.UiOverlay;
import dev.bakumon.core.hud.HudPacketHandler;
import dev.bakumon.core.hud.HudRenderer;

import net.fabricmc.api.ClientModInitializer;

public final class BakumonCoreClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // ClientNetworking is registered first and Branding last; moving a call changes when that
        // component is set up relative to the others.
        ClientNetworking.register();
        EdgeSessionAnswer.register();
        DeviceToken.register();
        HudPacketHandler.register();
        HudRenderer.register();
        CosArmorToggleMemory.register();
        BackpackHideClient.register();
        HudToggleCommand.register();
        ClientCosmetics.register();
        UiClient.register();
        UiDock.register();
        UiOverlay.register();
        UiBanners.register();
        ClientFx.register();
        WardrobeClient.register();
        EmoteWheelClient.register();
        EmoteSyncClient.register();
        QaAutoConnect.register();
        QaPerf.register();
        ModCheckClient.register();
        Branding.register();
    }
}
