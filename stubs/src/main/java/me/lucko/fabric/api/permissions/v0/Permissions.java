// Stand-in for fabric-permissions-api's Permissions: asks PermissionCheckEvent, else falls back to the op level or a default.
package me.lucko.fabric.api.permissions.v0;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    private Permissions() {
    }

    /** The providers' answer, or whether the source has the permission level. */
    public static boolean check(class_2168 source, String permission, int level) {
        return PermissionCheckEvent.EVENT.invoker().onPermissionCheck(source, permission).orElse(source.method_9259(level));
    }

    /** As above, with the player's own command source (its level from ops.json). */
    public static boolean check(class_3222 player, String permission, int level) {
        return check(player.method_5682().commandSource(player), permission, level);
    }

    /** The providers' answer, or {@code fallback} when none decides. */
    public static boolean check(class_3222 player, String permission, boolean fallback) {
        TriState state = PermissionCheckEvent.EVENT.invoker().onPermissionCheck(player.method_5682().commandSource(player), permission);
        return state.orElse(fallback);
    }
}
