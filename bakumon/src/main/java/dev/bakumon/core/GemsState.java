/*
 * Keeps gem balances and lifetime bought totals as saved world data, with one instance stored
 * under the overworld's data and the id bakumon_gems. All bookkeeping is delegated to a
 * BalanceBook: fromNbt fills it from saved NBT, method_75 writes it back, and each accessor
 * forwards to it unchanged.
 */
package dev.bakumon.core;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/** Per-player gem balances in a world-save data file. Delegates to {@link BalanceBook}, which keeps the
 *  credit / uncredit / bought-edit semantics. */
final class GemsState extends class_18 {
    /** The data-file id: world/data/bakumon_gems.dat. */
    private static final String FILE_ID = "bakumon_gems";

    /**
     * The type pairs a constructor for a fresh, empty state with fromNbt for saved data; the third
     * argument is null.
     */
    private static final class_18.class_8645<GemsState> TYPE = new class_18.class_8645<GemsState>(GemsState::new, GemsState::fromNbt, null);

    /**
     * The book is handed this state's method_80 as its callback.
     */
    private final BalanceBook book = new BalanceBook("BakuGems", this::method_80);

    /**
     * Returns the single shared instance from the overworld's saved data, created on first use.
     */
    static GemsState load(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE, FILE_ID);
    }

    private static GemsState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
        GemsState gems = new GemsState();
        gems.book.read(nbt);
        return gems;
    }

    long get(java.util.UUID playerId) {
        return book.get(playerId);
    }

    long set(java.util.UUID playerId, long amount) {
        return book.set(playerId, amount);
    }

    long add(java.util.UUID playerId, long delta) {
        return book.add(playerId, delta);
    }

    long bought(java.util.UUID playerId) {
        return book.bought(playerId);
    }

    java.util.Map<java.util.UUID, Long> balancesAll() {
        return book.balancesAll();
    }

    /** Every recorded buyer and their lifetime paid-for total. */
    java.util.Map<java.util.UUID, Long> boughtAll() {
        return book.boughtAll();
    }

    long credit(java.util.UUID playerId, long amount) {
        return book.credit(playerId, amount);
    }

    long setBought(java.util.UUID playerId, long amount) {
        return book.setBought(playerId, amount);
    }

    long[] uncredit(java.util.UUID playerId, long amount) {
        return book.uncredit(playerId, amount);
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        book.write(nbt);
        return nbt;
    }
}
