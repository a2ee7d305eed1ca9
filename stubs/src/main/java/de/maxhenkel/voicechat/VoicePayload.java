// Stand-in for Simple Voice Chat's voice packets (no audio): to the server, a microphone packet from its speaker
// (the name left empty, the server knows who sent it); to a client, a sound from the named speaker.
package de.maxhenkel.voicechat;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record VoicePayload(String speaker) implements class_8710 {
    public static final class_8710.class_9154<VoicePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("voicechat", "voice"));
    public static final class_9139<class_9129, VoicePayload> CODEC =
            class_9139.method_56434(class_9135.method_56364(16), VoicePayload::speaker, VoicePayload::new);

    /** Registers the packet both ways; each side's start calls it once. */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ID, CODEC);
        PayloadTypeRegistry.playS2C().register(ID, CODEC);
    }

    @Override
    public class_8710.class_9154<VoicePayload> method_56479() {
        return ID;
    }
}
