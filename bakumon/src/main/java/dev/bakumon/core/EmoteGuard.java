/*
 * Restricts which emotes players may play on the server and lets staff grant emote packs. At
 * registration it scans the emotes folder into PACKS, a map from emote UUID to pack id. It then
 * listens to the emote mod's play and stop events. Each play is checked on the server thread
 * against the server's loaded emotes and the player's pack permission, and an allowed emote puts
 * the player on a shared scoreboard team that is recorded in POSING. Later, release, tick and
 * onDisconnect take players back off that team, so POSING and team membership stay paired. The
 * /emotes and /emote command trees read the same PACKS map and permission nodes to list, play,
 * give and take emotes.
 */
package dev.bakumon.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.api.events.server.ServerEmoteEvents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_268;
import net.minecraft.class_270;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static state. Until register runs, PACKS is empty and every emote counts as free to
 * the lookups below.
 */
final class EmoteGuard {

    /* ── Emote packs ── */
    static final String PERM_PREFIX = "bakumon.emotes.";
    // From a pack's file name, e.g. pack.da_emotes.Wave.json → "da_emotes".
    private static final Pattern PACK_FILE = Pattern.compile("^pack\\.([a-z0-9_]+)\\..+\\.json$");
    // Which pack each emote belongs to, read from the pack files in the emotes folder.
    private static final Map<UUID, String> PACKS = new HashMap<>(); // emote → pack id
    // Players currently held on the emote team (no collision) while their emote plays.
    private static final Set<UUID> POSING = ConcurrentHashMap.newKeySet();
    /**
     * Scoreboard team name shared by hold, release, tick and onDisconnect; a player counts as held
     * only while on a team with exactly this name.
     */
    private static final String TEAM = "bakumon_emoting";
    /**
     * Staff node for list, give and take, accepted alongside the console check in commands.
     */
    static final String PERM_MANAGE = "bakumon.emotepacks.manage";
    /**
     * RGB colour for the list title, the row brackets and the shop button.
     */
    private static final int LAVENDER = 0xC9A7FF;
    /**
     * The list header puts one segment on each side of the title; the footer repeats it three
     * times.
     */
    private static final String RULE = "━━━━━━━━";

    /** Which emote pack this emote belongs to, or null (free). */
    static String packOf(UUID emote) { return PACKS.get(emote); }

    /**
     * Not instantiable; every member is static.
     */
    private EmoteGuard() {
    }

    /**
     * Loads the packs first, so both handlers below see a filled PACKS map. The server comes
     * through a Supplier and is read per event; a null server makes both handlers do nothing.
     */
    static void register(Supplier<MinecraftServer> server) {
        loadPacks();
        ServerEmoteEvents.EMOTE_PLAY.register((emote, player) -> {
            UUID uuid = emote.getUuid();
            MinecraftServer s = server.get();
            if (s == null) return;
            // approved, pack and forced are all taken when the event fires. The task below acts on
            // them after execute has moved the work onto the server thread, where player and
            // scoreboard changes are made.
            boolean approved = ServerEmoteAPI.getLoadedEmotes().containsKey(uuid);
            String pack = PACKS.get(uuid);
            // Read the force flag now, before the scheduled task runs.
            boolean forced = ServerEmoteAPI.isForcedEmote(player);
            s.execute(() -> {
                // The player may have left between the event and the task, so p can be null. Each
                // branch then skips the message and the team change.
                class_3222 p = s.method_3760().method_14602(player);
                if (forced) { // a forced emote — let it run, just hold the team
                    if (p != null) hold(s, p);
                    return;
                }
                // Example: an emote whose UUID is not among the server's loaded emotes is
                // cancelled by setting the player's playing emote to null. The player gets the
                // message with the true flag, and the stop is logged with the emote's name.
                if (!approved) { // not a server-provided emote at all
                    ServerEmoteAPI.setPlayerPlayingEmote(player, null);
                    if (p != null)
                        p.method_7353(class_2561.method_43470(
                                "That emote isn't available on this server. Use the server emotes instead."), true);
                    BakumonCore.LOGGER.info("Stopped unapproved emote {} ({}) from {}.", nameOf(emote), uuid, p == null ? player : p.method_5477().getString());
                    return;
                }
                // Emote packs: a pack emote is stopped unless the player has that pack's permission.
                if (pack != null && p != null && !Permissions.check(p, PERM_PREFIX + pack, 4)) {
                    ServerEmoteAPI.setPlayerPlayingEmote(player, null);
                    p.method_7353(class_2561.method_43470(
                            "That emote is part of an emote pack you don't own yet. /bakumon → Shop → Emote Packs"), true);
                    return;
                }
                if (p != null) hold(s, p);
            });
        });
        // A stop made by the user releases the team on the server thread. An emote that ends on
        // its own is caught by tick instead.
        ServerEmoteEvents.EMOTE_STOP_BY_USER.register((emoteId, player) -> {
            MinecraftServer s = server.get();
            if (s != null) s.execute(() -> release(s, player));
        });
        // The second count is the number of distinct pack ids. For example, three emote files with
        // the ids a, a and b log 3 emote(s) in 2 pack(s).
        BakumonCore.LOGGER.info("Emote guard active: only server-provided emotes can be played; {} emote(s) in {} pack(s) need an unlock.", PACKS.size(), PACKS.values().stream().distinct().count());
    }

    /** Scans emotes/pack.&lt;id&gt;.&lt;name&gt;.json to map emote UUIDs to their pack. */
    private static void loadPacks() {
        // Clearing first makes a second load replace the map rather than merge with old entries.
        PACKS.clear();
        Path folder = FabricLoader.getInstance().getGameDir().resolve("emotes");
        // Without an emotes folder PACKS stays empty, so every emote is free.
        if (!Files.isDirectory(folder)) return;
        try (var files = Files.list(folder)) {
            // Names that don't match are skipped. Only lower-case letters, digits and underscores
            // form the id, so pack.Da.Wave.json does not match and its emote stays free.
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = PACK_FILE.matcher(file.getFileName().toString());
                if (!m.matches()) continue;
                try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A non-object document, a missing uuid field or a malformed UUID throws a
                    // RuntimeException that is caught below. If two files give the same UUID, the
                    // one read last wins, and Files.list gives no fixed order.
                    PACKS.put(UUID.fromString(json.get("uuid").getAsString()), m.group(1));
                } catch (RuntimeException | IOException ex) {
                    // Skip an unreadable pack file; its emote is then not locked behind any pack.
                    BakumonCore.LOGGER.warn("Emote packs: couldn't read {} ({}); it stays locked for nobody.", file.getFileName(), ex.toString());
                }
            }
        } catch (IOException ex) {
            // A listing failure keeps any entries that were already put.
            BakumonCore.LOGGER.warn("Emote packs: couldn't list the emotes folder: {}", ex.toString());
        }
    }

    /**
     * Looks up the emote team by name and creates it when absent. It also puts the collision rule
     * back to field_1435 on every call, so a rule changed elsewhere is reset before use.
     */
    private static class_268 team(MinecraftServer server) {
        class_2995 sb = server.method_3845();
        class_268 team = sb.method_1153(TEAM);
        if (team == null) team = sb.method_1171(TEAM);
        if (team.method_1203() != class_270.class_271.field_1435) team.method_1145(class_270.class_271.field_1435);
        return team;
    }

    /** Puts a player on the emote team while an emote plays, unless they are already on another team. */
    static void hold(MinecraftServer server, class_3222 player) {
        // Holds only while an emote is recorded as playing. This guards the deferred calls, where
        // the emote may already have ended.
        if (ServerEmoteAPI.getPlayedEmote(player.method_5667()) == null) return;
        var current = player.method_5781();
        // A player on any other team is never moved and is not added to POSING, so release and
        // tick leave that team alone.
        if (current != null && !current.method_1197().equals(TEAM)) return; // someone else's team — don't touch
        // A player already on the emote team is not re-added but is still tracked.
        if (current == null) server.method_3845().method_1172(player.method_5820(), team(server));
        POSING.add(player.method_5667());
    }

    /**
     * Acts only for tracked players, so a stop from someone never held changes nothing. Removal
     * from POSING happens even when the player is offline, and then no team change is made.
     */
    private static void release(MinecraftServer server, UUID player) {
        if (!POSING.remove(player)) return;
        class_3222 p = server.method_3760().method_14602(player);
        if (p == null) return;
        var team = p.method_5781();
        // The name check keeps a player on any team other than the emote team untouched.
        if (team != null && team.method_1197().equals(TEAM)) server.method_3845().method_1157(p.method_5820(), team);
    }

    /** Per-tick fallback: release anyone who went offline or whose emote ended by itself. */
    static void tick(MinecraftServer server) {
        // Returns at once when nobody is held, so most ticks cost one check.
        if (POSING.isEmpty()) return;
        // Removing through the iterator is supported on this concurrent key set while it is being
        // walked.
        var ids = POSING.iterator();
        while (ids.hasNext()) {
            UUID id = ids.next();
            class_3222 p = server.method_3760().method_14602(id);
            // Example: a held player whose emote finished has a null played emote, so they are
            // dropped from POSING and taken off the emote team. An offline player is only dropped.
            if (p == null || ServerEmoteAPI.getPlayedEmote(id) == null) {
                ids.remove();
                if (p != null) {
                    var team = p.method_5781();
                    if (team != null && team.method_1197().equals(TEAM)) server.method_3845().method_1157(p.method_5820(), team);
                }
            }
        }
    }

    /** Clears a leaving player's posing state and takes them off the emote team. */
    static void onDisconnect(MinecraftServer server, class_3222 player) {
        // Removes tracking whether or not the player was held; the team step then applies only if
        // they are still on the emote team.
        POSING.remove(player.method_5667());
        var team = player.method_5781();
        if (team != null && team.method_1197().equals(TEAM)) server.method_3845().method_1157(player.method_5820(), team);
    }

    /* ── Emote packs: admin commands + the /emotes subscriber UI ── */

    /** Known packs, sorted, e.g. ["da_emotes"]. */
    static List<String> packIds() {
        // Takes the distinct values of PACKS, so a pack with many emotes appears once, in natural
        // string order.
        return PACKS.values().stream().distinct().sorted().toList();
    }

    static LiteralArgumentBuilder<class_2168> commands() {
        // Offers each known pack id plus the word all for give and take.
        SuggestionProvider<class_2168> packs = (c, b) -> {
            packIds().forEach(b::suggest);
            b.suggest("all");
            return b.buildFuture();
        };
        // A source counts as staff if it passes BakumonCoreMod.console at level 4 or holds
        // PERM_MANAGE.
        Predicate<class_2168> staff = s -> BakumonCoreMod.console(s, 4)
                || Permissions.check(s, PERM_MANAGE, 4);
        // Bare /emotes shows the caller's own list. The list subcommand takes a single online
        // player, while give and take accept game profiles.
        return class_2170.method_9247("emotes")
                // Bare /emotes and the wheel are open to players; list/give/take are staff only.
                .executes(c -> list(c.getSource(), c.getSource().method_9207()))
                .then(class_2170.method_9247("wheel")
                        .executes(c -> EmoteWheelService.open(c.getSource().method_9207())))
                .then(class_2170.method_9247("list").requires(staff)
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(c -> owned(c.getSource(), class_2186.method_9315(c, "player")))))
                .then(change("give", true, staff, packs))
                .then(change("take", false, staff, packs));
    }

    /**
     * Builds give or take with the same shape: a game-profile target that may match several
     * players, then a pack word. Ownership is stored outside this class, by running an lp user
     * permission command as the server's own command source for each target and pack.
     */
    private static LiteralArgumentBuilder<class_2168> change(
            String sub, boolean give, Predicate<class_2168> staff, SuggestionProvider<class_2168> packs) {
        return class_2170.method_9247(sub).requires(staff)
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(class_2170.method_9244("pack", StringArgumentType.word()).suggests(packs)
                                .executes(c -> {
                                    // Lower-casing lets Da_Emotes match the lower-case ids that
                                    // the file pattern allows.
                                    String pack = StringArgumentType.getString(c, "pack").toLowerCase(Locale.ROOT);
                                    // "all" expands to every known pack; an unknown pack name is rejected
                                    var targets = pack.equals("all") ? packIds() : List.of(pack);
                                    // Example: /emotes give Steve foo with the known packs
                                    // [da_emotes] fails with a message that ends "Packs:
                                    // da_emotes, or all." and returns 0.
                                    if (!pack.equals("all") && !packIds().contains(pack)) {
                                        c.getSource().method_9213(class_2561.method_43470("No emote pack called '" + pack + "'. Packs: " + String.join(", ", packIds()) + ", or all."));
                                        return 0;
                                    }
                                    MinecraftServer server = c.getSource().method_9211();
                                    int done = 0;
                                    // done counts targets, not permission changes. With all and no
                                    // known packs, no command runs, but each target is still
                                    // counted and reported.
                                    for (GameProfile target : class_2191.method_9330(c, "player")) {
                                        // Give sets the node to true; take unsets the node instead
                                        // of setting it to false.
                                        for (String p : targets) server.method_3734().method_44252(
                                                server.method_3739().method_9217(), "lp user " + target.getId() + " permission "
                                                        + (give ? "set " + PERM_PREFIX + p + " true" : "unset " + PERM_PREFIX + p));
                                        done++;
                                        // Passes the target's UUID to the wheel service after its
                                        // nodes change.
                                        EmoteWheelService.recheckSoon(target.getId());
                                        BakumonCore.LOGGER.info("[Emotes] {} {} {} {} {}.", c.getSource().method_9214(),
                                                give ? "gave" : "took", String.join(", ", targets), give ? "to" : "from", target.getName());
                                        // The true flag also broadcasts this feedback to other
                                        // operators.
                                        c.getSource().method_9226(() -> class_2561.method_43470(
                                                (give ? "Gave " : "Took ") + (pack.equals("all") ? "every emote pack" : "the " + pack + " emote pack")
                                                        + (give ? " to " : " from ") + target.getName() + "."), true);
                                    }
                                    return done;
                                })));
    }

    /**
     * Sorts every known pack into unlocked and not unlocked for the target and reports both. The
     * result is the unlocked count. Example: with packs [a, b] and only a unlocked, a player
     * checking themselves sees "Your emote packs: a. Not unlocked: b (/bakumon → Shop → Emote
     * Packs)." and gets 1.
     */
    private static int owned(class_2168 source, class_3222 target) {
        var have = new ArrayList<String>();
        var missing = new ArrayList<String>();
        for (String p : packIds())
            (Permissions.check(target, PERM_PREFIX + p, 4) ? have : missing).add(p);
        // An identity check of the source's entity against the target chooses the wording and
        // decides whether the shop hint is added.
        boolean self = source.method_9228() == target;
        source.method_9226(() -> class_2561.method_43470((self ? "Your emote packs: " : target.method_7334().getName() + "'s emote packs: ")
                + (have.isEmpty() ? "none" : String.join(", ", have))
                + (missing.isEmpty() ? "." : ". Not unlocked: " + String.join(", ", missing)
                + (self ? " (/bakumon → Shop → Emote Packs)." : "."))), false);
        return have.size();
    }

    /** The emote's name as plain text; a JSON text name is unwrapped to its string. */
    static String plainName(KeyframeAnimation emote) {
        // Example: {"text":"Dance "} becomes Dance and the JSON string "wave" becomes wave. Any
        // other name either throws while parsing and falls through to the raw trimmed name, or is
        // returned as a parsed primitive.
        String name = nameOf(emote);
        try {
            // If the emote ships a JSON-formatted name (e.g. {"text":"dance"}), unwrap it to its plain string.
            JsonElement parsed = JsonParser.parseString(name);
            if (parsed.isJsonPrimitive()) return parsed.getAsString().trim();
            // An object without a text field, or an array, falls through to the raw name.
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("text")) return parsed.getAsJsonObject().get("text").getAsString().trim();
        } catch (RuntimeException ignored) {
            // plain string name — use as is
        }
        return name.trim();
    }

    /** The emote's raw name, or "unnamed" if it has none or can't be read. */
    private static String nameOf(KeyframeAnimation emote) {
        // Any RuntimeException from getName yields unnamed, the same as a null name.
        try {
            String name = emote.getName();
            return name == null ? "unnamed" : name;
        } catch (RuntimeException ex) {
            return "unnamed";
        }
    }

    /** Free emotes are open; a pack emote needs its permission. */
    static boolean unlocked(class_3222 player, UUID emote) {
        // This is the same rule the play event uses. Emotes absent from PACKS are free, including
        // those whose pack file couldn't be read.
        String pack = PACKS.get(emote);
        return pack == null || Permissions.check(player, PERM_PREFIX + pack, 4);
    }

    /** What the player can actually play: server emotes only, pack emotes only if unlocked. */
    private static TreeMap<String, KeyframeAnimation> playable(class_3222 player) {
        // Case-insensitive keys let /emote wave find Wave. Two emotes whose names differ only in
        // case keep only the one put last.
        var out = new TreeMap<String, KeyframeAnimation>(String.CASE_INSENSITIVE_ORDER);
        ServerEmoteAPI.getLoadedEmotes().forEach((uuid, emote) -> {
            String name = plainName(emote); // plain name — the one typed to /emote
            // Emotes whose name reads unnamed are left out, so they can't be typed, suggested or
            // listed.
            if (!name.equals("unnamed") && unlocked(player, uuid)) out.put(name, emote);
        });
        return out;
    }

    /** /emote <name…> — playable only when the emote is server-provided AND unlocked for you. */
    static LiteralArgumentBuilder<class_2168> emoteCommand(
            Supplier<MinecraftServer> server) {
        // Bare /emote shows the same list as /emotes. The stop subcommand clears the player's
        // emote directly; tick later releases the team once no emote is recorded as playing.
        return class_2170.method_9247("emote")
                .executes(c -> list(c.getSource(), c.getSource().method_9207()))
                .then(class_2170.method_9247("stop")
                        .executes(c -> {
                            class_3222 player = c.getSource().method_9207();
                            ServerEmoteAPI.setPlayerPlayingEmote(player.method_5667(), null);
                            return 1;
                        }))
                .then(class_2170.method_9244("emote", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            // Suggestions use method_44023 and skip non-player sources. They offer
                            // playable names that start with the typed text, ignoring case.
                            class_3222 player = context.getSource().method_44023();
                            if (player != null) {
                                String remaining = builder.getRemainingLowerCase();
                                playable(player).keySet().stream()
                                        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(remaining))
                                        .forEach(builder::suggest);
                            }
                            return builder.buildFuture();
                        })
                        .executes(c -> {
                            class_3222 player = c.getSource().method_9207();
                            // A greedy string keeps spaces, so multi-word names work; the trimmed
                            // text is looked up ignoring case.
                            String wanted = StringArgumentType.getString(c, "emote").trim();
                            KeyframeAnimation emote = playable(player).get(wanted);
                            if (emote == null) {
                                // A miss is split into two cases: the name exists among the loaded
                                // emotes but is locked, or no loaded emote has that name.
                                boolean exists = ServerEmoteAPI.getLoadedEmotes().values().stream()
                                        .anyMatch(e -> plainName(e).equalsIgnoreCase(wanted));
                                c.getSource().method_9213(class_2561.method_43470(exists
                                        ? "That emote is in an emote pack you don't own yet. /emotes shows yours; packs are in the shop."
                                        : "No emote called '" + wanted + "'. /emotes shows yours."));
                                return 0;
                            }
                            // The false flag plays the emote as not forced.
                            ServerEmoteAPI.playEmote(player.method_5667(), emote, false);
                            // Hold the emote team on the next server task.
                            MinecraftServer s = server.get();
                            // Deferred this way, hold finds the emote recorded as playing; if it
                            // has already stopped, hold returns without changes.
                            if (s != null) s.execute(() -> hold(s, player));
                            return 1;
                        }));
    }

    /** /emotes — your emotes as click-to-play buttons, grouped by pack (free first). */
    static int list(class_2168 source, class_3222 player) {
        // byPack is a TreeMap, so pack rows come out in pack id order, and names within a row keep
        // playable's case-insensitive order.
        var byPack = new TreeMap<String, List<String>>();
        var free = new ArrayList<String>();
        for (Map.Entry<String, KeyframeAnimation> e : playable(player).entrySet()) {
            String pack = PACKS.get(e.getValue().getUuid());
            if (pack == null) free.add(e.getKey());
            else byPack.computeIfAbsent(pack, p -> new ArrayList<>()).add(e.getKey());
        }
        var text = class_2561.method_43470(RULE + " ").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470("✦ YOUR EMOTES ✦").method_27694(s -> s.method_36139(LAVENDER).method_10982(true)))
                .method_10852(class_2561.method_43470(" " + RULE).method_27692(class_124.field_1063));
        appendRow(text, "Free", free);
        byPack.forEach((pack, names) -> appendRow(text, title(pack), names));
        // Packs with no playable emote for this player are listed as locked by title. This
        // includes an owned pack whose emotes all read unnamed.
        var locked = packIds().stream().filter(p -> !byPack.containsKey(p)).map(EmoteGuard::title).toList();
        if (!locked.isEmpty()) {
            text.method_10852(class_2561.method_43470("\nLocked  " + String.join(" · ", locked) + " ")
                            .method_27692(class_124.field_1063))
                    .method_10852(button("[Shop ➜]", LAVENDER, "/shop", "Emote Packs are in the Upgrade Shop (Emote Packs tab)"));
        }
        text.method_10852(class_2561.method_43470("\nClick an emote to play it  ").method_27692(class_124.field_1063))
                .method_10852(button("[■ Stop]", 0xAAAAAA, "/emote stop", "Stop your emote"))
                .method_10852(class_2561.method_43470("\n" + RULE + RULE + RULE).method_27692(class_124.field_1063));
        source.method_9226(() -> text, false);
        // Returns the number of emote buttons shown.
        return free.size() + byPack.values().stream().mapToInt(List::size).sum();
    }

    /**
     * A coloured chat label that carries command as its click event and hover as its hover text.
     */
    private static class_5250 button(String label, int color, String command, String hover) {
        return class_2561.method_43470(label).method_27694(s -> s
                .method_36139(color)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(
                        class_2568.class_5247.field_24342, class_2561.method_43470(hover))));
    }

    /** "da_emotes" → "Da Emotes". */
    private static String title(String s) {
        // Example: da_emotes becomes Da Emotes. An emote name such as hello.world keeps only the
        // part after its first dot, giving World.
        String base = s.contains(".") ? s.substring(s.indexOf('.') + 1) : s; // drop anything up to the first dot
        StringBuilder out = new StringBuilder();
        for (String word : base.replace('_', ' ').split(" "))
            if (!word.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    private static void appendRow(class_5250 text, String header, List<String> names) {
        // An empty list adds no header, so a player with no free emotes sees no Free row.
        if (names.isEmpty()) return;
        text.method_10852(class_2561.method_43470("\n" + header + "  ").method_27692(class_124.field_1080));
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (i > 0) text.method_10852(class_2561.method_43470(" "));
            // Each button shows the titled name but runs and hovers /emote with the raw name,
            // which playable then matches ignoring case.
            text.method_10852(class_2561.method_43470("[").method_27694(s -> s.method_36139(LAVENDER)))
                    .method_10852(class_2561.method_43470(title(name)).method_27694(s -> s
                            .method_36139(0xFFFFFF)
                            .method_10958(new class_2558(class_2558.class_2559.field_11750, "/emote " + name))
                            .method_10949(new class_2568(
                                    class_2568.class_5247.field_24342, class_2561.method_43470("Play: /emote " + name)))))
                    .method_10852(class_2561.method_43470("]").method_27694(s -> s.method_36139(LAVENDER)));
        }
    }
}
