package dev.bakumon.core.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Whether a Cobblemon battle is on screen, read by reflection so the mod works
 * without Cobblemon installed.
 */
public final class BattleView {

    private static boolean resolved;
    /** The CobblemonClient instance. */
    private static Object client;
    /** Null when Cobblemon could not be resolved or a call failed; {@link #showing()} then answers false. */
    private static MethodHandle getBattle;
    private static MethodHandle getMinimised;

    private BattleView() {
    }

    /** True while a battle is open and not minimised. */
    public static boolean showing() {
        if (!resolved) {
            resolve();
        }
        if (getBattle == null) {
            return false;
        }
        try {
            Object battle = getBattle.invoke(client);
            // getMinimised is only called when a battle exists.
            return battle != null && !(boolean) getMinimised.invoke(battle);
        } catch (Throwable broken) {
            // One failed call disables the lookup for the rest of the session.
            getBattle = null;
            return false;
        }
    }

    /** Looks the Cobblemon classes and methods up once. */
    private static void resolve() {
        // Set first so a failed lookup is never retried.
        resolved = true;
        try {
            Class<?> clientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Class<?> battleClass = Class.forName("com.cobblemon.mod.common.client.battle.ClientBattle");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            client = clientClass.getField("INSTANCE").get(null);
            getMinimised = lookup.findVirtual(battleClass, "getMinimised", MethodType.methodType(boolean.class));
            // Assigned last, so it is non-null only when client and getMinimised were also found;
            // showing() relies on that.
            getBattle = lookup.findVirtual(clientClass, "getBattle", MethodType.methodType(battleClass));
        } catch (Throwable missing) {
            // Cobblemon absent or its API not as expected.
            getBattle = null;
        }
    }
}
