/*
 * Static gem API for other mods. Balance reads and changes pass straight to BakumonCoreMod, ruby
 * balances come from WardrobeService, and fire hands each change to every registered listener as
 * one immutable map.
 */
package dev.bakumon.core;

import dev.bakumon.core.cosmetics.WardrobeService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BakuGemsApi {

    private BakuGemsApi() {}

    /**
     * Copy-on-write, so listen can run while fire is iterating; each fire walks a snapshot of the
     * listeners present when it started.
     */
    private static final List<Consumer<Map<String, Object>>>
            LISTENERS = new CopyOnWriteArrayList<>();

    /** Called for every gem change with action/player/uuid/amount/total/by/note. */
    public static void listen(Consumer<Map<String, Object>> listener) {
        LISTENERS.add(listener);
    }

    /**
     * Map.of rejects null values, so uuid and every string argument must be non-null; all
     * listeners share one map, and none of them can change it.
     */
    static void fire(String action, UUID uuid, String name, long amount, long total,
                     String by, String note) {
        Map<String, Object> change = Map.of(
                "action", action, "player", name, "uuid", uuid.toString(),
                "amount", amount, "total", total, "by", by, "note", note);
        for (var listener : LISTENERS) {
            try {
                listener.accept(change);
            } catch (RuntimeException e) {
                BakumonCore.LOGGER.warn("[BakuGems] listener failed: {}", e.toString());
            }
        }
    }

    public static long balance(UUID uuid) {
        return BakumonCoreMod.gems(uuid);
    }

    /** Deducts the amount if affordable and returns true. */
    public static boolean spend(UUID uuid, long amount, String reason) {
        return BakumonCoreMod.spendGems(uuid, amount, reason);
    }

    public static Map<UUID, Long> balances() {
        return BakumonCoreMod.gemsAll();
    }

    public static Map<UUID, Long> rubyBalances() {
        return WardrobeService.rubyBalances();
    }

    public static Map<UUID, Long> boughtTotals() {
        return BakumonCoreMod.gemsBoughtAll();
    }

    public static long give(UUID uuid, long amount, String reason) {
        return BakumonCoreMod.giveGems(uuid, amount, reason);
    }
}
