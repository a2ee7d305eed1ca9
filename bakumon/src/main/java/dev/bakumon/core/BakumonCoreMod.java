package dev.bakumon.core;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;

import dev.bakumon.core.cosmetics.CosmeticsPayloads;
import dev.bakumon.core.cosmetics.CosmeticsService;
import dev.bakumon.core.cosmetics.SecurePacks;
import dev.bakumon.core.cosmetics.WardrobeService;
import dev.bakumon.core.ui.UiApi;
import dev.bakumon.core.ui.UiDemo;
import dev.ftb.mods.ftblibrary.fabric.PlayerDisplayNameCallback;
import dev.ftb.mods.ftblibrary.util.PlayerDisplayNameUtil;

import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The Bakumon server mod. Commands hang off {@code /bakumon}.
 */
public final class BakumonCoreMod implements DedicatedServerModInitializer {
    /**
     * Permission nodes for {@link me.lucko.fabric.api.permissions.v0.Permissions}. Console always
     * has access. Players only do when a permissions provider answers &mdash; grant with
     * e.g. {@code /lp user <player> permission set bakumon.nick true}.
     */
    static final String PERM_BADGE_MANAGE = "bakumon.badge.manage";
    static final String PERM_NICK = "bakumon.nick";
    static final String PERM_NICK_SELF = "bakumon.nick.self";
    static final String PERM_TAB_MANAGE = "bakumon.tab.manage";
    static final String PERM_GEMS_MANAGE = "bakumon.gems.manage";

    static final int MAX_NICKNAME_LENGTH = 24;

    /**
     * These fields are filled when the server starts and set back to null when it stops. While no
     * server is running, the accessors below return defaults.
     */
    static CoreConfig config;
    static MinecraftServer server;
    static NickState nicknames;
    static GemsState gems;
    static BackpackVisibility backpacks;
    /** Online players whose client reports a screen or overlay open (see ClientStatePayload). */
    static final java.util.Set<UUID> busy = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ticker counts END_SERVER_TICK calls (20 per second).
    // metaDirty means a helper reported a change; that forces an immediate push
    // instead of waiting out the normal cadence.
    static int ticker;
    static boolean metaDirty;
    /** True when emotecraft is present &mdash; gates all the emotecraft-only code. */
    static boolean emotes;
    /** True when the inlined skin module is running (and skinrestorer is absent). */
    static boolean skins;

    @Override
    public void onInitializeServer() {
        // Loaded once at init (load writes a readable file straight back). toggle() saves it
        // again after each change, and it is not cleared on stop.
        config = CoreConfig.load();
        ShutdownWatchdog.register();

        // The built-in skin module stays off when skinrestorer is installed.
        skins = config.skins != null && config.skins.enabled
                && !FabricLoader.getInstance().isModLoaded("skinrestorer");
        if (skins) {
            ServerPlayConnectionEvents.INIT.register(
                    (handler, server) -> SkinService.onInit(handler.field_14140));
            CommandRegistrationCallback.EVENT.register(
                    (dispatcher, registryAccess, environment) -> SkinCommands.register(dispatcher));
        }

        // FTB Library display-name hook: server players get their decorated name.
        PlayerDisplayNameCallback.EVENT.register((player, current) -> player instanceof class_3222 serverPlayer
                ? BadgeService.decorate(serverPlayer, config) : current);

        // The per-world state loads here rather than in onInitializeServer because each loader
        // needs the running server.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Must be set before refreshAllPlayers at the end of this block, which does nothing
            // while server is null.
            BakumonCoreMod.server = server;
            nicknames = NickState.load(server);
            SideHud.load(server);
            gems = GemsState.load(server);
            backpacks = BackpackVisibility.load(server);
            SkinService.start(server, skins);
            CustomBadges.start(server);
            CosmeticsService.load(server);
            WardrobeService.start(server);
            PackService.loadTeamArt(server, config);
            // The remote check runs asynchronously; once it lands, re-offer packs to every
            // connected player on the server thread.
            PackService.refreshRemote(config).thenRun(() -> server.execute(() ->
                    server.method_3760().method_14571()
                            .forEach(player -> PackService.sync(player, config))));
            refreshAllPlayers();
        });
        // Nulling the state makes the accessors fall back to null nickname, empty maps, zero gems
        // and refused spends. It also stops the backpack receiver from acting between stop and the
        // next start.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SideHud.unload();
            SkinService.stop();
            BakumonCoreMod.server = null;
            nicknames = null;
            gems = null;
            WardrobeService.stop();
            backpacks = null;
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            refreshPlayer(handler.field_14140);
            if (nicknames != null) nicknames.suggest(handler.field_14140, true);
            PackService.sync(handler.field_14140, config); // remote packs, if any
            CosmeticsService.onJoin(handler.field_14140);
            CosArmorSaver.onJoin(handler.field_14140);
            SkinService.onJoin(handler.field_14140);
            // backpacks is null outside a running server.
            if (backpacks != null) backpacks.send(handler.field_14140);
            if (emotes) {
                EmoteWheelService.onJoin(handler.field_14140);
                EmoteSync.onJoin(handler.field_14140);
            }
            // Forces BakuTab and MetaService to run on the next tick instead of waiting for their
            // cadence.
            metaDirty = true;
        });
        // Registered once at init, so it can fire when no server state is loaded. Here server is
        // the static field, not a lambda parameter.
        ServerPlayNetworking.registerGlobalReceiver(BackpackPayloads.Toggle.ID,
                (payload, context) -> {
                    if (backpacks != null && server != null) {
                        backpacks.toggle(server, context.player(), payload.hidden());
                    }
                });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Read once up front; every cleanup below is keyed by this UUID.
            UUID uuid = handler.field_14140.method_5667();
            TabService.forget(uuid);
            CosmeticsService.onLeave(uuid);
            SecurePacks.onLeave(uuid);
            busy.remove(uuid);
            if (nicknames != null) nicknames.suggest(handler.field_14140, false);
            metaDirty = true;
            if (emotes) {
                EmoteGuard.onDisconnect(server, handler.field_14140);
                EmoteWheelService.onLeave(uuid);
                EmoteSync.onLeave(uuid);
            }
        });

        // Fabric runs listeners of one phase in registration order, so this tick runs before the
        // cosmetics tick.
        ServerTickEvents.END_SERVER_TICK.register(BakumonCoreMod::tick);
        ServerTickEvents.END_SERVER_TICK.register(CosmeticsService::tick);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Brigadier merges repeated registrations of the same literal, so every group lands
            // under one /bakumon node.
            dispatcher.register(class_2170.method_9247("bakumon").then(CosmeticsService.commands()));
            // Rubies admin commands (see WardrobeService).
            dispatcher.register(class_2170.method_9247("bakumon").then(WardrobeService.rubiesCommands()));
            // Registered at the root, not under /bakumon.
            dispatcher.register(WardrobeService.playerCommand());
            dispatcher.register(class_2170.method_9247("bakumon").then(UiDemo.command()));
            dispatcher.register(class_2170.method_9247("bakumon").then(SideHud.command()));
        });
        // The client's busy flag: a screen or overlay is open.
        ServerPlayNetworking.registerGlobalReceiver(ClientStatePayload.ID, (payload, context) -> {
            if (payload.busy()) busy.add(context.player().method_5667());
            else busy.remove(context.player().method_5667());
        });
        // Cosmetics actions from the client (validated server-side).
        ServerPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.Action.ID,
                (payload, context) -> WardrobeService.onAction(context.player(), payload.json()));

        UiApi.register();
        UiDemo.register();

        // Client mod-version audit.
        ModCheckService.register(() -> config);
        ServerPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.PackRequest.ID,
                (payload, context) -> SecurePacks.onRequest(context.player(), payload));

        // emotes is set only in this branch, and JOIN and DISCONNECT check it on every event.
        if (FabricLoader.getInstance().isModLoaded("emotecraft")) {
            EmoteGuard.register(() -> server);
            EmoteWheelService.start(config.emoteWheel);
            ServerTickEvents.END_SERVER_TICK.register(EmoteWheelService::tick);
            EmoteSync.start();
            ServerTickEvents.END_SERVER_TICK.register(EmoteSync::tick);
            emotes = true;
            CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                    dispatcher.register(class_2170.method_9247("bakumon").then(EmoteGuard.commands())));

            // The default phase runs before this one, so if another mod registered /emote we
            // back off; otherwise we provide it.
            class_2960 emotePhase = BakumonCore.id("emotes");
            // Runs the emote phase after the default phase, so the /emote check below sees
            // commands other mods registered there.
            CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, emotePhase);
            CommandRegistrationCallback.EVENT.register(emotePhase,
                    (dispatcher, registryAccess, environment) -> {
                        if (dispatcher.getRoot().getChild("emote") == null) {
                            dispatcher.register(EmoteGuard.emoteCommand(() -> server));
                        } else {
                            BakumonCore.LOGGER.warn("/emote already exists (another mod); Bakumon's /emote not added.");
                        }
                        // The EmoteGuard commands are also registered at the root, alongside the
                        // copy under /bakumon.
                        dispatcher.register(EmoteGuard.commands());
                    });
        }

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("bakumon")
                        .then(BadgeCommands.badgeCommands())
                        .then(NickCommands.nickCommands())
                        .then(GemsCommands.gemsCommands())
                        .then(tabCommands())
                        .then(packCommands())
                        .then(FxCommands.command())
                        .then(ModCheckService.command())));

        BakumonCore.LOGGER.info("Bakumon Core loaded. Commands live under /bakumon.");
    }

    /**
     * ticker counts ticks. At 20 ticks per second, multiples of 20 are 1 s, 40 is 2 s, 100 is 5 s
     * and 2400 (20 * 120) is 2 min.
     */
    private static void tick(MinecraftServer server) {
        ticker++;
        if (ticker % 20 == 0) { // 1 s
            refreshAllPlayers();
            TabService.tick(server, config);
            if (emotes) EmoteGuard.tick(server);
        }

        // 40 ticks = 2 s.
        if (ticker % 40 == 0) HudService.tick(server, config);

        // 2 min: flush the kept cosmetic armor.
        if (ticker % (20 * 120) == 0) CosArmorSaver.saveAll(server);
        // Runs every tick, separate from the two-minute saveAll.
        CosArmorSaver.tick(server);

        // BakuTab on a change or every second, then MetaService on a change or every 5 s.
        if (metaDirty || ticker % 20 == 0) {
            BakuTabApi.tick(server, config, metaDirty);
        }
        if (metaDirty || ticker % 100 == 0) {
            MetaService.tick(server, config, metaDirty);
            // Cleared only here, so a change reported anywhere since the last clear is seen by
            // both services.
            metaDirty = false;
        }
    }

    // Accessors used by the command and build-handler classes.

    static String nickname(UUID player) {
        // Null both when no server is running and when the player has no nickname.
        return nicknames == null ? null : nicknames.get(player);
    }

    static java.util.Map<UUID, Long> gemsAll() {
        // An immutable empty map while no server is running.
        return gems == null ? java.util.Map.of() : gems.balancesAll();
    }

    /** Lifetime top-up per player. */
    static java.util.Map<UUID, Long> gemsBoughtAll() {
        return gems == null ? java.util.Map.of() : gems.boughtAll();
    }

    static long gems(UUID player) {
        // Zero while no server is running.
        return gems == null ? 0 : gems.get(player);
    }

    // synchronized so concurrent spends can't both pass the balance check.
    static synchronized boolean spendGems(UUID player, long amount, String reason) {
        // Negative amounts are refused. Zero passes and logs a zero spend. The check and the
        // subtraction share the class lock with giveGems.
        if (gems == null || amount < 0 || gems.get(player) < amount) return false;
        long before = gems.get(player);
        long after = gems.add(player, -amount);
        BakumonCore.LOGGER.info("[BakuGems] spend {} for {} ({} -> {}): {}", amount, player, before, after, reason);
        BakuGemsApi.fire("spend", player, profileName(player), amount, after, "api", java.util.Objects.requireNonNullElse(reason, ""));
        metaDirty = true;
        return true;
    }

    // synchronized for the same reason as spendGems.
    static synchronized long giveGems(UUID player, long amount, String reason) {
        // Nothing is given for zero or negative amounts; the current balance is returned, which is
        // 0 with no server.
        if (gems == null || amount <= 0) return gems(player);
        long before = gems.get(player);
        long after = gems.add(player, amount);
        BakumonCore.LOGGER.info("[BakuGems] give {} for {} ({} -> {}): {}", amount, player, before, after, reason);
        BakuGemsApi.fire("give", player, profileName(player), amount, after, "api", java.util.Objects.requireNonNullElse(reason, ""));
        metaDirty = true;
        return after;
    }

    /** The player's name, online or from the user cache; the UUID when neither knows it. */
    private static String profileName(UUID player) {
        class_3222 online = server.method_3760().method_14602(player);
        if (online != null) return online.method_7334().getName();
        return server.method_3793().method_14512(player).map(GameProfile::getName).orElse(player.toString());
    }

    /**
     * @return the decorated tab-list name, or {@code null} when the tab feature is off
     */
    public static class_2561 listName(class_3222 player) {
        // Also null before the config is loaded.
        return config != null && config.tab.enabled ? BadgeService.decorate(player, config) : null;
    }

    /**
     * Refreshes every online player's display name. See {@link PlayerDisplayNameUtil}.
     */
    static void refreshAllPlayers() {
        if (server == null) return;
        server.method_3760().method_14571().forEach(BakumonCoreMod::refreshPlayer);
    }

    static void refreshPlayer(class_3222 player) {
        PlayerDisplayNameUtil.refreshDisplayName(player);
    }

    // ---------------------------------------------------------------- helpers

    /** Console always; players only when the permission provider grants the node. */
    static boolean allowed(class_2168 source, String node) {
        // 4 is the fallback permission level passed to the permissions check.
        return console(source, 4) || Permissions.check(source, node, 4);
    }

    /**
     * True for sources without an entity, or non-player sources with the given permission level.
     */
    public static boolean console(class_2168 source, int level) {
        if (source.method_9228() == null) return true; // no entity: console or command block
        return source.method_44023() == null && source.method_9259(level);
    }

    // --------------------------------------------------------------- command

    private static LiteralArgumentBuilder<class_2168> tabCommands() {
        return class_2170.method_9247("tab")
                .requires(source -> allowed(source, PERM_TAB_MANAGE))
                .then(class_2170.method_9247("status").executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("Tab indicators: TPS "
                            + onOff(config.tab.showTps) + ", MSPT " + onOff(config.tab.showMspt)
                            + ", RAM " + onOff(config.tab.showRam) + "."), false);
                    return 1;
                }))
                .then(class_2170.method_9247("toggle")
                        .then(class_2170.method_9247("tps").executes(c -> toggle(c, "TPS")))
                        .then(class_2170.method_9247("mspt").executes(c -> toggle(c, "MSPT")))
                        .then(class_2170.method_9247("ram").executes(c -> toggle(c, "RAM"))));
    }

    private static int toggle(CommandContext<class_2168> context, String indicator) {
        // Any indicator other than TPS or MSPT toggles RAM; the only callers pass the three
        // literals above. Each assignment yields the new value.
        boolean now = switch (indicator) {
            case "TPS" -> config.tab.showTps = !config.tab.showTps;
            case "MSPT" -> config.tab.showMspt = !config.tab.showMspt;
            default -> config.tab.showRam = !config.tab.showRam;
        };
        // Saved at once so the toggle survives a restart.
        config.save();
        context.getSource().method_9226(
                () -> class_2561.method_43470(indicator + " in the tab list is now " + onOff(now) + "."), true);
        return 1;
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    private static LiteralArgumentBuilder<class_2168> packCommands() {
        return class_2170.method_9247("pack")
                .requires(source -> allowed(source, PERM_BADGE_MANAGE))
                .then(class_2170.method_9247("refresh")
                        .executes(c -> refreshPacks(c, false))
                        .then(class_2170.method_9247("now").executes(c -> refreshPacks(c, true))))
                .then(class_2170.method_9247("send").executes(context -> {
                    PackService.sync(context.getSource().method_9207(), config);
                    return 1;
                }));
    }

    private static int refreshPacks(CommandContext<class_2168> context, boolean pushNow) {
        context.getSource().method_9226(
                () -> class_2561.method_43470("Re-checking remote resource packs..."), false);
        // Capture the server now: the report runs once the async check completes.
        MinecraftServer current = context.getSource().method_9211();
        // Runs synchronously, before the remote check starts.
        PackService.loadTeamArt(current, config); // re-read the icons as well
        // Pushes the reloaded art on the next tick.
        metaDirty = true;
        PackService.refreshRemote(config).thenRun(() -> current.execute(() -> {
                    // Only push now on request: sending re-opens a loading screen for everyone.
                    if (pushNow) {
                        current.method_3760().method_14571()
                                .forEach(player -> PackService.sync(player, config));
                    }
                    context.getSource().method_9226(
                            () -> class_2561.method_43470("Remote packs: " + PackService.describeRemote()
                                    + ". " + (pushNow ? "Sent to online players now."
                                    : "Players get it when they next join (use '/bakumon pack refresh now'"
                                            + " to push it to everyone online, which shows them a loading screen).")),
                            true);
                }));
        return 1;
    }
}
