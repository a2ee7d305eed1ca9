/*
 * Gives other mods access to badges and profile details. badges builds an ordered list of badge
 * maps for one online player from the staff, donor and additional ranks the player holds in FTB
 * Ranks, then the player's FTB party team, then shown custom badges, taking glyphs from the core
 * config. ensureCustomBadge and giveCustomBadge create and grant custom badges through
 * CustomBadges and set BakumonCoreMod.metaDirty after a change. After a grant, giveCustomBadge
 * also refreshes the player if they are online.
 */
package dev.bakumon.core;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.Rank;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Profile and badge surface for other mods. */
public final class BakuProfileApi {

    private BakuProfileApi() {}

    /**
     * Synchronized so two callers cannot both pass the existence check and create the same id. An
     * existing id counts as success, and a non-null result from create is logged as the reason for
     * failure.
     */
    public static synchronized boolean ensureCustomBadge(String id, String label) {
        if (CustomBadges.badges().containsKey(id)) return true;
        String result = CustomBadges.create(id, label, "Bakumon Server");
        if (result != null) {
            BakumonCore.LOGGER.warn("Custom badge {} not created: {}", id, result);
            return false;
        }
        BakumonCoreMod.metaDirty = true;
        return true;
    }

    public static boolean giveCustomBadge(UUID player, String id) {
        if (!CustomBadges.badges().containsKey(id)) return false;
        if (!CustomBadges.give(player, id)) return false;
        BakumonCoreMod.metaDirty = true;
        MinecraftServer server = BakumonCoreMod.server;
        // With no server, or with the player offline, only the stored grant changes and no refresh
        // happens.
        class_3222 online = server == null ? null : server.method_3760().method_14602(player);
        if (online != null) BakumonCoreMod.refreshPlayer(online);
        return true;
    }

    public static List<Map<String, String>> badges(class_3222 player) {
        var res = new ArrayList<Map<String, String>>();
        var cfg = BakumonCoreMod.config;
        if (cfg == null || player == null) return res;
        Set<String> ranks;
        // If FTB Ranks throws, the player is treated as holding no ranks, which leaves only team
        // and custom badges.
        try {
            ranks = FTBRanksAPI.manager().getRanks(player).stream()
                    .map(Rank::getId).collect(Collectors.toSet());
        } catch (RuntimeException ignored) { ranks = Set.of(); }

        highest(res, cfg, cfg.staffBadges, STAFF_ORDER, ranks, "staff");
        // Donors get every tier badge up to their highest rank.
        int best = -1;
        // Scans from the top tier down for the first configured tier the player holds. For
        // example, ranks {flame, aura} give best 2, so aura, flame and then spark (if configured)
        // are added, even without the spark rank. best stays -1 and nothing is added when no tier
        // matches.
        for (int i = DONOR_ORDER.length - 1; i >= 0; i--) {
            if (cfg.donorBadges.containsKey(DONOR_ORDER[i]) && ranks.contains(DONOR_ORDER[i])) { best = i; break; }
        }
        for (int i = best; i >= 0; i--) add(res, "donor:" + DONOR_ORDER[i], cfg.donorBadges.get(DONOR_ORDER[i]), cfg, "donor");
        highest(res, cfg, cfg.additionalBadges, ADDITIONAL_ORDER, ranks, "additional");

        try {
            Optional<Team> team = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
            // Only party teams count. A configured team badge matches when its teamId equals the
            // team's UUID string, ignoring case, and any failure in the team lookup just skips
            // team badges.
            if (team.isPresent() && team.get().isPartyTeam()) {
                String teamId = team.get().getId().toString();
                for (var e : cfg.teamBadges.entrySet()) {
                    if (teamId.equalsIgnoreCase(e.getValue().teamId)) {
                        int cp = TeamBadgeArt.codePoint(e.getKey(), e.getValue());
                        if (cp >= 0) res.add(badge("team:" + e.getKey(), e.getValue().label, cp, "team"));
                    }
                }
            }
        } catch (RuntimeException ignored) { }

        // Custom badges come last; as with every other kind, a negative code point leaves the
        // badge out.
        for (String custom : CustomBadges.shown(player.method_5667())) {
            int cp = CustomBadges.codePoint(custom);
            if (cp >= 0) res.add(badge("custom:" + custom, CustomBadges.label(custom), cp, "custom"));
        }
        return res;
    }

    public static void setShownBadges(UUID uuid, List<String> ids) {
        ShownBadges.set(uuid, ids);
    }

    public static String team(class_3222 player) {
        return player == null ? "" : BadgeService.partyName(player);
    }

    public static String nickname(UUID uuid) { return BakumonCoreMod.nickname(uuid); }

    /**
     * Each order runs from lowest to highest rank, because highest and the donor scan walk it from
     * the end.
     */
    private static final String[] STAFF_ORDER = {"helpers", "builders", "mods", "admin", "dev", "professor"};
    private static final String[] DONOR_ORDER = {"spark", "flame", "aura", "pulse", "ascendant", "eclipse", "eternal", "mythic"};
    private static final String[] ADDITIONAL_ORDER = {"streamer", "webdev"};

    /** Adds only the highest-ranked badge of the given order that the player holds. */
    private static void highest(List<Map<String, String>> res, CoreConfig cfg,
                                Map<String, CoreConfig.Badge> values, String[] order,
                                Set<String> ranks, String kind) {
        for (int i = order.length - 1; i >= 0; i--) {
            if (values.containsKey(order[i]) && ranks.contains(order[i])) {
                add(res, kind + ":" + order[i], values.get(order[i]), cfg, kind);
                return;
            }
        }
    }

    private static void add(List<Map<String, String>> res, String id,
                            CoreConfig.Badge badge, CoreConfig cfg, String kind) {
        if (badge == null) return;
        int cp = cfg.codePoint(badge);
        if (cp >= 0) res.add(badge(id, badge.label, cp, kind));
    }

    /**
     * LinkedHashMap keeps the keys in id, label, glyph, kind order. A null label falls back to the
     * id, and Character.toChars turns code points above 0xFFFF into a two-char surrogate pair.
     */
    private static Map<String, String> badge(String id, String label, int cp, String kind) {
        var out = new LinkedHashMap<String, String>();
        out.put("id", id);
        out.put("label", label == null ? id : label);
        out.put("glyph", new String(Character.toChars(cp)));
        out.put("kind", kind);
        return out;
    }
}
