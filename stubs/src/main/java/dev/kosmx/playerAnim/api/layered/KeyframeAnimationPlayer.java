// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: plays a KeyframeAnimation tick by tick; it stays
// active until its length has passed, or for ever when it loops.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    @Override
    public boolean isActive() {
        return data.isInfinite() || currentTick < data.getLength();
    }

    @Override
    public void tick() {
        if (isActive()) {
            currentTick++;
        }
    }
}
