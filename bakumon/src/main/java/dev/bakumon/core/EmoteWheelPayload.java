/*
 * Carries the emote wheel's settings and emotes as one JSON string, which EmoteWheelService builds
 * and sends once ServerPlayNetworking.canSend confirms the client registered this ID.
 */
package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Emote-wheel wire record: the player's available emotes and wheel settings, as JSON. */
public record EmoteWheelPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<EmoteWheelPayload> ID = new class_8710.class_9154<>(BakumonCore.id("emote_wheel"));

    /**
     * Wraps the single string field, capped at 65536, so a player with many owned emotes must fit
     * under that limit.
     */
    public static final class_9139<class_9129, EmoteWheelPayload> CODEC =
            class_9139.method_56434(
                    class_9135.method_56364(65536), EmoteWheelPayload::json,
                    EmoteWheelPayload::new);

    @Override
    public class_8710.class_9154<EmoteWheelPayload> method_56479() {
        return ID;
    }
}
