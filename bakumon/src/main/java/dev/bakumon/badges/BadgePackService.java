/*
 * Decides per player whether the badge pack can be delivered. If so, it reads the pack from below
 * the server root, hashes it with SHA-1 and sends both in a BadgePackPayload. sync does the checks
 * and the player messages, while readPack resolves and validates the file and returns null for
 * each refusal, which it logs itself. The file is read and hashed again on every sync call;
 * nothing is cached between players.
 */
package dev.bakumon.badges;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Reads the configured badge pack and sends it to clients that can receive it.
 */
final class BadgePackService {
    private static final String DEFAULT_PACK_FILE = "resourcepack/badges.zip";
    private static final class_2561 CLIENT_UPDATE_NOTICE = class_2561.method_43470(
            "Bakumon badge pack unavailable: update to the latest Bakumon modpack to see badges. "
                    + "You may continue playing without them."
    );

    private BadgePackService() {
    }

    static void sync(class_3222 player, BadgeConfig config) {
        if (!config.resourcePack.enabled) {
            return;
        }

        // A client with no receiver registered for the payload id gets the update notice instead
        // of the pack.
        if (!ServerPlayNetworking.canSend(player, BadgePackPayload.ID)) {
            player.method_7353(CLIENT_UPDATE_NOTICE, false);
            return;
        }

        try {
            PackFile pack = readPack(player.method_5682(), config);
            // A null pack means readPack has already logged the reason (path outside the root,
            // missing file or bad size), so only the player message is needed here.
            if (pack == null) {
                player.method_7353(class_2561.method_43470(
                        "Bakumon badge pack is temporarily unavailable. "
                                + "You may continue playing without badges."
                ), false);
                return;
            }

            ServerPlayNetworking.send(player, new BadgePackPayload(pack.sha1(), pack.bytes()));
            BakumonBadgesMod.LOGGER.info(
                    "Sent badge pack {} ({} bytes) to {}.",
                    pack.sha1(), pack.bytes().length, player.method_5477().getString()
            );
        } catch (IOException | NoSuchAlgorithmException exception) {
            BakumonBadgesMod.LOGGER.error(
                    "Unable to prepare the badge pack for {}.",
                    player.method_5477().getString(), exception
            );
            player.method_7353(class_2561.method_43470(
                    "Bakumon badge pack could not be loaded. You may continue playing without badges."
            ), false);
        }
    }

    private static PackFile readPack(MinecraftServer server, BadgeConfig config)
            throws IOException, NoSuchAlgorithmException {
        String configuredPath = config.resourcePack.file;
        if (configuredPath == null || configuredPath.isBlank()) {
            configuredPath = DEFAULT_PACK_FILE;
        }

        // Both paths are normalized before the prefix test, so ".." segments cannot escape the
        // root. With a root of /srv/mc, "../other/badges.zip" becomes /srv/other/badges.zip and is
        // refused. An absolute configured path outside the root is refused the same way.
        Path serverRoot = server.method_3831().toAbsolutePath().normalize();
        Path packPath = serverRoot.resolve(configuredPath).normalize();
        if (!packPath.startsWith(serverRoot)) {
            BakumonBadgesMod.LOGGER.error(
                    "Refusing badge pack path outside the server root: {}", configuredPath
            );
            return null;
        }

        if (!Files.isRegularFile(packPath)) {
            BakumonBadgesMod.LOGGER.warn("Badge pack not found at {}.", packPath);
            return null;
        }

        // The size is checked before reading, so an oversized file is never loaded into memory. An
        // empty file is rejected too, and the smaller of MAX_PACK_BYTES and the configured
        // maxBytes is the limit that applies.
        long size = Files.size(packPath);
        if (size <= 0 || size > BadgePackPayload.MAX_PACK_BYTES || size > config.resourcePack.maxBytes) {
            BakumonBadgesMod.LOGGER.error("Badge pack size {} is outside the allowed limit at {}.", size, packPath);
            return null;
        }

        byte[] bytes = Files.readAllBytes(packPath);
        // HexFormat.of() yields 40 lowercase hex characters. The client compares them
        // case-insensitively against its own digest of the received bytes.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        return new PackFile(sha1, bytes);
    }

    private record PackFile(String sha1, byte[] bytes) {
    }
}
