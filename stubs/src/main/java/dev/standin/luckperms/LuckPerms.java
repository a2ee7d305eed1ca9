// Stand-in for LuckPerms on the server: the command "lp user <uuid|name> permission set <node> true|false" and
// "lp user <uuid|name> permission unset <node>" keep each player's nodes in luckperms/users.json
// ({"<uuid>": {"<node>": true|false}}), and a permission check for a node the player holds is answered
// from there before any other permission source is asked.
package dev.standin.luckperms;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class LuckPerms implements DedicatedServerModInitializer {
    private static final class_2960 FIRST = class_2960.method_60655("luckperms", "first");
    private Path file;
    private JsonObject users;

    @Override
    public void onInitializeServer() {
        // User data lives in this one JSON file, read once at start, unlike LuckPerms, which keeps
        // it in its configured storage backend.
        file = FabricLoader.getInstance().getGameDir().resolve("luckperms/users.json");
        try {
            users = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PermissionCheckEvent.EVENT.addPhaseOrdering(FIRST, Event.DEFAULT_PHASE);
        PermissionCheckEvent.EVENT.register(FIRST, (source, node) -> {
            if (source instanceof class_2168 s && s.method_9228() instanceof class_3222 player
                    && users.get(player.method_5667().toString()) instanceof JsonObject nodes && nodes.has(node)) {
                return nodes.get(node).getAsBoolean() ? TriState.TRUE : TriState.FALSE;
            }
            return TriState.DEFAULT;
        });
        // The command takes no context arguments after the value, which LuckPerms' permission set
        // accepts.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("lp").requires(source -> source.method_9259(4))
                        .then(class_2170.method_9247("user").then(class_2170.method_9244("user", StringArgumentType.word())
                                .then(class_2170.method_9247("permission")
                                        .then(class_2170.method_9247("set").then(class_2170.method_9244("node", StringArgumentType.word())
                                                .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                                        .executes(c -> change(c, BoolArgumentType.getBool(c, "value"))))))
                                        .then(class_2170.method_9247("unset").then(class_2170.method_9244("node", StringArgumentType.word())
                                                .executes(c -> change(c, null)))))))));
    }

    /**
     * Sets the node to {@code value} for the user (a name the user cache knows, or a UUID), or unsets it when
     * null, and saves the file.
     */
    private int change(CommandContext<class_2168> c, Boolean value) {
        String node = StringArgumentType.getString(c, "node");
        String given = StringArgumentType.getString(c, "user");
        // A name the user cache doesn't know that isn't a UUID either makes UUID.fromString throw
        // here, where LuckPerms answers with a message that the user couldn't be found.
        String user = c.getSource().method_9211().method_3793().method_14515(given)
                .map(profile -> profile.getId().toString()).orElseGet(() -> UUID.fromString(given).toString());
        JsonObject nodes = users.get(user) instanceof JsonObject held ? held : new JsonObject();
        if (value == null) nodes.remove(node);
        else nodes.addProperty(node, value);
        if (nodes.size() == 0) users.remove(user);
        else users.add(user, nodes);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(users));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        c.getSource().method_9226(() -> class_2561.method_43470(value == null ? "Unset " + node + " for " + user + "."
                : "Set " + node + " to " + value + " for " + user + "."), false);
        return 1;
    }
}
