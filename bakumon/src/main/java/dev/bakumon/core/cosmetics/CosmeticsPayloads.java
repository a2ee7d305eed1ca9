/*
 * Declares seven record payload types for the cosmetics system: definitions, worn lists, wardrobe,
 * action, locomotion state, pack request and sealed pack. Each record has a static ID made from
 * BakumonCore.id with its own name, and method_56479 returns that ID. Each also has a static CODEC
 * of type class_9139<class_9129, ...>, which pairs one class_9135 element with each component
 * accessor in declaration order and ends with the record's constructor.
 */
package dev.bakumon.core.cosmetics;

import dev.bakumon.core.BakumonCore;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Custom payloads for the cosmetics system. */
public final class CosmeticsPayloads {
    private CosmeticsPayloads() {}

    /**
     * Defs carries one json string, whose class_9135.method_56364 element is given 1 << 20, which
     * is 1,048,576.
     */
    public record Defs(String json) implements class_8710 {
        public static final class_8710.class_9154<Defs> ID = new class_8710.class_9154<>(BakumonCore.id("cosmetics_defs"));
        public static final class_9139<class_9129, Defs> CODEC =
                class_9139.method_56434(class_9135.method_56364(1 << 20), Defs::json, Defs::new);

        @Override
        public class_8710.class_9154<Defs> method_56479() { return ID; }
    }

    /**
     * The player uuid uses class_4844.field_48453; ids uses method_56364(64) combined through
     * method_56433 with method_58000(16).
     */
    public record Worn(UUID player, List<String> ids) implements class_8710 {
        public static final class_8710.class_9154<Worn> ID = new class_8710.class_9154<>(BakumonCore.id("cosmetics_worn"));
        public static final class_9139<class_9129, Worn> CODEC = class_9139.method_56435(
                class_4844.field_48453, Worn::player,
                class_9135.method_56364(64).method_56433(class_9135.method_58000(16)), Worn::ids, Worn::new);

        @Override
        public class_8710.class_9154<Worn> method_56479() { return ID; }
    }

    /**
     * Wardrobe has the same single-json-string shape as Defs, but its method_56364 argument is 1
     * << 18, which is 262,144.
     */
    public record Wardrobe(String json) implements class_8710 {
        public static final class_8710.class_9154<Wardrobe> ID = new class_8710.class_9154<>(BakumonCore.id("cosmetics_wardrobe"));
        public static final class_9139<class_9129, Wardrobe> CODEC =
                class_9139.method_56434(class_9135.method_56364(1 << 18), Wardrobe::json, Wardrobe::new);

        @Override
        public class_8710.class_9154<Wardrobe> method_56479() { return ID; }
    }

    /**
     * Action carries a json string whose method_56364 argument is 4096.
     */
    public record Action(String json) implements class_8710 {
        public static final class_8710.class_9154<Action> ID = new class_8710.class_9154<>(BakumonCore.id("cosmetics_action"));
        public static final class_9139<class_9129, Action> CODEC =
                class_9139.method_56434(class_9135.method_56364(4096), Action::json, Action::new);

        @Override
        public class_8710.class_9154<Action> method_56479() { return ID; }
    }

    /** A player's locomotion state and when it began, for cosmetic reactions. */
    public record State(UUID player, String state, long since) implements class_8710 {
        /**
         * With three components, State uses method_56436; since is carried by
         * class_9135.field_48551.
         */
        public static final class_8710.class_9154<State> ID = new class_8710.class_9154<>(BakumonCore.id("cosmetics_state"));
        public static final class_9139<class_9129, State> CODEC = class_9139.method_56436(
                class_4844.field_48453, State::player,
                class_9135.method_56364(16), State::state,
                class_9135.field_48551, State::since, State::new);

        @Override
        public class_8710.class_9154<State> method_56479() { return ID; }
    }

    /** The requester's public key and the pack version its cache holds. */
    public record PackRequest(byte[] publicKey, String cachedVersion) implements class_8710 {
        /**
         * Both the key bytes (method_56895 with 128) and the version string (method_56364 with 96)
         * use the same arguments as the matching fields of SecurePack.
         */
        public static final class_8710.class_9154<PackRequest> ID =
                new class_8710.class_9154<>(BakumonCore.id("cosmetics_pack_request"));
        public static final class_9139<class_9129, PackRequest> CODEC = class_9139.method_56435(
                class_9135.method_56895(128), PackRequest::publicKey,
                class_9135.method_56364(96), PackRequest::cachedVersion, PackRequest::new);

        @Override
        public class_8710.class_9154<PackRequest> method_56479() { return ID; }
    }

    /** The pack sealed to the requester's key, with its version. */
    public record SecurePack(byte[] publicKey, String version, byte[] sealedKey, byte[] sealedPack)
            implements class_8710 {
        public static final class_8710.class_9154<SecurePack> ID =
                new class_8710.class_9154<>(BakumonCore.id("cosmetics_secure_pack"));
        /**
         * MAX_PACK_BYTES is 8 * 1024 * 1024 = 8,388,608, and the sealedPack element below is given
         * 64 more than this, 8,388,672.
         */
        public static final int MAX_PACK_BYTES = 8 * 1024 * 1024;
        /**
         * With four components, SecurePack uses method_56905, and the sealedKey element is given
         * 256.
         */
        public static final class_9139<class_9129, SecurePack> CODEC = class_9139.method_56905(
                class_9135.method_56895(128), SecurePack::publicKey,
                class_9135.method_56364(96), SecurePack::version,
                class_9135.method_56895(256), SecurePack::sealedKey,
                class_9135.method_56895(MAX_PACK_BYTES + 64), SecurePack::sealedPack, SecurePack::new);

        @Override
        public class_8710.class_9154<SecurePack> method_56479() { return ID; }
    }
}
