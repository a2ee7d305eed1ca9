/*
 * Defines the network message that carries the badge pack zip and its SHA-1 hex string from server
 * to client, with a codec that pairs each field with its accessor.
 */
package dev.bakumon.badges;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BadgePackPayload(String sha1, byte[] zipBytes) implements class_8710 {
    public static final class_8710.class_9154<BadgePackPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("bakumon-badges", "badge_pack"));

    /**
     * Shared size cap: BadgeConfig clamps maxBytes to it, BadgePackService refuses larger files,
     * and the codec is given it for the byte array.
     */
    public static final int MAX_PACK_BYTES = 8 * 1024 * 1024;

    /**
     * The 40 passed for the hash field equals the length of a SHA-1 digest in hex, which is how
     * both sides write it.
     */
    public static final class_9139<class_9129, BadgePackPayload> CODEC = class_9139.method_56435(
            class_9135.method_56364(40),
            BadgePackPayload::sha1,
            class_9135.method_56895(MAX_PACK_BYTES),
            BadgePackPayload::zipBytes,
            BadgePackPayload::new
    );

    @Override
    public class_8710.class_9154<BadgePackPayload> method_56479() {
        return ID;
    }
}
