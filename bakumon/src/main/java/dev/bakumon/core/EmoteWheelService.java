package dev.bakumon.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The emote wheel editor's engine: sends a player the emotes they have unlocked plus the packs
 * still locked for them.
 *
 * <p>Display names and pack titles live in {@code config/bakumon-core/emote-wheel.json}. Add an
 * entry under {@code names} when you drop in any emote whose filename (or {@code "name"}) isn't
 * already exactly what you want on the wheel, and pin a pretty pack title under {@code packs}. Both
 * are optional; without them the names come from the emote file and a tidied-up pack id.
 */
final class EmoteWheelService {
    private EmoteWheelService() {
    }

    private static final Path NAMES =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                    .resolve("bakumon-core").resolve("emote-wheel.json");

    /**
     * Defaults until start() runs; start() never sets it to null.
     */
    private static CoreConfig.EmoteWheel settings = new CoreConfig.EmoteWheel();

    // What a player received last time: "on"/"off" plus the available emotes. The server only
    // resends when this changes, or when the editor is opened explicitly.
    private static final java.util.Map<java.util.UUID, String> SENT = new java.util.concurrent.ConcurrentHashMap<>();
    // Players to recheck often for a while; values are the server tick at which fast-checking
    // stops for that player.
    private static final java.util.Map<java.util.UUID, Integer> FAST = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Counts tick() calls; the FAST deadlines and the full-sync interval use it.
     */
    private static int ticker;

    /** Pack id (namespace) to a pretty title, from the optional names file. */
    private static java.util.Map<String, String> packNames = java.util.Map.of();
    /** Emote uuid to display name, from the optional names file. */
    private static java.util.Map<java.util.UUID, String> emoteNames = java.util.Map.of();

    /** Called from core boot; loads the display-name map and remembers the settings. */
    static void start(CoreConfig.EmoteWheel config) {
        settings = config == null ? new CoreConfig.EmoteWheel() : config;
        loadNames();
    }

    /**
     * Reads {@code emote-wheel.json} if it exists: {@code packs} maps pack ids to titles and
     * {@code names} maps emote uuids to display names.
     */
    private static void loadNames() {
        // Built fresh and swapped in at the end. If reading fails partway, the entries read before
        // the error are still used.
        java.util.Map<String, String> packs = new java.util.HashMap<>();
        java.util.Map<java.util.UUID, String> names = new java.util.HashMap<>();
        if (java.nio.file.Files.isRegularFile(NAMES)) {
            try (var reader = java.nio.file.Files.newBufferedReader(NAMES, java.nio.charset.StandardCharsets.UTF_8)) {
                var json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("packs") && json.get("packs").isJsonObject()) {
                    for (var e : json.getAsJsonObject("packs").entrySet()) {
                        // A title that isn't a string throws here, which ends the read through the
                        // catch below.
                        packs.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                if (json.has("names") && json.get("names").isJsonObject()) {
                    for (var e : json.getAsJsonObject("names").entrySet()) {
                        try {
                            names.put(java.util.UUID.fromString(e.getKey()), e.getValue().getAsString());
                        } catch (IllegalArgumentException ignored) {
                            // Not a uuid; a stray key, not fatal.
                        }
                    }
                }
            } catch (Exception e) {
                BakumonCore.LOGGER.warn("Emote wheel: couldn't read {} ({}); using the emote files' names.",
                        NAMES, e.toString());
            }
        }
        packNames = packs;
        emoteNames = names;
    }

    static void onJoin(class_3222 player) {
        // Clearing SENT forces a full send on join, whatever was recorded before.
        SENT.remove(player.method_5667());
        send(player, false);
    }

    static void onLeave(java.util.UUID uuid) {
        SENT.remove(uuid);
        FAST.remove(uuid);
    }

    /** Something the player could own just changed: check again often for the next ~10s. */
    static void recheckSoon(java.util.UUID uuid) {
        // 200 ticks is about 10 seconds. A later call moves the deadline out rather than adding to
        // it.
        FAST.put(uuid, ticker + 200);
    }

    /** Driven from the server tick: a slow full-sync interval, plus a fast pass after recheckSoon. */
    static void tick(MinecraftServer server) {
        ticker++;
        // A checkSeconds of 0 or below counts as 1. For example, checkSeconds 30 gives a full pass
        // every 600 ticks.
        int every = Math.max(1, settings.checkSeconds) * 20;
        boolean full = ticker % every == 0;
        // Outside a full pass, players are checked only every 10 ticks and only while someone is
        // in FAST.
        if (!full && (FAST.isEmpty() || ticker % 10 != 0)) {
            return;
        }
        // Expired deadlines are cleared before the loop, so those players get no more fast checks.
        FAST.values().removeIf(deadline -> deadline < ticker);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (full || FAST.containsKey(player.method_5667())) {
                send(player, false);
            }
        }
    }

    /** Opens the editor explicitly. Reports why it can't. */
    static int open(class_3222 player) {
        if (!settings.enabled) {
            player.method_43496(class_2561
                    .method_43470("The emote wheel editor is switched off on this server. "
                            + "Emotecraft's own menu still works.")
                    .method_27692(class_124.field_1080));
            return 0;
        }
        if (!ServerPlayNetworking.canSend(player, EmoteWheelPayload.ID)) {
            player.method_43496(class_2561
                    .method_43470("The emote wheel editor needs the Bakumon client (1.4.0 or newer). "
                            + "/emotes lists yours.")
                    .method_27692(class_124.field_1061));
            return 0;
        }
        send(player, true);
        return 1;
    }

    private static void send(class_3222 player, boolean open) {
        if (!ServerPlayNetworking.canSend(player, EmoteWheelPayload.ID)) {
            return; // client can't receive the wheel payload
        }
        // With the editor off, there are no emotes to report.
        java.util.List<Owned> owned = settings.enabled ? owned(player) : java.util.List.of();
        // For example "on,<id1>,<id2>" in owned's sorted order, or just "off" when the editor is
        // disabled. Switching the editor off therefore sends once, then stays quiet.
        StringBuilder signature = new StringBuilder(settings.enabled ? "on" : "off");
        owned.forEach(emote -> signature.append(',').append(emote.id()));
        String key = signature.toString();
        // open=true always sends, even when nothing changed.
        if (!open && key.equals(SENT.get(player.method_5667()))) {
            return; // nothing the client doesn't already hold
        }
        // Recorded before the packet goes out.
        SENT.put(player.method_5667(), key);

        JsonObject out = new JsonObject();
        out.addProperty("enabled", settings.enabled);
        out.addProperty("open", open); // false: just refresh the client's copy, don't open the screen
        out.addProperty("autoFill", settings.autoFillDefault);
        out.addProperty("shopHint", settings.shopHint == null ? "" : settings.shopHint);
        JsonArray emotes = new JsonArray();
        java.util.Set<String> ownedPacks = new java.util.LinkedHashSet<>();
        for (Owned emote : owned) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", emote.id().toString());
            entry.addProperty("name", emote.name());
            entry.addProperty("pack", emote.pack());
            entry.addProperty("packName", emote.packName());
            emotes.add(entry);
            ownedPacks.add(emote.pack());
        }
        out.add("emotes", emotes);
        // Titles of the locked packs the player doesn't own yet.
        JsonArray locked = new JsonArray();
        if (settings.enabled) {
            // A pack counts as owned when at least one of its emotes is in owned. Locked titles
            // are listed only while the editor is enabled.
            for (String pack : EmoteGuard.packIds()) {
                if (!ownedPacks.contains(pack)) {
                    locked.add(packName(pack));
                }
            }
        }
        out.add("locked", locked);
        ServerPlayNetworking.send(player, new EmoteWheelPayload(out.toString()));
    }

    /** An emote the player can place: a free one or one from an unlocked pack. */
    private record Owned(java.util.UUID id, String name, String pack, String packName) {
    }

    /**
     * Free emotes and emotes from unlocked packs, sorted for the wheel.
     */
    private static java.util.List<Owned> owned(class_3222 player) {
        java.util.List<Owned> out = new java.util.ArrayList<>();
        java.util.Map<String, Boolean> packs = new java.util.HashMap<>();
        for (var entry : io.github.kosmx.emotes.api.events.server.ServerEmoteAPI.getLoadedEmotes().entrySet()) {
            java.util.UUID id = entry.getKey();
            String pack = EmoteGuard.packOf(id);
            // The unlock result is cached per pack for this call, checked with whichever of the
            // pack's emotes comes first. Emotes with no pack are always included.
            if (pack != null && !packs.computeIfAbsent(pack, p -> EmoteGuard.unlocked(player, id))) {
                continue; // a pack they haven't unlocked
            }
            out.add(new Owned(id, nameOf(id, entry.getValue()),
                    pack == null ? "" : pack, pack == null ? "Free" : packName(pack)));
        }
        // false sorts before true, so free emotes come first. Then entries sort by pack title,
        // then by name, both ignoring case.
        out.sort(java.util.Comparator.<Owned, Boolean>comparing(emote -> !emote.pack().isEmpty())
                .thenComparing(Owned::packName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Owned::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private static String packName(String pack) {
        String title = packNames.get(pack);
        return title != null ? title : pretty(pack);
    }

    /** A pretty name for an emote: the curated name if set, else the emote's own name, else a short uuid. */
    private static String nameOf(java.util.UUID id, dev.kosmx.playerAnim.core.data.KeyframeAnimation emote) {
        // A curated name from emote-wheel.json wins over everything the file itself says.
        String curated = emoteNames.get(id);
        // A blank curated name counts as unset.
        if (curated != null && !curated.isBlank()) {
            return curated;
        }
        String name = EmoteGuard.plainName(emote);
        if (name.equals("unnamed")) {
            // The uuid's first 8 characters, for example "3f2a9c10".
            return id.toString().substring(0, 8); // no name in the file: a stable short fallback
        }
        // Drop a namespace/pack prefix ("bambi.dance" -> "Dance") and tidy the rest.
        if (name.contains(".")) {
            // Cuts at the first dot only, so "a.b.c" becomes "b.c" and then "B.c".
            name = name.substring(name.indexOf('.') + 1);
        }
        return pretty(name);
    }

    /** "walk_cycle" -> "Walk Cycle". */
    private static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        // Underscores and runs of spaces become single spaces. Only each word's first character is
        // uppercased; the rest stays as is. Blank input gives "".
        for (String word : raw.replace('_', ' ').split(" ")) {
            if (!word.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
        }
        return out.toString();
    }
}
