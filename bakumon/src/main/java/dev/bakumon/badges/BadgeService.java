/*
 * Turns a player's FTB Teams party and FTB Ranks ranks into styled name components, and handles
 * the commands that bind a team badge to a party and change its color. decorate and
 * decorateNametag both start from badges, which adds at most one VIP glyph and then at most one
 * staff glyph, and from findTeamBadge, which picks the team tag. The command handlers change the
 * shared BadgeConfig, save it, and refresh all players so the new names show at once. During
 * decoration, an FTB API lookup that throws a RuntimeException counts as no badge, so the name is
 * still built.
 */
package dev.bakumon.badges;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.Rank;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

final class BadgeService {
    /**
     * Ranks run from lowest to highest, and findRankBadge scans from the end, so the last listed
     * rank a player holds wins. This order, not the insertion order in BadgeConfig, decides which
     * staff badge shows.
     */
    private static final String[] STAFF_ORDER = {"helpers", "mods", "admin", "dev", "professor"};
    private static final String[] VIP_ORDER = {"stone", "coal", "copper", "iron", "gold", "diamond", "netherite"};
    // Font from the badge pack that maps the private-use code points to badge glyphs.
    private static final class_2960 BADGE_FONT = class_2960.method_60655("bakumon", "ranks");

    private BadgeService() {
    }

    /** Builds the single-line name: badges, then the team tag, then the player name. */
    static class_2561 decorate(class_3222 player, BadgeConfig config) {
        // Example: a player in the Team Rocket party with the gold VIP rank and the mods staff
        // rank gets the gold glyph, then the mods glyph, then " [Team Rocket] " and the name.
        // appendSpace adds a separator only when something comes before it, so a player with no
        // badges or tag gets just the name.
        BadgeConfig.TeamBadge teamBadge = findTeamBadge(player, config);
        class_5250 result = badges(player, config);

        if (teamBadge != null) {
            appendSpace(result);
            result.method_10852(teamLabel(teamBadge));
        }

        appendSpace(result);
        result.method_10852(class_2561.method_43470(player.method_5477().getString()));
        return result;
    }

    /**
     * Builds the nametag: the VIP/staff badge row, when there is one, goes on a line
     * above the team tag and player name.
     */
    static class_2561 decorateNametag(class_3222 player, BadgeConfig config) {
        BadgeConfig.TeamBadge teamBadge = findTeamBadge(player, config);
        class_5250 badges = badges(player, config);
        class_5250 nameLine = class_2561.method_43473();
        if (teamBadge != null) {
            nameLine.method_10852(teamLabel(teamBadge)).method_27693(" ");
        }
        nameLine.method_10852(class_2561.method_43470(player.method_5477().getString()));

        // The check is on the rendered text. A rank whose code point is unusable adds nothing, so
        // it does not leave an empty first line.
        if (badges.getString().isEmpty()) {
            return nameLine;
        }
        return class_2561.method_43473().method_10852(badges).method_27693("\n").method_10852(nameLine);
    }

    private static class_5250 badges(class_3222 player, BadgeConfig config) {
        class_5250 result = class_2561.method_43473();

        // VIP is appended before staff, so in both layouts the VIP glyph sits left of the staff
        // glyph with no space between them.
        BadgeConfig.Badge vipBadge = findRankBadge(player, config.vipBadges, VIP_ORDER);
        if (vipBadge != null) {
            appendGlyph(result, config.codePoint(vipBadge), vipBadge.label + " VIP Tier");
        }

        BadgeConfig.Badge staffBadge = findRankBadge(player, config.staffBadges, STAFF_ORDER);
        if (staffBadge != null) {
            appendGlyph(result, config.codePoint(staffBadge), staffBadge.label);
        }

        return result;
    }

    /**
     * Returns 1 on success and 0 after sending an error. Any CommandSyntaxException from
     * method_9207 propagates to the caller.
     */
    static int bindCurrentTeam(class_2168 source, String badgeId, BadgeConfig config)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        BadgeConfig.TeamBadge badge = config.team(badgeId);
        if (badge == null) {
            source.method_9213(class_2561.method_43470("Unknown team badge id: " + badgeId));
            return 0;
        }

        Optional<Team> team = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
        if (team.isEmpty() || !team.get().isPartyTeam()) {
            source.method_9213(class_2561.method_43470("You must be a member of an FTB Teams party to bind it."));
            return 0;
        }

        // Binding overwrites any earlier party for this badge and does not clear other badges that
        // hold the same id. When two badges hold the same id, findTeamBadge shows whichever comes
        // first in teamBadges order.
        badge.teamId = team.get().getId().toString();
        config.save();
        BakumonBadgesMod.refreshAllPlayers();
        source.method_9226(() -> class_2561.method_43470("Bound " + badge.label + " to FTB Teams party " + badge.teamId + "."), false);
        return 1;
    }

    static int setTeamColor(class_2168 source, String badgeId, String requestedColor, BadgeConfig config) {
        BadgeConfig.TeamBadge badge = config.team(badgeId);
        if (badge == null) {
            source.method_9213(class_2561.method_43470("Unknown team badge id: " + badgeId));
            return 0;
        }

        // The normalized form is what gets stored, so "ff5994" is saved as "#FF5994".
        String color = BadgeConfig.normalizeColor(requestedColor);
        if (color == null) {
            source.method_9213(class_2561.method_43470("Use a six-digit hex color such as #FF5994."));
            return 0;
        }

        badge.color = color;
        config.save();
        BakumonBadgesMod.refreshAllPlayers();
        source.method_9226(() -> class_2561.method_43470("Updated ").method_10852(teamLabel(badge)).method_10852(class_2561.method_43470(" to " + color + ".")), false);
        return 1;
    }

    private static BadgeConfig.TeamBadge findTeamBadge(class_3222 player, BadgeConfig config) {
        Optional<Team> currentTeam;
        try {
            currentTeam = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
        } catch (RuntimeException ignored) {
            return null;
        }

        if (currentTeam.isEmpty() || !currentTeam.get().isPartyTeam()) return null;

        // Ids compare case-insensitively, so a teamId edited by hand in a different case still
        // matches. An unbound badge keeps an empty teamId and matches no party whose id is
        // non-empty.
        String currentId = currentTeam.get().getId().toString();
        for (BadgeConfig.TeamBadge badge : config.teamBadges.values()) {
            if (currentId.equalsIgnoreCase(badge.teamId)) return badge;
        }
        return null;
    }

    private static BadgeConfig.Badge findRankBadge(
            class_3222 player, Map<String, BadgeConfig.Badge> badges, String[] order) {
        try {
            // Example with STAFF_ORDER: for a player holding mods and dev, professor is checked
            // first, then dev, which matches, so the Developer badge is returned. A rank missing
            // from the map is skipped and the next lower one is tried.
            for (int index = order.length - 1; index >= 0; index--) {
                String rankId = order[index];
                if (badges.containsKey(rankId) && hasRank(player, rankId)) return badges.get(rankId);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private static boolean hasRank(class_3222 player, String rankId) {
        // FTB Ranks is queried again for each rank checked, and rank ids must match exactly.
        return FTBRanksAPI.manager().getRanks(player).stream().map(Rank::getId).anyMatch(rankId::equals);
    }

    /**
     * Shows every configured team tag in map order, then the staff and VIP badges in rank order,
     * each glyph followed by its label, separated by two spaces. Ids missing from the config are
     * skipped, and a badge with an unusable code point shows its label only.
     */
    static class_2561 previewBadges(BadgeConfig config) {
        class_5250 result = class_2561.method_43470("Team tag preview: ");

        boolean first = true;
        for (BadgeConfig.TeamBadge badge : config.teamBadges.values()) {
            if (!first) result.method_27693("  ");
            result.method_10852(teamLabel(badge));
            first = false;
        }

        result.method_27693("\nStaff badge preview: ");
        first = true;
        for (String rank : STAFF_ORDER) {
            BadgeConfig.Badge badge = config.staff(rank);
            if (badge == null) continue;
            if (!first) result.method_27693("  ");
            appendGlyph(result, config.codePoint(badge), badge.label);
            result.method_27693(" " + badge.label);
            first = false;
        }

        result.method_27693("\nVIP badge preview: ");
        first = true;
        for (String rank : VIP_ORDER) {
            BadgeConfig.Badge badge = config.vip(rank);
            if (badge == null) continue;
            if (!first) result.method_27693("  ");
            appendGlyph(result, config.codePoint(badge), badge.label + " VIP Tier");
            result.method_27693(" " + badge.label);
            first = false;
        }
        return result;
    }

    private static void appendGlyph(class_5250 target, int codePoint, String tooltip) {
        // The negative test catches the -1 that codePoint returns for a malformed value.
        // isValidCodePoint drops anything above U+10FFFF that still parsed.
        if (codePoint < 0 || !Character.isValidCodePoint(codePoint)) return;

        // The tooltip is set on an empty wrapper and the badge font on a child holding the glyph,
        // so the font applies only to the glyph. Character.toChars yields a surrogate pair for
        // code points above U+FFFF.
        class_5250 badge = class_2561.method_43473().method_10862(class_2583.field_24360.method_10949(
                new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(tooltip))
        ));
        badge.method_10852(class_2561.method_43470(new String(Character.toChars(codePoint)))
                .method_10862(class_2583.field_24360.method_27704(BADGE_FONT)));
        target.method_10852(badge);
    }

    private static class_5250 teamLabel(BadgeConfig.TeamBadge badge) {
        String normalized = BadgeConfig.normalizeColor(badge.color);
        // An invalid stored color falls back to white. "#FF5994" parses to 0xFF5994, which is
        // 16734612.
        int rgb = normalized == null ? 0xFFFFFF : Integer.parseInt(normalized.substring(1), 16);
        return class_2561.method_43470("[" + badge.label + "]").method_10862(class_2583.field_24360
                .method_27703(class_5251.method_27717(rgb))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(badge.label))));
    }

    /**
     * Checks the rendered text, so a separator is added only after a component that already shows
     * something.
     */
    private static void appendSpace(class_5250 target) { if (!target.getString().isEmpty()) target.method_27693(" "); }
}
