/*
 * Carries the client-side packs the server wants, from server to client. Each entry's name, SHA-1
 * and URL has its own size cap (64, 40, 1024), and the list codec caps the count at 16.
 */
package dev.bakumon.core;

import java.util.List;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server -> client: the set of client-side packs the server wants, each
 * with its name, SHA-1 and download URL (at most 16 entries).
 */
public record PackListPayload(List<Entry> packs) implements class_8710 {

    public static final class_8710.class_9154<PackListPayload> ID =
            new class_8710.class_9154<>(BakumonCore.id("pack_list"));

    /**
     * The fields encode in declaration order and decode in the same order into the constructor.
     */
    public record Entry(String name, String sha1, String url) {

        static final class_9139<class_9129, Entry> CODEC = class_9139.method_56436(
                class_9135.method_56364(64), Entry::name,
                class_9135.method_56364(40), Entry::sha1,
                class_9135.method_56364(1024), Entry::url,
                Entry::new);
    }

    /**
     * Wraps the entry codec as a list of up to 16.
     */
    public static final class_9139<class_9129, PackListPayload> CODEC = class_9139.method_56434(
            Entry.CODEC.method_56433(class_9135.method_58000(16)), PackListPayload::packs,
            PackListPayload::new);

    /**
     * Returns ID, which pairs this payload with its codec.
     */
    @Override
    public class_8710.class_9154<PackListPayload> method_56479() {
        return ID;
    }
}
