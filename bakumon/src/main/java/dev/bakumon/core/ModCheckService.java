/*
 * Checks each player's reported client mods against a manifest file on the server and reports the
 * outcome. register must run first because it sets the config supplier and hooks networking,
 * disconnect, tick, startup and UI events. An incoming report goes through onReport: it is
 * rate-limited, matched against the cached manifest() by compare, stored in REPORTS, and answered
 * with a result payload. When the report has hard differences, a delayed chat notice is also
 * queued in PENDING_NOTICE. tick drains due notices and, every 1200 ticks, rebuilds the
 * server-status mod list from the same manifest. The modcheck command reads REPORTS back as a UI
 * screen or as chat lines.
 */
package dev.bakumon.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.bakumon.core.ui.UiApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the modpack check: matches client mod reports against the manifest and drives
 * the results screen plus the server-status mod list.
 */
public final class ModCheckService {
    private ModCheckService() {
    }

    /**
     * Delegates to ModCheckList so that player checks and the server-status list skip the same
     * ids.
     */
    private static boolean ignored(String id) {
        return ModCheckList.ignored(id);
    }

    /** The Core version the player last reported, "" if none. */
    public static String clientCore(UUID player) {
        // DISCONNECT never removes REPORTS entries, so this still answers with a player's last
        // report after they leave.
        Report r = REPORTS.get(player);
        return r != null && r.core() != null ? r.core() : "";
    }

    /**
     * Permission node that lets a non-console source, failing that at op level 3, view other
     * players' reports.
     */
    static final String PERM = "bakumon.modcheck";

    private static final Gson GSON = new Gson();
    private static final String SCREEN = "bakumon:modcheck";
    /**
     * Upper bound on mod entries read from one report; entries past it are silently ignored, not
     * rejected.
     */
    private static final int MAX_MODS = 2000;

    /**
     * Latest report per player UUID; replaced only by a newer report, so admins can still look up
     * players who have left.
     */
    private static final Map<UUID, Report> REPORTS = new ConcurrentHashMap<>();
    /**
     * Arrival time in ms of each player's latest report, used by the 5 s guard; cleared on
     * disconnect so a rejoining player is checked at once.
     */
    private static final Map<UUID, Long> LAST_REPORT = new ConcurrentHashMap<>();
    /**
     * Wall-clock time in ms at which a player's mismatch notice becomes due; tick removes entries
     * once they are due.
     */
    private static final Map<UUID, Long> PENDING_NOTICE = new ConcurrentHashMap<>();

    /**
     * Null until register runs, in which case settings() falls back to defaults.
     */
    private static Supplier<CoreConfig> config;
    private static Manifest manifest;
    private static Path manifestPath;
    /**
     * Last-modified time of the loaded file; a different stamp makes manifest() reparse it.
     */
    private static long manifestStamp = Long.MIN_VALUE;
    /**
     * Keeps the missing-file warning to one log line; a successful load resets it, so a file that
     * disappears later is warned about again.
     */
    private static boolean warnedMissing;

    static void register(Supplier<CoreConfig> configSupplier) {
        config = configSupplier;
        ServerPlayNetworking.registerGlobalReceiver(ModCheckPayloads.Report.ID,
                (payload, context) -> onReport(context.player(), payload.json()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only the rate-limit time and any pending notice are dropped here; the stored report
            // stays.
            LAST_REPORT.remove(handler.field_14140.method_5667());
            PENDING_NOTICE.remove(handler.field_14140.method_5667());
        });
        ServerTickEvents.END_SERVER_TICK.register(ModCheckService::tick);
        // Fills the MOTD and status field right after startup instead of waiting for a later tick.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            MotdCarrier.refresh(s);
            refreshStatusField();
        });

        // UI actions from every screen reach this listener, so anything not aimed at this screen's
        // id is ignored.
        UiApi.listen((player, action) -> {
            if (!SCREEN.equals(action.get("screen").getAsString())) return;
            switch (action.get("action").getAsString()) {
                // Closes the screen first and then sends the guide line to chat, where its link
                // can be clicked.
                case "guide" -> {
                    UiApi.close(player, SCREEN);
                    player.method_7353(guideLine(settings()), false);
                }
                case "close", "back" -> UiApi.close(player, SCREEN);
                default -> {
                }
            }
        });
    }

    /**
     * Callers never see null: a fresh default ModCheck stands in when register hasn't run, the
     * supplier yields null, or the config has no modCheck section.
     */
    private static CoreConfig.ModCheck settings() {
        CoreConfig c = config == null ? null : config.get();
        return c != null && c.modCheck != null ? c.modCheck : new CoreConfig.ModCheck();
    }

    // ── Reports ────────────────────────────────────────────────────────────────────

    private static void onReport(class_3222 player, String json) {
        CoreConfig.ModCheck settings = settings();
        if (!settings.enabled) return;

        long now = System.currentTimeMillis();
        // put runs before the comparison, so even a dropped report restarts the window; reports at
        // 0 s, 4 s and 8 s keep only the first, since 8 s is just 4 s after the 4 s one.
        Long last = LAST_REPORT.put(player.method_5667(), now);
        if (last != null && now - last < 5000L) return; // guard: one report per 5 s

        // Without a manifest the report is discarded entirely, so REPORTS keeps whatever was there
        // before.
        Manifest manifest = manifest(settings);
        if (manifest == null) return; // nothing to check against

        Map<String, String> installed = new HashMap<>(); // modid (lower-case) -> version
        String core = "";
        String clientPack = "";
        try {
            // Expected shape is an object with optional "core" and "pack" strings and a "mods"
            // array of [id, version] pairs; any other shape throws and the catch drops the whole
            // report.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            core = root.has("core") ? limit(root.get("core").getAsString()) : "";
            clientPack = root.has("pack") ? limit(root.get("pack").getAsString()) : "";
            JsonArray mods = root.getAsJsonArray("mods");
            // A missing "mods" array yields an empty map, so every required manifest mod then
            // counts as missing.
            for (int i = 0; mods != null && i < mods.size() && i < MAX_MODS; i++) {
                JsonArray entry = mods.get(i).getAsJsonArray();
                // Ids are lower-cased so manifest ids match in any case; if an id repeats, the
                // later entry's version wins.
                installed.put(limit(entry.get(0).getAsString()).toLowerCase(Locale.ROOT), limit(entry.get(1).getAsString()));
            }
        } catch (RuntimeException e) {
            BakumonCore.LOGGER.warn("[ModCheck] Unreadable mod report from {}: {}", player.method_7334().getName(), e.toString());
            return;
        }

        Report report = compare(player, manifest, installed, core, clientPack);
        REPORTS.put(player.method_5667(), report);

        // Only hard differences count, so a report whose differences are all optional is stored
        // and sent but neither logged nor followed by a notice.
        if (report.mismatch()) {
            BakumonCore.LOGGER.info("[ModCheck] {}: {} missing, {} other version, {} extra (pack {}, Core {}, {} client mods)",
                    report.player(), report.count("missing"), report.count("version"), report.count("extra"),
                    report.pack().isEmpty() ? "?" : report.pack(), core.isEmpty() ? "?" : core, installed.size());
            // A delay of 10 s makes the notice due at now + 10000 ms; a negative delay is clamped
            // to 0, so the notice goes out at the next one-second drain.
            if (settings.notice)
                PENDING_NOTICE.put(player.method_5667(), now + Math.max(0, settings.noticeDelaySeconds) * 1000L);
        }

        // The result is sent whether or not there is a mismatch, but only to clients that
        // registered the Result channel.
        if (ServerPlayNetworking.canSend(player, ModCheckPayloads.Result.ID))
            ServerPlayNetworking.send(player, new ModCheckPayloads.Result(resultJson(report, settings)));
    }

    /**
     * Produces diffs of four kinds: "pack" for another pack version, "missing" for an absent
     * required mod, "version" for a differing version, and "extra" for an installed mod the
     * manifest lists as removed.
     */
    private static Report compare(class_3222 player, Manifest manifest, Map<String, String> installed, String core, String clientPack) {
        List<Diff> diffs = new ArrayList<>();
        // Only flag the pack version when the client reports a pack id and the manifest names one.
        if (!clientPack.isEmpty() && !nz(manifest.pack).isEmpty() && !clientPack.equals(manifest.pack))
            diffs.add(new Diff("pack", "", "Modpack version", manifest.pack, clientPack, false));

        for (Mod mod : manifest.mods) {
            if (mod == null || mod.id == null || ignored(mod.id)) continue;
            // An explicit required flag wins; otherwise a mod counts as optional exactly when the
            // server itself doesn't have it loaded, e.g. a client-only mod with no flag is soft.
            boolean soft = mod.required != null ? !mod.required : !FabricLoader.getInstance().isModLoaded(mod.id);
            String have = installed.get(mod.id.toLowerCase(Locale.ROOT));
            if (have == null) {
                // A missing optional mod adds no diff at all, while an optional mod with another
                // version still adds a soft "version" diff.
                if (!soft) diffs.add(new Diff("missing", mod.id, mod.label(), nz(mod.version), "", false));
                continue;
            }
            // A null or blank manifest version accepts any installed version.
            if (mod.version != null && !mod.version.isBlank() && !mod.version.equals(have))
                diffs.add(new Diff("version", mod.id, mod.label(), mod.version, have, soft));
        }
        for (Mod mod : manifest.removed) {
            if (mod == null || mod.id == null || ignored(mod.id)) continue;
            String have = installed.get(mod.id.toLowerCase(Locale.ROOT));
            // A removed mod that is also listed among the pack mods is not extra.
            boolean stillNeeded = manifest.mods.stream().anyMatch(other -> other != null && mod.id.equalsIgnoreCase(other.id));
            if (have == null || stillNeeded) continue;
            // Extra mods are soft unless the removed entry says required: true, so by default they
            // never cause a mismatch.
            diffs.add(new Diff("extra", mod.id, mod.label(), "", have, !Boolean.TRUE.equals(mod.required)));
        }
        return new Report(player.method_5667(), player.method_7334().getName(), System.currentTimeMillis(),
                nz(manifest.pack), core, installed.size(), List.copyOf(diffs));
    }

    /**
     * Synchronized so the cached manifest, path, stamp and warning flag are read and replaced
     * under one lock.
     */
    private static synchronized Manifest manifest(CoreConfig.ModCheck settings) {
        // A blank or null configured file falls back to the path in a default ModCheck.
        Path path = Path.of(settings.file == null || settings.file.isBlank() ? new CoreConfig.ModCheck().file : settings.file);
        try {
            if (!Files.isRegularFile(path)) {
                if (!warnedMissing) {
                    BakumonCore.LOGGER.warn("[ModCheck] {} not found: mod reports are not checked.", path);
                    warnedMissing = true;
                }
                // Clearing the cache makes the file reload as soon as it reappears, whatever its
                // stamp.
                manifest = null;
                return null;
            }
            long stamp = Files.getLastModifiedTime(path).toMillis();
            // Reparses on first use, on a changed modification time, or when the configured path
            // changed.
            if (manifest == null || stamp != manifestStamp || !path.equals(manifestPath)) {
                Manifest loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Manifest.class);
                // An empty file parses to null; this call then reports no manifest while the cache
                // and stamp stay as they were, so the next call tries again.
                if (loaded == null) return null;
                // Missing arrays are replaced so every caller can loop over mods and removed
                // without null checks.
                if (loaded.mods == null) loaded.mods = new ArrayList<>();
                if (loaded.removed == null) loaded.removed = new ArrayList<>();
                manifest = loaded;
                manifestStamp = stamp;
                manifestPath = path;
                warnedMissing = false;
                BakumonCore.LOGGER.info("[ModCheck] Loaded {}: pack {}, {} mods, {} removed.",
                        path, loaded.pack, loaded.mods.size(), loaded.removed.size());
            }
            return manifest;
        } catch (Exception e) {
            // On read or parse failure the previous manifest, which may be null, is returned, and
            // the stamp is unchanged so the next call retries.
            BakumonCore.LOGGER.error("[ModCheck] Unable to read {}; keeping the previous list.", path, e);
            return manifest;
        }
    }

    // ── Sending results ────────────────────────────────────────────────────────────

    private static String resultJson(Report report, CoreConfig.ModCheck settings) {
        // Payload for the client: status is "mismatch" only when a hard diff exists, each Diff is
        // turned into a JSON tree by Gson, and the notice, toast and guide settings travel along
        // for client-side display.
        JsonObject root = new JsonObject();
        root.addProperty("status", report.mismatch() ? "mismatch" : "ok");
        root.addProperty("pack", report.pack());
        JsonArray diffs = new JsonArray();
        for (Diff d : report.diffs()) diffs.add(GSON.toJsonTree(d));
        root.add("diffs", diffs);
        root.addProperty("summary", report.summary());
        root.addProperty("notice", settings.notice);
        root.addProperty("toastTitle", nz(settings.toastTitle));
        root.addProperty("guide", nz(settings.guideText));
        root.addProperty("guideUrl", nz(settings.guideUrl));
        return root.toString();
    }

    /**
     * With the check disabled or no manifest available, the status field is cleared by passing
     * nulls.
     */
    private static void refreshStatusField() {
        CoreConfig.ModCheck settings = settings();
        Manifest manifest = settings.enabled ? manifest(settings) : null;
        if (manifest == null) {
            ModCheckList.setServerField(null, null, null);
            return;
        }
        List<ModCheckList.Entry> entries = new ArrayList<>();
        for (Mod mod : manifest.mods) {
            if (mod == null || mod.id == null || ignored(mod.id)) continue;
            // Uses the same optional rule as compare so the advertised list agrees with what
            // reports are checked against.
            boolean soft = mod.required != null ? !mod.required : !FabricLoader.getInstance().isModLoaded(mod.id);
            entries.add(new ModCheckList.Entry(mod.id, nz(mod.version), soft, false));
        }
        for (Mod mod : manifest.removed) {
            if (mod == null || mod.id == null || ignored(mod.id)) continue;
            // Removed mods are sent with an empty version, not soft, and with the last flag set.
            entries.add(new ModCheckList.Entry(mod.id, "", false, true));
        }
        ModCheckList.setServerField(manifest.pack, entries, settings.guideUrl);
    }

    private static void tick(MinecraftServer server) {
        // 1200 ticks make one minute at the normal 20 ticks per second.
        if (server.method_3780() % (20 * 60) == 0) { // refresh once a minute
            MotdCarrier.refresh(server);
            refreshStatusField();
        }
        // Pending notices are checked only every 20th tick, and not at all when none are queued.
        if (PENDING_NOTICE.isEmpty() || server.method_3780() % 20 != 0) return;
        long now = System.currentTimeMillis();
        // Each due entry is removed whether or not a message goes out; entries not yet due stay
        // queued.
        PENDING_NOTICE.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            class_3222 p = server.method_3760().method_14602(entry.getKey());
            Report report = REPORTS.get(entry.getKey());
            // Nothing is sent if the UUID lookup finds no player or the stored report no longer
            // has a hard mismatch, e.g. after a newer matching report.
            if (p != null && report != null && report.mismatch())
                p.method_7353(notice(report, settings()), false);
            return true;
        });
    }

    /**
     * Builds one chat message: a prefix, the report summary, a [Details] part that runs /bakumon
     * modcheck on click and shows a hover text, then a line break and the guide line.
     */
    private static class_2561 notice(Report report, CoreConfig.ModCheck settings) {
        class_5250 line = class_2561.method_43470("[Bakumon] ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Your modpack doesn't match the server (" + report.summary() + "). ")
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470("[Details]")
                        .method_27694(s -> s.method_10977(class_124.field_1075)
                                .method_30938(true)
                                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/bakumon modcheck"))
                                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                        class_2561.method_43470("Show which mods differ")))));
        return line.method_10852(class_2561.method_43470("\n")).method_10852(guideLine(settings));
    }

    private static class_2561 guideLine(CoreConfig.ModCheck settings) {
        // Guide text, followed by a clickable link when the URL is http(s).
        class_5250 line = class_2561.method_43470(nz(settings.guideText)).method_27692(class_124.field_1080);
        String url = nz(settings.guideUrl);
        if (url.startsWith("https://") || url.startsWith("http://")) {
            line.method_10852(class_2561.method_43470(" "));
            line.method_10852(class_2561.method_43470(url)
                    .method_27694(s -> s.method_10977(class_124.field_1075).method_30938(true)
                            .method_10958(new class_2558(class_2558.class_2559.field_11749, url))));
        }
        return line;
    }

    // ── Command ────────────────────────────────────────────────────────────────────

    /** The modcheck subcommand: own result for players, anyone's for admins. */
    static LiteralArgumentBuilder<class_2168> command() {
        // The bare subcommand shows the caller's own report; the player argument needs console
        // level 3 or the permission and suggests names from stored reports, including players who
        // have left.
        return class_2170.method_9247("modcheck")
                .executes(ModCheckService::own)
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .requires(source -> BakumonCoreMod.console(source, 3)
                                || Permissions.check(source, PERM, 3))
                        .suggests((ctx, builder) -> class_2172.method_9264(
                                REPORTS.values().stream().map(Report::player), builder))
                        .executes(ModCheckService::other));
    }

    /**
     * A source that isn't a player can't have its own report, so it gets the usage text with the
     * player argument.
     */
    private static int own(CommandContext<class_2168> ctx) {
        class_3222 player = ctx.getSource().method_44023();
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Usage: /bakumon modcheck <player>"));
            return 0;
        }
        Report report = REPORTS.get(player.method_5667());
        if (report == null) {
            // The reply tells apart a server with the check switched off from a client that never
            // reported.
            ctx.getSource().method_9226(() -> class_2561.method_43470(settings().enabled
                    ? "No mod check yet: your game didn't report its mods (it needs the Bakumon modpack's Bakumon Core)."
                    : "The modpack check is switched off on this server.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        // A positive UiApi.kit value opens the results screen; otherwise the report goes to chat,
        // followed by the guide line.
        if (UiApi.kit(player) > 0) UiApi.open(player, screen(report, settings()));
        else {
            lines(report).forEach(line -> ctx.getSource().method_9226(() -> line, false));
            ctx.getSource().method_9226(() -> guideLine(settings()), false); // the guide stays openable
        }
        return 1;
    }

    private static int other(CommandContext<class_2168> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        // Names match case-insensitively; if several UUIDs reported under the same name, the
        // report with the latest time wins.
        Report report = REPORTS.values().stream()
                .filter(r -> r.player().equalsIgnoreCase(name))
                .max(Comparator.comparingLong(Report::time))
                .orElse(null);
        if (report == null) {
            ctx.getSource().method_9213(class_2561.method_43470("No mod report from " + name
                    + " since the server started (not joined, or a client without Bakumon Core 1.4.0)."));
            return 0;
        }
        lines(report).forEach(line -> ctx.getSource().method_9226(() -> line, false));
        return 1;
    }

    private static List<class_2561> lines(Report report) {
        List<class_2561> out = new ArrayList<>();
        // Minutes are floored and clamped at 0, e.g. 150000 ms ago shows "2 min ago" and anything
        // under 60000 ms shows "just now".
        long minutes = Math.max(0, (System.currentTimeMillis() - report.time()) / 60000L);
        out.add(class_2561.method_43470("Mod check of " + report.player() + " (" + (minutes == 0 ? "just now" : minutes + " min ago")
                        + ", pack " + (report.pack().isEmpty() ? "?" : report.pack()) + ", Core " + (report.core().isEmpty() ? "?" : report.core())
                        + ", " + report.clientMods() + " mods): ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(report.summary()).method_27692(report.mismatch() ? class_124.field_1061 : class_124.field_1060)));
        // Soft diffs use muted formatting; among hard diffs, missing mods are formatted
        // differently from version, extra and pack diffs.
        for (Diff d : report.diffs()) {
            out.add(class_2561.method_43470(" - ").method_27692(class_124.field_1063)
                    .method_10852(class_2561.method_43470(d.name()).method_27692(d.soft() ? class_124.field_1080 : class_124.field_1068))
                    .method_10852(class_2561.method_43470(" " + describe(d)).method_27692(d.soft() ? class_124.field_1063
                            : d.kind().equals("missing") ? class_124.field_1061 : class_124.field_1054)));
        }
        return out;
    }

    /**
     * For example a version diff expecting 1.2 with 1.3 installed reads "is 1.3, pack has 1.2",
     * and a soft one gets " (optional)" appended.
     */
    private static String describe(Diff d) {
        String base = switch (d.kind()) {
            case "missing" -> "missing (pack has " + d.expected() + ")";
            case "version" -> "is " + d.installed() + ", pack has " + d.expected();
            case "extra" -> d.installed() + " installed, no longer in the pack";
            case "pack" -> "is " + d.installed() + ", server expects " + d.expected();
            default -> d.kind();
        };
        return d.soft() ? base + " (optional)" : base;
    }

    // ── Results screen ─────────────────────────────────────────────────────────────

    private static String screen(Report report, CoreConfig.ModCheck settings) {
        // Builds the screen document: a frame holding a column of summary, header row, scrolling
        // diff rows, guide text and buttons; row cells use grow 1 and widths 96, 90 and 90 like
        // the header so the columns line up.
        JsonArray rows = new JsonArray();
        for (Diff d : report.diffs()) {
            JsonObject row = new JsonObject();
            row.addProperty("type", "row");
            row.addProperty("h", 11);
            row.addProperty("gap", 6);
            JsonArray cells = new JsonArray();
            cells.add(text(d.name(), d.soft() ? "$dim" : "$text", 1, 0));
            String what = switch (d.kind()) {
                case "missing" -> "Missing";
                case "version" -> "Other version";
                case "extra" -> "Not in the pack";
                case "pack" -> "Other modpack";
                default -> d.kind();
            };
            cells.add(text(d.soft() ? what + " (optional)" : what,
                    d.soft() ? "$dim" : d.kind().equals("missing") ? "$bad" : "$gold", 0, 96));
            cells.add(text(d.expected().isEmpty() ? "-" : d.expected(), "$ok", 0, 90));
            cells.add(text(d.installed().isEmpty() ? "-" : d.installed(), "$dim", 0, 90));
            row.add("children", cells);
            rows.add(row);
        }
        // With no diffs the scroll area shows a single text in place of rows.
        if (rows.isEmpty()) rows.add(text("Every pack mod matches the server.", "$ok", 0, 0));

        JsonObject head = new JsonObject();
        head.addProperty("type", "row");
        head.addProperty("h", 10);
        head.addProperty("gap", 6);
        JsonArray headCells = new JsonArray();
        headCells.add(text("Mod", "$dim", 1, 0));
        headCells.add(text("Problem", "$dim", 0, 96));
        headCells.add(text("Pack has", "$dim", 0, 90));
        headCells.add(text("You have", "$dim", 0, 90));
        head.add("children", headCells);

        JsonObject scroll = new JsonObject();
        scroll.addProperty("type", "scroll");
        scroll.addProperty("grow", 1);
        scroll.addProperty("gap", 1);
        scroll.add("children", rows);

        JsonObject summary = text((report.mismatch() ? "Your modpack differs from the server: " : "Your modpack matches: ")
                        + report.summary() + (report.pack().isEmpty() ? "" : " (pack " + report.pack() + ")"),
                report.mismatch() ? "$gold" : "$ok", 0, 0);

        JsonObject guide = text(nz(settings.guideText), "$dim", 0, 0);
        guide.addProperty("wrap", true);
        guide.addProperty("h", 20);

        JsonArray buttonKids = new JsonArray();
        // The guide button is added only when the URL starts with "http"; its click comes back as
        // the "guide" action handled in register.
        if (nz(settings.guideUrl).startsWith("http")) {
            JsonObject open = new JsonObject();
            open.addProperty("type", "button");
            open.addProperty("label", "Installation guide");
            open.addProperty("style", "primary");
            open.addProperty("action", "guide");
            open.addProperty("grow", 1);
            buttonKids.add(open);
        }
        JsonObject close = new JsonObject();
        close.addProperty("type", "button");
        close.addProperty("label", "Close");
        close.addProperty("style", "plain");
        // This action name matches the "close" case of the listener in register, which closes the
        // screen.
        close.addProperty("action", "close");
        close.addProperty("grow", 1);
        buttonKids.add(close);
        JsonObject buttonRow = new JsonObject();
        buttonRow.addProperty("type", "row");
        buttonRow.addProperty("h", 18);
        buttonRow.addProperty("gap", 6);
        buttonRow.add("children", buttonKids);

        JsonArray body = new JsonArray();
        body.add(summary);
        body.add(head);
        body.add(scroll);
        body.add(guide);
        body.add(buttonRow);

        JsonObject column = new JsonObject();
        column.addProperty("type", "column");
        column.addProperty("gap", 4);
        column.add("children", body);

        JsonObject root = new JsonObject();
        root.addProperty("type", "frame");
        root.addProperty("title", "Modpack check");
        root.addProperty("close", true);
        root.add("pad", GSON.toJsonTree(new int[]{0, 8, 8, 8}));
        root.add("body", column);

        JsonObject doc = new JsonObject();
        doc.addProperty("id", SCREEN);
        doc.addProperty("theme", "plain");
        doc.add("size", GSON.toJsonTree(new int[]{420, 250}));
        doc.addProperty("escape", "close");
        JsonObject bg = new JsonObject();
        bg.addProperty("blur", true);
        bg.addProperty("dim", 0.3);
        doc.add("background", bg);
        doc.add("root", root);
        return doc.toString();
    }

    /**
     * Grow and width are written only when positive, so callers pass 0 to leave them out; scale is
     * always 0.75.
     */
    private static JsonObject text(String value, String color, int grow, int width) {
        JsonObject t = new JsonObject();
        t.addProperty("type", "text");
        t.addProperty("text", value);
        t.addProperty("color", color);
        t.addProperty("scale", 0.75);
        if (grow > 0) t.addProperty("grow", grow);
        if (width > 0) t.addProperty("w", width);
        return t;
    }

    /**
     * Turns null into "" so config strings can be added to JSON and chat text directly.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Caps strings at 128 characters, e.g. a 200-character id keeps its first 128; a null argument
     * throws, which onReport's catch turns into a dropped report.
     */
    private static String limit(String s) { return s.length() > 128 ? s.substring(0, 128) : s; }

    // ── Data ───────────────────────────────────────────────────────────────────────

    record Diff(String kind, String id, String name, String expected, String installed, boolean soft) {
    }

    /**
     * Immutable snapshot of one check, stored per UUID; player is the name at report time and is
     * what the command suggests and searches by.
     */
    record Report(UUID uuid, String player, long time, String pack, String core, int clientMods, List<Diff> diffs) {
        /**
         * A mismatch needs at least one hard diff; soft diffs alone never count.
         */
        boolean mismatch() {
            return diffs.stream().anyMatch(d -> !d.soft());
        }

        /**
         * Counts only hard diffs of the given kind, so optional version or extra diffs are left
         * out of logs and summaries.
         */
        long count(String kind) {
            return diffs.stream().filter(d -> !d.soft() && d.kind().equals(kind)).count();
        }

        /**
         * For example a pack diff with 1.3 installed against 1.4 expected plus two hard missing
         * mods gives "modpack 1.3, server 1.4, 2 missing"; with no hard diffs and no pack diff it
         * gives "all pack mods match".
         */
        String summary() {
            List<String> bits = new ArrayList<>();
            diffs.stream().filter(d -> d.kind().equals("pack")).findFirst()
                    .ifPresent(d -> bits.add("modpack " + d.installed() + ", server " + d.expected()));
            if (count("missing") > 0) bits.add(count("missing") + " missing");
            if (count("version") > 0) bits.add(count("version") + " other version");
            if (count("extra") > 0) bits.add(count("extra") + " no longer in the pack");
            return bits.isEmpty() ? "all pack mods match" : String.join(", ", bits);
        }
    }

    /** The modcheck manifest read from the configured file. */
    static final class Manifest {
        /**
         * Defaults stand in only for fields absent from the file; manifest() also replaces null
         * lists after parsing.
         */
        String pack = "";
        String generated = "";
        List<Mod> mods = new ArrayList<>();
        List<Mod> removed = new ArrayList<>();
    }

    /**
     * One manifest entry; only id is needed for matching, and an entry without id is skipped
     * everywhere.
     */
    static final class Mod {
        String id;
        String name;
        String version;
        /**
         * Boxed so an absent flag (null) can be told apart from false; null means the server's own
         * loaded mods decide.
         */
        Boolean required;
        String side;
        String note;

        /**
         * Falls back to the id when the name is null or blank.
         */
        String label() {
            return name != null && !name.isBlank() ? name : id;
        }
    }
}
