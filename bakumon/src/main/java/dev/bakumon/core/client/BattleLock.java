package dev.bakumon.core.client;

/**
 * A lock flag readable from anywhere and set from within the client package.
 */
public final class BattleLock {

    /** Volatile because it may be written and read on different threads. */
    private static volatile boolean locked;

    private BattleLock() {
    }

    public static boolean locked() {
        return locked;
    }

    /**
     * Only code in this package can change the flag; anything may read it.
     */
    static void set(boolean locked) {
        BattleLock.locked = locked;
    }
}
