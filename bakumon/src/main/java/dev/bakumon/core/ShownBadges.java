package dev.bakumon.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * The badges a player picked to show on their side HUD, up to {@link #MAX}.
 */
final class ShownBadges {
    static final int MAX = 3;

    /**
     * Kept in memory only, so picks do not survive a restart.
     */
    private static final Map<UUID, List<String>> PICKS = new ConcurrentHashMap<>();

    record Shown(int codePoint, String label) {
    }

    private ShownBadges() {
    }

    /** A null list clears the pick; stored ids are trimmed to MAX. */
    static void set(UUID player, List<String> ids) {
        if (ids == null) {
            PICKS.remove(player);
        } else {
            // Only the first MAX ids are kept; for example, five ids keep the first three.
            // List.copyOf rejects null ids.
            PICKS.put(player, List.copyOf(ids.subList(0, Math.min(MAX, ids.size()))));
        }
        // All players are refreshed so others see the changed badges too.
        BakumonCoreMod.refreshAllPlayers();
    }

    /**
     * The picked badges the player has earned, in pick order. An earned team badge that was not picked
     * is added last, taking the last slot when the list is full. Null when there is no pick or nothing
     * resolves.
     */
    static List<Shown> picked(class_3222 player) {
        List<String> ids = PICKS.get(player.method_5667());
        if (ids == null) {
            return null;
        }
        List<Shown> out = new ArrayList<>();
        List<Map<String, String>> earned = BakuProfileApi.badges(player);
        Map<String, String> team = null;
        // If several team badges are earned, the last one is used.
        for (Map<String, String> badge : earned) {
            if ("team".equals(badge.get("kind"))) {
                team = badge;
            }
        }
        boolean teamPicked = false;
        // Looping over the ids first keeps pick order; ids the player has not earned are dropped.
        for (String id : ids) {
            for (Map<String, String> badge : earned) {
                if (id.equals(badge.get("id"))) {
                    out.add(new Shown(badge.get("glyph").codePointAt(0), badge.get("label")));
                    // Reference equality marks the team badge found above.
                    teamPicked |= badge == team;
                }
            }
        }
        // Null here even when a team badge is earned, as long as no picked id resolves.
        if (out.isEmpty()) {
            return null;
        }
        if (team != null && !teamPicked) {
            // Example: picks A, B and C are all earned and the team badge is unpicked, so C is
            // dropped and the result is A, B, team.
            if (out.size() >= MAX) {
                out.remove(MAX - 1);
            }
            out.add(new Shown(team.get("glyph").codePointAt(0), team.get("label")));
        }
        return out;
    }
}
