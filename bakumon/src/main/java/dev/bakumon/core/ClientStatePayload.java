/*
 * Carries the client's busy flag to the server. The receiver set up in BakumonCoreMod adds the
 * player's UUID to the busy set when the flag is true and removes it when false.
 */
package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Client state: a single {@code busy} flag.
 */
public record ClientStatePayload(boolean busy) implements class_8710 {
    public static final class_8710.class_9154<ClientStatePayload> ID = new class_8710.class_9154<>(BakumonCore.id("client_state"));
    /**
     * Same boolean codec as BattleLockPayload, so the packet body is the single flag.
     */
    public static final class_9139<class_9129, ClientStatePayload> CODEC =
            class_9139.method_56434(class_9135.field_48547, ClientStatePayload::busy, ClientStatePayload::new);

    @Override
    public class_8710.class_9154<ClientStatePayload> method_56479() {
        // Must match the ID the server receiver is registered under.
        return ID;
    }
}
