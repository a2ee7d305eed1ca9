// Stand-in for PlayerAnimator's KeyframeAnimation: an emote's UUID and name, how many ticks it lasts and
// whether it loops (no keyframes: nothing is drawn).
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class KeyframeAnimation {
    private final UUID uuid;
    private final String name;
    private final int length;
    private final boolean infinite;
    /** Other values of the file, such as "description" (plain, or a JSON text). */
    public final Map<String, Object> extraData = new HashMap<>();

    public KeyframeAnimation(UUID uuid, String name) {
        this(uuid, name, 0, false);
    }

    public KeyframeAnimation(UUID uuid, String name, int length, boolean infinite) {
        this.uuid = uuid;
        this.name = name;
        this.length = length;
        this.infinite = infinite;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The name as the file gives it (plain, or a JSON text); null when it has none. */
    public String getName() {
        return name;
    }

    /** The ticks it lasts (its stop tick). */
    public int getLength() {
        return length;
    }

    /** Whether it loops until stopped. */
    public boolean isInfinite() {
        return infinite;
    }
}
