/*
 * Keeps a Cosmetic Armor toggle in step with ClientPrefs across launches. On each join it writes
 * the saved value into the mod's static field, then records the live value. On each client tick
 * afterwards it compares the field with that record and saves any change. The applied flag orders
 * these steps: the watcher does nothing until a restore succeeds, and a disconnect or a failed
 * read turns it off again.
 */
package dev.bakumon.core.client;

import dev.bakumon.core.BakumonCore;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

// Remembers the Cosmetic Armor hide-everything toggle across restarts by
// reading and writing its public static field reflectively.
public final class CosArmorToggleMemory {
    private static Field disabled;
    // False until the saved toggle has been restored on join; the watcher
    // saves nothing before then.
    private static boolean applied;
    private static boolean lastSeen;

    private CosArmorToggleMemory() {
    }

    public static void register() {
        // Without that mod no hooks are registered, so nothing is ever restored or saved.
        if (!FabricLoader.getInstance().isModLoaded("cosmeticarmorreworkedforked")) return;
        try {
            disabled = Class.forName("lain.mods.cos.impl.client.PlayerRenderHandler")
                    .getField("Disabled");
        } catch (ReflectiveOperationException | LinkageError e) {
            BakumonCore.LOGGER.warn("Cosmetic Armor toggle can't be remembered (field not found).", e);
            return;
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                client.execute(CosArmorToggleMemory::apply));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> applied = false);
        ClientTickEvents.END_CLIENT_TICK.register(CosArmorToggleMemory::watch);
    }

    private static void apply() {
        Boolean saved = ClientPrefs.get().cosmeticArmorToggle;
        try {
            // A null saved value means the toggle was never changed, so the field keeps its
            // current value; either way lastSeen takes the live value, so the first tick sees no
            // change.
            if (saved != null) disabled.setBoolean(null, saved);
            lastSeen = disabled.getBoolean(null);
            applied = true;
        } catch (IllegalAccessException | RuntimeException e) {
            BakumonCore.LOGGER.warn("Could not restore the Cosmetic Armor toggle.", e);
        }
    }

    private static void watch(class_310 client) {
        if (!applied || client.field_1724 == null) return;
        try {
            boolean now = disabled.getBoolean(null);
            // Only a flip saves, so the file is written once per toggle rather than on every tick.
            if (now != lastSeen) {
                lastSeen = now;
                ClientPrefs prefs = ClientPrefs.get();
                prefs.cosmeticArmorToggle = now;
                prefs.save();
            }
        } catch (IllegalAccessException | RuntimeException e) {
            // After a failed read the watcher stays off until the next join restores again.
            applied = false;
        }
    }
}
