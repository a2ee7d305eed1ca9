/*
 * Keeps each player's Rubies balance, delegated to a BalanceBook, and the set of cosmetic ids each
 * player owns, and saves both into one compound. load fetches the state by FILE_ID, and fromNbt
 * rebuilds it: the book reads its own part, then the "owned" compound maps UUID strings to lists
 * of ids. method_75 writes the same layout back, and every ownership change calls method_80, the
 * same method the book is given.
 */
package dev.bakumon.core.cosmetics;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.BalanceBook;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent Rubies + ownership. Holds (a) each player's Rubies balance, managed via the
 * shared {@link BalanceBook}, and (b) the cosmetics each player owns.
 */
final class RubiesState extends class_18 {
    private static final String FILE_ID = "bakumon_rubies";
    // no data fixer type
    private static final class_18.class_8645<RubiesState> TYPE = new class_18.class_8645<>(RubiesState::new, RubiesState::fromNbt, null);

    private final BalanceBook book = new BalanceBook("Rubies", this::method_80);
    /**
     * Sets are LinkedHashSets, so ids keep the order they were granted or loaded in, and method_75
     * writes them back in that order.
     */
    private final Map<UUID, Set<String>> owned = new HashMap<>();

    static RubiesState load(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE, FILE_ID);
    }

    private static RubiesState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
        RubiesState state = new RubiesState();
        state.book.read(nbt);
        class_2487 owned = nbt.method_10562("owned");
        for (String key : owned.method_10541()) {
            try {
                Set<String> ids = new LinkedHashSet<>();
                for (class_2520 element : owned.method_10554(key, 8)) ids.add(element.method_10714());
                // Empty lists are dropped, so the map never holds an empty set, the same rule
                // revoke keeps.
                if (!ids.isEmpty()) state.owned.put(UUID.fromString(key), ids);
            } catch (IllegalArgumentException ignored) {
                // A key that is not a UUID string makes UUID.fromString throw, so only that entry
                // is skipped and the rest still load.
                BakumonCore.LOGGER.warn("Ignoring invalid Rubies owner key {}.", key);
            }
        }
        return state;
    }

    // === Balance (delegates to the shared BalanceBook) ===
    long get(UUID playerId) { return book.get(playerId); }
    long set(UUID playerId, long amount) { return book.set(playerId, amount); }
    long add(UUID playerId, long delta) { return book.add(playerId, delta); }
    Map<UUID, Long> balancesAll() { return book.balancesAll(); }
    // === Purchase credit ===
    long bought(UUID playerId) { return book.bought(playerId); }
    long credit(UUID playerId, long amount) { return book.credit(playerId, amount); }
    long[] uncredit(UUID playerId, long amount) { return book.uncredit(playerId, amount); }

    // === Ownership ===
    Set<String> owned(UUID playerId) { return owned.getOrDefault(playerId, Set.of()); }
    boolean grant(UUID playerId, String id) {
        // Granting an id the player already owns returns false, yet method_80 still runs.
        boolean added = owned.computeIfAbsent(playerId, key -> new LinkedHashSet<>()).add(id);
        method_80();
        return added;
    }
    boolean revoke(UUID playerId, String id) {
        Set<String> ids = owned.get(playerId);
        boolean removed = ids != null && ids.remove(id);
        // Removing the last id drops the player's entry, so owned(playerId) falls back to Set.of()
        // and nothing empty is saved.
        if (ids != null && ids.isEmpty()) owned.remove(playerId);
        method_80();
        return removed;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        book.write(nbt);
        // Each player's ids are stored under the UUID's string form, which is what fromNbt parses
        // back.
        class_2487 owned = new class_2487();
        this.owned.forEach((playerId, ids) -> {
            class_2499 list = new class_2499();
            ids.forEach(id -> list.add(class_2519.method_23256(id)));
            owned.method_10566(playerId.toString(), list);
        });
        nbt.method_10566("owned", owned);
        return nbt;
    }
}
