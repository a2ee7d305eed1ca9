// Stand-in for Emotecraft's client mod start: the client start's host verb "#emote <name>" plays one of the
// client's emotes as the emote wheel does and sends it to the server; "#emote stop" stops it. A play from the
// server plays the known emote of that UUID as the wheel does; a stop from the server ends the emote.
package io.github.kosmx.emotes.main;

import io.github.kosmx.emotes.common.EmotePayload;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.main.Main;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmotecraftClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("emotecraft");
    /** The emote this player plays, or null. */
    private static EmoteHolder playing;

    @Override
    public void onInitializeClient() {
        EmotePayload.register();
        ClientPlayNetworking.registerGlobalReceiver(EmotePayload.ID, (payload, context) -> {
            EmoteHolder holder = EmoteHolder.getEmoteFromUuid(payload.emote());
            if (payload.play() && holder != null) {
                playing = holder;
                LOGGER.info("[EMOTE] playing {}", holder.name.getString());
            } else if (!payload.play() && playing != null && playing.emote.getUuid().equals(payload.emote())) {
                LOGGER.info("[EMOTE] {} stopped by the server", playing.name.getString());
                playing = null;
            }
        });
        Main.VERBS.put("emote", EmotecraftClient::emote);
    }

    private static void emote(String name) {
        if (name.equals("stop")) {
            if (playing != null) send(new EmotePayload(playing.emote.getUuid(), Optional.empty(), false));
            playing = null;
            return;
        }
        for (EmoteHolder holder : EmoteHolder.list) {
            if (holder.name.getString().equalsIgnoreCase(name)) {
                playing = holder;
                LOGGER.info("[EMOTE] playing {}", holder.name.getString());
                send(new EmotePayload(holder.emote.getUuid(), Optional.ofNullable(holder.emote.getName()), true));
                return;
            }
        }
        LOGGER.info("[EMOTE] no emote called {}", name);
    }

    /** To the server, when it has Emotecraft. */
    private static void send(EmotePayload payload) {
        if (ClientPlayNetworking.canSend(EmotePayload.ID)) ClientPlayNetworking.send(payload);
    }
}
