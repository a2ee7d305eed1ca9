// Stand-in for Minecraft's ServerWorld (class_3218): the overworld with its saved data.
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_26 persistentStates;
    private final class_3215 chunkManager = new class_3215();

    public class_3218(MinecraftServer server, Path dataDir) {
        super(false);
        this.server = server;
        this.persistentStates = new class_26(dataDir);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_269 method_8428() {
        return server.method_3845();
    }

    /** getPersistentStateManager */
    public class_26 method_17983() {
        return persistentStates;
    }

    /** getChunkManager */
    public class_3215 method_14178() {
        return chunkManager;
    }

    public void tick() {
        // Only the time advances here; the game's world tick also runs entities, weather and
        // chunks.
        time++;
    }
}
