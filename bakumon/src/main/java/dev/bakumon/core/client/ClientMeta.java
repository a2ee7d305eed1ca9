package dev.bakumon.core.client;

import dev.bakumon.core.PlayerMetaPayload;
import dev.bakumon.core.hud.Shimmer;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_640;

/**
 * Player name overlays and tab list extras received from the server.
 */
public final class ClientMeta {

    private static final class_2960 BADGE_FONT = class_2960.method_60655("bakumon", "ranks");
    private static final class_2583 PLAIN =
            class_2583.field_24360.method_27703(class_5251.method_27717(0xFFFFFF));

    private static final Map<UUID, PlayerMetaPayload.Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Highest power first, then players with a team, then by team and by shown name. */
    public static final Comparator<class_640> TAB_ORDER = Comparator.<class_640>comparingInt(info -> -power(info))
            .thenComparing(info -> sortTeam(info).isEmpty()).thenComparing(ClientMeta::sortTeam)
            .thenComparing(info -> shownName(info).toLowerCase(Locale.ROOT));

    private ClientMeta() {
    }

    static void update(List<PlayerMetaPayload.Entry> players) {
        // Each update replaces the whole set.
        ENTRIES.clear();
        // A later entry with the same uuid replaces an earlier one.
        for (var e : players) ENTRIES.put(e.uuid(), e);
    }

    static void clear() {
        ENTRIES.clear();
        streaming = Set.of();
        panels = List.of();
        queued = 0;
        // tabExtras() answers null until the next payload arrives.
        extras = null;
    }

    private static Set<UUID> streaming = Set.of();
    private static List<dev.bakumon.core.TabExtrasPayload.Panel> panels = List.of();
    private static int queued;
    private static dev.bakumon.core.TabExtrasPayload extras;

    static void tabExtras(dev.bakumon.core.TabExtrasPayload payload) {
        // Kept as an unmodifiable copy of the payload's panel list.
        panels = List.copyOf(payload.panels());
        var live = new java.util.HashSet<UUID>();
        // A player in several dotted panels is counted once.
        for (var panel : panels) if (panel.dot()) live.addAll(panel.players());
        // Replaced as a whole new set, so readers see either the old or the new set.
        streaming = live;
        queued = payload.queued();
        extras = payload;
    }

    public static dev.bakumon.core.TabExtrasPayload tabExtras() { return extras; }

    public static List<dev.bakumon.core.TabExtrasPayload.Panel> tabPanels() { return panels; }

    /** Known players of one panel, highest power first, then by name. */
    public static List<PlayerMetaPayload.Entry> entries(
            dev.bakumon.core.TabExtrasPayload.Panel panel) {
        // Panel players without a known entry are left out.
        return panel.players().stream().map(ENTRIES::get).filter(java.util.Objects::nonNull)
                .sorted(Comparator.<PlayerMetaPayload.Entry>comparingInt(e -> -e.power())
                        .thenComparing(e -> e.name().toLowerCase(java.util.Locale.ROOT)))
                .toList();
    }

    /**
     * Whether this player is in a panel marked with a dot.
     */
    public static boolean streaming(UUID uuid) {
        return streaming.contains(uuid);
    }

    /** Queued count from the last tab extras update (0 when none was received). */
    public static int queued() { return queued; }

    public static PlayerMetaPayload.Entry get(UUID uuid) {
        return ENTRIES.get(uuid);
    }

    private static int power(class_640 info) {
        var entry = ENTRIES.get(info.method_2966().getId());
        // One above the minimum, so negating it for the sort does not overflow.
        return entry == null ? -2147483647 : entry.power();
    }

    private static String sortTeam(class_640 info) {
        var entry = ENTRIES.get(info.method_2966().getId());
        return entry == null ? "" : entry.sortTeam().toLowerCase(java.util.Locale.ROOT);
    }

    private static String shownName(class_640 info) {
        var entry = ENTRIES.get(info.method_2966().getId());
        return entry == null ? info.method_2966().getName() : entry.name();
    }

    /**
     * The player's badges in the rank font.
     *
     * @return null when there are no badges
     */
    public static class_2561 badgeLine(PlayerMetaPayload.Entry entry) {
        // Null lets the caller leave out the badge row entirely.
        if (entry.badges().isEmpty()) return null;
        return class_2561.method_43470(entry.badges()).method_10862(PLAIN.method_27704(BADGE_FONT));
    }

    /**
     * The tab line: team tag
     * in team colour, name white (rainbow while streaming).
     */
    public static class_2561 nameLine(PlayerMetaPayload.Entry entry) {
        var line = class_2561.method_43473();
        // No tag for an empty label; a label "Red" gives "[Red] ".
        if (!entry.teamLabel().isEmpty()) {
            line.method_10852(class_2561.method_43470("[" + entry.teamLabel() + "] ").method_10862(class_2583.field_24360
                    .method_27703(class_5251.method_27717(entry.teamColor()))));
        }
        // Built from the current time, so the rainbow shifts on every redraw.
        line.method_10852(streaming(entry.uuid())
                ? Shimmer.rainbow(entry.name(), PLAIN, System.currentTimeMillis())
                : class_2561.method_43470(entry.name()).method_10862(PLAIN));
        return line;
    }

    /**
     * Copies the text, drawing the first occurrence of the player's name in each
     * styled part as a rainbow.
     */
    public static class_2561 rainbowName(class_2561 text, PlayerMetaPayload.Entry entry) {
        class_5250 out = class_2561.method_43473();
        // One timestamp for all parts keeps every rainbow copy in the line in step.
        long now = System.currentTimeMillis();
        text.method_27658((style, part) -> {
            // Only the first occurrence per part is matched, and a name split across two parts is
            // not: "Hi Bob, Bob" gives "Hi ", a rainbow "Bob", then ", Bob".
            int at = part.indexOf(entry.name());
            if (at < 0) {
                out.method_10852(class_2561.method_43470(part).method_10862(style));
            } else {
                // Empty pieces before and after the name are not added.
                if (at > 0) out.method_10852(class_2561.method_43470(part.substring(0, at)).method_10862(style));
                out.method_10852(Shimmer.rainbow(entry.name(), style, now));
                int end = at + entry.name().length();
                if (end < part.length())
                    out.method_10852(class_2561.method_43470(part.substring(end)).method_10862(style));
            }
            // Returning empty keeps the visit going over every part.
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

}
