// Stand-in for Fabric API's ServerPlayNetworking: payloads cross as bytes through their registered codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** With -Dstubs.trace=true (the starts' --trace) every payload that crosses is logged. */
    public static final boolean TRACE = Boolean.getBoolean("stubs.trace");
    public static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("payloads");

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), handler) == null;
    }

    /** The channels the server receives, as told to each joining client. */
    public static Set<class_2960> channels() {
        return RECEIVERS.keySet();
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return player.field_13987 != null && player.field_13987.connection().remoteChannels.contains(id.id());
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.field_13987.connection().send("payload", PayloadTypeRegistry.playS2C().encode(payload));
        if (TRACE) LOGGER.info("to {}: {}", player.method_7334().getName(), payload);
    }

    /** Decodes a payload frame from the player's client and hands it to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, byte[] data) {
        PayloadTypeRegistry.Frame frame = PayloadTypeRegistry.playC2S().decode(data);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(frame.id());
        class_8710 payload = frame.payload();
        if (TRACE) LOGGER.info("from {}: {}", player.method_7334().getName(), payload == null ? frame.id() : payload);
        if (handler == null || payload == null) return;
        MinecraftServer server = player.method_5682();
        handler.receive(payload, new Context() {
            @Override
            public class_3222 player() {
                return player;
            }

            @Override
            public MinecraftServer server() {
                return server;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's Context carries only the player and the server. Fabric API's Context also offers
     * responseSender().
     */
    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }
}
