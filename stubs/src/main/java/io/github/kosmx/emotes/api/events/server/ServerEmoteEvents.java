// Stand-in for Emotecraft's ServerEmoteEvents: a player started an emote / stopped one themselves.
package io.github.kosmx.emotes.api.events.server;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.UUID;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerEmoteEvents {
    public static final Event<EmotePlay> EMOTE_PLAY = EventFactory.createArrayBacked(EmotePlay.class,
            listeners -> (emote, player) -> {
                for (EmotePlay l : listeners) l.onEmotePlay(emote, player);
            });
    public static final Event<EmoteStopByUser> EMOTE_STOP_BY_USER = EventFactory.createArrayBacked(EmoteStopByUser.class,
            listeners -> (emote, player) -> {
                for (EmoteStopByUser l : listeners) l.onEmoteStop(emote, player);
            });

    private ServerEmoteEvents() {
    }

    public interface EmotePlay {
        void onEmotePlay(KeyframeAnimation emote, UUID player);
    }

    public interface EmoteStopByUser {
        void onEmoteStop(UUID emote, UUID player);
    }
}
