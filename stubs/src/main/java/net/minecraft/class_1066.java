// Stand-in for Minecraft's ServerResourcePackLoader (class_1066): server packs the client was handed as local
// files. Accepting them checks each file is a pack (it has a pack.mcmeta) and reloads the resources with the
// accepted ones on top; each pack's future completes when that reload does.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1066 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerResourcePackLoader");
    private final class_310 client;
    private final Map<UUID, Path> pending = new LinkedHashMap<>();
    private final Map<UUID, class_3288> accepted = new LinkedHashMap<>();
    private final Map<UUID, CompletableFuture<Void>> futures = new LinkedHashMap<>();

    public class_1066(class_310 client) {
        this.client = client;
    }

    /** getPackLoadFuture: completes when the pack with this id is next loaded (or fails to) */
    public synchronized CompletableFuture<Void> method_55532(UUID id) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        futures.put(id, future);
        return future;
    }

    /** addResourcePack(id, path): a pack already on disk */
    public synchronized void method_55524(UUID id, Path path) {
        pending.put(id, path);
        LOGGER.info("Server resource pack {} queued: {}", id, path);
    }

    /** acceptAll */
    public void method_55539() {
        List<CompletableFuture<Void>> loading = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<UUID, Path> pack : pending.entrySet()) {
                UUID id = pack.getKey();
                CompletableFuture<Void> future = futures.containsKey(id) ? futures.remove(id) : new CompletableFuture<>();
                class_3288 profile = class_3288.method_45275(
                        new class_9224("server/" + id, class_2561.method_43470("Server"), class_5352.field_25350, Optional.empty()),
                        class_3279.factory(pack.getValue()), class_3264.field_14188,
                        new class_9225(true, class_3288.class_3289.field_14280, true));
                if (profile == null) {
                    future.completeExceptionally(new IOException("Not a resource pack: " + pack.getValue()));
                } else {
                    accepted.put(id, profile);
                    loading.add(future);
                }
            }
            pending.clear();
        }
        if (loading.isEmpty()) return;
        client.method_1521().whenComplete((done, error) -> loading.forEach(future -> {
            if (error == null) future.complete(null);
            else future.completeExceptionally(error);
        }));
    }

    /** Opens the accepted packs, in the order they were accepted, for a resource reload. */
    public synchronized List<class_3262> openAccepted() {
        return accepted.values().stream().map(class_3288::open).toList();
    }
}
