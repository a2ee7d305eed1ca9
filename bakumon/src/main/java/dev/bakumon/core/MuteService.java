/*
 * Answers whether a player is muted by asking BanHammer, but only when that mod is loaded, and
 * treats any failure of that lookup as not muted. Command checks and voice blocking both end in
 * the same red notice built by notice, which adds an end date when an active temporary mute is
 * found. Voice notices are throttled per player through a shared map of last-notice times, while
 * command notices are sent on every blocked attempt.
 */
package dev.bakumon.core;

import eu.pb4.banhammer.api.BanHammer;
import eu.pb4.banhammer.api.PunishmentData;
import eu.pb4.banhammer.api.PunishmentType;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Enforces BanHammer mutes on commands and on Simple Voice Chat, and builds the notice shown to
 * muted players. Without BanHammer loaded nobody counts as muted.
 */
public final class MuteService {
    /**
     * Lowercase command roots a muted player may still run, matched after the leading slash and
     * any arguments are stripped.
     */
    private static final Set<String> ALLOWED_COMMANDS = Set.of("login", "l", "register", "reg");
    private static final long VOICE_NOTICE_MILLIS = 10_000L;

    private static final boolean BANHAMMER = FabricLoader.getInstance().isModLoaded("banhammer");
    /**
     * Epoch milliseconds of the last voice notice per player id, read and updated only by
     * voiceBlocked.
     */
    private static final Map<UUID, Long> LAST_VOICE_NOTICE = new ConcurrentHashMap<>();

    private MuteService() {}

    public static boolean isMuted(UUID playerId) {
        // Returning here keeps BanHammer's classes from being called when the mod is absent.
        if (!BANHAMMER) return false;
        try {
            return BanHammer.isPunished(playerId, PunishmentType.MUTE);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean blockCommand(class_3222 player, String command) {
        if (!isMuted(player.method_5667())) return false;
        // Example: "/REG abc" loses its slash to give "REG abc", space is 3, the root becomes
        // "reg", and the command is allowed.
        String root = command.startsWith("/") ? command.substring(1) : command;
        int space = root.indexOf(' ');
        root = (space < 0 ? root : root.substring(0, space)).toLowerCase(Locale.ROOT);
        if (ALLOWED_COMMANDS.contains(root)) return false;
        // Sends the notice, then returns true so the caller blocks the command.
        player.method_7353(notice(player.method_5667()), false);
        return true;
    }

    public static void voiceBlocked(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = LAST_VOICE_NOTICE.get(player.method_5667());
        // Example: after a notice at 0 ms, a packet at 9,999 ms sends nothing and one at 10,000 ms
        // sends a new notice.
        if (last == null || now - last >= VOICE_NOTICE_MILLIS) {
            LAST_VOICE_NOTICE.put(player.method_5667(), now);
            player.method_7353(notice(player.method_5667()), true);
        }
    }

    private static class_2561 notice(UUID playerId) {
        String until = "";
        try {
            for (PunishmentData.Synced mute : BanHammer.getPunishments(playerId, PunishmentType.MUTE)) {
                // Permanent and expired mutes are skipped, and the first active temporary mute
                // supplies the date; with none, until stays empty and the sentence has no date.
                if (mute.isExpired() || !mute.isTemporary()) continue;
                until = " until " + mute.getFormattedExpirationDate();
                break;
            }
        } catch (RuntimeException ignored) {
        }
        return class_2561.method_43470("You are muted" + until + ". Appeal with a ticket on discord.gg/example or wait for it to expire.")
                .method_27692(class_124.field_1061);
    }
}
