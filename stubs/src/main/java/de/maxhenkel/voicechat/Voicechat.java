// Stand-in for Simple Voice Chat's server mod: loads every "voicechat" plugin, keeps their listeners per event
// class and posts events to them (no audio); posts a MicrophonePacketEvent for each microphone packet a client
// sends and passes an uncancelled one on to the other players' clients.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Voicechat implements DedicatedServerModInitializer, EventRegistration {
    private static final Logger LOGGER = LoggerFactory.getLogger("voicechat");
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    @Override
    public void onInitializeServer() {
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            LOGGER.info("Loading voice chat plugin {}", plugin.getPluginId());
            plugin.registerEvents(this);
        }
        VoicePayload.register();
        ServerPlayNetworking.registerGlobalReceiver(VoicePayload.ID, (payload, context) -> {
            class_3222 speaker = context.player();
            ServerPlayer sender = new ServerPlayer() {
                @Override
                public UUID getUuid() {
                    return speaker.method_5667();
                }

                @Override
                public Object getPlayer() {
                    return speaker;
                }
            };
            if (post(new MicrophonePacketEvent(() -> sender)).isCancelled()) return;
            for (class_3222 listener : context.server().method_3760().method_14571()) {
                if (listener != speaker && ServerPlayNetworking.canSend(listener, VoicePayload.ID)) {
                    ServerPlayNetworking.send(listener, new VoicePayload(speaker.method_7334().getName()));
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> type, Consumer<T> listener) {
        LISTENERS.computeIfAbsent(type, t -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    /** Hands the event to every listener registered for its class or a supertype; returns the event. */
    public static <T> T post(T event) {
        LISTENERS.forEach((type, listeners) -> {
            if (type.isInstance(event)) listeners.forEach(listener -> listener.accept(event));
        });
        return event;
    }
}
