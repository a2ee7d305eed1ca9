// Stand-in for Emotecraft's server mod start: loads the server's emotes, plays and stops the emotes players send
// (firing ServerEmoteEvents), tells a player's client when the server plays or stops its emote, and ends a player's emote
// when they leave.
package io.github.kosmx.emotes.server;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.api.events.server.ServerEmoteEvents;
import io.github.kosmx.emotes.common.EmotePayload;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.slf4j.LoggerFactory;

public final class EmotecraftServer implements DedicatedServerModInitializer {
    private static MinecraftServer server;

    @Override
    public void onInitializeServer() {
        LoggerFactory.getLogger("emotecraft").info("Loaded {} server emotes", ServerEmoteAPI.getLoadedEmotes().size());
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerEmoteAPI.setPlayerPlayingEmote(handler.field_14140.method_5667(), null));
        EmotePayload.register();
        ServerPlayNetworking.registerGlobalReceiver(EmotePayload.ID, (payload, context) -> {
            UUID player = context.player().method_5667();
            if (payload.play()) {
                KeyframeAnimation emote = new KeyframeAnimation(payload.emote(), payload.name().orElse(null));
                ServerEmoteAPI.setPlayerPlayingEmote(player, emote);
                ServerEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(emote, player);
                return;
            }
            // A forced emote can't be stopped by its player.
            KeyframeAnimation playing = ServerEmoteAPI.getPlayedEmote(player);
            if (playing == null || ServerEmoteAPI.isForcedEmote(player)) return;
            ServerEmoteAPI.setPlayerPlayingEmote(player, null);
            ServerEmoteEvents.EMOTE_STOP_BY_USER.invoker().onEmoteStop(playing.getUuid(), player);
        });
    }

    /** Tells the player's client that the server played or stopped its emote. */
    public static void send(UUID player, KeyframeAnimation emote, boolean play) {
        class_3222 target = server == null ? null : server.method_3760().method_14602(player);
        if (target != null && ServerPlayNetworking.canSend(target, EmotePayload.ID)) {
            ServerPlayNetworking.send(target, new EmotePayload(emote.getUuid(), Optional.ofNullable(emote.getName()), play));
        }
    }
}
