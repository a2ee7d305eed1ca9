/*
 * Sends a battle lock on or off as a custom network payload. The record's one boolean is encoded
 * with a boolean stream codec under the mod's battle_lock id.
 */
package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Battle lock state sent over the {@code battle_lock} channel.
 */
public record BattleLockPayload(boolean locked) implements class_8710 {
    public static final class_8710.class_9154<BattleLockPayload> ID = new class_8710.class_9154<>(BakumonCore.id("battle_lock"));
    /**
     * The codec reads and writes just the locked flag, with the record constructor rebuilding it
     * on decode.
     */
    public static final class_9139<class_9129, BattleLockPayload> CODEC =
            class_9139.method_56434(class_9135.field_48547, BattleLockPayload::locked, BattleLockPayload::new);

    @Override
    public class_8710.class_9154<BattleLockPayload> method_56479() {
        // Returning the shared ID ties each instance to the battle_lock channel.
        return ID;
    }
}
