package dev.bakumon.core.client;

import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Answers the server's {@code bakumon:device} login query with this install's device token.
 * <p>
 * The token is 32 random bytes, made on the first query and kept in
 * config/bakumon-core-device.token, so the server can tell a device it has seen before apart
 * from a new one. When the file can't be read or written, no answer is sent.
 */
public final class DeviceToken {

    public static final class_2960 CHANNEL =
            class_2960.method_60655("bakumon", "device");

    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("bakumon-core-device.token");

    private DeviceToken() {
    }

    public static void register() {
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL, (client, handler, buf, listenerAdder) -> {
            String token = token();
            if (token == null) {
                // A null result sends no answer.
                return CompletableFuture.completedFuture(null);
            }
            class_2540 answer = PacketByteBufs.create();
            answer.method_10814(token);
            return CompletableFuture.completedFuture(answer);
        });
    }

    /** The stored token, made and saved first when there is none. */
    private static String token() {
        try {
            if (Files.exists(FILE)) {
                return Files.readString(FILE, StandardCharsets.UTF_8).trim();
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            Files.writeString(FILE, token, StandardCharsets.UTF_8);
            return token;
        } catch (IOException e) {
            BakumonCore.LOGGER.warn("Unable to keep the device token in {}: {}", FILE, e.toString());
            return null;
        }
    }
}
