package dev.bakumon.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Balance bookkeeping: a mutable balance per player plus a lifetime-credited total for each,
 * read from and written to NBT.
 */
public final class BalanceBook {
    /**
     * Both maps hold only positive amounts. A missing entry means zero.
     */
    private final String label;
    private final Runnable markDirty;
    private final Map<UUID, Long> balances = new HashMap<>();
    private final Map<UUID, Long> bought = new HashMap<>();

    public BalanceBook(String label, Runnable markDirty) {
        this.label = label; // only used in warnings
        this.markDirty = markDirty;
    }

    /** Loads both maps from an NBT saved by {@link #write}. Skips invalid keys. */
    public void read(class_2487 nbt) {
        readMap(nbt.method_10562("balances"), balances);
        readMap(nbt.method_10562("bought"), bought);
    }

    public void write(class_2487 nbt) {
        nbt.method_10566("balances", writeMap(balances));
        nbt.method_10566("bought", writeMap(bought));
    }

    private void readMap(class_2487 entries, Map<UUID, Long> into) {
        for (String key : entries.method_10541()) {
            try {
                long amount = entries.method_10537(key);
                // Non-positive amounts are dropped silently. A key that is not a UUID throws and
                // is logged.
                if (amount > 0) into.put(UUID.fromString(key), amount);
            } catch (IllegalArgumentException ignored) {
                BakumonCore.LOGGER.warn("Ignoring invalid {} key {}.", label, key);
            }
        }
    }

    private static class_2487 writeMap(Map<UUID, Long> values) {
        class_2487 entries = new class_2487();
        // Keys are written as UUID strings so readMap can parse them back.
        values.forEach((id, amount) -> entries.method_10544(id.toString(), amount));
        return entries;
    }

    public long get(UUID id) {
        return balances.getOrDefault(id, 0L);
    }

    public long set(UUID id, long amount) {
        // Zero or less removes the entry, keeping the positive-only rule. For example, set(id, -5)
        // removes it and returns 0.
        if (amount <= 0) balances.remove(id); else balances.put(id, amount);
        markDirty.run();
        return Math.max(0, amount);
    }

    public long add(UUID id, long delta) {
        long now = get(id);
        // A credit saturates instead of wrapping: overflowing Long.MAX_VALUE (~9.2 quintillion)
        // back to negative would wipe the balance.
        long next = delta > 0 && now > Long.MAX_VALUE - delta ? Long.MAX_VALUE : Math.max(0, now + delta);
        return set(id, next);
    }

    /**
     * Lifetime credited total; spending does not reduce it.
     */
    public long bought(UUID id) {
        return bought.getOrDefault(id, 0L);
    }

    public Map<UUID, Long> balancesAll() {
        // Returns a copy, so callers cannot change the book.
        return new HashMap<>(balances);
    }

    public Map<UUID, Long> boughtAll() {
        return new HashMap<>(bought);
    }

    /**
     * Credits a purchase: adds to the balance and to the lifetime bought counter.
     */
    public long credit(UUID id, long amount) {
        // Credits the balance first, then the lifetime total, which saturates the same way.
        // Returns the lifetime total, not the balance.
        add(id, amount);
        long total = bought(id);
        bought.put(id, total > Long.MAX_VALUE - amount ? Long.MAX_VALUE : total + amount);
        markDirty.run();
        return bought(id);
    }

    public long setBought(UUID id, long amount) {
        if (amount <= 0) bought.remove(id); else bought.put(id, amount);
        markDirty.run();
        return Math.max(0, amount);
    }

    /**
     * Un-credits a purchase: trims the balance (never below zero) and the lifetime counter.
     * Returns {trimmedFromBalance, newBoughtTotal}.
     */
    public long[] uncredit(UUID id, long amount) {
        // Only what the balance holds is taken. For example, balance 30, bought 100, uncredit 50
        // gives taken 30, balance 0, bought 50.
        long taken = Math.min(get(id), amount);
        add(id, -taken);
        long total = setBought(id, Math.max(0, bought(id) - amount));
        return new long[] { taken, total };
    }
}
