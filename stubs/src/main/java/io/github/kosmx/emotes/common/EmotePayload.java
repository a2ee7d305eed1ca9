// Stand-in for Emotecraft's emote packet: the client plays one of its emotes (its UUID and name, as the client
// knows them) or stops it; the server sends a stop when it ends the player's emote.
package io.github.kosmx.emotes.common;

import java.util.Optional;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record EmotePayload(UUID emote, Optional<String> name, boolean play) implements class_8710 {
    public static final class_8710.class_9154<EmotePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("emotecraft", "emote"));
    public static final class_9139<class_9129, EmotePayload> CODEC = class_9139.method_56436(
            class_4844.field_48453, EmotePayload::emote, class_9135.method_56382(class_9135.method_56364(32767)), EmotePayload::name,
            class_9135.field_48547, EmotePayload::play, EmotePayload::new);

    /** Registers the packet both ways; each side's start calls it once. */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ID, CODEC);
        PayloadTypeRegistry.playS2C().register(ID, CODEC);
    }

    @Override
    public class_8710.class_9154<EmotePayload> method_56479() {
        return ID;
    }
}
