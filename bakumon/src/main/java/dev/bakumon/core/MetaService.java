package dev.bakumon.core;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Broadcasts the compact meta layer: every online player's shown name, staff sort power, badge glyphs,
 * display tag and registered-team label.
 *
 * <p>The payload only goes out when the list actually changes (or when forced); each player that can
 * receive it gets one packet listing everyone.</p>
 */
final class MetaService {
    /** The last list broadcast, compared to skip unchanged ticks. */
    private static List<PlayerMetaPayload.Entry> lastSent = List.of();

    private MetaService() {
    }

    /** Sends the list when forced or whenever it changed since the last broadcast. */
    static void tick(MinecraftServer server, CoreConfig config, boolean force) {
        // The whole list is rebuilt each tick so it can be compared with the last one sent.
        List<PlayerMetaPayload.Entry> entries = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            entries.add(entry(player, config));
        }
        // List equality depends on order, so players reordering counts as a change. A join or
        // leave always changes the list, which means newcomers get it.
        if (!force && entries.equals(lastSent)) {
            return;
        }
        // Recorded even if no player can receive it, so an unchanged list is not resent.
        lastSent = entries;
        PlayerMetaPayload payload = new PlayerMetaPayload(entries);
        for (class_3222 target : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(target, PlayerMetaPayload.ID)) {
                ServerPlayNetworking.send(target, payload);
            }
        }
    }

    private static PlayerMetaPayload.Entry entry(class_3222 player, CoreConfig config) {
        BadgeService.DisplayTag tag = BadgeService.displayTag(player, config);
        return new PlayerMetaPayload.Entry(
                player.method_5667(),
                BadgeService.shownName(player),
                BadgeService.staffSortPower(player),
                BadgeService.badgeGlyphs(player, config),
                tag == null ? "" : tag.label(),
                tag == null ? 0xFFFFFF : tag.rgb(),
                BadgeService.registeredTeamLabel(player, config));
    }
}
