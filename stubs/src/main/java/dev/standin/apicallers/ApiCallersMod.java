// Stand-in for the other server mods that call the core's public APIs (dev.bakumon.core.Baku*Api), reached by
// reflection since the stand-ins are built before the core. It listens to every gem change and logs it, logs
// BakuFxApi.busy for each player as they join, and its console commands make one call each and print what comes back:
//   api gems give|spend <player> <amount>  BakuGemsApi.give / spend
//   api tab <player> <queued>              BakuTabApi.setStreaming (on) and setQueued
//   api badge <player> <id> <label>        BakuProfileApi.ensureCustomBadge, then giveCustomBadge
// (these three take a player online or in the user cache; the next four the online player, or null when there's none)
//   api fx <player> <json>                 BakuFxApi.send
//   api busy <player>                      BakuFxApi.busy
//   api badges <player>                    BakuProfileApi.badges
//   api battle <player> <locked>           BakuBattleApi.lock
//   api skin <name>                        BakuSkinsApi.mojang, logged when the look-up ends
package dev.standin.apicallers;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApiCallersMod implements DedicatedServerModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("api-callers");

    @Override
    public void onInitializeServer() {
        // Without the core (e.g. the older badges mod started alone) there is no API to call.
        if (!FabricLoader.getInstance().isModLoaded("bakumon-core")) return;
        Consumer<Map<String, Object>> listener = change -> LOGGER.info("BakuGemsApi change: {}", new TreeMap<>(change));
        call("BakuGemsApi", "listen", listener);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(class_2170.method_9247("api")
                .then(class_2170.method_9247("gems").then(gems("give")).then(gems("spend")))
                .then(class_2170.method_9247("tab").then(player(class_2191.method_9329())
                        .then(class_2170.method_9244("queued", IntegerArgumentType.integer()).executes(c -> {
                            call("BakuTabApi", "setStreaming", uuid(c), true);
                            call("BakuTabApi", "setQueued", IntegerArgumentType.getInteger(c, "queued"));
                            return reply(c, "BakuTabApi: streaming on, " + IntegerArgumentType.getInteger(c, "queued") + " queued");
                        }))))
                .then(class_2170.method_9247("badge").then(player(class_2191.method_9329())
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                        .then(class_2170.method_9244("label", StringArgumentType.greedyString()).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            Object ensured = call("BakuProfileApi", "ensureCustomBadge", id, StringArgumentType.getString(c, "label"));
                            return reply(c, "BakuProfileApi.ensureCustomBadge: " + ensured
                                    + ", giveCustomBadge: " + call("BakuProfileApi", "giveCustomBadge", uuid(c), id));
                        })))))
                .then(class_2170.method_9247("fx").then(player(StringArgumentType.word())
                        .then(class_2170.method_9244("json", StringArgumentType.greedyString()).executes(c ->
                                reply(c, "BakuFxApi.send: " + call("BakuFxApi", "send", online(c), StringArgumentType.getString(c, "json")))))))
                .then(class_2170.method_9247("busy").then(player(StringArgumentType.word()).executes(c -> reply(c, busy(StringArgumentType.getString(c, "player"), online(c))))))
                .then(class_2170.method_9247("badges").then(player(StringArgumentType.word())
                        .executes(c -> reply(c, "BakuProfileApi.badges: " + call("BakuProfileApi", "badges", online(c))))))
                .then(class_2170.method_9247("battle").then(player(StringArgumentType.word())
                        .then(class_2170.method_9244("locked", BoolArgumentType.bool()).executes(c -> {
                            call("BakuBattleApi", "lock", online(c), BoolArgumentType.getBool(c, "locked"));
                            return reply(c, "BakuBattleApi.lock called");
                        }))))
                .then(class_2170.method_9247("skin").then(class_2170.method_9244("name", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "name");
                    ((CompletableFuture<?>) call("BakuSkinsApi", "mojang", name)).whenComplete((skin, error) ->
                            LOGGER.info("BakuSkinsApi.mojang {}: {}", name, error != null ? error : Arrays.toString((String[]) skin)));
                    return 1;
                })))));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> LOGGER.info("{} (joined)", busy(handler.field_14140.method_7334().getName(), handler.field_14140)));
    }

    /** api gems give|spend: BakuGemsApi's method of that name. */
    private static LiteralArgumentBuilder<class_2168> gems(String method) {
        return class_2170.method_9247(method).then(player(class_2191.method_9329()).then(class_2170.method_9244("amount", LongArgumentType.longArg())
                .executes(c -> reply(c, "BakuGemsApi." + method + ": "
                        + call("BakuGemsApi", method, uuid(c), LongArgumentType.getLong(c, "amount"), "api-callers")))));
    }

    private static <T> RequiredArgumentBuilder<class_2168, T> player(ArgumentType<T> type) {
        return class_2170.method_9244("player", type);
    }

    /** The player named, online or in the user cache, for the APIs that take a UUID. */
    private static UUID uuid(CommandContext<class_2168> context) throws CommandSyntaxException {
        return class_2191.method_9330(context, "player").iterator().next().getId();
    }

    /** The online player named, or null, for the APIs that take a player. */
    private static class_3222 online(CommandContext<class_2168> context) {
        return context.getSource().method_9211().method_3760().method_14566(StringArgumentType.getString(context, "player"));
    }

    private static String busy(String name, class_3222 player) {
        return name + " busy: " + call("BakuFxApi", "busy", player);
    }

    private static int reply(CommandContext<class_2168> context, String answer) {
        context.getSource().method_9226(() -> class_2561.method_43470(answer), false);
        return 1;
    }

    /** Calls the static method of that name in the core's API class. */
    private static Object call(String api, String name, Object... args) {
        try {
            for (Method method : Class.forName("dev.bakumon.core." + api).getMethods()) {
                if (method.getName().equals(name)) return method.invoke(null, args);
            }
            throw new NoSuchMethodException(api + "." + name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(api + "." + name + " isn't there to call", e);
        }
    }
}
