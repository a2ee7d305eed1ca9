// Stand-in for Fabric API's ClientCommandManager: the client-side command dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class ClientCommandManager {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** The dispatcher the client start runs typed commands through before sending them to the server. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return DISPATCHER;
    }
}
