// Stand-in for Emotecraft's server mod start: loads the server's emotes and ends a player's emote when they leave.
package io.github.kosmx.emotes.server;

import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import org.slf4j.LoggerFactory;

public final class EmotecraftServer implements DedicatedServerModInitializer {
    @Override
    public void onInitializeServer() {
        LoggerFactory.getLogger("emotecraft").info("Loaded {} server emotes", ServerEmoteAPI.getLoadedEmotes().size());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerEmoteAPI.setPlayerPlayingEmote(handler.field_14140.method_5667(), null));
    }
}
