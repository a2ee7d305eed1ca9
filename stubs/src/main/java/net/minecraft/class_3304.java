// Stand-in for Minecraft's ReloadableResourceManagerImpl (class_3304): the client's resource manager. A reload
// swaps in the packs it is given (bottom first), runs the registered Fabric reload listeners and logs the
// packs; a file is read from the top-most pack that has it.
package net.minecraft;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_3304 implements class_3300 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResourceManager");
    private final class_3264 type;
    private volatile List<class_3262> packs = List.of();

    public class_3304(class_3264 type) {
        this.type = type;
    }

    /** Replaces the packs (closing the old ones) and runs the reload listeners. */
    public CompletableFuture<Void> reload(List<class_3262> newPacks) {
        List<class_3262> old = packs;
        packs = List.copyOf(newPacks);
        old.forEach(class_3262::close);
        LOGGER.info("Reloading ResourceManager: {}", String.join(", ", packs.stream().map(class_3262::method_14409).toList()));
        try {
            // Only Fabric listeners run, one after another on the calling thread, and the returned
            // future is already done; the game runs its reloaders on executors and completes the
            // future later.
            for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(type).listeners()) {
                listener.method_14491(this);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Resource reload failed", e);
            return CompletableFuture.failedFuture(e);
        }
        LOGGER.info("Resource reload finished");
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        List<class_3262> list = packs;
        for (int i = list.size() - 1; i >= 0; i--) {
            class_7367<InputStream> file = list.get(i).method_14405(type, id);
            if (file != null) return Optional.of(new class_3298(file));
        }
        return Optional.empty();
    }

    @Override
    public Stream<class_3262> method_29213() {
        return packs.stream();
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (class_3262 pack : new ArrayList<>(packs)) {
            for (String namespace : pack.method_14406(type)) {
                pack.method_14408(type, namespace, startingPath, (id, file) -> {
                    if (allowedPathPredicate.test(id)) found.put(id, new class_3298(file));
                });
            }
        }
        return found;
    }
}
