/*
 * Imports cosmetic bundles from the config directory, tracks which item each player wears per
 * slot, works out each wearer's animation state from movement, and sends definitions, worn lists
 * and state changes to clients that can receive them. load must run before the worn map is used:
 * it rebuilds the definitions, the cached definitions JSON and the worn map, which the join, tick
 * and wardrobe methods then read. Wear and take-off calls change the worn map, save it to the
 * world directory, then broadcast the result. The admin command tree drives reloads, live
 * placement tuning (saved to _placement.json) and timed forced animation states, which tick
 * applies over the state computed from movement.
 */
package dev.bakumon.core.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1671;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of cosmetics: imports the bundles from {@code config/bakumon-core/cosmetics}, tracks
 * what each player wears, derives their animation state from movement, and serves the resulting pack
 * + definitions to clients.
 *
 * <p>Animation state is derived on the server from each player's movement every few ticks and
 * broadcast whenever it changes.
 */
public final class CosmeticsService {

    public static final String PACK_NAME = "bakumon-cosmetics";

    /** Manage the wardrobe + cosmetics (op). */
    public static final String PERM_MANAGE = "bakumon.cosmetics.manage";

    /** Prefix for ownership permissions — {@code bakumon.cosmetic.<id>} grants one item. */
    public static final String PERM_OWN = "bakumon.cosmetic.";

    /**
     * Shared serializer for the wire JSON and the saved files. Only savePlacements builds a
     * separate pretty-printing instance.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Animation states are recomputed every this many ticks. */
    private static final int STATE_EVERY_TICKS = 2;

    /**
     * Result of the last successful import. It is replaced as a whole by load and never changed in
     * place here, so readers see either the old or the new result.
     */
    private static volatile BundleImporter.Result imported = new BundleImporter.Result();
    /**
     * Id-to-definition map in import order. It is swapped in as a whole after placements and shop
     * metadata have been applied, so lookups never see a half-built map.
     */
    private static volatile Map<String, CosmeticDef> defs = Map.of();
    /**
     * Cached definitions JSON sent to joining players and on re-broadcast. It is rebuilt by load
     * and by placementChanged, so it reflects any placement edits.
     */
    private static String defsJson = "[]";

    /** player UUID -> (slot -> cosmetic id). Persisted to {@code bakumon-cosmetics-worn.json}. */
    private static final Map<String, Map<String, String>> worn = new ConcurrentHashMap<>();

    /**
     * Per-player movement memory for stateOf: the last sent state, the world time it began, the
     * position at the previous check, and how many ticks the player has been off the ground.
     */
    private static final class Tracker {
        String state = "idle";
        long since;
        class_243 last;
        int airTicks;
    }

    /**
     * Keyed by player UUID. Entries are created lazily in tick for players who wear something and
     * are dropped in onLeave.
     */
    private static final Map<UUID, Tracker> trackers = new HashMap<>();

    /** Cosmetics dir. */
    public static Path dir() {
        // Resolves to config/bakumon-core/cosmetics under the loader's config directory. The files
        // _placement.json and _reports also live here.
        return FabricLoader.getInstance().getConfigDir().resolve("bakumon-core").resolve("cosmetics");
    }

    /** Imports the bundles and publishes the definitions; returns a status line. */
    public static String load(MinecraftServer server) {
        // The steps run in a fixed order. The importer's static inputs are set first, then the
        // import runs, then placements and shop metadata are applied, and only then are the shared
        // fields replaced. Any IOException or RuntimeException leaves the previous definitions and
        // pack in use and returns the failure text instead.
        Path cosmeticsDir = dir();
        try {
            Files.createDirectories(cosmeticsDir);
            // The importer reads these static fields during importDirectory, so they must be set
            // before that call.
            BundleImporter.keepBothFaces = bothFacesIds();
            BundleImporter.extraFiles = MediaLibrary.build();
            BundleImporter.Result result = BundleImporter.importDirectory(cosmeticsDir);

            Path reports = cosmeticsDir.resolve("_reports");
            Files.createDirectories(reports);
            // Each report key becomes <key>.txt, holding its lines joined with the platform line
            // separator. Files for keys that are no longer present are not removed.
            for (Map.Entry<String, List<String>> entry : result.reports.entrySet()) {
                Files.writeString(reports.resolve(entry.getKey() + ".txt"),
                    String.join(System.lineSeparator(), entry.getValue()), StandardCharsets.UTF_8);
            }

            // Later defs with a duplicate id overwrite earlier ones, and the id keeps its first
            // insertion position.
            Map<String, CosmeticDef> map = new LinkedHashMap<>();
            result.defs.forEach(def -> map.put(def.id, def));
            loadPlacements(map);
            // The shop catalog loads first, then its metadata is applied to the imported defs.
            WardrobeService.loadShop();
            WardrobeService.applyMeta(map);
            imported = result;
            defs = map;
            // This serializes the same def objects that sit in map, after placements and metadata
            // were applied to them, so the JSON includes those changes.
            defsJson = GSON.toJson(result.defs);

            // Reloads the worn map from disk, so any wearing state held only in memory is replaced
            // by the saved file.
            loadWorn(server);

            // Example: 3 defs, nothing skipped and a 1,536,000-byte pack give "3 cosmetic(s)
            // loaded, pack 1500 KB". The KB value uses integer division, so a 1,500-byte pack
            // reports 1 KB.
            String summary = result.defs.size() + " cosmetic(s) loaded"
                + (result.skipped.isEmpty() ? "" : ", skipped " + result.skipped)
                + (result.pack.length > 0 ? ", pack " + (result.pack.length / 1024) + " KB" : "");
            BakumonCore.LOGGER.info("Cosmetics: {} (reports in config/bakumon-core/cosmetics/_reports).", summary);
            return summary;
        } catch (IOException | RuntimeException e) {
            BakumonCore.LOGGER.error("Cosmetics: import failed.", e);
            return "import failed: " + e.getMessage();
        }
    }

    /** Ids marked bothFaces in {@code _placement.json} — read before import, which needs them. */
    private static Set<String> bothFacesIds() {
        // Reads the same file as loadPlacements but keeps only the bothFaces flag, because the
        // import runs before the defs that loadPlacements needs exist. A missing file, unreadable
        // file or null JSON gives an empty set.
        Path file = dir().resolve("_placement.json");
        Set<String> ids = new HashSet<>();
        if (Files.isRegularFile(file)) {
            try {
                Map<String, CosmeticDef.Placement> map = GSON.fromJson(
                    Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, CosmeticDef.Placement>>() {
                    }.getType());
                if (map != null) {
                    map.forEach((id, p) -> { if (p != null && p.bothFaces) ids.add(id); });
                }
            } catch (IOException | RuntimeException e) {
                BakumonCore.LOGGER.warn("Cosmetics: couldn't read _placement.json: {}", e.toString());
            }
        }
        return ids;
    }

    /** Loads {@code config/bakumon-core/cosmetics/_placement.json} and applies it to the defs. */
    private static void loadPlacements(Map<String, CosmeticDef> map) {
        // A missing file leaves every def's placement as the importer produced it. A read or parse
        // failure is logged, and any placements applied before the failure stay applied.
        Path file = dir().resolve("_placement.json");
        if (!Files.isRegularFile(file)) return;
        try {
            Map<String, CosmeticDef.Placement> placements = GSON.fromJson(
                Files.readString(file, StandardCharsets.UTF_8),
                new TypeToken<Map<String, CosmeticDef.Placement>>() {
                }.getType());
            if (placements == null) return;
            placements.forEach((id, p) -> {
                CosmeticDef def = map.get(id);
                // Only well-formed placements replace the default.
                if (def != null && p != null && p.offset != null && p.offset.length == 3
                    && p.rotation != null && p.rotation.length == 3 && p.scale > 0) {
                    def.placement = p;
                }
            });
        } catch (IOException | RuntimeException e) {
            BakumonCore.LOGGER.warn("Cosmetics: couldn't read {}: {}", file, e.toString());
        }
    }

    /** Writes the current non-identity placements to {@code _placement.json}. */
    private static void savePlacements() {
        // Only placements that differ from identity are written, so a reset item drops out of the
        // file. The file is then rewritten as a whole.
        Map<String, CosmeticDef.Placement> out = new LinkedHashMap<>();
        defs.values().forEach(def -> { if (!def.placement.isIdentity()) out.put(def.id, def.placement); });
        try {
            Files.writeString(dir().resolve("_placement.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(out), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BakumonCore.LOGGER.warn("Cosmetics: couldn't save _placement.json: {}", e.toString());
        }
    }

    /** A placement changed (in-game editor): persist + re-broadcast definitions to all capable clients. */
    private static void placementChanged(MinecraftServer server) {
        // The file is saved first, so a later re-import in the faces case reads the new value. The
        // JSON is rebuilt from the current defs rather than the import result, so it carries the
        // edited placement objects.
        savePlacements();
        defsJson = GSON.toJson(new ArrayList<>(defs.values()));
        var payload = new CosmeticsPayloads.Defs(defsJson);
        // Only clients for which ServerPlayNetworking reports the Defs channel as sendable receive
        // the payload. Other clients are skipped.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, CosmeticsPayloads.Defs.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /** Re-import + re-broadcast. */
    static void reloadAndPublish(MinecraftServer server) {
        // The payload is built after load, from whatever defsJson holds afterwards. If the import
        // failed, this is the previous JSON.
        load(server);
        var payload = new CosmeticsPayloads.Defs(defsJson);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, CosmeticsPayloads.Defs.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /** The merged pack to host, or null if no cosmetics. */
    public static byte[] packBytes() {
        // Callers get null rather than an empty array when the import produced no pack bytes.
        return imported.pack.length == 0 ? null : imported.pack;
    }

    public static String packSha1() {
        return imported.packSha1;
    }

    public static void onJoin(class_3222 player) {
        // Clients that cannot take the Defs payload get nothing from this method, neither
        // definitions nor worn or state syncs.
        if (!ServerPlayNetworking.canSend(player, CosmeticsPayloads.Defs.ID)) return;
        ServerPlayNetworking.send(player, new CosmeticsPayloads.Defs(defsJson));

        // Sync everybody already wearing things (and their current state) to the late joiner.
        MinecraftServer server = player.method_5682();
        // Only players with at least one existing worn item are sent. Their current animation
        // state goes with them when a tracker exists, so the joiner starts animations at the
        // recorded world time instead of defaulting to idle.
        for (class_3222 other : server.method_3760().method_14571()) {
            List<String> items = wornIds(other.method_5667());
            if (!items.isEmpty()) {
                ServerPlayNetworking.send(player, new CosmeticsPayloads.Worn(other.method_5667(), items));
                Tracker tracker = trackers.get(other.method_5667());
                if (tracker != null) {
                    ServerPlayNetworking.send(player, new CosmeticsPayloads.State(
                        other.method_5667(), tracker.state, tracker.since));
                }
            }
        }
        // Sends the joiner its own worn list, then broadcasts that list to everyone so that
        // players already online learn what the newcomer wears.
        List<String> own = wornIds(player.method_5667());
        if (!own.isEmpty()) {
            ServerPlayNetworking.send(player, new CosmeticsPayloads.Worn(player.method_5667(), own));
        }
        broadcastWorn(server, player.method_5667());
    }

    public static void onLeave(UUID player) {
        // Forgets the movement history, so on a rejoin the first velocity is computed from no
        // previous position. A forced state in FORCED is not touched here.
        trackers.remove(player);
    }

    /** Server tick: infer animation states every few ticks and broadcast changes. */
    public static void tick(MinecraftServer server) {
        // Runs only on ticks whose counter divides by 2 and only while someone has a saved worn
        // entry. Example: ticks 100 and 102 run, 101 returns at once.
        if (server.method_3780() % STATE_EVERY_TICKS != 0 || worn.isEmpty()) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players without an existing worn item neither get a tracker nor have their forced
            // state checked.
            if (wornIds(player.method_5667()).isEmpty()) continue;
            Tracker tracker = trackers.computeIfAbsent(player.method_5667(), u -> new Tracker());
            String state = stateOf(player, tracker);
            // A forced state still in its time window replaces the movement state. An expired
            // entry is removed lazily here, and the movement state is used for that check.
            Forced forced = FORCED.get(player.method_5667());
            if (forced != null) {
                if (System.currentTimeMillis() < forced.until()) state = forced.state();
                else FORCED.remove(player.method_5667());
            }
            // Only changes are broadcast. since records the world time at which the new state
            // began, which clients can use as the animation start.
            if (state.equals(tracker.state)) continue;
            tracker.state = state;
            tracker.since = player.method_37908().method_8510();
            var payload = new CosmeticsPayloads.State(player.method_5667(), state, tracker.since);
            for (class_3222 viewer : server.method_3760().method_14571()) {
                if (ServerPlayNetworking.canSend(viewer, CosmeticsPayloads.State.ID)) {
                    ServerPlayNetworking.send(viewer, payload);
                }
            }
        }
    }

    private static String stateOf(class_3222 player, Tracker tracker) {
        // Velocity is the displacement since this player's previous check, so it covers
        // STATE_EVERY_TICKS ticks. The first check has no previous position and uses the constant
        // class_243.field_1353 instead of a difference.
        class_243 pos = player.method_19538();
        class_243 velocity = tracker.last == null
            ? class_243.field_1353 : pos.method_1020(tracker.last);
        tracker.last = pos;

        // The checks run in order and the first that holds decides the result. This branch takes
        // priority over every other state.
        if (player.method_6128()) {
            // Flying while one of the player's own rockets is boosting nearby, gliding otherwise.
            boolean boosting = !player.method_37908().method_8390(
                class_1671.class,
                player.method_5829().method_1014(2.0),
                rocket -> rocket.method_24921() == player && rocket.method_5858(player) < 4.0).isEmpty();
            return boosting ? "fly" : "glide";
        }
        // These three checks come before the airborne logic, so none of them touch airTicks.
        if (player.method_31549().field_7479) return "idle";
        if (player.method_5681()) return "swim";
        if (player.method_18276()) return "sneak";

        // Squared horizontal displacement per check, compared below without a square root.
        double horizontal = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
        // Any of the three conditions counts as grounded, resets airTicks, and stops jump or fall
        // from being reported.
        boolean grounded = player.method_24828() || player.method_6101() || player.method_5799();
        if (!grounded) {
            // The counter rises by 2 for each airborne check. "fall" first needs more than 6, so
            // the earliest it can appear is the fourth airborne check, when the counter is 8.
            // Upward motion above 0.02 per check reports "jump" at any point.
            tracker.airTicks += STATE_EVERY_TICKS;
            if (velocity.field_1351 > 0.02) return "jump";
            if (tracker.airTicks > 6 && velocity.field_1351 < -0.05) return "fall";
            // An airborne player with little vertical motion keeps a jump or fall already showing,
            // so the animation does not flicker to idle at the top of an arc. Otherwise the state
            // is idle.
            return (tracker.state.equals("jump") || tracker.state.equals("fall"))
                ? tracker.state : "idle";
        }
        tracker.airTicks = 0;
        // The threshold 0.0004 on the squared distance means more than 0.02 blocks of horizontal
        // movement over the two ticks. Whether the state is run or walk then depends on
        // method_5624.
        if (horizontal > 0.0004) return player.method_5624() ? "run" : "walk";
        return "idle";
    }

    // ---- wardrobe ------------------------------------------------------------------------

    /** Item ids the player currently wears (existing ones only). */
    public static List<String> wornIds(UUID player) {
        // Only ids present in the current defs are returned, so items dropped by a reload stay in
        // the saved map but are hidden from clients. The order follows the slot map's insertion
        // order.
        Map<String, String> slots = worn.get(player.toString());
        if (slots == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String id : slots.values()) {
            if (defs.containsKey(id)) out.add(id);
        }
        return out;
    }

    /** True when the player wears an existing item in the wings slot. */
    public static boolean wearsWings(UUID player) {
        Map<String, String> slots = worn.get(player.toString());
        // True only when the slot named "wings" holds an id that is among the current defs.
        return slots != null && defs.containsKey(slots.getOrDefault("wings", ""));
    }

    /** Owned via a shop purchase, a {@code bakumon.cosmetic.<id>} node, or the manage permission. */
    public static boolean owns(class_3222 player, String id) {
        // Any of three checks grants ownership, and the last two fall back to permission level 2
        // when no node is set. With the manage node, every item counts as owned.
        return WardrobeService.ownsViaShop(player.method_5667(), id)
            || Permissions.check(player, PERM_OWN + id, 2)
            || Permissions.check(player, PERM_MANAGE, 2);
    }

    /**
     * Ownership for UI display only — permission nodes + shop purchases, without the manage/op
     * fallback that {@link #owns} adds.
     */
    public static boolean ownsForScreen(class_3222 player, String id) {
        // The node check uses false as its default instead of a level fallback, so the displayed
        // ownership does not come from operator level.
        return WardrobeService.ownsViaShop(player.method_5667(), id)
            || Permissions.check(player, PERM_OWN + id, false);
    }

    /**
     * Returns the shared map itself. A reload replaces the field with a new map, so a caller
     * holding this reference keeps the old definitions.
     */
    public static Map<String, CosmeticDef> defs() {
        return defs;
    }

    /** If the player wears {@code id}, take it off. */
    static void takeOffIfWorn(class_3222 player, String id) {
        // Removes only the first slot entry whose value equals id. The file is saved and a
        // broadcast is sent only if something was actually removed.
        Map<String, String> slots = worn.get(player.method_5845());
        if (slots != null && slots.values().remove(id)) {
            saveWorn(player.method_5682());
            broadcastWorn(player.method_5682(), player.method_5667());
        }
    }

    /** Equips (replacing that slot). Returns null on success, else a reason. */
    public static String wear(class_3222 player, String id) {
        // Checks run in order: the id must be among the current defs, then owns must pass. On
        // success the item goes into the def's slot, replacing whatever that slot held, and the
        // map is saved and broadcast.
        CosmeticDef def = defs.get(id);
        if (def == null) return "No cosmetic \"" + id + "\".";
        if (!owns(player, id)) return "You don't own " + def.name + ".";
        worn.computeIfAbsent(player.method_5845(), k -> new LinkedHashMap<>()).put(def.slot, id);
        saveWorn(player.method_5682());
        broadcastWorn(player.method_5682(), player.method_5667());
        return null;
    }

    /** Removes the slot's item; a null slot removes everything. */
    public static void takeOff(class_3222 player, String slot) {
        Map<String, String> slots = worn.get(player.method_5845());
        if (slots == null) return;
        // With a null slot, the change happens only if the map has entries, and all of them are
        // then cleared. With a named slot, the change happens only if that slot existed. For
        // example, takeOff(p, "hat") with no hat entry does nothing and does not save.
        if (slot == null ? slots.size() > 0 : slots.remove(slot) != null) {
            if (slot == null) slots.clear();
            saveWorn(player.method_5682());
            broadcastWorn(player.method_5682(), player.method_5667());
        }
    }

    private static void broadcastWorn(MinecraftServer server, UUID player) {
        // Sends the filtered list from wornIds, so clients never receive ids missing from the
        // current defs. An empty list is also sent, which tells viewers that everything was taken
        // off.
        var payload = new CosmeticsPayloads.Worn(player, wornIds(player));
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(viewer, CosmeticsPayloads.Worn.ID)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    // ---- wardrobe persistence ------------------------------------------------------------

    private static Path wornFile;

    private static void loadWorn(MinecraftServer server) {
        // The file sits under the server's class_5218.field_24188 path. The map is cleared before
        // reading, so a missing or unreadable file leaves no one wearing anything.
        wornFile = server.method_27050(class_5218.field_24188).resolve("bakumon-cosmetics-worn.json");
        worn.clear();
        if (!Files.isRegularFile(wornFile)) return;
        try {
            Map<String, Map<String, String>> loaded = GSON.fromJson(
                Files.readString(wornFile, StandardCharsets.UTF_8),
                new TypeToken<Map<String, Map<String, String>>>() {
                }.getType());
            // Each slot map is copied into a LinkedHashMap, which keeps the saved slot order and
            // allows the later put and remove calls.
            if (loaded != null) loaded.forEach((player, slots) -> worn.put(player, new LinkedHashMap<>(slots)));
        } catch (IOException | RuntimeException e) {
            BakumonCore.LOGGER.warn("Cosmetics: couldn't read {}: {}", wornFile, e.toString());
        }
    }

    private static void saveWorn(MinecraftServer server) {
        // Resolves the path on first use if loadWorn has not set it yet. The whole map is
        // rewritten on every change.
        if (wornFile == null) {
            wornFile = server.method_27050(class_5218.field_24188).resolve("bakumon-cosmetics-worn.json");
        }
        try {
            Files.writeString(wornFile, GSON.toJson(worn), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BakumonCore.LOGGER.warn("Cosmetics: couldn't save {}: {}", wornFile, e.toString());
        }
    }

    // ---- admin commands ------------------------------------------------------------------

    private record Forced(String state, long until) {
    }

    /** QA overrides: player -> forced state, until its time runs out. */
    private static final Map<UUID, Forced> FORCED = new ConcurrentHashMap<>();

    public static LiteralArgumentBuilder<class_2168> commands() {
        // Root command guarded by PERM_MANAGE, with permission level 3 as the fallback. The
        // subtrees from WardrobeService and SecurePacks hang from the same root.
        return WardrobeService.qaCommands(class_2170.method_9247("cosmetics")
                .requires(source -> Permissions.check(source, PERM_MANAGE, 3)))
            .then(SecurePacks.traceCommand())
            .then(class_2170.method_9247("reload").executes(ctx -> {
                // Reloads definitions and pack only. Connected clients keep the old pack until
                // they refresh it, and they do not get the new definitions pushed here.
                String summary = load(ctx.getSource().method_9211());
                ctx.getSource().method_9226(() -> class_2561.method_43470("Cosmetics: " + summary
                    + ". Players get the new pack on /bakumon pack refresh or rejoin."), true);
                // The command result is the number of loaded definitions.
                return defs.size();
            }))
            .then(class_2170.method_9247("list").executes(ctx -> {
                // Each line shows the id, the name, the slot and the def's state keys. Ids skipped
                // by the last import follow at the end.
                StringBuilder out = new StringBuilder("Cosmetics (" + defs.size() + "):");
                defs.values().forEach(def -> out.append("\n  ").append(def.id)
                    .append(" - ").append(def.name).append(" [").append(def.slot)
                    .append(", ").append(def.states.keySet()).append("]"));
                // The skipped list comes from the last successful import, so after a failed reload
                // it may not match the files on disk.
                if (!imported.skipped.isEmpty()) out.append("\n  skipped: ").append(imported.skipped);
                ctx.getSource().method_9226(() -> class_2561.method_43470(out.toString()), false);
                return defs.size();
            }))
            .then(class_2170.method_9247("report")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests((ctx, b) -> class_2172.method_9265(imported.reports.keySet(), b))
                    .executes(ctx -> {
                        // The lookup uses the in-memory reports from the last successful import,
                        // not the _reports files on disk.
                        List<String> lines = imported.reports.get(StringArgumentType.getString(ctx, "id"));
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            lines == null ? "No report." : String.join("\n", lines)), false);
                        return 1;
                    })))
            .then(class_2170.method_9247("wear")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests((ctx, b) -> class_2172.method_9265(defs.keySet(), b))
                    .executes(ctx -> wearCommand(ctx.getSource(), ctx.getSource().method_9207(),
                        StringArgumentType.getString(ctx, "id")))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes(ctx -> wearCommand(ctx.getSource(), class_2186.method_9315(ctx, "player"),
                            StringArgumentType.getString(ctx, "id"))))))
            // In-game placement editor — persists to _placement.json and live-updates all clients.
            .then(class_2170.method_9247("tune")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests((ctx, b) -> class_2172.method_9265(defs.keySet(), b))
                    .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"), null, 0, 0, 0))
                    .then(tuneTriple("offset")).then(tuneTriple("move"))
                    .then(tuneTriple("rotation")).then(tuneTriple("turn"))
                    .then(class_2170.method_9247("particles")
                        .then(class_2170.method_9244("size", DoubleArgumentType.doubleArg(0, 4))
                            .then(class_2170.method_9244("rate", DoubleArgumentType.doubleArg(0, 4))
                                .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                    "particles", DoubleArgumentType.getDouble(ctx, "size"),
                                    DoubleArgumentType.getDouble(ctx, "rate"), 0)))))
                    // Particle flow overrides: direction + speed/gravity/drag/spread; reset removes them.
                    .then(class_2170.method_9247("flow")
                        .then(class_2170.method_9247("direction")
                            .then(class_2170.method_9244("x", DoubleArgumentType.doubleArg())
                                .then(class_2170.method_9244("y", DoubleArgumentType.doubleArg())
                                    .then(class_2170.method_9244("z", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                            "flow direction", DoubleArgumentType.getDouble(ctx, "x"),
                                            DoubleArgumentType.getDouble(ctx, "y"),
                                            DoubleArgumentType.getDouble(ctx, "z")))))))
                        .then(flowValue("speed"))
                        .then(flowValue("gravity"))
                        .then(flowValue("drag"))
                        .then(flowValue("spread"))
                        .then(class_2170.method_9247("reset")
                            .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                "flow reset", 0, 0, 0))))
                    // Both faces or a single face; changing it re-imports the pack.
                    .then(class_2170.method_9247("faces")
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                            .suggests((ctx, b) -> class_2172.method_9265(List.of("both", "single"), b))
                            .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                "faces", "both".equals(StringArgumentType.getString(ctx, "mode")) ? 1 : 0, 0, 0))))
                    .then(class_2170.method_9247("still")
                        .then(class_2170.method_9244("on", BoolArgumentType.bool())
                            .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                "still", BoolArgumentType.getBool(ctx, "on") ? 1 : 0, 0, 0))))
                    .then(class_2170.method_9247("scale")
                        .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(0.05, 10))
                            .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                                "scale", DoubleArgumentType.getDouble(ctx, "value"), 0, 0))))
                    .then(class_2170.method_9247("reset")
                        .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                            "reset", 0, 0, 0))))
            )
            .then(WardrobeService.ownershipCommand("grant"))
            .then(WardrobeService.ownershipCommand("revoke"))
            // Force an animation state on a player for a while (60 s by default), or back to "auto".
            .then(class_2170.method_9247("state")
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .then(class_2170.method_9244("state", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9264(
                            Stream.concat(CosmeticDef.STATES.stream(), Stream.of("auto")), b))
                        .executes(ctx -> forceState(ctx.getSource(),
                            class_2186.method_9315(ctx, "player"),
                            StringArgumentType.getString(ctx, "state"), 60))
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                            .executes(ctx -> forceState(ctx.getSource(),
                                class_2186.method_9315(ctx, "player"),
                                StringArgumentType.getString(ctx, "state"),
                                IntegerArgumentType.getInteger(ctx, "seconds")))))))
            .then(class_2170.method_9247("off")
                .executes(ctx -> {
                    // With no player argument, the target is the command source's own player, and
                    // all of that player's slots are cleared.
                    takeOff(ctx.getSource().method_9207(), null);
                    return 1;
                })
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(ctx -> {
                        // Clears every slot of the chosen player.
                        takeOff(class_2186.method_9315(ctx, "player"), null);
                        return 1;
                    })));
    }

    /**
     * Builds the literal <what> x y z. For example, "move 0 0.5 0" passes what as "move" to tune.
     */
    private static ArgumentBuilder<class_2168, ?> tuneTriple(String what) {
        return class_2170.method_9247(what)
            .then(class_2170.method_9244("x", DoubleArgumentType.doubleArg())
                .then(class_2170.method_9244("y", DoubleArgumentType.doubleArg())
                    .then(class_2170.method_9244("z", DoubleArgumentType.doubleArg())
                        .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"), what,
                            DoubleArgumentType.getDouble(ctx, "x"),
                            DoubleArgumentType.getDouble(ctx, "y"),
                            DoubleArgumentType.getDouble(ctx, "z"))))));
    }

    /** what: offset/move/rotation/turn/scale/particles/still/faces/flow…/reset; null = print current. */
    private static int tune(class_2168 source, String id, String what,
                            double x, double y, double z) {
        // With a null what, the current placement is only reported. Otherwise the named field is
        // changed in place on the def's placement object and then saved and re-broadcast.
        CosmeticDef def = defs.get(id);
        if (def == null) {
            source.method_9213(class_2561.method_43470("No cosmetic " + id + "."));
            return 0;
        }
        CosmeticDef.Placement p = def.placement;
        if (what != null) {
            switch (what) {
                case "offset" -> p.offset = new double[]{x, y, z};
                // Adds the given deltas to the current values. Example: offset [0, 1, 0] followed
                // by "move 0 0.5 0" gives [0, 1.5, 0]. "turn" does the same for rotation.
                case "move" -> p.offset = new double[]{p.offset[0] + x, p.offset[1] + y, p.offset[2] + z};
                case "rotation" -> p.rotation = new double[]{x, y, z};
                case "turn" -> p.rotation = new double[]{p.rotation[0] + x, p.rotation[1] + y, p.rotation[2] + z};
                case "scale" -> p.scale = x;
                case "particles" -> { p.particleSize = x; p.particleRate = y; }
                case "still" -> p.still = x != 0;
                case "flow direction" -> p.flowDirection = new double[]{x, y, z};
                case "flow speed" -> p.flowSpeed = x;
                case "flow gravity" -> p.flowGravity = x;
                // Negative drag and spread values are stored as 0. Speed and gravity keep their
                // sign.
                case "flow drag" -> p.flowDrag = Math.max(0, x);
                case "flow spread" -> p.flowSpread = Math.max(0, x);
                // Nulling all five flow fields removes the overrides from the placement.
                case "flow reset" -> { p.flowDirection = null; p.flowSpeed = null; p.flowGravity = null; p.flowDrag = null; p.flowSpread = null; }
                // Faces feed the import, so save, re-import and republish.
                case "faces" -> {
                    // Saves the flag before re-importing, because bothFacesIds reads it from the
                    // file during load. After the switch, placementChanged runs again, this time
                    // on the freshly loaded defs.
                    p.bothFaces = x != 0;
                    placementChanged(source.method_9211());
                    reloadAndPublish(source.method_9211());
                    source.method_9226(() -> class_2561.method_43470(
                        "Faces changed: players see it after /bakumon pack refresh or a rejoin."), false);
                }
                // reset
                default -> def.placement = new CosmeticDef.Placement();
            }
            placementChanged(source.method_9211());
        }
        String report = id + ": " + def.placement;
        // The report shows def.placement after the change. Feedback is broadcast to other
        // operators only when something was changed.
        source.method_9226(() -> class_2561.method_43470(report), what != null);
        return 1;
    }

    /** {@code flow <name> <v>} — a single flow field tuned live. */
    private static ArgumentBuilder<class_2168, ?> flowValue(String name) {
        // Values are limited to between -100 and 100. The literal name becomes part of the tune
        // key, for example "flow gravity".
        return class_2170.method_9247(name)
            .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(-100, 100))
                .executes(ctx -> tune(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                    "flow " + name, DoubleArgumentType.getDouble(ctx, "value"), 0, 0)));
    }

    private static int forceState(class_2168 source, class_3222 player, String state, int seconds) {
        // "auto" removes any override, so the next tick uses the movement state again. Any other
        // word is stored as given, without being checked against the known states.
        if ("auto".equals(state)) {
            FORCED.remove(player.method_5667());
            source.method_9226(() -> class_2561.method_43470(
                player.method_7334().getName() + ": state follows movement again"), false);
            return 1;
        }
        // The expiry is the current wall-clock time plus the duration, computed as a long.
        // Example: 60 seconds gives now + 60,000 ms.
        FORCED.put(player.method_5667(), new Forced(state, System.currentTimeMillis() + seconds * 1000L));
        source.method_9226(() -> class_2561.method_43470(
            player.method_7334().getName() + ": state " + state + " for " + seconds + " s"), false);
        return 1;
    }

    /** Admin wear: a source with the manage permission equips even items the target doesn't own. */
    private static int wearCommand(class_2168 source, class_3222 target, String id) {
        CosmeticDef def = defs.get(id);
        String reason;
        // The bypass applies only when the def exists, the target does not already own it, and the
        // source has the manage node. It equips, saves and broadcasts directly. Every other case
        // goes through wear, which checks existence and ownership.
        if (def != null && !owns(target, id) && Permissions.check(source, PERM_MANAGE, 3)) {
            worn.computeIfAbsent(target.method_5845(), k -> new LinkedHashMap<>()).put(def.slot, id);
            saveWorn(target.method_5682());
            broadcastWorn(target.method_5682(), target.method_5667());
            source.method_9226(() -> class_2561.method_43470(
                target.method_7334().getName() + " wears " + def.name + "."), true);
            return 1;
        }
        // Reaching this point with a null reason means wear found the def, so def is not null in
        // the success message below.
        reason = wear(target, id);
        if (reason != null) {
            source.method_9213(class_2561.method_43470(reason));
            return 0;
        }
        source.method_9226(() -> class_2561
            .method_43470(target.method_7334().getName() + " wears " + def.name + ".")
            .method_27692(class_124.field_1060), true);
        return 1;
    }

    private CosmeticsService() {
    }
}
