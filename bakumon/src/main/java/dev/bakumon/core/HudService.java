package dev.bakumon.core;

import dev.bakumon.core.hud.HudPayload;
import dev.ftb.mods.ftbranks.api.Rank;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Builds and sends the {@link HudPayload} to players that can receive it. Fields are gathered per
 * player: identity from the game profile, the top FTB rank, and CobbleDollars via reflection (so this
 * module never links against it at compile time, and shows 0 if the accessor is missing).
 */
final class HudService {
    /** Lazily found {@code cobbleDollars$getCobbleDollars} balance accessor (null = unresolved). */
    private static Method cobbleDollarsGetter;
    /**
     * This is kept apart from the getter being null, so a failed lookup is tried once rather than
     * every tick.
     */
    private static boolean cobbleDollarsLookedUp;

    private HudService() {
    }

    /** Pushes the payload to every player that has the companion mod and has not hidden the HUD. No-op when the HUD is off. */
    static void tick(MinecraftServer server, CoreConfig config) {
        if (!config.hud.enabled) {
            return;
        }
        // Read once per tick and shared by every payload.
        int online = server.method_3788();
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players without the companion channel, or with the HUD hidden, get nothing.
            if (!ServerPlayNetworking.canSend(player, HudPayload.ID) || SideHud.hidden(player.method_5667())) {
                continue;
            }
            Rank top = BadgeService.topRank(player);
            String team = BadgeService.partyName(player);
            ServerPlayNetworking.send(player, new HudPayload(
                    config.hud.serverName,
                    online,
                    player.method_7334().getName(),
                    top == null ? "Member" : top.getName(),
                    team.isEmpty() ? "None" : team,
                    cobbleDollars(player),
                    Optional.of(BakumonCoreMod.gems(player.method_5667())).filter(balance -> balance > 0),
                    config.hud.serverIp));
        }
    }

    private static long cobbleDollars(class_3222 player) {
        if (!cobbleDollarsLookedUp) {
            cobbleDollarsLookedUp = true;
            try {
                // Resolved from the first player's runtime class and then reused for every player.
                cobbleDollarsGetter = player.getClass().getMethod("cobbleDollars$getCobbleDollars");
            } catch (NoSuchMethodException exception) {
                BakumonCore.LOGGER.warn("CobbleDollars balance accessor not found; the HUD will show 0.");
            }
        }
        if (cobbleDollarsGetter == null) {
            return 0L;
        }
        try {
            Object value = cobbleDollarsGetter.invoke(player);
            if (value instanceof BigInteger big) {
                // A bitLength under 64 fits a long. Example: 2^63 - 1 passes through unchanged,
                // while 2^63 has a bitLength of 64 and shows as Long.MAX_VALUE.
                return big.bitLength() < 64 ? big.longValue() : Long.MAX_VALUE;
            }
            return value instanceof Number number ? number.longValue() : 0L;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return 0L;
        }
    }
}
