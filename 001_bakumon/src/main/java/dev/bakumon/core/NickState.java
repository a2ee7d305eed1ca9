package dev.bakumon.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Saved nicknames (player -> nickname) and the time of each player's last
 * own nickname change, kept across restarts.
 */
final class NickState extends class_18 {

    /**
     * The nickname state is saved under this file id.
     */
    private static final String FILE_ID = "bakumon_nicknames";
    private static final String ENTRIES = "nicknames";
    private static final class_18.class_8645<NickState> TYPE =
            new class_18.class_8645<>(NickState::new, NickState::fromNbt, null);

    private final Map<UUID, String> nicknames = new HashMap<>();
    private final Map<UUID, Long> lastChange = new HashMap<>();

    static NickState load(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE, FILE_ID);
    }

    private static NickState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
        NickState state = new NickState();
        class_2487 times = nbt.method_10562("lastChange");
        for (String key : times.method_10541()) {
            try {
                // Keys that are not UUIDs are skipped: silently for times, with a warning for
                // nicknames.
                state.lastChange.put(UUID.fromString(key), times.method_10537(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        class_2487 entries = nbt.method_10562(ENTRIES);
        for (String key : entries.method_10541()) {
            try {
                state.nicknames.put(UUID.fromString(key), entries.method_10558(key));
            } catch (IllegalArgumentException ignored) {
                BakumonCore.LOGGER.warn("Ignoring invalid nickname key {}.", key);
            }
        }
        return state;
    }

    /** Last time this player changed their own nickname (0 = never). */
    long lastChange(UUID playerId) {
        // 0 means no recorded change, so any cooldown has already passed.
        return lastChange.getOrDefault(playerId, 0L);
    }

    void markChanged(UUID playerId, long now) {
        lastChange.put(playerId, now);
        method_80();
    }

    String get(UUID playerId) {
        return nicknames.get(playerId);
    }

    /** Some player's UUID holding a nickname that passes the test (lookalike check). */
    UUID ownerMatching(Predicate<String> test) {
        // HashMap order is unspecified, so when several nicknames match, which owner is returned
        // is arbitrary.
        for (Map.Entry<UUID, String> entry : nicknames.entrySet()) {
            if (entry.getValue() != null && test.test(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The player holding this nickname (case-insensitive), or null if free. */
    UUID owner(String nickname) {
        // A linear scan over every nickname on each call.
        for (Map.Entry<UUID, String> entry : nicknames.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(nickname)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Sets or clears (null) a nickname and persists it. */
    void set(UUID playerId, String nickname) {
        // Clearing removes the entry, so it is not written out. The player's lastChange is kept.
        if (nickname == null) {
            nicknames.remove(playerId);
        } else {
            nicknames.put(playerId, nickname);
        }
        method_80();
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        class_2487 entries = new class_2487();
        // The key names must match the ones fromNbt reads back.
        nicknames.forEach((id, nick) -> entries.method_10582(id.toString(), nick));
        nbt.method_10566(ENTRIES, entries);
        class_2487 times = new class_2487();
        lastChange.forEach((id, millis) -> times.method_10544(id.toString(), millis));
        nbt.method_10566("lastChange", times);
        return nbt;
    }
}
