// Stand-in for Fabric API's PayloadTypeRegistry: keeps the codec of every payload channel, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("client-to-server");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("server-to-client");

    private final String direction;
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered (" + direction + ")");
        }
    }

    /** A payload frame's channel and its payload, null when nothing is registered for the channel. */
    public record Frame(class_2960 id, class_8710 payload) {
    }

    /** A payload frame: its channel id, then the payload through the codec registered for the channel. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        class_9139<? super B, class_8710> codec = (class_9139<? super B, class_8710>) codecs.get(payload.method_56479().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479().id() + " is not registered " + direction);
        class_9129 buf = new class_9129();
        buf.method_10814(payload.method_56479().id().toString());
        codec.encode((B) buf, payload);
        return buf.remainingBytes();
    }

    /** Reads a payload frame. */
    @SuppressWarnings("unchecked")
    public Frame decode(byte[] frame) {
        class_9129 buf = new class_9129(frame);
        class_2960 id = class_2960.method_60654(buf.method_19772());
        class_9139<? super B, ? extends class_8710> codec = codecs.get(id);
        return new Frame(id, codec == null ? null : codec.decode((B) buf));
    }
}
