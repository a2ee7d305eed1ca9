// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, with what permission level.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    /** REQUIRES_PLAYER_EXCEPTION */
    public static final SimpleCommandExceptionType field_9824 =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));

    private final class_2165 output;
    private final class_1297 entity;
    private final MinecraftServer server;
    private final int level;
    private final String name;
    private final boolean silent;

    public class_2168(class_2165 output, class_1297 entity, MinecraftServer server, int level, String name, boolean silent) {
        this.output = output;
        this.entity = entity;
        this.server = server;
        this.level = level;
        this.name = name;
        this.silent = silent;
    }

    /** withSilent */
    public class_2168 method_9217() {
        return new class_2168(output, entity, server, level, name, true);
    }

    /** getName */
    public String method_9214() {
        return name;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getEntity */
    public class_1297 method_9228() {
        return entity;
    }

    /** getPlayer: null when not a player */
    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw field_9824.create();
    }

    /** hasPermissionLevel */
    public boolean method_9259(int wanted) {
        return level >= wanted;
    }

    /** sendFeedback: to this source, and to the server log when it is a change others should see */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        class_2561 text = feedback.get();
        // This sends to the output whenever the source is not silent; the game also asks the
        // output whether it wants feedback.
        if (!silent) output.method_43496(text);
        // In this stub the broadcast only reaches the server log, while the game also sends it to
        // the other online operators.
        if (broadcastToOps && output != server) server.log("[" + name + ": " + text.getString() + "]");
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        if (!silent) output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
