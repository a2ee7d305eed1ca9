/*
 * Wraps a JSON description of client visual effects as a custom payload on the mod's fx channel.
 * The record's one string field is its whole wire content.
 */
package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Visual effects pushed to a player's client, described as JSON.
 */
public record ClientFxPayload(String json) implements class_8710 {
    /**
     * The id and codec are static, so every instance shares one channel and one encoding.
     */
    public static final class_8710.class_9154<ClientFxPayload> ID = new class_8710.class_9154<>(BakumonCore.id("fx"));
    // 1 MiB string limit.
    public static final class_9139<class_9129, ClientFxPayload> CODEC =
            class_9139.method_56434(class_9135.method_56364(1 << 20), ClientFxPayload::json, ClientFxPayload::new);

    /**
     * Any instance reports the same fx ID, whatever JSON it carries.
     */
    @Override
    public class_8710.class_9154<ClientFxPayload> method_56479() { return ID; }
}
