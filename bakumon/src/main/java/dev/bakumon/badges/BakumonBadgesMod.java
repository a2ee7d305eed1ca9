/*
 * Decorates player names with badges on a dedicated server, keeps those decorations current, and
 * adds admin commands under /bakumonbadges. The static config and server fields are shared by
 * every callback and command. config is loaded first and replaced on reload. server is set only
 * from SERVER_STARTED until SERVER_STOPPING, so refreshAllPlayers does nothing outside that
 * window. Players are refreshed at start, on join, every 20 ticks and after reload, each time
 * through refreshPlayer. It also answers "banhammer." permission checks from FTB Ranks values.
 */
package dev.bakumon.badges;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ftb.mods.ftblibrary.fabric.PlayerDisplayNameCallback;
import dev.ftb.mods.ftblibrary.util.PlayerDisplayNameUtil;
import dev.ftb.mods.ftbranks.api.FTBRanksAPI;

import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BakumonBadgesMod implements DedicatedServerModInitializer {
    public static final String MOD_ID = "bakumon-badges";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Callbacks read this field when they run, so the reload command's reassignment applies to the
     * next decoration without registering anything again.
     */
    private static BadgeConfig config;
    private static MinecraftServer server;
    /**
     * Counts end-of-tick calls since the last full refresh and is reset to zero each time it
     * reaches 20.
     */
    private static int refreshTicker;

    @Override
    public void onInitializeServer() {
        config = BadgeConfig.load();
        // Registers the badge pack payload for server-to-client play traffic during
        // initialization, before any join callback can run.
        PayloadTypeRegistry.playS2C().register(BadgePackPayload.ID, BadgePackPayload.CODEC);

        PlayerDisplayNameCallback.EVENT.register((player, current) -> {
            if (player instanceof class_3222 serverPlayer) {
                return BadgeService.decorate(serverPlayer, config);
            }
            // Any other player object keeps the name it was passed, unchanged.
            return current;
        });

        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            server = started;
            refreshAllPlayers();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> server = null);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, joinedServer) -> {
            // Refreshes a joining player at once rather than waiting up to 20 ticks, then syncs
            // the badge pack using the config current at join time.
            refreshPlayer(handler.field_14140);
            BadgePackService.sync(handler.field_14140, config);
        });
        // Refresh every player's badges once every 20 ticks.
        ServerTickEvents.END_SERVER_TICK.register(tickedServer -> {
            // With pre-increment, the 20th call raises the counter to 20, so refreshes run on
            // ticks 20, 40, 60 and so on.
            if (++refreshTicker >= 20) {
                refreshTicker = 0;
                refreshAllPlayers();
            }
        });

        // Grant "banhammer." permissions to players whose FTB rank allows them.
        PermissionCheckEvent.EVENT.register((source, node) -> {
            // DEFAULT leaves the decision to other handlers. This handler only ever answers TRUE,
            // never FALSE.
            if (!node.startsWith("banhammer.")) return TriState.DEFAULT;
            try {
                if (source instanceof class_2168 serverSource
                    && serverSource.method_9228() instanceof class_3222 player
                    && FTBRanksAPI.getPermissionValue(player, node).asBoolean().orElse(false)) {
                    return TriState.TRUE;
                }
            } catch (RuntimeException ignored) {
            }
            return TriState.DEFAULT;
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("bakumonbadges")
                .requires(source -> source.method_9259(4))
                .then(class_2170.method_9247("preview").executes(context -> {
                    class_3222 player = context.getSource().method_9207();
                    player.method_7353(BadgeService.previewBadges(config), false);
                    player.method_7353(class_2561.method_43470("Your chat name: ")
                        .method_10852(BadgeService.decorate(player, config)), false);
                    return 1;
                }))
                .then(class_2170.method_9247("reload").executes(context -> {
                    // Replaces the config and refreshes every online player so the new mappings
                    // show at once. Packs are not resent here; send-pack does that for the calling
                    // player.
                    config = BadgeConfig.load();
                    refreshAllPlayers();
                    context.getSource().method_9226(() ->
                        class_2561.method_43470("Bakumon badge configuration reloaded."), false);
                    return 1;
                }))
                .then(class_2170.method_9247("send-pack").executes(context -> {
                    BadgePackService.sync(context.getSource().method_9207(), config);
                    return 1;
                }))
                .then(class_2170.method_9247("bind-team")
                    .then(class_2170.method_9244("badge", StringArgumentType.word())
                        .executes(context -> BadgeService.bindCurrentTeam(
                            context.getSource(),
                            StringArgumentType.getString(context, "badge"),
                            config
                        ))))
                .then(class_2170.method_9247("set-team-color")
                    .then(class_2170.method_9244("badge", StringArgumentType.word())
                        .then(class_2170.method_9244("hex", StringArgumentType.greedyString())
                            .executes(context -> BadgeService.setTeamColor(
                                context.getSource(),
                                StringArgumentType.getString(context, "badge"),
                                StringArgumentType.getString(context, "hex"),
                                config
                            )))))
                .then(class_2170.method_9247("list").executes(context -> {
                    context.getSource().method_9226(() ->
                        class_2561.method_43470(config.describeMappings()), false);
                    return 1;
                }))
        ));

        LOGGER.info("Bakumon badges loaded. Official team IDs can be bound with /bakumonbadges bind-team <badge-id>.");
    }

    static void refreshAllPlayers() {
        if (server == null) return;
        // Applies refreshPlayer to each player in the server's player list.
        server.method_3760().method_14571().forEach(BakumonBadgesMod::refreshPlayer);
    }

    static void refreshPlayer(class_3222 player) {
        // Recomputes the nametag from the current config on every call, so a reload or team change
        // shows up within 20 ticks.
        PlayerDisplayNameUtil.refreshDisplayName(player);
        player.method_5665(BadgeService.decorateNametag(player, config));
        player.method_5880(true);
    }
}
