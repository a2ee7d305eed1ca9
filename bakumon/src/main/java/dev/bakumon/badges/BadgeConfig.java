/*
 * Holds the badge settings that Gson reads from and writes to bakumon-badges.json in the Fabric
 * config directory, with pretty printing. load builds the instance, and ensureDefaults then merges
 * in every built-in team, staff and VIP entry the file lacks while keeping the entries it has.
 * Callers look badges up by id through team, staff and vip, and turn a badge's "U+XXXX" string
 * into an int with codePoint. Callers must call save after changing a field, or the change is not
 * written to the file.
 */
package dev.bakumon.badges;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

final class BadgeConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("bakumon-badges.json");

    /**
     * When built here, these maps keep insertion order. Defaults therefore appear in the order
     * ensureDefaults adds them, and scans over values, such as matching a party id, return the
     * first match in that order.
     */
    Map<String, TeamBadge> teamBadges = new LinkedHashMap<>();
    Map<String, Badge> staffBadges = new LinkedHashMap<>();
    Map<String, Badge> vipBadges = new LinkedHashMap<>();
    ResourcePack resourcePack = new ResourcePack();

    /**
     * Falls back to fresh defaults when the file is missing, cannot be read or parsed, or holds
     * JSON null. Those defaults are then written back, except after a read or parse error, so an
     * unreadable file is kept.
     */
    static BadgeConfig load() {
        try {
            if (Files.exists(PATH)) {
                // A configuration loaded here is not saved, so defaults merged in by
                // ensureDefaults reach the file only on a later save.
                BadgeConfig loaded = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), BadgeConfig.class);
                if (loaded != null) {
                    loaded.ensureDefaults();
                    return loaded;
                }
            }
        } catch (Exception e) {
            BakumonBadgesMod.LOGGER.error("Unable to read {}. Using safe defaults.", PATH, e);
            BadgeConfig fallback = new BadgeConfig();
            fallback.ensureDefaults();
            return fallback;
        }
        BadgeConfig defaults = new BadgeConfig();
        defaults.ensureDefaults();
        defaults.save();
        return defaults;
    }

    void save() {
        try {
            Files.writeString(PATH, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BakumonBadgesMod.LOGGER.error("Unable to write {}.", PATH, e);
        }
    }

    TeamBadge team(String id) { return teamBadges.get(id); }
    Badge staff(String id) { return staffBadges.get(id); }
    Badge vip(String id) { return vipBadges.get(id); }

    /**
     * Only the exact "U+" prefix followed by hex digits is accepted. "U+E101" gives 0xE101
     * (57601). "u+E101", "E101", a null badge, or digits that overflow an int all give -1, which
     * appendGlyph treats as no glyph.
     */
    int codePoint(Badge badge) {
        if (badge == null || badge.codePoint == null || !badge.codePoint.startsWith("U+")) return -1;
        try {
            return Integer.parseInt(badge.codePoint.substring(2), 16);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * With the defaults and nothing bound, each entry reads like " roscenthal= (#FFFFFF);",
     * because teamId starts empty.
     */
    String describeMappings() {
        StringBuilder result = new StringBuilder("Team badge mappings:");
        teamBadges.forEach((id, badge) -> result.append(" ").append(id).append("=").append(badge.teamId)
                .append(" (").append(badge.color).append(");"));
        return result.toString();
    }

    /**
     * Repairs the resource pack block first. A null block, a blank file, or a maxBytes outside 1
     * to MAX_PACK_BYTES (8 MiB) is reset, so a maxBytes of 0 or 20000000 becomes 8388608.
     */
    private void ensureDefaults() {
        if (resourcePack == null) resourcePack = new ResourcePack();
        if (resourcePack.file == null || resourcePack.file.isBlank()) resourcePack.file = "resourcepack/badges.zip";
        if (resourcePack.maxBytes <= 0 || resourcePack.maxBytes > BadgePackPayload.MAX_PACK_BYTES) {
            resourcePack.maxBytes = BadgePackPayload.MAX_PACK_BYTES;
        }

        // Each built-in id is added only when absent, so labels, code points and bindings edited
        // in the file survive every load.
        addTeam("roscenthal", "Roscenthal", "U+E101");
        addTeam("the_commandmentz", "The Commandmentz", "U+E102");
        addTeam("team_rocket", "Team Rocket", "U+E103");
        addTeam("code_blue", "Code Blue", "U+E104");
        addTeam("wang_familia", "Wang Familia", "U+E105");
        addTeam("moon_dweller", "Moon Dweller", "U+E106");
        addTeam("teamx", "TeamX", "U+E107");
        addTeam("kow_pal", "Kow_pal", "U+E108");
        addTeam("navigators", "Navigators", "U+E109");

        addRank(staffBadges, "helpers", "Helper", "U+E205");
        addRank(staffBadges, "mods", "Moderator", "U+E204");
        addRank(staffBadges, "dev", "Developer", "U+E202");
        addRank(staffBadges, "admin", "Admin", "U+E203");
        addRank(staffBadges, "professor", "Professor", "U+E201");

        addRank(vipBadges, "stone", "Stone", "U+E301");
        addRank(vipBadges, "coal", "Coal", "U+E302");
        addRank(vipBadges, "copper", "Copper", "U+E303");
        addRank(vipBadges, "iron", "Iron", "U+E304");
        addRank(vipBadges, "gold", "Gold", "U+E305");
        addRank(vipBadges, "diamond", "Diamond", "U+E306");
        addRank(vipBadges, "netherite", "Netherite", "U+E307");
    }

    /**
     * A new team badge starts with an empty teamId, which bindCurrentTeam later fills in. For an
     * existing badge, only a color that normalizeColor rejects, such as "red" or null, is reset to
     * white.
     */
    private void addTeam(String id, String label, String codePoint) {
        TeamBadge badge = teamBadges.get(id);
        if (badge == null) {
            teamBadges.put(id, new TeamBadge(label, "", codePoint, "#FFFFFF"));
        } else if (normalizeColor(badge.color) == null) {
            badge.color = "#FFFFFF";
        }
    }

    /**
     * Existing staff and VIP entries are never changed here, whatever their code point holds.
     */
    private void addRank(Map<String, Badge> target, String id, String label, String codePoint) {
        target.putIfAbsent(id, new Badge(label, codePoint));
    }

    /**
     * Returns the canonical "#RRGGBB" form or null. "ff5994" and "#ff5994" both become "#FF5994",
     * while "#FFF" and "#GG0000" fail the six-hex-digit check.
     */
    static String normalizeColor(String value) {
        if (value == null) return null;
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (!hex.matches("[0-9a-fA-F]{6}")) return null;
        return "#" + hex.toUpperCase();
    }

    static class Badge {
        String label;
        String codePoint;

        Badge(String label, String codePoint) {
            this.label = label;
            this.codePoint = codePoint;
        }
    }

    static final class TeamBadge extends Badge {
        String teamId;
        String color;

        TeamBadge(String label, String teamId, String codePoint, String color) {
            super(label, codePoint);
            this.teamId = teamId;
            this.color = color;
        }
    }

    /**
     * maxBytes can only tighten the 8 MiB payload cap, because ensureDefaults clamps anything
     * larger back down and BadgePackService checks both limits.
     */
    static final class ResourcePack {
        boolean enabled = true;
        String file = "resourcepack/badges.zip";
        long maxBytes = BadgePackPayload.MAX_PACK_BYTES;
    }
}
