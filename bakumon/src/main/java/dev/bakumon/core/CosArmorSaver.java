package dev.bakumon.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

// Saves Cosmetic Armor data when it changes and on demand, and re-sends its sync
// packets after a player joins. Everything is reached by reflection, so this is a
// no-op when the mod is absent or its internals change.
final class CosArmorSaver {
    /**
     * Checked once at class load. When false, every entry point returns before any reflection
     * runs.
     */
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("cosmeticarmorreworkedforked");

    private static Object manager;
    private static Method save;
    private static boolean lookedUp;

    private CosArmorSaver() {
    }

    /**
     * Each player is saved separately, so a failure for one is logged and the rest are still
     * saved.
     */
    static void saveAll(MinecraftServer server) {
        if (!PRESENT || !resolve()) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            UUID playerId = player.method_5667();
            try {
                save.invoke(manager, playerId);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                BakumonCore.LOGGER.warn("Could not save cosmetic armor for {}.",
                    player.method_5477().getString(), exception);
            }
        }
    }

    // Players whose cosmetic-armor sync should be re-sent, mapped to the tick to send at.
    private static final Map<UUID, Integer> RESEND = new ConcurrentHashMap<>();

    // Reflection for replaying the sync packets.
    private static Constructor<?> syncArmor;
    private static Constructor<?> syncHidden;
    private static Method getInventory;
    private static Method slots;
    private static Method forEachHidden;
    private static boolean payloadsLookedUp;

    // Called when a player joins; schedules a delayed re-send (see RESEND).
    static void onJoin(class_3222 player) {
        if (!PRESENT || player.method_5682() == null) return;
        // 60 ticks is about 3 seconds at 20 ticks per second. A rejoin replaces any earlier
        // pending entry for the same player.
        RESEND.put(player.method_5667(), player.method_5682().method_3780() + 60); // ~3s
    }

    // Last seen fingerprint of each online player's cosmetic armor state.
    private static final Map<UUID, Integer> LAST = new ConcurrentHashMap<>();

    /**
     * resolve() must run before resolvePayloads() because the latter reads manager. The &&
     * short-circuit keeps that order.
     */
    private static void saveChanged(MinecraftServer server) {
        if (!resolve() || !resolvePayloads()) return;
        // Drops offline players so the map stays bounded. A player who rejoins is then recorded
        // fresh instead of being compared with stale state.
        LAST.keySet().removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
        for (class_3222 player : server.method_3760().method_14571()) {
            UUID id = player.method_5667();
            try {
                Object inv = getInventory.invoke(manager, id);                       // worn
                if (!(inv instanceof class_1263 slotsInv)) continue;
                // The fingerprint mixes each slot's two values in slot order with a 31-multiplier.
                // Equal fingerprints are treated as unchanged.
                int f = 1;
                for (int i = 0; i < slotsInv.method_5439(); i++) {
                    f = 31 * f + class_1799.method_57355(slotsInv.method_5438(i));
                    f = 31 * f + slotsInv.method_5438(i).method_7947();
                }
                // A one-element array, since the lambda can only capture effectively final locals.
                // Summing the hashes makes the result independent of the order the flags are
                // visited in.
                final int[] acc = {0};                                               // hidden
                forEachHidden.invoke(inv, (BiConsumer<String, String>)
                    (modid, key) -> acc[0] += (modid + ":" + key).hashCode());
                f = 31 * f + acc[0];
                Integer previous = LAST.put(id, f);
                // The first sighting only records a baseline. A save happens only when a later
                // fingerprint differs.
                if (previous != null && previous != f) save.invoke(manager, id);     // write through
            } catch (ReflectiveOperationException | RuntimeException exception) {
                BakumonCore.LOGGER.debug("Cosmetic Armor change check for {} failed: {}",
                    player.method_5477().getString(), exception.toString());
            }
        }
    }

    // Tick callback: checks for changed cosmetic armor once a second and sends due re-sends.
    static void tick(MinecraftServer server) {
        // Runs on ticks divisible by 20, about once a second at normal tick rate.
        if (PRESENT && server.method_3780() % 20 == 0) saveChanged(server);
        if (RESEND.isEmpty()) return;
        int now = server.method_3780();
        // Due entries are removed whether or not the player is still online. Entries not yet due
        // stay for a later tick.
        RESEND.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player != null) resend(server, player);
            return true;
        });
    }

    // Builds the sync packets for a player's current cosmetic-armor state (worn slots
    // and hidden flags) and sends them to every online player that can receive them.
    private static void resend(MinecraftServer server, class_3222 player) {
        if (!resolve() || !resolvePayloads()) return;
        try {
            UUID id = player.method_5667();
            Object inv = getInventory.invoke(manager, id);
            int count = (int) slots.invoke(inv);
            List<class_8710> payloads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // One armor payload is built per slot index from 0 to count - 1.
                payloads.add((class_8710) syncArmor.newInstance(id, inv, i));
            }
            BiConsumer<String, String> hidden = (modid, key) -> {
                // A hidden flag whose payload can't be built is skipped, and the remaining flags
                // and armor payloads are still sent.
                try {
                    payloads.add((class_8710) syncHidden.newInstance(id, inv, modid, key));
                } catch (ReflectiveOperationException | RuntimeException ignored) { }
            };
            forEachHidden.invoke(inv, hidden);
            // Every online player receives this player's state, not only the player who joined.
            for (class_3222 receiver : server.method_3760().method_14571()) {
                for (class_8710 payload : payloads) {
                    // Receivers that haven't registered the payload's channel are skipped.
                    if (ServerPlayNetworking.canSend(receiver, payload.method_56479())) {
                        ServerPlayNetworking.send(receiver, payload);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BakumonCore.LOGGER.debug("Cosmetic Armor re-send for {} failed: {}",
                player.method_5477().getString(), exception.toString());
        }
    }

    // Resolves the Cosmetic Armor sync-packet internals once. Returns false if they
    // can't be found (the join re-send then becomes a no-op, never a crash).
    private static boolean resolvePayloads() {
        if (payloadsLookedUp) return syncArmor != null;
        // Set before the attempt, so a failed lookup is tried only once and later calls return
        // false straight away.
        payloadsLookedUp = true;
        try {
            Class<?> inventory = Class.forName("lain.mods.cos.impl.inventory.InventoryCosArmor");
            syncArmor = Class.forName("lain.mods.cos.impl.network.payload.PayloadSyncCosArmor")
                .getConstructor(UUID.class, inventory, int.class);
            syncHidden = Class.forName("lain.mods.cos.impl.network.payload.PayloadSyncHiddenFlags")
                .getConstructor(UUID.class, inventory, String.class, String.class);
            // Uses the manager found by resolve(). It is null if resolve() has failed.
            getInventory = manager.getClass().getMethod("getCosArmorInventory", UUID.class);
            slots = inventory.getMethod("getSlots");
            forEachHidden = inventory.getMethod("forEachHidden", BiConsumer.class);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BakumonCore.LOGGER.warn("Cosmetic Armor join re-send unavailable: {}", exception.toString());
            syncArmor = null;
        }
        return syncArmor != null;
    }

    private static boolean resolve() {
        if (lookedUp) return save != null;
        // The result is cached the same way as payloadsLookedUp. On failure, manager and save are
        // both null and every later call returns false.
        lookedUp = true;
        try {
            Class<?> modObjects = Class.forName("lain.mods.cos.impl.ModObjects");
            manager = modObjects.getField("invMan").get(null);
            save = manager.getClass().getMethod("handleSaveToFile", UUID.class);
            BakumonCore.LOGGER.info("Cosmetic Armor periodic save hooked (every 2 minutes).");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BakumonCore.LOGGER.warn("Cosmetic Armor save hook unavailable; cosmetic armor is only saved on logout.", exception);
            manager = null;
            save = null;
        }
        return save != null;
    }
}
