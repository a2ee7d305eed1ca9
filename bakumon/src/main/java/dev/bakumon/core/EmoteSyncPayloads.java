package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Emote-Sync wire records: server emotes are sent to joining Bakumon clients on request. */
public final class EmoteSyncPayloads {
    private EmoteSyncPayloads() {
    }

    /** Largest .json/.png the sync will send. */
    public static final int MAX_FILE_BYTES = 900 * 1024;

    /** S2C: the list of emotes the server offers. {@code json} = compact JSON array of {u,f,h,i}. */
    public record Manifest(String json) implements class_8710 {
        /**
         * EmoteSync.tick checks this same ID with canSend before sending the manifest.
         */
        public static final class_8710.class_9154<Manifest> ID = new class_8710.class_9154<>(BakumonCore.id("emote_manifest"));
        /**
         * The manifest holds one {u,f,h,i} object per loaded emote, so a large emotes folder grows
         * this string.
         */
        public static final class_9139<class_9129, Manifest> CODEC =
                class_9139.method_56434(class_9135.method_56364(262144), Manifest::json, Manifest::new);

        @Override
        public class_8710.class_9154<Manifest> method_56479() {
            return ID;
        }
    }

    /** C2S: request the emotes you don't have, by hash (comma-separated). */
    public record Request(String hashes) implements class_8710 {
        public static final class_8710.class_9154<Request> ID = new class_8710.class_9154<>(BakumonCore.id("emote_request"));
        /**
         * Each hash is 40 hex characters, so with commas 65536 holds about 1,598 hashes.
         */
        public static final class_9139<class_9129, Request> CODEC =
                class_9139.method_56434(class_9135.method_56364(65536), Request::hashes, Request::new);

        @Override
        public class_8710.class_9154<Request> method_56479() {
            return ID;
        }
    }

    /** S2C: one emote's filename + json + icon, keyed by its hash. */
    public record Data(String hash, String file, byte[] json, byte[] icon) implements class_8710 {
        public static final class_8710.class_9154<Data> ID = new class_8710.class_9154<>(BakumonCore.id("emote_data"));
        /**
         * The hash field's 64 leaves room for the 40-character SHA-1 hex. Both byte arrays share
         * the MAX_FILE_BYTES bound.
         */
        public static final class_9139<class_9129, Data> CODEC = class_9139.method_56905(
                class_9135.method_56364(64), Data::hash,
                class_9135.method_56364(256), Data::file,
                class_9135.method_56895(MAX_FILE_BYTES), Data::json,
                class_9135.method_56895(MAX_FILE_BYTES), Data::icon,
                Data::new);

        @Override
        public class_8710.class_9154<Data> method_56479() {
            return ID;
        }
    }
}
