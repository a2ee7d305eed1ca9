// Stand-in for Minecraft's MinecraftServer: a dedicated server with one world, ticking 20 times a second.
// It listens on 127.0.0.1 at server-port from server.properties, reads console commands from standard
// input, and saves every PersistentState under <level-name>/data/ on stop.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements class_2165, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Path runDir;
    private final Properties properties = new Properties();
    private final Path worldDir;
    private final class_3324 playerManager = new class_3324(this);
    private final class_2995 scoreboard = new class_2995();
    private final class_3312 userCache;
    private final class_2170 commandManager = new class_2170();
    private final class_3218 overworld;
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private final Queue<Socket> accepted = new ConcurrentLinkedQueue<>();
    private final List<class_2535> pending = new ArrayList<>();
    private final Map<class_2535, String> pendingNames = new HashMap<>();
    private final Map<class_2535, Integer> unanswered = new HashMap<>();
    private final long[] tickNanos = new long[100];
    private Thread thread;
    private volatile boolean running = true;
    private int ticks;

    public MinecraftServer(Path runDir) throws IOException {
        this.runDir = runDir.toAbsolutePath();
        Path props = this.runDir.resolve("server.properties");
        if (Files.exists(props)) {
            try (Reader in = Files.newBufferedReader(props)) {
                properties.load(in);
            }
        }
        worldDir = this.runDir.resolve(properties.getProperty("level-name", "world"));
        Files.createDirectories(worldDir);
        userCache = new class_3312(this.runDir.resolve("usercache.json"));
        overworld = new class_3218(this, worldDir.resolve("data"));
        Path opsFile = this.runDir.resolve("ops.json");
        if (Files.exists(opsFile)) {
            for (JsonElement op : JsonParser.parseString(Files.readString(opsFile)).getAsJsonArray()) {
                ops.put(UUID.fromString(op.getAsJsonObject().get("uuid").getAsString()), op.getAsJsonObject().get("level").getAsInt());
            }
        }
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return overworld;
    }

    /** getTicks */
    public int method_3780() {
        return ticks;
    }

    /** getScoreboard */
    public class_2995 method_3845() {
        return scoreboard;
    }

    /** getUserCache */
    public class_3312 method_3793() {
        return userCache;
    }

    /** getSavePath */
    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.relativePath()).normalize();
    }

    /** getRunDirectory */
    public Path method_3831() {
        return runDir;
    }

    /** getAverageTickTime, in milliseconds */
    public float method_54832() {
        long sum = 0;
        for (long n : tickNanos) sum += n;
        return sum / (float) tickNanos.length / 1_000_000f;
    }

    /** getCurrentPlayerCount */
    public int method_3788() {
        return playerManager.method_14571().size();
    }

    /** getCommandSource: the console */
    public class_2168 method_3739() {
        return new class_2168(this, null, this, 4, "Server", false);
    }

    /** A player's command source, at the level ops.json gives the player. */
    public class_2168 commandSource(class_3222 player) {
        return new class_2168(player, player, this, ops.getOrDefault(player.method_5667(), 0), player.method_7334().getName(), false);
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getRegistryManager */
    public net.minecraft.class_5455 method_30611() {
        return net.minecraft.class_5455.field_40585;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Console output. */
    @Override
    public void method_43496(class_2561 message) {
        LOGGER.info(message.getString());
    }

    public void log(String line) {
        LOGGER.info(line);
    }

    /** Registers the commands, starts listening and ticks until stopped. */
    public void run() throws IOException {
        thread = Thread.currentThread();
        thread.setName("Server thread");
        commandManager.method_9235().register(LiteralArgumentBuilder.<class_2168>literal("stop")
                .requires(source -> source.method_9259(4)).executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
                    running = false;
                    return 1;
                }));
        commandManager.method_9235().register(class_2170.method_9247("op").requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("targets", net.minecraft.class_2191.method_9329()).executes(context -> {
                    for (GameProfile profile : net.minecraft.class_2191.method_9330(context, "targets")) {
                        // Every new op gets level 4 here, whereas Minecraft takes the level from
                        // op-permission-level in server.properties and refuses a player who is
                        // already an op.
                        ops.put(profile.getId(), 4);
                        context.getSource().method_9226(() -> class_2561.method_43470("Made " + profile.getName() + " a server operator"), true);
                    }
                    saveOps();
                    return 1;
                })));
        commandManager.method_9235().register(class_2170.method_9247("team").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("list").then(class_2170.method_9244("team", StringArgumentType.word()).executes(context -> {
                    String name = StringArgumentType.getString(context, "team");
                    net.minecraft.class_268 team = scoreboard.method_1153(name);
                    if (team == null) {
                        context.getSource().method_9213(class_2561.method_43470("Unknown team '" + name + "'"));
                        return 0;
                    }
                    context.getSource().method_9226(() -> class_2561.method_43470(team.members.isEmpty() ? "There are no members on team [" + name + "]"
                            : "Team [" + name + "] has " + team.members.size() + " member(s): " + String.join(", ", team.members)), false);
                    return team.members.size();
                }))));
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.method_9235(), new net.minecraft.class_7157() {
        }, class_2170.class_5364.field_25421);

        int port = Integer.parseInt(properties.getProperty("server-port", "25565"));
        // Binds the loopback address only, and server-ip is never read; Minecraft binds server-ip,
        // or every interface when that property is blank.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("Server connections", () -> {
            while (true) accepted.add(socket.accept());
        });
        daemon("Server console handler", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) console.add(line);
        });
        LOGGER.info("Starting Minecraft server on 127.0.0.1:{}", port);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        LOGGER.info("Done! For help, type \"help\"");

        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            tick();
            tickNanos[ticks % tickNanos.length] = System.nanoTime() - start;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    running = false;
                }
            } else {
                next = System.nanoTime();
            }
        }
        socket.close();
        shutdown();
    }

    private void tick() {
        for (String line; (line = console.poll()) != null; ) {
            if (!line.isBlank()) commandManager.method_44252(method_3739(), line.trim());
        }
        for (Socket s; (s = accepted.poll()) != null; ) {
            try {
                pending.add(new class_2535(s));
            } catch (IOException e) {
                LOGGER.warn("Connection failed: {}", e.toString());
            }
        }
        login();
        for (class_3222 player : playerManager.method_14571()) {
            player.field_13987.tick();
            if (!player.field_13987.connection().method_10758()) leave(player);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        overworld.tick();
        ticks++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * A new connection sends its receive channels, then "hello" with the player name. It is then sent the login
     * queries of login-queries in server.properties, as the edge in front of the game server sends them, and joins
     * once every one is answered.
     */
    private void login() {
        for (Iterator<class_2535> it = pending.iterator(); it.hasNext(); ) {
            class_2535 connection = it.next();
            for (class_2535.Frame frame : connection.receive()) {
                if (frame.kind().equals("channels")) connection.readChannels(frame.data());
                if (frame.kind().equals("hello")) {
                    pendingNames.put(connection, new class_2540(frame.data()).method_19772());
                    List<String> queries = Arrays.stream(properties.getProperty("login-queries", "").split(","))
                            .map(String::trim).filter(q -> !q.isEmpty()).toList();
                    queries.forEach(channel -> connection.send("query", channel));
                    unanswered.put(connection, queries.size());
                }
                if (frame.kind().equals("answer")) {
                    // The edge reads the session answer as a boolean and the others (the device token) as a string.
                    class_2540 answer = new class_2540(frame.data());
                    String channel = answer.method_19772();
                    LOGGER.info("Login query {} from {}: {}", channel, pendingNames.get(connection), !answer.readBoolean() ? "not understood"
                            : channel.equals("bakumon:session") ? String.valueOf(answer.readBoolean()) : answer.method_19772());
                    unanswered.merge(connection, -1, Integer::sum);
                }
            }
            String name = pendingNames.get(connection);
            boolean ready = name != null && unanswered.get(connection) == 0;
            // A connection that never sends hello, or never answers every query, stays pending
            // with no time limit, unlike Minecraft, which drops a login that takes too long.
            if (ready || !connection.method_10758()) {
                it.remove();
                pendingNames.remove(connection);
                unanswered.remove(connection);
                if (ready) join(connection, name);
            }
        }
    }

    private void join(class_2535 connection, String name) {
        // Every player gets the offline-mode UUID derived from the name, and no one is
        // authenticated whatever online-mode says, unlike Minecraft, which by default verifies the
        // account online before letting it in.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // A second login under a name that is already playing is refused and the first player
        // stays on, whereas Minecraft disconnects the player already on with this message and lets
        // the new login in.
        if (playerManager.method_14602(profile.getId()) != null) {
            connection.send("disconnect", "You logged in from another location");
            connection.close();
            return;
        }
        userCache.method_14508(profile);
        userCache.method_14518();
        class_3222 player = new class_3222(this, overworld, profile);
        class_3244 handler = new class_3244(this, connection, player);
        connection.sendChannels(ServerPlayNetworking.channels());
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(handler, this);
        overworld.addEntity(player);
        playerManager.add(player);
        LOGGER.info("{} joined the game", name);
        connection.send("joined", profile.getId().toString(), name);
        handler.method_14364(class_2703.method_43886(playerManager.method_14571()));
        playerManager.method_14571().stream().filter(p -> p != player).forEach(p -> p.field_13987.method_14364(
                class_2703.method_43886(List.of(player))));
        playerManager.method_14571().stream().filter(p -> p != player).forEach(p -> p.method_7353(
                class_2561.method_43470(name + " joined the game").method_27692(class_124.field_1054), false));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(player, payload), this);
    }

    private void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        player.method_14231();
        playerManager.remove(player);
        overworld.removeEntity(player);
        player.field_13987.connection().close();
        playerManager.method_14571().forEach(p -> p.field_13987.connection().send("left", player.method_5667().toString()));
        playerManager.method_43514(class_2561.method_43470(player.method_7334().getName() + " left the game")
                .method_27692(class_124.field_1054), false);
    }

    private void shutdown() {
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 player : playerManager.method_14571()) {
            player.field_13987.method_14367(class_2561.method_43470("Server closed"));
            leave(player);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        LOGGER.info("Saving worlds");
        overworld.method_17983().method_125();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    private void saveOps() {
        StringBuilder json = new StringBuilder("[");
        ops.forEach((id, level) -> {
            if (json.length() > 1) json.append(',');
            // Writes only uuid and level for each op, while Minecraft's ops.json also holds name
            // and bypassesPlayerLimit; the constructor likewise reads just those two fields.
            json.append("{\"uuid\":\"").append(id).append("\",\"level\":").append(level).append('}');
        });
        try {
            Files.writeString(runDir.resolve("ops.json"), json.append(']').toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void daemon(String name, IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the socket or the console closed
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private interface IoTask {
        void run() throws IOException;
    }
}
