// Stand-in for Minecraft's client Main: loads the mods on the class path (preLaunch, main, client entry
// points), connects to a server over loopback as a named player, ticks 20 times a second, and reads
// standard input. A line starting with '#' is a host verb (see the README; stand-in mods add their own, such as
// #emote); "/..." runs a command (the client's own commands first, as Fabric does); anything else is chat.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_124;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class Main {
    /** The host verbs that stand-in mods add, by name: each gets the rest of the line. */
    public static final Map<String, Consumer<String>> VERBS = new ConcurrentHashMap<>();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (net.fabricmc.loader.impl.launch.knot.KnotClassLoader.relaunch(Main.class, args)) return;
        String name = "Player";
        String address = "127.0.0.1:25565";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) name = args[i + 1];
            if (args[i].equals("--server")) address = args[i + 1];
        }
        Path runDir = Path.of("").toAbsolutePath();
        FabricLoader loader = FabricLoader.load(EnvType.CLIENT, runDir);
        loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        class_310 client = new class_310(runDir);
        // The session is always an offline one built from the name alone, whereas Minecraft's
        // client takes the account's id and access token from its launch arguments.
        client.field_1726 = net.minecraft.class_320.offline(name);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(new class_442());

        Queue<String> input = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // standard input closed
            }
            input.add("#quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        int colon = address.lastIndexOf(':');
        // The host is everything before the last colon and the port everything after it, so an
        // address with no port throws here, unlike Minecraft, which falls back to port 25565.
        class_2535 connection = new class_2535(new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        connection.sendChannels(ClientPlayNetworking.channels());
        connection.send("hello", name);
        class_634 handler = null;

        long next = System.nanoTime();
        while (true) {
            if (handler == null) {
                for (class_2535.Frame frame : connection.receive()) {
                    if (frame.kind().equals("joined")) {
                        class_2540 buf = new class_2540(frame.data());
                        GameProfile profile = new GameProfile(UUID.fromString(buf.method_19772()), buf.method_19772());
                        handler = join(client, connection, profile);
                        System.out.println("Joined " + address + " as " + profile.getName());
                    } else if (handler == null && frame.kind().equals("channels")) {
                        connection.readChannels(frame.data());
                    } else if (frame.kind().equals("query")) {
                        answer(client, connection, new class_2540(frame.data()).method_19772());
                    } else if (frame.kind().equals("disconnect")) {
                        System.out.println("Disconnected: " + new class_2540(frame.data()).method_19772());
                        System.exit(0);
                    } else if (handler != null) {
                        handler.handle(frame);
                    }
                }
            }
            for (String line; (line = input.poll()) != null; ) {
                if (!command(client, line.trim())) {
                    quit(client, connection, handler);
                    return;
                }
            }
            if (handler != null && !connection.method_10758()) {
                System.out.println("Connection lost");
                quit(client, connection, handler);
                return;
            }
            client.tick();
            // Each pass draws a single frame with a partial tick of 0 and then sleeps out the rest
            // of the 50 ms tick, whereas Minecraft draws frames between ticks as fast as its frame
            // limit allows, with the partial tick running from 0 toward 1.
            client.render(0f);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    private static class_634 join(class_310 client, class_2535 connection, GameProfile profile) {
        class_634 handler = new class_634(client, connection, profile);
        client.setNetworkHandler(handler);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, client);
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687, profile, handler);
        client.field_1687.addEntity(client.field_1724);
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), new net.minecraft.class_7157() {
        });
        client.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
        return handler;
    }

    /** Answers a login query once its registered receiver's future completes; no answer is "not understood". */
    private static void answer(class_310 client, class_2535 connection, String channel) {
        ClientLoginNetworking.answer(client, class_2960.method_60654(channel), new class_2540()).whenComplete((answer, error) -> {
            class_2540 buf = new class_2540().method_10814(channel);
            buf.writeBoolean(answer != null);
            if (answer != null) buf.writeBytes(answer);
            connection.send("answer", buf.remainingBytes());
        });
    }

    private static void quit(class_310 client, class_2535 connection, class_634 handler) {
        if (handler != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        connection.close();
        System.exit(0);
    }

    /** Runs one line of input; false to quit. */
    private static boolean command(class_310 client, String line) {
        if (line.isEmpty()) return true;
        if (!line.startsWith("#")) {
            if (client.method_1562() == null) {
                System.out.println("Not connected yet");
            } else if (line.startsWith("/")) {
                if (!clientCommand(client, line.substring(1))) client.method_1562().method_45730(line.substring(1));
            } else {
                client.method_1562().method_45729(line);
            }
            return true;
        }
        String[] verb = line.substring(1).split(" ", 2);
        String rest = verb.length > 1 ? verb[1] : "";
        switch (verb[0]) {
            case "quit" -> {
                return false;
            }
            case "screen" -> print(client.field_1755 == null ? "no screen" : client.field_1755.getClass().getName(), client.lastScreen);
            case "hud" -> print("HUD", client.lastHud);
            case "click" -> {
                String[] at = rest.split(" ");
                client.mouseX = Double.parseDouble(at[0]);
                client.mouseY = Double.parseDouble(at[1]);
                int button = at.length > 2 ? Integer.parseInt(at[2]) : 0;
                if (client.field_1755 != null) {
                    client.field_1755.method_25402(client.mouseX, client.mouseY, button);
                    if (client.field_1755 != null) client.field_1755.method_25406(client.mouseX, client.mouseY, button);
                }
            }
            case "key" -> {
                int code = class_3675.code(rest);
                class_3675.press(code, true);
                if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
                class_3675.press(code, false);
            }
            case "hold" -> class_3675.press(class_3675.code(rest), true);
            case "release" -> class_3675.press(class_3675.code(rest), false);
            case "type" -> {
                if (client.field_1755 != null) rest.chars().forEach(c -> client.field_1755.method_25400((char) c, 0));
            }
            case "tick" -> {
                int n = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < n; i++) {
                    client.tick();
                    client.render(0f);
                }
            }
            default -> {
                if (VERBS.containsKey(verb[0])) VERBS.get(verb[0]).accept(rest);
                else System.out.println("Unknown verb #" + verb[0] + " (#screen #hud #click x y [button] #key name|code #hold #release #type text #tick [n] #quit " + VERBS.keySet() + ")");
            }
        }
        return true;
    }

    /** Runs a command through the client's own commands; false when it isn't one of them. */
    private static boolean clientCommand(class_310 client, String command) {
        var dispatcher = ClientCommandManager.getActiveDispatcher();
        if (dispatcher.getRoot().getChild(command.split(" ")[0]) == null) return false;
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.showMessage(message, false);
            }

            @Override
            public void sendError(class_2561 message) {
                client.showMessage(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061), false);
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only syntax errors are caught here, and they are shown with the exception's full
            // message; any other exception thrown by a command propagates out of main, whereas
            // Fabric's own client command handling also catches runtime exceptions and reports
            // them as an error message.
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
        return true;
    }

    private static void print(String title, class_332 frame) {
        System.out.println("== " + title);
        if (frame == null) return;
        for (class_332.Drawn d : frame.drawn) {
            if (d.kind().equals("text") || d.kind().equals("item") || d.kind().equals("texture")) {
                System.out.println("  " + d.kind() + " @" + d.x() + "," + d.y() + " " + d.w() + "x" + d.h() + ": " + d.text());
            }
        }
    }
}
