/*
 * Client side of the badge pack transfer. It registers the payload codec and a receiver. For each
 * received pack it verifies the SHA-1, caches the zip under a hash-based name, and passes it to
 * the object from method_1516 under an id derived from the hash. The handler moves the work onto
 * the client thread with execute before touching files, and the completion callback returns there
 * too.
 */
package dev.bakumon.badges;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1066;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class BakumonBadgesClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Fabric requires the payload type to be registered before a receiver for its id can be
        // registered.
        PayloadTypeRegistry.playS2C().register(BadgePackPayload.ID, BadgePackPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(
                BadgePackPayload.ID,
                (payload, context) -> context.client().execute(() -> applyPack(context.client(), payload))
        );
    }

    private static void applyPack(class_310 client, BadgePackPayload payload) {
        try {
            byte[] actualHash = MessageDigest.getInstance("SHA-1").digest(payload.zipBytes());
            String actualSha1 = HexFormat.of().formatHex(actualHash);

            // A mismatch aborts before anything is written. The server sends lowercase hex, and
            // this comparison ignores case either way.
            if (!actualSha1.equalsIgnoreCase(payload.sha1())) {
                throw new IOException("received badge pack hash does not match its manifest");
            }

            Path cacheDir = client.method_1479().resolve("bakumon");
            Files.createDirectories(cacheDir);
            // File names are keyed by the hash, so a pack already cached from an earlier join is
            // reused without being written again.
            Path packPath = cacheDir.resolve("badges-" + actualSha1 + ".zip");

            if (!Files.isRegularFile(packPath)) {
                // The zip is written to a .part file and then moved atomically, so the final name
                // never points at a half-written zip. A .part file left by a failed write is
                // overwritten on the next attempt.
                Path temporaryPath = cacheDir.resolve("badges-" + actualSha1 + ".zip.part");
                Files.write(temporaryPath, payload.zipBytes());
                Files.move(temporaryPath, packPath, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }

            // The pack id is derived from the content hash, so identical packs share one id.
            UUID packId = UUID.nameUUIDFromBytes(actualSha1.getBytes(StandardCharsets.UTF_8));
            class_1066 resourcePacks = client.method_1516();
            class_634 connection = client.method_1562();
            // The completion callback is attached before method_55524 and method_55539 run. It
            // returns to the client thread and stays silent when field_1724 is null or method_1562
            // no longer returns the connection captured above, so a late result is not reported
            // into another session. A failure is still logged in that case.
            resourcePacks.method_55532(packId).whenComplete((unused, failure) -> client.execute(() -> {
                if (failure != null) {
                    BakumonBadgesMod.LOGGER.error("Minecraft failed to apply the Bakumon badge pack.", failure);
                }
                if (client.field_1724 == null || client.method_1562() != connection) {
                    return;
                }
                client.field_1724.method_7353(class_2561.method_43470(failure == null
                        ? "Bakumon badge pack loaded."
                        : "Bakumon badge pack failed to load. Please report this to staff."), false);
            }));

            resourcePacks.method_55524(packId, packPath);
            resourcePacks.method_55539();
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            BakumonBadgesMod.LOGGER.error("Unable to install the Bakumon badge pack.", exception);
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(
                        "Bakumon badge pack could not be loaded. Update the modpack and try again."
                ), false);
            }
        }
    }
}
