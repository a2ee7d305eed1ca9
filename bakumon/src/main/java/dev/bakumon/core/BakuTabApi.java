/*
 * Builds the tab-list extras sent to clients. Streamer flags, the queue size and event lines are
 * set from outside and kept in static state. tick combines them with config-defined player panels,
 * TPS/MSPT, JVM memory and a Discord text into one TabExtrasPayload. That payload is broadcast to
 * every player whose client can receive it, but only when it differs from the last one sent or
 * force is set.
 */
package dev.bakumon.core;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.Rank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class BakuTabApi {

    private BakuTabApi() {}

    private static final Set<UUID> STREAMING = ConcurrentHashMap.newKeySet();
    private static volatile int queued;
    private static volatile List<TabExtrasPayload.Event> events = List.of();
    /** Last broadcast payload; an identical one is not re-sent unless forced. */
    private static TabExtrasPayload lastSent;

    public static void setStreaming(UUID uuid, boolean on) {
        if (on) STREAMING.add(uuid); else STREAMING.remove(uuid);
    }

    /** Replaces the whole streamer set when it differs. */
    public static void setStreamingAll(Collection<UUID> uuids) {
        // Set.copyOf drops duplicates and rejects null elements; the live set is cleared and
        // refilled only when its contents differ.
        if (!STREAMING.equals(Set.copyOf(uuids))) { STREAMING.clear(); STREAMING.addAll(uuids); }
    }

    public static void setQueued(int count) { queued = Math.max(0, count); }

    /** Tab-separated entries of three fields, colour last; at most 8 are kept. */
    public static void setEvents(List<String> raw) {
        var list = new ArrayList<TabExtrasPayload.Event>();
        for (String line : raw) {
            // Limit 3 leaves any further tabs inside the colour field, which then fails to parse
            // and becomes white. Lines with fewer fields, and every line after eight are kept, are
            // skipped. For example, Raid<tab>Boss up<tab>#FF8800 gives title Raid, text Boss up
            // and colour 0xFF8800.
            String[] p = line.split("\t", 3);
            if (p.length != 3 || list.size() >= 8) continue;
            list.add(new TabExtrasPayload.Event(cut(p[0], 64), cut(p[1], 256), rgb(p[2])));
        }
        events = List.copyOf(list);
    }

    private static String cut(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** Build the extras payload from live state and broadcast it only when it changed or when forced. */
    static void tick(MinecraftServer server, CoreConfig cfg, boolean force) {
        List<TabExtrasPayload.Panel> panels = new ArrayList<>();
        if (cfg.tab.panels != null) {
            for (CoreConfig.TabPanel p : cfg.tab.panels) {
                List<UUID> uuids = new ArrayList<>();
                List<String> flags = new ArrayList<>();
                // Only staff panels carry per-player staff labels; other panels get empty strings,
                // which keeps flags parallel to uuids.
                boolean detail = "staff".equalsIgnoreCase(p.source);
                for (class_3222 player : server.method_3760().method_14571()) {
                    if (matches(p.source, player)) {
                        uuids.add(player.method_5667());
                        flags.add(detail ? BadgeService.staffLabel(player, cfg) : "");
                    }
                }
                panels.add(new TabExtrasPayload.Panel(p.corner, p.title, rgb(p.color), p.dot, uuids, flags));
            }
        }
        // TPS and MSPT in tenths.
        float mspt = server.method_54832();
        // Example: 40 ms per tick gives 1000/40 = 25, capped at 20 and sent as 200; 62.5 ms gives
        // 160; a non-positive MSPT counts as 20 TPS. Any disabled value is sent as -1.
        int tps10 = cfg.tab.showTps ? (int) Math.round(Math.min(20.0,
                mspt <= 0 ? 20.0 : 1000.0 / mspt) * 10) : -1;
        int mspt10 = cfg.tab.showMspt ? Math.round(mspt * 10) : -1;
        // JVM heap in MiB; used memory rounded down to 100 MiB steps.
        Runtime rt = Runtime.getRuntime();
        // For example, 1,234 MiB in use divides by 100 MiB to 12 and is sent as 1200.
        int ramUsed = cfg.tab.showRam ? (int) ((rt.totalMemory() - rt.freeMemory()) / (100L << 20) * 100L) : -1;
        int ramMax = cfg.tab.showRam ? (int) (rt.maxMemory() >> 20) : -1;
        TabExtrasPayload payload = new TabExtrasPayload(panels, queued, events, tps10, mspt10, ramUsed, ramMax,
                cfg.tab.discord == null ? "" : cut(cfg.tab.discord.trim(), 64));
        // The check uses TabExtrasPayload.equals, so an unchanged payload is not resent even to
        // players who have not yet received it; force bypasses the check.
        if (!force && payload.equals(lastSent)) return;
        lastSent = payload;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, TabExtrasPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /** `staff` · `streaming` · `rank:<id>` (FTB Ranks). */
    private static boolean matches(String source, class_3222 player) {
        // The source is matched ignoring case, and a null or unknown source matches nobody. For
        // rank:<id>, the id is compared, ignoring case, with each FTB rank id the player holds.
        String key = source == null ? "" : source.toLowerCase(Locale.ROOT);
        if (key.equals("staff")) return BadgeService.staffSortPower(player) > 0;
        if (key.equals("streaming")) return STREAMING.contains(player.method_5667());
        if (key.startsWith("rank:")) {
            try {
                for (Rank rank : FTBRanksAPI.manager().getRanks(player)) {
                    if (rank.getId().equalsIgnoreCase(key.substring(5))) return true;
                }
            } catch (RuntimeException | LinkageError ignored) { } // FTB Ranks missing or not ready
        }
        return false;
    }

    private static int rgb(String hex) {
        try {
            // Works with or without a leading '#'; null or unparsable text gives white, 0xFFFFFF.
            // For example, #FF8800 gives 0xFF8800.
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (RuntimeException e) {
            return 0xFFFFFF;
        }
    }
}
