// Stand-in for FTB Library's PlayerDisplayNameUtil: recomputes a player's display name through PlayerDisplayNameCallback.
package dev.ftb.mods.ftblibrary.util;

import dev.ftb.mods.ftblibrary.fabric.PlayerDisplayNameCallback;
import net.minecraft.class_1657;

public final class PlayerDisplayNameUtil {
    private PlayerDisplayNameUtil() {
    }

    /** Runs the event from the plain name and keeps the result as the player's display name. */
    public static void refreshDisplayName(class_1657 player) {
        player.displayName = PlayerDisplayNameCallback.EVENT.invoker().modifyDisplayName(player, player.method_5477());
    }
}
