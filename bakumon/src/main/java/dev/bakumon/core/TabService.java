/*
 * Each tick call, when the tab is enabled, rebuilds the tab header (online count) and footer
 * (configured TPS, MSPT, RAM stats plus the Discord line) and sends them in a class_2772. It then
 * compares each online player's current list name with the copy kept in LAST_LIST_NAMES, and sends
 * one class_2703 update holding only the players whose name changed. forget removes a player's
 * stored name, so that player counts as changed the next time they are seen.
 */
package dev.bakumon.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2703;
import net.minecraft.class_2772;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.server.MinecraftServer;

/**
 * Bakumon's tab list: a header with the online count, a footer with TPS, MSPT, memory and the server's Discord
 * line, and re-sending of players' tab names whenever they change.
 */
final class TabService {

    private static final int GRAY = 0x9A9A9A;
    /**
     * Colors the separators between footer stats and the rule lines.
     */
    private static final int DARK = 0x555555;
    // Soft pastels for the footer numbers.
    private static final int GREEN = 0xA8E6CF;
    private static final int YELLOW = 0xFFE3A3;
    private static final int RED = 0xFFAAA5;
    private static final int SOFT_PURPLE = 0xCDB4FF;
    private static final int SOFT_BLUE = 0xA0C4FF; // the discord line

    /**
     * A null list name is stored as "", so null and empty count as the same name.
     */
    private static final Map<UUID, String> LAST_LIST_NAMES = new HashMap<>();

    private TabService() {}

    static void tick(MinecraftServer server, CoreConfig config) {
        if (!config.tab.enabled) return;

        server.method_3760().method_14581(new class_2772(header(server), footer(server, config)));

        // Re-send only players whose list name really changed.
        List<class_3222> changed = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            String current = player.method_14206() == null ? "" : player.method_14206().getString();
            // put returns the previous name, which is null on first sighting. Null never equals
            // current, so a newly seen player is always re-sent once.
            String last = LAST_LIST_NAMES.put(player.method_5667(), current);
            if (!current.equals(last)) changed.add(player);
        }
        if (!changed.isEmpty()) {
            // Skipped when nothing changed, so a tick with stable names sends only the header and
            // footer.
            server.method_3760().method_14581(new class_2703(EnumSet.of(class_2703.class_5893.field_29139), changed));
        }
    }

    static void forget(UUID playerId) {
        LAST_LIST_NAMES.remove(playerId);
    }

    /**
     * The count shown comes from method_3788 of the server.
     */
    private static class_2561 header(MinecraftServer server) {
        return class_2561.method_43473()
                .method_10852(rule())
                .method_27693("\n")
                .method_10852(class_2561.method_43470("BAKUMON").method_27695(class_124.field_1068, class_124.field_1067))
                .method_27693("\n")
                .method_10852(soft(String.valueOf(server.method_3788()), GREEN))
                .method_10852(soft(" online", GRAY));
    }

    private static class_2561 footer(MinecraftServer server, CoreConfig config) {
        class_5250 footer = class_2561.method_43473();
        List<class_2561> stats = new ArrayList<>();

        float mspt = server.method_54832();
        if (config.tab.showTps) {
            // Derived from MSPT and capped at 20. For example, 25 ms gives 40, shown as 20.0 in
            // green, and 62.5 ms gives 16.0 in yellow. A value of 0 or below counts as 20.0. The
            // color is green at 19 or above, yellow at 15 or above, and red otherwise.
            double tps = mspt <= 0 ? 20.0 : Math.min(20.0, 1000.0 / mspt);
            stats.add(soft("TPS ", GRAY)
                    .method_10852(soft(String.format("%.1f", tps), tps >= 19 ? GREEN : tps >= 15 ? YELLOW : RED)));
        }
        if (config.tab.showMspt) {
            // Green up to 40 ms, yellow up to 50 ms, red above.
            stats.add(soft("MSPT ", GRAY)
                    .method_10852(soft(String.format("%.1f", mspt), mspt <= 40 ? GREEN : mspt <= 50 ? YELLOW : RED)));
        }
        if (config.tab.showRam) {
            Runtime runtime = Runtime.getRuntime();
            // Used memory is the heap total minus its free part, in bytes, divided by 2^30. For
            // example, 1.5 GiB used of a 4 GiB maximum shows as "1.5/4 GB".
            double usedGb = (runtime.totalMemory() - runtime.freeMemory()) / 1_073_741_824.0;
            double maxGb = runtime.maxMemory() / 1_073_741_824.0;
            stats.add(soft("RAM ", GRAY)
                    .method_10852(soft(String.format("%.1f/%.0f GB", usedGb, maxGb), SOFT_PURPLE)));
        }
        // The separator only goes between stats, so a single stat has none.
        for (int i = 0; i < stats.size(); i++) {
            if (i > 0) footer.method_10852(soft("  ·  ", DARK));
            footer.method_10852(stats.get(i));
        }
        // Discord on its own line under the stats.
        if (config.tab.discord != null && !config.tab.discord.isBlank()) {
            // The line break is added only when stats come before the Discord line; otherwise the
            // Discord line starts the footer.
            if (!stats.isEmpty()) footer.method_27693("\n");
            footer.method_10852(soft(config.tab.discord, SOFT_BLUE));
        }
        // If the footer already has parts, a line break keeps the closing rule on its own line.
        // With every stat off and no Discord line, the footer is just the rule.
        if (!footer.method_10855().isEmpty()) footer.method_27693("\n");
        return footer.method_10852(rule());
    }

    /**
     * A fixed run of spaces in DARK with method_36140(true). It opens the header and closes the
     * footer.
     */
    private static class_5250 rule() {
        return class_2561.method_43470("                              ")
                .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(DARK)).method_36140(true));
    }

    private static class_5250 soft(String text, int rgb) {
        return class_2561.method_43470(text)
                .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(rgb)));
    }
}
