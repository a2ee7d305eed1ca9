package dev.bakumon.core;

import dev.bakumon.core.cosmetics.CosmeticsPayloads;
import dev.bakumon.core.hud.HudPayload;
import dev.bakumon.core.ui.UiPayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Registers every custom play payload ID with its codec. Server-to-client types go through playS2C
 * and client-to-server types through playC2S. Because onInitialize runs on both the client and the
 * dedicated server, both ends know each codec before any payload is sent or received.
 */
public final class BakumonCoreCommon implements ModInitializer {
    @Override
    public void onInitialize() {
        // Each ID can be registered only once per direction; registering the same ID again throws.
        PayloadTypeRegistry.playS2C().register(PackDataPayload.ID, PackDataPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PackListPayload.ID, PackListPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerMetaPayload.ID, PlayerMetaPayload.CODEC);
        // BakuTabApi.tick sends this payload, and canSend there is true only for clients that
        // declared they can receive this ID.
        PayloadTypeRegistry.playS2C().register(TabExtrasPayload.ID, TabExtrasPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BattleLockPayload.ID, BattleLockPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClientFxPayload.ID, ClientFxPayload.CODEC);
        // Client-to-server: the client sends this payload and the server decodes it.
        PayloadTypeRegistry.playC2S().register(ClientStatePayload.ID, ClientStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HudPayload.ID, HudPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SideHud.Hidden.ID, SideHud.Hidden.CODEC);
        PayloadTypeRegistry.playS2C().register(BackpackPayloads.Hidden.ID, BackpackPayloads.Hidden.CODEC);
        // Backpack hiding uses a pair: Hidden goes to clients and Toggle comes back from them.
        PayloadTypeRegistry.playC2S().register(BackpackPayloads.Toggle.ID, BackpackPayloads.Toggle.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticsPayloads.Defs.ID, CosmeticsPayloads.Defs.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticsPayloads.Worn.ID, CosmeticsPayloads.Worn.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticsPayloads.State.ID, CosmeticsPayloads.State.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticsPayloads.Wardrobe.ID, CosmeticsPayloads.Wardrobe.CODEC);
        // Cosmetics has four server-to-client types above, and Action is the one sent by clients.
        PayloadTypeRegistry.playC2S().register(CosmeticsPayloads.Action.ID, CosmeticsPayloads.Action.CODEC);
        PayloadTypeRegistry.playS2C().register(UiPayloads.Open.ID, UiPayloads.Open.CODEC);
        PayloadTypeRegistry.playS2C().register(UiPayloads.Patch.ID, UiPayloads.Patch.CODEC);
        PayloadTypeRegistry.playS2C().register(UiPayloads.Close.ID, UiPayloads.Close.CODEC);
        PayloadTypeRegistry.playC2S().register(UiPayloads.Action.ID, UiPayloads.Action.CODEC);
        PayloadTypeRegistry.playC2S().register(UiPayloads.Hello.ID, UiPayloads.Hello.CODEC);
        // PackRequest is sent by clients, and SecurePack is sent to them.
        PayloadTypeRegistry.playC2S().register(CosmeticsPayloads.PackRequest.ID, CosmeticsPayloads.PackRequest.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticsPayloads.SecurePack.ID, CosmeticsPayloads.SecurePack.CODEC);
        // Mod checks also use a pair: clients send Report, and the server sends Result.
        PayloadTypeRegistry.playC2S().register(ModCheckPayloads.Report.ID, ModCheckPayloads.Report.CODEC);
        PayloadTypeRegistry.playS2C().register(ModCheckPayloads.Result.ID, ModCheckPayloads.Result.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteWheelPayload.ID,
                EmoteWheelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteSyncPayloads.Manifest.ID,
                EmoteSyncPayloads.Manifest.CODEC);
        // Emote sync sends Manifest and Data to clients and takes Request from them.
        PayloadTypeRegistry.playC2S().register(EmoteSyncPayloads.Request.ID,
                EmoteSyncPayloads.Request.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteSyncPayloads.Data.ID,
                EmoteSyncPayloads.Data.CODEC);
    }
}
