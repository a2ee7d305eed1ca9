// Stand-in for PlayerAnimator's PlayerAnimationAccess: each client player's animation stack.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    /**
     * Stacks live in a weak map here; PlayerAnimator stores them on the players.
     */
    private static final Map<class_742, AnimationStack> STACKS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static synchronized AnimationStack getPlayerAnimLayer(class_742 player) {
        return STACKS.computeIfAbsent(player, p -> new AnimationStack());
    }
}
