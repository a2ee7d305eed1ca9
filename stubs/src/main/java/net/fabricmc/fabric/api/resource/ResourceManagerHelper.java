// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners of each resource type; the
// client's resource manager runs them on every reload.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);
    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners, in the order they were registered. */
    public List<SimpleSynchronousResourceReloadListener> listeners() {
        return listeners;
    }
}
