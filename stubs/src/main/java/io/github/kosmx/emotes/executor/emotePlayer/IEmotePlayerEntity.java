// Stand-in for Emotecraft's IEmotePlayerEntity: a player that knows whether it is playing an emote.
package io.github.kosmx.emotes.executor.emotePlayer;

public interface IEmotePlayerEntity {
    boolean isPlayingEmote();
}
