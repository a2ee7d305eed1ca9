// Stand-in for Fabric API's ClientPlayNetworking: payloads cross as bytes through their registered codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), handler) == null;
    }

    /** The channels the client receives, as told to the server on connecting. */
    public static Set<class_2960> channels() {
        return RECEIVERS.keySet();
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        class_310 client = class_310.method_1551();
        return client.method_1562() != null && client.method_1562().connection().remoteChannels.contains(id.id());
    }

    /** canSend(channel): whether the server receives on that channel */
    public static boolean canSend(class_2960 channel) {
        class_310 client = class_310.method_1551();
        return client.method_1562() != null && client.method_1562().connection().remoteChannels.contains(channel);
    }

    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        if (client.method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        client.method_1562().connection().send("payload", PayloadTypeRegistry.playC2S().encode(payload));
        if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.TRACE) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.LOGGER.info("to server: {}", payload);
        }
    }

    /** Decodes a payload frame from the server and hands it to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_310 client, byte[] data) {
        PayloadTypeRegistry.Frame frame = PayloadTypeRegistry.playS2C().decode(data);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(frame.id());
        class_8710 payload = frame.payload();
        if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.TRACE) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.LOGGER.info("from server: {}", payload == null ? frame.id() : payload);
        }
        if (handler == null || payload == null) return;
        handler.receive(payload, new Context() {
            @Override
            public class_310 client() {
                return client;
            }

            @Override
            public class_746 player() {
                return client.field_1724;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric API's Context also offers responseSender(); this stub's gives only the client and its
     * player.
     */
    public interface Context {
        class_310 client();

        class_746 player();
    }
}
