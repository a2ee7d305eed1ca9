// Stand-in for Fabric API's ClientLoginNetworking: answers login queries on a channel.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class ClientLoginNetworking {
    private static final Map<class_2960, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** The answer to a login query, or null (not understood) when no receiver is registered. */
    public static CompletableFuture<class_2540> answer(class_310 client, class_2960 channel, class_2540 query) {
        LoginQueryRequestHandler handler = RECEIVERS.get(channel);
        // Unlike Fabric API, the receiver gets null for its login network handler here, and
        // listenerAdder drops what it is given.
        return handler == null ? CompletableFuture.completedFuture(null) : handler.receive(client, null, query, future -> { });
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        CompletableFuture<class_2540> receive(class_310 client, class_635 handler, class_2540 buf,
                Consumer<CompletableFuture<?>> listenerAdder);
    }
}
