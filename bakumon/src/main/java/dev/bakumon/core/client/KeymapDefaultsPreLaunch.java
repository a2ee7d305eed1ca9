/*
 * Before the game starts, seeds a default key-modifier file for the amecs mod from a bundled
 * resource. It does so only on the client, only with amecs loaded and only when no such file
 * exists yet, so a player's own settings are never overwritten.
 */
package dev.bakumon.core.client;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class KeymapDefaultsPreLaunch implements PreLaunchEntrypoint {
    private static final String FILE = "options.amecs.key_modifiers.txt";

    @Override
    public void onPreLaunch() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.getEnvironmentType() != EnvType.CLIENT || !loader.isModLoaded("amecs")) {
            return;
        }
        Path target = loader.getGameDir().resolve(FILE);
        // Checked first because Files.copy without options fails when the target already exists.
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = KeymapDefaultsPreLaunch.class
                .getResourceAsStream("/assets/bakumon-core/defaults/" + FILE)) {
            // A resource missing from the jar is skipped without a message.
            if (in != null) {
                Files.copy(in, target);
            }
        } catch (Exception failed) {
            // Any failure is reported on stderr and launch continues without the defaults.
            System.err.println("[Bakumon Core] Couldn't write the default key combos: " + failed);
        }
    }
}
