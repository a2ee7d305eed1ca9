// Stand-in for Simple Voice Chat's ServerPlayer: the voice side's handle on a game player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();

    /** The game's player object (a class_3222). */
    Object getPlayer();
}
