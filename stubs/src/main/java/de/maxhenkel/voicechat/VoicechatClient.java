// Stand-in for Simple Voice Chat's client mod start: the client start's host verb "#talk" sends one microphone
// packet, as push-to-talk does; the voices the server passes on are printed as "[VOICE] <speaker>".
package de.maxhenkel.voicechat;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.main.Main;
import org.slf4j.LoggerFactory;

public final class VoicechatClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        VoicePayload.register();
        ClientPlayNetworking.registerGlobalReceiver(VoicePayload.ID, (payload, context) ->
                LoggerFactory.getLogger("voicechat").info("[VOICE] {}", payload.speaker()));
        Main.VERBS.put("talk", rest -> {
            if (ClientPlayNetworking.canSend(VoicePayload.ID)) ClientPlayNetworking.send(new VoicePayload(""));
        });
    }
}
