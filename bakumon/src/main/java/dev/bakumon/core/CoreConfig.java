/*
 * Keeps the server settings as one Gson-mapped object whose fields match the keys of a JSON file
 * in the Fabric config directory. load reads that file, copying the legacy-named file first when
 * only it exists, then repairs gaps with ensureDefaults and writes the result back so newly added
 * defaults show up on disk. The lookup helpers return badges by id from the four badge maps,
 * codePoint turns a "U+XXXX" string into an int, and newTeamBadgeId and nextTeamCodePoint derive
 * fresh values from the current team map. The nested classes are plain field holders filled by
 * Gson, and every field is mutable with no synchronization.
 */
package dev.bakumon.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

final class CoreConfig {
    /**
     * Pretty printing keeps the saved file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("bakumon-core.json");
    private static final Path LEGACY_PATH = FabricLoader.getInstance().getConfigDir().resolve("bakumon-badges.json");

    /**
     * A fresh config keeps insertion order, so the defaults are written in the order
     * ensureDefaults adds them.
     */
    Map<String, TeamBadge> teamBadges = new LinkedHashMap<>();
    Map<String, Badge> staffBadges = new LinkedHashMap<>();
    Map<String, Badge> donorBadges = new LinkedHashMap<>();
    Map<String, Badge> additionalBadges = new LinkedHashMap<>();
    Map<String, TitleTag> titleTags = new LinkedHashMap<>();
    ResourcePack resourcePack = new ResourcePack();
    List<RemotePack> remotePacks = new ArrayList<>();
    Tab tab = new Tab();
    Hud hud = new Hud();
    Nick nick = new Nick();
    Skins skins = new Skins();
    ModCheck modCheck = new ModCheck();
    EmoteWheel emoteWheel = new EmoteWheel();

    /**
     * Always returns a config that has been through ensureDefaults. A loaded config is written
     * straight back, and a missing file or a file that parses to null leads to fresh defaults,
     * which are then written to PATH. Any read or parse error leads to fresh defaults that are
     * not written, so the file on disk is kept.
     */
    static CoreConfig load() {
        try {
            // Carry an existing config across the
            // bakumon-badges -> bakumon-core rename.
            if (!Files.exists(PATH) && Files.exists(LEGACY_PATH)) {
                // Files.copy without options runs only when PATH is absent, and it leaves the
                // legacy file in place.
                Files.copy(LEGACY_PATH, PATH);
                BakumonCore.LOGGER.info("Migrated {} to {}.", LEGACY_PATH.getFileName(), PATH.getFileName());
            }
            if (Files.exists(PATH)) {
                // Gson returns null for an empty file, which skips this branch and falls through
                // to the defaults below.
                CoreConfig loaded = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), CoreConfig.class);
                if (loaded != null) {
                    loaded.ensureDefaults();
                    // save logs and swallows write errors, so a read-only config directory still
                    // yields the loaded config.
                    loaded.save();
                    return loaded;
                }
            }
        } catch (Exception exception) {
            // Exception covers I/O failures, the copy above and malformed JSON alike.
            BakumonCore.LOGGER.error("Unable to read {}. Using safe defaults.", PATH, exception);
            CoreConfig fallback = new CoreConfig();
            fallback.ensureDefaults();
            return fallback;
        }
        CoreConfig defaults = new CoreConfig();
        defaults.ensureDefaults();
        defaults.save();
        return defaults;
    }

    void save() {
        try {
            Files.writeString(PATH, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            BakumonCore.LOGGER.error("Unable to write {}.", PATH, exception);
        }
    }

    TeamBadge team(String id) {
        return teamBadges.get(id);
    }

    Badge staff(String id) {
        return staffBadges.get(id);
    }

    Badge donor(String id) {
        return donorBadges.get(id);
    }

    Badge additional(String id) {
        return additionalBadges.get(id);
    }

    /**
     * Takes hex digits after an upper-case "U+", so "U+E101" gives 0xE101 = 57601. A null badge, a
     * null or lower-case "u+" prefix, or non-hex digits give -1, which callers can compare against
     * real code points.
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
     * Each team badge is listed in map order, so a fresh default entry prints as " roscenthal=
     * (#FFFFFF);" because its teamId starts empty.
     */
    String describeMappings() {
        StringBuilder result = new StringBuilder("Team badge mappings:");
        teamBadges.forEach((id, badge) -> result.append(" ").append(id).append("=")
                .append(badge.teamId).append(" (").append(badge.color).append(");"));
        return result.toString();
    }

    /**
     * Gson can set a field to null when the JSON holds an explicit null, so every nested holder
     * and map is rebuilt before its contents are touched.
     */
    private void ensureDefaults() {
        if (resourcePack == null) resourcePack = new ResourcePack();
        // A blank path is treated like a missing one.
        if (resourcePack.file == null || resourcePack.file.isBlank()) resourcePack.file = "resourcepack/badges.zip";
        // Clamps maxBytes into the range 1..MAX_PACK_BYTES, so 0 or a negative value becomes the
        // maximum rather than a zero limit.
        if (resourcePack.maxBytes <= 0 || resourcePack.maxBytes > PackDataPayload.MAX_PACK_BYTES) resourcePack.maxBytes = PackDataPayload.MAX_PACK_BYTES;
        if (teamBadges == null) teamBadges = new LinkedHashMap<>();
        if (staffBadges == null) staffBadges = new LinkedHashMap<>();
        if (donorBadges == null) donorBadges = new LinkedHashMap<>();
        if (additionalBadges == null) additionalBadges = new LinkedHashMap<>();
        if (titleTags == null) titleTags = new LinkedHashMap<>();
        // putIfAbsent keeps any label or color the user has edited.
        titleTags.putIfAbsent("professor_title", new TitleTag("Professor", "#FFD54A"));
        if (tab == null) tab = new Tab();
        if (hud == null) hud = new Hud();
        if (nick == null) nick = new Nick();
        if (emoteWheel == null) emoteWheel = new EmoteWheel();
        // Copies into an ArrayList because the default list is immutable.
        if (nick.blockedWords == null) nick.blockedWords = new ArrayList<>(Nick.DEFAULT_BLOCKED);
        if (nick.blockedParts == null) nick.blockedParts = new ArrayList<>(Nick.DEFAULT_BLOCKED_PARTS);
        if (modCheck == null) modCheck = new ModCheck();
        if (remotePacks == null) remotePacks = new ArrayList<>();
        // Matches by name only, so an edited URL is kept, but removing the entry brings it back on
        // the next load.
        if (remotePacks.stream().noneMatch(p -> "bakumon-tcg".equals(p.name))) {
            remotePacks.add(new RemotePack("bakumon-tcg",
                "https://downloads.example/releases/download/resourcepack/Pack.TCG.Additions.zip"));
        }
        // The default teams are re-added on every load if deleted; existing entries keep their
        // label and code point and only have their color repaired.
        addTeam("roscenthal", "Roscenthal", "U+E101");
        addTeam("the_commandmentz", "The Commandmentz", "U+E102");
        addTeam("team_rocket", "Team Rocket", "U+E103");
        addTeam("code_blue", "Code Blue", "U+E104");
        addTeam("wang_familia", "Wang Familia", "U+E105");
        addTeam("moon_dweller", "Moon Dweller", "U+E106");
        addTeam("teamx", "TeamX", "U+E107");
        addTeam("kow_pal", "Kow_pal", "U+E108");
        addTeam("navigators", "Navigators", "U+E109");
        // addRank never overwrites, so a deleted default rank reappears on each load while edited
        // ranks stay as they are.
        addRank(staffBadges, "helpers", "Helper", "U+E205");
        addRank(staffBadges, "builders", "Builder", "U+E206");
        addRank(staffBadges, "mods", "Moderator", "U+E204");
        addRank(staffBadges, "dev", "Developer", "U+E202");
        addRank(staffBadges, "admin", "Admin", "U+E203");
        addRank(staffBadges, "professor", "Professor", "U+E201");
        addRank(donorBadges, "spark", "Spark", "U+E301");
        addRank(donorBadges, "flame", "Flame", "U+E302");
        addRank(donorBadges, "aura", "Aura", "U+E303");
        addRank(donorBadges, "pulse", "Pulse", "U+E304");
        addRank(donorBadges, "ascendant", "Ascendant", "U+E305");
        addRank(donorBadges, "eclipse", "Eclipse", "U+E306");
        addRank(donorBadges, "eternal", "Eternal", "U+E307");
        addRank(donorBadges, "mythic", "Mythic", "U+E308");
        // Default name color per donor tier, applied only where none is set.
        String[][] colors = {
            {"spark", "#FACC15"}, {"flame", "#F97316"}, {"aura", "#E879F9"}, {"pulse", "#38BDF8"},
            {"ascendant", "#8B5CF6"}, {"eclipse", "#4338CA"}, {"eternal", "#22D3EE"}, {"mythic", "#F5D76E"}
        };
        // Sets nameColor only when it is still null, so a color from the file always wins over
        // these defaults.
        for (String[] color : colors) {
            Badge badge = donorBadges.get(color[0]);
            if (badge != null && badge.nameColor == null) badge.nameColor = color[1];
        }
        addRank(additionalBadges, "streamer", "Streamer", "U+E401");
        addRank(additionalBadges, "webdev", "Web Dev", "U+E402");
    }

    private void addTeam(String id, String label, String codePoint) {
        TeamBadge badge = teamBadges.get(id);
        if (badge == null) {
            // New default teams start with an empty teamId and white color.
            teamBadges.put(id, new TeamBadge(label, "", codePoint, "#FFFFFF"));
        } else if (normalizeColor(badge.color) == null) {
            // A stored color that isn't a valid hex color falls back to white.
            badge.color = "#FFFFFF";
        }
    }

    private void addRank(Map<String, Badge> target, String id, String label, String codePoint) {
        // putIfAbsent leaves an existing badge's label and code point untouched.
        target.putIfAbsent(id, new Badge(label, codePoint));
    }

    // Derives a unique team badge id from a label. Collisions get a numeric suffix.
    String newTeamBadgeId(String label) {
        // "Team Rocket!" becomes "team rocket!", then "team_rocket_", then "team_rocket" once the
        // leading and trailing underscores are trimmed.
        String base = label.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // A label with no ASCII letters or digits, such as "★", trims to empty and falls back to
        // "team".
        if (base.isEmpty()) base = "team";
        String id = base;
        // Starts at 2, so the first collision yields "team_rocket_2", then "team_rocket_3", and so
        // on.
        int n = 2;
        while (teamBadges.containsKey(id)) id = base + "_" + n++;
        return id;
    }

    // Next free Unicode private-use code point above U+E100 across all team badges.
    String nextTeamCodePoint() {
        // 0xE100 is the floor, and -1 from an unparsable entry never wins the max. With the nine
        // defaults (up to U+E109) this returns "U+E10A", and an empty map returns "U+E101".
        int highest = 0xE100;
        for (TeamBadge badge : teamBadges.values()) {
            highest = Math.max(highest, codePoint(badge));
        }
        // %04X pads to four upper-case hex digits, matching the "U+E101" style the defaults use.
        return String.format("U+%04X", highest + 1);
    }

    // Normalizes a six-digit hex color (with or without #) to #RRGGBB; null if unrecognized.
    static String normalizeColor(String value) {
        if (value == null) return null;
        // Strips one optional leading '#'.
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Only exactly six hex digits pass, so "ffd54a" becomes "#FFD54A", while "#FFF" or an
        // eight-digit value gives null.
        if (!hex.matches("[0-9a-fA-F]{6}")) return null;
        return "#" + hex.toUpperCase();
    }

    /**
     * Shared by the staff, donor and additional maps and used as the base of TeamBadge; nameColor
     * stays null unless the file or the donor defaults set it.
     */
    static class Badge {
        String label;
        String codePoint;
        String nameColor;

        Badge(String label, String codePoint) {
            this.label = label;
            this.codePoint = codePoint;
        }
    }

    static final class ResourcePack {
        boolean enabled = true;
        String file = "resourcepack/badges.zip";
        /**
         * 8 MiB by default, and ensureDefaults caps it at PackDataPayload.MAX_PACK_BYTES on every
         * load.
         */
        long maxBytes = 8L * 1024 * 1024;
    }

    // A resource pack fetched from a remote URL.
    static final class RemotePack {
        String name;
        String url;

        RemotePack(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    // TAB list settings and its corner panels.
    static final class Tab {
        boolean enabled = true;
        boolean showTps = true;
        boolean showMspt = true;
        boolean showRam = true;
        String discord = "discord.gg/example-server";
        /**
         * Wrapped in an ArrayList so the panel list can be changed after construction.
         */
        List<TabPanel> panels = new ArrayList<>(List.of(
            new TabPanel("top-left", "Online Staff", "#CDB4FF", "staff", false),
            new TabPanel("top-right", "Now Streaming", "#FF8FA3", "streaming", true)
        ));
    }

    // One TAB corner panel.
    static final class TabPanel {
        String corner = "top-left";
        String title = "";
        String color = "#FFFFFF";
        String source = "staff";
        boolean dot;

        /**
         * A no-argument constructor lets Gson create panels through it, so keys missing from the
         * JSON keep these field defaults.
         */
        TabPanel() {
        }

        TabPanel(String corner, String title, String color, String source, boolean dot) {
            this.corner = corner;
            this.title = title;
            this.color = color;
            this.source = source;
            this.dot = dot;
        }
    }

    // A title label and its color.
    static final class TitleTag {
        String label;
        String color;

        TitleTag(String label, String color) {
            this.label = label;
            this.color = color;
        }
    }

    static final class Nick {
        /**
         * This list is immutable, so it is used only as the source for the mutable copies in
         * blockedWords and in ensureDefaults.
         */
        static final List<String> DEFAULT_BLOCKED = List.of(
            "admin", "administrator", "staff", "mod", "moderator", "helper", "owner",
            "professor", "dev", "developer", "builder", "console", "server",
            "official", "op", "gm", "manager", "support");
        // Blocked substrings of a nick.
        static final List<String> DEFAULT_BLOCKED_PARTS = List.of(
            "admin", "moderator", "staff", "professor", "developer", "official");

        int cooldownHours = 24;
        boolean announce = true;
        List<String> blockedWords = new ArrayList<>(DEFAULT_BLOCKED);
        List<String> blockedParts = new ArrayList<>(DEFAULT_BLOCKED_PARTS);
    }

    // Skin handling toggle, and the base addresses of the skin services the skin module calls.
    static final class Skins {
        boolean enabled = true;
        String profileServer = "https://api.mojang.com";            // account name -> account id
        String sessionServer = "https://sessionserver.mojang.com";  // account id -> signed skin
        String signServer = "https://api.mineskin.org";             // image link -> signed skin
    }

    // Client modpack check settings.
    static final class ModCheck {
        boolean enabled = true;
        String file = "config/bakumon-core/client-mods.json";
        boolean notice = true;
        int noticeDelaySeconds = 20;            // delay before the notice is shown
        String toastTitle = "Your modpack differs from the server";
        String guideText = "You can keep playing, but things may break. Check the installation guide on our Discord to fix your install.";
        String guideUrl = "https://discord.gg/example-server";
    }

    // Emote wheel settings.
    static final class EmoteWheel {
        boolean enabled = true;
        boolean autoFillDefault = true;  // empty wheel -> fill with the default emote pool
        int checkSeconds = 2;            // change-check cadence
        String shopHint = "/bakumon → Shop → Emote Packs"; // where to buy more wheel slots
    }

    // HUD readout settings: server name, ip and on/off.
    static final class Hud {
        boolean enabled = true;
        String serverName = "Bakumon";
        String serverIp = "play.server.example";
    }

    // Badge of a team, with its team id and color.
    static final class TeamBadge extends Badge {
        String teamId;
        String color;
        /**
         * Not set by the constructor, so it stays false unless the JSON or other code sets it.
         */
        boolean party;

        /**
         * The argument order is label, teamId, codePoint, color, which differs from Badge's
         * two-argument constructor.
         */
        TeamBadge(String label, String teamId, String codePoint, String color) {
            super(label, codePoint);
            this.teamId = teamId;
            this.color = color;
        }
    }
}
