package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server -> client: a resource pack sent as zip bytes, with its name and
 * SHA-1.
 */
public record PackDataPayload(String name, String sha1, byte[] zipBytes) implements class_8710 {

    public static final class_8710.class_9154<PackDataPayload> ID =
            new class_8710.class_9154<>(BakumonCore.id("pack_data"));

    /** Largest pack the codec accepts (8 MiB). */
    public static final int MAX_PACK_BYTES = 8 * 1024 * 1024;

    /**
     * Field order is the wire order. 40 fits a SHA-1 in hex (20 bytes, 40 digits).
     */
    public static final class_9139<class_9129, PackDataPayload> CODEC = class_9139.method_56436(
            class_9135.method_56364(64), PackDataPayload::name,
            class_9135.method_56364(40), PackDataPayload::sha1,
            class_9135.method_56895(MAX_PACK_BYTES), PackDataPayload::zipBytes,
            PackDataPayload::new);

    @Override
    public class_8710.class_9154<PackDataPayload> method_56479() {
        return ID;
    }
}
