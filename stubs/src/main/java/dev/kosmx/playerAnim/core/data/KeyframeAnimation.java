// Stand-in for PlayerAnimator's KeyframeAnimation: an emote's UUID and name (no keyframes on the server side here).
package dev.kosmx.playerAnim.core.data;

import java.util.UUID;

public final class KeyframeAnimation {
    private final UUID uuid;
    private final String name;

    public KeyframeAnimation(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The name as the file gives it (plain, or a JSON text); null when it has none. */
    public String getName() {
        return name;
    }
}
