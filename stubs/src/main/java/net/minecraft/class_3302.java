// Stand-in for Minecraft's ResourceReloader (class_3302): only its Synchronizer, the barrier a reloader waits at
// between preparing and applying.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public interface class_3302 {
    /** Synchronizer */
    interface class_4045 {
        /** whenPrepared */
        <T> CompletableFuture<T> method_18352(T preparedObject);
    }
}
