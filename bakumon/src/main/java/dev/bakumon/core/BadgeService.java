/*
 * Builds the badge, title and name parts of a player's chat line and edits the team-badge entries
 * behind them. Rank badges come from FTB Ranks and are matched against the donor, staff and
 * additional tables in CoreConfig. Team badges come from the player's FTB Teams party when its id
 * is bound in config.teamBadges. Custom and picked badges come from the CustomBadges and
 * ShownBadges helpers. The command handlers validate their input, change the shared CoreConfig,
 * save it and then refresh every player so that the lines shown match the new config.
 */
package dev.bakumon.core;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.Rank;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2168;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

final class BadgeService {

    /**
     * findRankBadge and staffLabel scan this array from the end, so later ids outrank earlier
     * ones: a player holding both "mods" and "admin" resolves to admin. staffSortPower only checks
     * whether a rank id is in the array.
     */
    private static final String[] STAFF_ORDER = {
            "helpers", "builders", "mods", "admin", "dev", "professor"};

    /**
     * Scanned from the end like the staff ids, so "mythic" beats "spark" when both are held. The
     * donor badge found here also colours the player's name in decorate.
     */
    private static final String[] DONOR_ORDER = {
            "spark", "flame", "aura", "pulse", "ascendant", "eclipse", "eternal", "mythic"};

    /**
     * Scanned from the end too, so "webdev" wins over "streamer" when a player holds both.
     */
    private static final String[] ADDITIONAL_ORDER = {"streamer", "webdev"};

    /**
     * The bracketed title shown before the name: its text and a 24-bit RGB colour, taken either
     * from a rank title tag or from the player's team badge.
     */
    record DisplayTag(String label, int rgb) {
    }

    /**
     * The font id bakumon:ranks; every badge glyph component built here is styled with it.
     */
    private static final class_2960 BADGE_FONT =
            class_2960.method_60655("bakumon", "ranks");

    private static final int WHITE = 0xFFFFFF;

    /**
     * White text with five formatting flags set explicitly to false, so the parts built on it
     * don't pick up formatting from the component they are appended to.
     */
    private static final class_2583 PLAIN = class_2583.field_24360.method_27703(class_5251.method_27717(WHITE))
            .method_10982(false).method_10978(false).method_30938(false)
            .method_36140(false).method_36141(false);

    private BadgeService() {
    }

    /**
     * Assembles badges, then an optional "[label]" tag, then the name. Because appendSpace only
     * adds a space after existing text, a player with no badges and no tag gets just the name,
     * with no leading space.
     */
    static class_2561 decorate(class_3222 player, CoreConfig config) {
        DisplayTag tag = displayTag(player, config);
        class_5250 line = badges(player, config);
        if (tag != null) {
            appendSpace(line);
            line.method_10852(class_2561.method_43470("[" + tag.label() + "]")
                    .method_10862(badgeStyle(tag.label()).method_27703(class_5251.method_27717(tag.rgb()))));
        }
        appendSpace(line);
        class_5250 name = nameText(player);
        CoreConfig.Badge donor = findRankBadge(player, config.donorBadges, DONOR_ORDER);
        // normalizeColor's result is parsed after its first character, so "#FF5994" becomes
        // 0xFF5994. With no donor badge or no valid colour, the name keeps the white PLAIN style.
        String color = donor == null ? null : CoreConfig.normalizeColor(donor.nameColor);
        if (color != null) {
            name.method_10862(name.method_10866().method_27703(class_5251.method_27717(
                    Integer.parseInt(color.substring(1), 16))));
        }
        line.method_10852(name);
        return line;
    }

    /**
     * The player's shown name with a click to whisper; when a nickname is
     * set, hovering also shows the account name.
     */
    static class_5250 nameText(class_3222 player) {
        // The nickname is looked up by the player's id; null means no nickname is set.
        String name = player.method_7334().getName();
        String display = dev.bakumon.core.BakumonCoreMod.nickname(player.method_5667());
        // With nickname "Bee" on account "Steve" the hover reads "Username: Steve\nClick to
        // whisper Steve"; without a nickname it is only "Click to whisper Steve". The click always
        // targets the account name, and the trailing space in "/msg Steve " leaves room for the
        // message.
        String hover = (display == null ? "" : "Username: " + name + "\n") + "Click to whisper " + name;
        return class_2561.method_43470(display == null ? name : display)
                .method_10862(PLAIN
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(hover)))
                        .method_10958(new class_2558(class_2558.class_2559.field_11745,
                                "/msg " + name + " ")));
    }

    /**
     * Hover text and click value are both the label itself, on top of the white PLAIN style.
     */
    private static class_2583 badgeStyle(String label) {
        return PLAIN
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(label)))
                .method_10958(new class_2558(class_2558.class_2559.field_21462, label));
    }

    /** The player's nickname if set, otherwise the account name. */
    static String shownName(class_3222 player) {
        String nick = dev.bakumon.core.BakumonCoreMod.nickname(player.method_5667());
        return nick == null ? player.method_7334().getName() : nick;
    }

    /** The shown badge glyphs as one raw string. */
    static String badgeGlyphs(class_3222 player, CoreConfig config) {
        // Uses the capped list from shownBadges; allBadgeGlyphs is the uncapped form.
        StringBuilder sb = new StringBuilder();
        for (ShownBadges.Shown shown : shownBadges(player, config)) appendCodePoint(sb, shown.codePoint());
        return sb.toString();
    }

    /**
     * The player's picked badges if they made a pick; otherwise their rank,
     * team and custom badges, capped at three with the team badge kept
     * among the shown ones.
     */
    static List<ShownBadges.Shown> shownBadges(class_3222 player, CoreConfig config) {
        // A non-null pick is returned as is, without the invalid-code-point filter or the cap
        // below; an empty pick therefore shows no badges.
        List<ShownBadges.Shown> chosen = ShownBadges.picked(player);
        if (chosen != null) return chosen;
        List<ShownBadges.Shown> out = new ArrayList<>();
        // Entries go in as donor, staff, additional, team, then custom; this order decides which
        // survive the cap.
        CoreConfig.Badge donor = findRankBadge(player, config.donorBadges, DONOR_ORDER);
        CoreConfig.Badge staff = findRankBadge(player, config.staffBadges, STAFF_ORDER);
        CoreConfig.Badge extra = findRankBadge(player, config.additionalBadges, ADDITIONAL_ORDER);
        if (donor != null) out.add(new ShownBadges.Shown(config.codePoint(donor), donor.label + " Donor Rank"));
        if (staff != null) out.add(new ShownBadges.Shown(config.codePoint(staff), staff.label));
        if (extra != null) out.add(new ShownBadges.Shown(config.codePoint(extra), extra.label));
        TeamBadgeContext team = findTeamBadge(player, config);
        if (team != null) out.add(new ShownBadges.Shown(
                TeamBadgeArt.codePoint(team.id(), team.badge()), team.badge().label));
        for (String special : CustomBadges.shown(player.method_5667())) {
            out.add(new ShownBadges.Shown(CustomBadges.codePoint(special), CustomBadges.label(special)));
        }
        // Invalid code points are dropped before capping, so they never take up a visible slot.
        out.removeIf(shown -> shown.codePoint() < 0 || !Character.isValidCodePoint(shown.codePoint()));
        // Move the team badge into third place if the cap would cut it off.
        if (out.size() > ShownBadges.MAX && team != null) {
            // The team entry is found by label, first match. Example with a cap of three: [donor,
            // staff, additional, team] becomes [donor, staff, team, additional] and is cut to
            // [donor, staff, team].
            ShownBadges.Shown teamShown = out.stream()
                    .filter(shown -> shown.label().equals(team.badge().label))
                    .findFirst().orElse(null);
            // A team badge already inside the cap stays where it is.
            if (teamShown != null && out.indexOf(teamShown) >= ShownBadges.MAX) {
                out.remove(teamShown);
                out.add(2, teamShown);
            }
        }
        // The sublist is copied, so the caller gets a standalone list and not a view of out.
        return out.size() > ShownBadges.MAX ? new ArrayList<>(out.subList(0, ShownBadges.MAX)) : out;
    }

    /** Every earned badge glyph, not capped at three. */
    static String allBadgeGlyphs(class_3222 player, CoreConfig config) {
        // Same sources and order as shownBadges, but it ignores any pick, applies no cap and does
        // not move the team badge.
        StringBuilder sb = new StringBuilder();
        appendCodePoint(sb, config.codePoint(findRankBadge(player, config.donorBadges, DONOR_ORDER)));
        appendCodePoint(sb, config.codePoint(findRankBadge(player, config.staffBadges, STAFF_ORDER)));
        appendCodePoint(sb, config.codePoint(findRankBadge(player, config.additionalBadges, ADDITIONAL_ORDER)));
        TeamBadgeContext team = findTeamBadge(player, config);
        if (team != null) appendCodePoint(sb, TeamBadgeArt.codePoint(team.id(), team.badge()));
        for (String special : CustomBadges.shown(player.method_5667())) appendCodePoint(sb, CustomBadges.codePoint(special));
        return sb.toString();
    }

    private static void appendCodePoint(StringBuilder target, int codePoint) {
        // Negative or out-of-range code points are skipped without an error.
        if (codePoint >= 0 && Character.isValidCodePoint(codePoint)) target.appendCodePoint(codePoint);
    }

    /**
     * The first title-tag entry, in the map's iteration order, whose key is a rank the player
     * holds wins, coloured by its normalized colour or white. Any RuntimeException, such as a rank
     * lookup failure or a NumberFormatException from parseInt, drops all title tags and falls
     * through to the team badge. Returns null when no tag matches and the player has no bound
     * party.
     */
    static DisplayTag displayTag(class_3222 player, CoreConfig config) {
        try {
            for (Map.Entry<String, CoreConfig.TitleTag> entry : config.titleTags.entrySet()) {
                if (entry.getValue() == null || entry.getValue().label == null
                        || !hasRank(player, entry.getKey())) continue;
                String color = CoreConfig.normalizeColor(entry.getValue().color);
                int rgb = color == null ? WHITE : Integer.parseInt(color.substring(1), 16);
                return new DisplayTag(entry.getValue().label, rgb);
            }
        } catch (RuntimeException ignored) {
            // Fall back to the team tag below.
        }
        TeamBadgeContext team = findTeamBadge(player, config);
        // The team fallback uses the badge label and configuredColor, so a small party gets a
        // white tag.
        return team == null ? null : new DisplayTag(team.badge().label, configuredColor(team.badge()));
    }

    static String partyName(class_3222 player) {
        try {
            // Yields "" when the player has no team, the team isn't a party, or the API throws.
            return FTBTeamsAPI.api().getManager().getTeamForPlayer(player)
                    .filter(Team::isPartyTeam)
                    .map(team -> team.getName().getString())
                    .orElse("");
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /** Highest configured staff rank power the player holds, 0 if none. */
    static int staffSortPower(class_3222 player) {
        // Example: holding "admin" with power 80 and "mods" with power 50 gives 80. Starting from
        // 0 means negative powers and non-staff ranks give 0.
        try {
            int power = 0;
            for (Rank rank : FTBRanksAPI.manager().getRanks(player)) {
                for (String id : STAFF_ORDER) {
                    if (id.equals(rank.getId()) && rank.getPower() > power) power = rank.getPower();
                }
            }
            return power;
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /** The team badge label prefixed with "1 " for small parties or "0 " otherwise, empty if none. */
    static String registeredTeamLabel(class_3222 player, CoreConfig config) {
        TeamBadgeContext context = findTeamBadge(player, config);
        if (context != null && context.badge().label != null) {
            // A small party badge "Foxes" yields "1 Foxes" and a registered one "0 Foxes"; in
            // plain string ordering the "0 " labels come first.
            return (context.badge().party ? "1 " : "0 ") + context.badge().label;
        }
        return "";
    }

    /** The highest rank a player holds (highest power wins), null if they hold no ranks. */
    static Rank topRank(class_3222 player) {
        try {
            Rank best = null;
            for (Rank rank : FTBRanksAPI.manager().getRanks(player)) {
                // The comparison is strict, so on tied power the first rank returned by the
                // manager is kept.
                if (best == null || rank.getPower() > best.getPower()) best = rank;
            }
            return best;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Returns an empty component when nothing is shown; otherwise one group holding every shown
     * glyph, all sharing a single hover and click.
     */
    private static class_5250 badges(class_3222 player, CoreConfig config) {
        List<ShownBadges.Shown> chosen = shownBadges(player, config);
        class_5250 badges = class_2561.method_43473();
        if (chosen.isEmpty()) return badges;
        // The hover also lists profile badges the player owns beyond the shown ones.
        List<ShownBadges.Shown> glyphs = new ArrayList<>(chosen);
        // Profile cards only extend the hover list; their glyphs are not drawn inline. Each card
        // needs a non-empty "glyph" string, since codePointAt(0) on an empty string throws. Cards
        // whose code point is already listed are skipped.
        for (Map<String, String> card : dev.bakumon.core.BakuProfileApi.badges(player)) {
            int cp = card.get("glyph").codePointAt(0);
            if (glyphs.stream().noneMatch(g -> g.codePoint() == cp)) glyphs.add(new ShownBadges.Shown(cp, card.get("label")));
        }
        // One hover box listing every owned badge glyph with its label.
        class_5250 hover = class_2561.method_43473();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < glyphs.size(); i++) {
            // Each hover row is the glyph in the badge font followed by " label" in PLAIN, and
            // rows are separated by newlines.
            if (i > 0) hover.method_10852(class_2561.method_43470("\n"));
            hover.method_10852(class_2561.method_43473()
                    .method_10852(class_2561.method_43470(new String(Character.toChars(glyphs.get(i).codePoint())))
                            .method_10862(PLAIN.method_27704(BADGE_FONT)))
                    .method_10852(class_2561.method_43470(" " + glyphs.get(i).label()).method_10862(PLAIN)));
        }
        // The click value joins only the shown labels, for example "Mythic Donor Rank, Admin".
        for (int i = 0; i < chosen.size(); i++) labels.append(i > 0 ? ", " : "").append(chosen.get(i).label());
        // The shown glyphs share one style carrying the bakumon:badgecycle insertion.
        class_2583 cycleStyle = PLAIN
                .method_10949(new class_2568(class_2568.class_5247.field_24342, hover))
                .method_10958(new class_2558(class_2558.class_2559.field_21462, labels.toString()))
                .method_10975("bakumon:badgecycle");
        // The children set only the font, so they keep the group's hover, click and insertion.
        class_5250 glyphGroup = class_2561.method_43473().method_10862(cycleStyle);
        for (ShownBadges.Shown badge : chosen) {
            glyphGroup.method_10852(class_2561.method_43470(new String(Character.toChars(badge.codePoint())))
                    .method_10862(PLAIN.method_27704(BADGE_FONT)));
        }
        badges.method_10852(glyphGroup);
        return badges;
    }

    /**
     * Same sources and order as allBadgeGlyphs, but each glyph becomes its own component with a
     * hover for its label.
     */
    private static class_5250 allBadges(class_3222 player, CoreConfig config) {
        class_5250 badges = class_2561.method_43473();
        CoreConfig.Badge donor = findRankBadge(player, config.donorBadges, DONOR_ORDER);
        if (donor != null) appendGlyph(badges, config.codePoint(donor), donor.label + " Donor Rank");

        CoreConfig.Badge staff = findRankBadge(player, config.staffBadges, STAFF_ORDER);
        if (staff != null) appendGlyph(badges, config.codePoint(staff), staff.label);

        CoreConfig.Badge additional = findRankBadge(player, config.additionalBadges, ADDITIONAL_ORDER);
        if (additional != null) appendGlyph(badges, config.codePoint(additional), additional.label);

        TeamBadgeContext team = findTeamBadge(player, config);
        if (team != null) appendGlyph(badges, TeamBadgeArt.codePoint(team.id(), team.badge()), team.badge().label);

        for (String special : CustomBadges.shown(player.method_5667())) {
            appendGlyph(badges, CustomBadges.codePoint(special), CustomBadges.label(special));
        }
        return badges;
    }

    /**
     * Command handler returning 1 on success and 0 on failure. It checks that the badge id exists,
     * that the name resolves to a party, and that no other badge id is bound to that party;
     * rebinding the same badge is allowed. Only after these checks does it write teamId, save and
     * refresh everyone.
     */
    static int bindTeam(class_2168 source, String badgeId, String teamName, CoreConfig config) {
        CoreConfig.TeamBadge badge = config.team(badgeId);
        if (badge == null) {
            source.method_9213(class_2561.method_43470("Unknown team badge id: " + badgeId));
            return 0;
        }
        Team team = findParty(teamName);
        if (team == null) {
            source.method_9213(class_2561.method_43470("No FTB Teams party matched '" + teamName
                    + "'. Use its display name, short name, or party ID."));
            return 0;
        }
        String resolved = team.getId().toString();
        for (Map.Entry<String, CoreConfig.TeamBadge> existing : config.teamBadges.entrySet()) {
            // Badge ids are compared case-insensitively. A null teamId on an entry never matches,
            // because equalsIgnoreCase(null) is false.
            if (!existing.getKey().equalsIgnoreCase(badgeId)
                    && resolved.equalsIgnoreCase(existing.getValue().teamId)) {
                source.method_9213(class_2561.method_43470("That party is already bound to the "
                        + existing.getValue().label + " badge."));
                return 0;
            }
        }
        badge.teamId = resolved;
        config.save();
        dev.bakumon.core.BakumonCoreMod.refreshAllPlayers();
        source.method_9226(() -> class_2561.method_43470("Bound " + badge.label + " to FTB Teams party "
                + team.getName().getString() + " (" + badge.teamId + ")."), false);
        return 1;
    }

    /**
     * Only party teams are considered. The trimmed input is compared case-insensitively with the
     * id string, the short name, the name and the display-name property. The first team in the
     * manager's iteration order that matches wins; otherwise the result is null.
     */
    private static Team findParty(String value) {
        String lookup = value.trim();
        for (Team team : FTBTeamsAPI.api().getManager().getTeams()) {
            if (!team.isPartyTeam()) continue;
            if (team.getId().toString().equalsIgnoreCase(lookup)
                    || team.getShortName().equalsIgnoreCase(lookup)
                    || team.getName().getString().equalsIgnoreCase(lookup)) return team;
            String display = team.getProperty(TeamProperties.DISPLAY_NAME);
            if (display != null && display.equalsIgnoreCase(lookup)) return team;
        }
        return null;
    }

    /**
     * Checks run in order: party match, then colour, then a trimmed label of 1 to 32 characters.
     * The team's existing badge is found by team id. A small party can't be turned into a
     * registered team, but a registered team may become a small party.
     */
    static int setTeamTag(class_2168 source, String teamName, String color, String label,
                          boolean party, CoreConfig config) {
        Team team = findParty(teamName);
        if (team == null) {
            source.method_9213(class_2561.method_43470("No FTB Teams party matched '" + teamName + "'."));
            return 0;
        }
        String normalized = CoreConfig.normalizeColor(color);
        if (normalized == null) {
            source.method_9213(class_2561.method_43470("Use a six-digit hex color such as #FF5994."));
            return 0;
        }
        String tagLabel = label.trim();
        if (tagLabel.isEmpty() || tagLabel.length() > 32) {
            source.method_9213(class_2561.method_43470("The title needs 1-32 characters."));
            return 0;
        }
        String teamId = team.getId().toString();
        CoreConfig.TeamBadge existing = null;
        for (CoreConfig.TeamBadge badge : config.teamBadges.values()) {
            if (teamId.equalsIgnoreCase(badge.teamId)) {
                existing = badge;
                break;
            }
        }
        if (existing != null && existing.party && !party) {
            source.method_9213(class_2561.method_43470("That's a small party: its tag is always its name in plain white and can't be customised. Only registered teams get colours and badges."));
            return 0;
        }
        if (existing == null) {
            // New teams get the next free team code point.
            existing = new CoreConfig.TeamBadge(tagLabel, teamId, config.nextTeamCodePoint(), normalized);
            config.teamBadges.put(config.newTeamBadgeId(tagLabel), existing);
        }
        existing.label = tagLabel;
        // Small parties always store white, whatever colour was given.
        existing.color = party ? "#FFFFFF" : normalized;
        existing.party = party;
        config.save();
        dev.bakumon.core.BakumonCoreMod.refreshAllPlayers();
        // existing is reassigned above, so it can't be captured by the lambda; this final copy
        // can.
        CoreConfig.TeamBadge saved = existing;
        source.method_9226(() -> class_2561.method_43470("Team tag for " + team.getName().getString() + ": ")
                .method_10852(teamLabel(saved)), false);
        return 1;
    }

    static int removeTeamTag(class_2168 source, String teamName, CoreConfig config) {
        // removeIf drops every badge bound to the resolved id, not only the first. The success
        // message echoes the trimmed input, not the party's name.
        Team team = findParty(teamName);
        // Without a matching party the input is taken as a raw team id.
        String teamId = team != null ? team.getId().toString() : teamName.trim();
        boolean removed = config.teamBadges.values().removeIf(
                badge -> teamId.equalsIgnoreCase(badge.teamId));
        if (!removed) {
            source.method_9213(class_2561.method_43470("No team tag is bound to '" + teamName + "'."));
            return 0;
        }
        config.save();
        dev.bakumon.core.BakumonCoreMod.refreshAllPlayers();
        source.method_9226(
                () -> class_2561.method_43470("Removed the team tag of " + teamName.trim() + "."),
                false);
        return 1;
    }

    /**
     * Looks the badge up by badge id, not by party name. The colour is checked before the party
     * rule, so a bad colour is reported first even for a small party.
     */
    static int setTeamColor(class_2168 source, String badgeId, String color, CoreConfig config) {
        CoreConfig.TeamBadge badge = config.team(badgeId);
        if (badge == null) {
            source.method_9213(class_2561.method_43470("Unknown team badge id: " + badgeId));
            return 0;
        }
        String normalized = CoreConfig.normalizeColor(color);
        if (normalized == null) {
            source.method_9213(class_2561.method_43470("Use a six-digit hex color such as #FF5994."));
            return 0;
        }
        if (badge.party) {
            source.method_9213(class_2561.method_43470("That's a small party: its tag is always plain white."));
            return 0;
        }
        badge.color = normalized;
        config.save();
        dev.bakumon.core.BakumonCoreMod.refreshAllPlayers();
        source.method_9226(() -> class_2561.method_43470("Updated ")
                .method_10852(teamLabel(badge))
                .method_10852(class_2561.method_43470(" to " + normalized + ".")), false);
        return 1;
    }

    /**
     * Returns null if the teams API throws, the player has no team, or the team isn't a party.
     * Otherwise it takes the first config entry whose teamId matches case-insensitively; its
     * config key is passed on to TeamBadgeArt.codePoint.
     */
    private static TeamBadgeContext findTeamBadge(class_3222 player, CoreConfig config) {
        Optional<Team> team;
        try {
            team = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
        } catch (RuntimeException exception) {
            return null;
        }
        if (team.isEmpty() || !team.get().isPartyTeam()) return null;
        String id = team.get().getId().toString();
        for (Map.Entry<String, CoreConfig.TeamBadge> entry : config.teamBadges.entrySet()) {
            if (id.equalsIgnoreCase(entry.getValue().teamId)) {
                return new TeamBadgeContext(entry.getKey(), entry.getValue(), team.get());
            }
        }
        return null;
    }

    /** "label|colorHex" for the top configured staff rank a player holds, empty otherwise. */
    static String staffLabel(class_3222 player, CoreConfig config) {
        try {
            for (int i = STAFF_ORDER.length - 1; i >= 0; i--) {
                String rank = STAFF_ORDER[i];
                CoreConfig.Badge badge = config.staffBadges.get(rank);
                if (badge == null || !hasRank(player, rank)) continue;
                String color = switch (rank) {
                    case "professor" -> "FFC94A";
                    case "dev" -> "6FB7FF";
                    case "admin" -> "FF6B6B";
                    case "mods" -> "FF9E4A";
                    case "helpers" -> "8BE07A";
                    case "builders" -> "4FD1C5";
                    default -> "CDB4FF";
                };
                return badge.label + "|" + color;
            }
        } catch (RuntimeException ignored) {
        }
        return "";
    }

    /**
     * A key that is present but mapped to null still stops the scan and yields null rather than
     * trying lower ranks. Exceptions from hasRank give null.
     */
    private static CoreConfig.Badge findRankBadge(class_3222 player, Map<String, CoreConfig.Badge> badges,
            String[] order) {
        try {
            for (int i = order.length - 1; i >= 0; i--) {
                String rank = order[i];
                if (!badges.containsKey(rank) || !hasRank(player, rank)) continue;
                return badges.get(rank);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private static boolean hasRank(class_3222 player, String rank) {
        // Fetches the ranks again on every call and compares ids exactly, case-sensitively.
        // Failures propagate to the callers, which catch RuntimeException.
        return FTBRanksAPI.manager().getRanks(player).stream().map(Rank::getId).anyMatch(rank::equals);
    }

    /**
     * Four sections: team tags, staff, donor and additional badges, each separated from the next
     * by a newline and its entries by two spaces. Team entries show the glyph and the coloured
     * "[label]"; the others show the glyph and the plain label. Entries whose lookup returns null
     * are skipped.
     */
    static class_2561 previewBadges(CoreConfig config) {
        class_5250 out = class_2561.method_43470("Team tag preview: ");
        boolean first = true;
        for (Map.Entry<String, CoreConfig.TeamBadge> entry : config.teamBadges.entrySet()) {
            if (!first) out.method_27693("  ");
            appendGlyph(out, TeamBadgeArt.codePoint(entry.getKey(), entry.getValue()), entry.getValue().label);
            out.method_10852(teamLabel(entry.getValue()));
            first = false;
        }

        out.method_27693("\nStaff badge preview: ");
        first = true;
        for (String key : STAFF_ORDER) {
            CoreConfig.Badge badge = config.staff(key);
            if (badge == null) continue;
            if (!first) out.method_27693("  ");
            appendGlyph(out, config.codePoint(badge), badge.label);
            out.method_27693(" " + badge.label);
            first = false;
        }

        out.method_27693("\nDonor Rank badge preview: ");
        first = true;
        for (String key : DONOR_ORDER) {
            CoreConfig.Badge badge = config.donor(key);
            if (badge == null) continue;
            if (!first) out.method_27693("  ");
            appendGlyph(out, config.codePoint(badge), badge.label + " Donor Rank");
            out.method_27693(" " + badge.label);
            first = false;
        }

        out.method_27693("\nAdditional badge preview: ");
        first = true;
        for (String key : ADDITIONAL_ORDER) {
            CoreConfig.Badge badge = config.additional(key);
            if (badge == null) continue;
            if (!first) out.method_27693("  ");
            appendGlyph(out, config.codePoint(badge), badge.label);
            out.method_27693(" " + badge.label);
            first = false;
        }
        return out;
    }

    private static void appendGlyph(class_5250 target, int codePoint, String label) {
        if (codePoint < 0 || !Character.isValidCodePoint(codePoint)) return;
        // The glyph sits inside a parent styled by badgeStyle, so the label hover and click apply
        // while the child only sets the badge font.
        class_5250 badge = class_2561.method_43473().method_10862(badgeStyle(label));
        badge.method_10852(class_2561.method_43470(new String(Character.toChars(codePoint)))
                .method_10862(PLAIN.method_27704(BADGE_FONT)));
        target.method_10852(badge);
    }

    /**
     * The matched config key, its badge and the player's team.
     */
    private record TeamBadgeContext(String id, CoreConfig.TeamBadge badge, Team team) {
    }

    private static class_5250 teamLabel(CoreConfig.TeamBadge badge) {
        int rgb = configuredColor(badge);
        // "[label]" in the badge's configured colour, with the label hover and click of
        // badgeStyle.
        return class_2561.method_43470("[" + badge.label + "]")
                .method_10862(badgeStyle(badge.label).method_27703(class_5251.method_27717(rgb)));
    }

    private static int configuredColor(CoreConfig.TeamBadge badge) {
        if (badge.party) return WHITE; // small parties are always white
        // An invalid or missing colour falls back to white; "#4FD1C5" gives 0x4FD1C5.
        String color = CoreConfig.normalizeColor(badge.color);
        return color == null ? WHITE : Integer.parseInt(color.substring(1), 16);
    }

    private static void appendSpace(class_5250 target) {
        // getString includes the text of child parts, so a line that holds only appended badges
        // still counts as non-empty.
        if (!target.getString().isEmpty()) {
            target.method_10852(class_2561.method_43470(" ").method_10862(PLAIN));
        }
    }
}
