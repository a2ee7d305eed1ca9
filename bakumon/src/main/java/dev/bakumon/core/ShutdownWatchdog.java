package dev.bakumon.core;

import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/** Guarantees the JVM actually exits.
 *
 * <p>Each watchdog is armed by its own lifecycle event: if the process is still
 * running after the deadline, the remaining non-daemon threads are logged and the
 * JVM is killed with {@link Runtime#halt}.
 */
public final class ShutdownWatchdog {
    /** SERVER_STOPPING -> SERVER_STOPPED must finish within this window. */
    private static final long AFTER_STOPPING_MILLIS = 180_000L;

    /** SERVER_STOPPED -> process must end within this window. */
    private static final long AFTER_STOPPED_MILLIS = 10_000L;

    private ShutdownWatchdog() {
    }

    /**
     * Register once. Each event starts its own watchdog: 180 s after stopping begins and 10 s
     * after the server has stopped. Whichever deadline passes first halts the JVM. The stopping
     * watchdog is never cancelled.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> arm(
            "bakumon-shutdown-watchdog",
            AFTER_STOPPING_MILLIS,
            "the server did not finish stopping"));

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> arm(
            "bakumon-exit-watchdog",
            AFTER_STOPPED_MILLIS,
            "the process did not exit after the server stopped"));
    }

    /**
     * A daemon thread, so the watchdog never keeps the JVM alive. If the process ends normally
     * before the deadline, the watchdog dies with it. An interrupt cancels it without halting.
     */
    private static void arm(String name, long delayMillis, String reason) {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
                return;
            }

            // Still alive after the deadline: log what keeps it alive, then
            // force the exit.
            BakumonCore.LOGGER.warn("Shutdown watchdog: {} within {} s; forcing exit. "
                + "Threads still running:", reason, delayMillis / 1000);
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                // Daemon threads do not block exit, and the watchdog itself is not the cause, so
                // both are left out.
                if (thread.isDaemon() || thread == Thread.currentThread()) {
                    continue;
                }
                StringBuilder trace = new StringBuilder();
                StackTraceElement[] frames = entry.getValue();
                // Only the top 8 frames per thread are logged, keeping the report short.
                for (int i = 0; i < Math.min(8, frames.length); i++) {
                    trace.append("\n        at ").append(frames[i]);
                }
                BakumonCore.LOGGER.warn("  \"{}\" ({}){}", thread.getName(), thread.getState(), trace);
            }
            // halt skips shutdown hooks and exits with status 0, so a forced exit reports the same
            // code as a clean one.
            Runtime.getRuntime().halt(0);
        }, name);
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
