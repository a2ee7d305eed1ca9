package dev.bakumon.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.class_7597;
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
        String old = nickname == null ? nicknames.remove(playerId) : nicknames.put(playerId, nickname);
        method_80();
        // An online owner's old nickname leaves everyone's completions and the new one joins them.
        if (BakumonCoreMod.server != null && BakumonCoreMod.server.method_3760().method_14602(playerId) != null) {
            List<class_3222> online = BakumonCoreMod.server.method_3760().method_14571();
            if (old != null) suggest(online, class_7597.class_7598.field_39803, List.of(old));
            if (nickname != null) suggest(online, class_7597.class_7598.field_39802, List.of(nickname));
        }
    }

    /**
     * Command completion offers online players' nicknames as {@code @<nickname>} chat suggestions:
     * a joining player gets every online nickname and the others get theirs; a leaving player's
     * nickname is taken back.
     */
    void suggest(class_3222 player, boolean joined) {
        List<class_3222> online = BakumonCoreMod.server.method_3760().method_14571();
        List<class_3222> others = online.stream().filter(p -> p != player).toList();
        String own = get(player.method_5667());
        if (own != null) {
            suggest(others, joined ? class_7597.class_7598.field_39802 : class_7597.class_7598.field_39803, List.of(own));
        }
        if (joined) {
            suggest(List.of(player), class_7597.class_7598.field_39802,
                    online.stream().map(p -> get(p.method_5667())).filter(Objects::nonNull).toList());
        }
    }

    private static void suggest(Collection<class_3222> players, class_7597.class_7598 action, List<String> nicknames) {
        if (nicknames.isEmpty()) return;
        class_7597 packet = new class_7597(action, nicknames.stream().map(nick -> "@" + nick).toList());
        players.forEach(player -> player.field_13987.method_14364(packet));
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
