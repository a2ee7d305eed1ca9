// Stand-in for Emotecraft's ClientEmoteAPI: the emotes the client knows.
package io.github.kosmx.emotes.api.events.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import io.github.kosmx.emotes.main.EmoteHolder;
import java.util.ArrayList;
import java.util.List;

public final class ClientEmoteAPI {
    private ClientEmoteAPI() {
    }

    public static List<KeyframeAnimation> clientEmoteList() {
        List<KeyframeAnimation> out = new ArrayList<>();
        for (EmoteHolder holder : EmoteHolder.list) {
            out.add(holder.emote);
        }
        return out;
    }
}
