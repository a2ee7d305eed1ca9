/*
 * Tracks resource pack download progress per pack id and draws one status card per pack in the
 * top-left corner, stacked downwards. The download code calls begin, then progress and verifying,
 * and ends with ready or failed; every call writes into a shared concurrent map of volatile State
 * objects. Each frame, render reads a snapshot of that map, drops cards whose linger time has
 * passed and draws the rest with drawPanel. Calls other than begin and failed are ignored for a
 * pack that has no card.
 */
package dev.bakumon.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

// Shows status cards for resource pack downloads, on the HUD and over any open screen.
// Finished cards linger briefly, failures a little longer.
public final class PackDownloadOverlay {
    /**
     * DOWNLOADING and VERIFYING draw a progress bar; READY and FAILED set endedAt, which starts
     * the linger countdown.
     */
    private enum Status {
        DOWNLOADING,
        VERIFYING,
        READY,
        FAILED
    }

    /**
     * A total of -1 or any value up to 0 means the size is unknown, which hides the percent,
     * total, time left and bar fill; startBytes and startNanos are the baseline for the speed
     * figure.
     */
    private static final class State {
        volatile Status status = Status.DOWNLOADING;
        volatile long bytes;
        volatile long total = -1;
        volatile long startBytes;
        volatile long startNanos = System.nanoTime();
        volatile long endedAt;
        volatile String message = "";
    }

    /**
     * Keyed by pack id, so a second begin for the same id replaces the old card.
     */
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    /**
     * Linger times in milliseconds, measured from endedAt against the wall clock.
     */
    private static final long READY_MILLIS = 8_000;
    private static final long FAILED_MILLIS = 20_000;
    private static final int EDGE = 4;
    private static final int PADDING = 4;
    private static final int BAR_HEIGHT = 3;
    private static final int WIDTH = 190;

    private PackDownloadOverlay() {
    }

    /**
     * Each screen init registers a new after-render listener for that screen, so cards show over
     * every screen.
     */
    public static void register() {
        // HUD layer: drawn with the vanilla HUD, never while a screen is open
        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            if (class_310.method_1551().field_1755 == null) {
                render(context);
            }
        });
        // screens: draw the cards on top of every opened screen
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, tickDelta) ->
                        render(context)));
    }

    /**
     * Already-held bytes count as progress but also as the speed baseline, so resuming at 40 of
     * 100 MB shows 40% at once while speed counts only new bytes.
     */
    static void begin(String packId, long alreadyHave, long declaredSize) {
        State state = new State();
        state.bytes = alreadyHave;
        state.startBytes = alreadyHave;
        state.total = declaredSize;
        STATES.put(packId, state);
    }

    /**
     * Takes the absolute byte count, not a delta.
     */
    static void progress(String packId, long bytes) {
        State state = STATES.get(packId);
        if (state != null) {
            state.bytes = bytes;
        }
    }

    static void verifying(String packId) {
        State state = STATES.get(packId);
        if (state != null) {
            state.status = Status.VERIFYING;
        }
    }

    static void ready(String packId) {
        State state = STATES.get(packId);
        if (state != null) {
            state.status = Status.READY;
            state.endedAt = System.currentTimeMillis();
        }
    }

    /**
     * computeIfAbsent lets a failure before begin still show a card; a null message becomes empty
     * so drawPanel's isEmpty check holds.
     */
    static void failed(String packId, String message) {
        State state = STATES.computeIfAbsent(packId, id -> new State());
        state.status = Status.FAILED;
        state.message = message == null ? "" : message;
        state.endedAt = System.currentTimeMillis();
    }

    private static void render(class_332 context) {
        if (STATES.isEmpty()) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_327 font = client.field_1772;
        long now = System.currentTimeMillis();
        int y = EDGE;

        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 500);
        // Walks a snapshot, so removals inside the loop leave the walk unchanged.
        for (Map.Entry<String, State> entry : List.copyOf(STATES.entrySet())) {
            State state = entry.getValue();
            if (state.status == Status.READY && now - state.endedAt > READY_MILLIS
                    || state.status == Status.FAILED && now - state.endedAt > FAILED_MILLIS) {
                // Removes only if the id still maps to this same State, keeping a card that a
                // later begin put in its place.
                STATES.remove(entry.getKey(), state);
                continue;
            }
            // Leaves a 3 pixel gap between cards.
            y = drawPanel(context, font, entry.getKey(), state, y) + 3;
        }
        context.method_51448().method_22909();
    }

    private static int drawPanel(class_332 context, class_327 font, String packId, State state, int top) {
        List<String> lines = new ArrayList<>();
        int titleColor = 0xFFFFFF;
        boolean bar = false;
        switch (state.status) {
            case DOWNLOADING:
                lines.add("Downloading " + packId + (state.total > 0 ? "  " + percent(state) + "%" : ""));
                lines.add(details(state));
                bar = true;
                break;
            case VERIFYING:
                lines.add("Verifying " + packId + "...");
                lines.add(mb(state.bytes) + " downloaded");
                bar = true;
                break;
            case READY:
                titleColor = 0x7CFC7C;
                lines.add(packId + " ready");
                break;
            case FAILED:
                titleColor = 0xFF6B6B;
                lines.add(packId + " download failed");
                if (!state.message.isEmpty()) {
                    lines.add(font.method_27523(state.message, WIDTH));
                }
                lines.add("Retries on next launch or join.");
                break;
        }

        // Starts at WIDTH and only grows to fit the longest line.
        int width = WIDTH;
        for (String line : lines) {
            width = Math.max(width, font.method_1727(line));
        }
        // A downloading card has two lines and a bar: 4 + 20 - 1 + 6 + 4 = 33 pixels.
        int height = PADDING + lines.size() * 10 - 1 + (bar ? BAR_HEIGHT + 3 : 0) + PADDING;
        context.method_25294(EDGE, top, EDGE + width + PADDING * 2, top + height, 0xA0000000);

        int y = top + PADDING;
        for (int i = 0; i < lines.size(); i++) {
            context.method_51433(font, lines.get(i), PADDING * 2, y, i == 0 ? titleColor : 0xAAAAAA, false);
            y += 10;
        }
        if (bar) {
            int barTop = y + 2;
            int left = PADDING * 2;
            context.method_25294(left, barTop, left + width, barTop + BAR_HEIGHT, 0xFF333333);
            // Verifying fills the whole bar; downloading 30 of 120 MB at width 190 fills 47
            // pixels, and an unknown size fills none.
            int filled = state.status == Status.VERIFYING
                    ? width
                    : state.total > 0 ? (int) (width * Math.min(1.0, (double) state.bytes / state.total)) : 0;
            context.method_25294(left, barTop, left + filled, barTop + BAR_HEIGHT,
                    state.status == Status.VERIFYING ? 0xFFFFD54A : 0xFF4FC3F7);
        }
        return top + height;
    }

    private static int percent(State state) {
        // Capped at 100 in case more bytes arrive than declared; max guards against dividing by
        // zero.
        return (int) Math.min(100, state.bytes * 100 / Math.max(1, state.total));
    }

    private static String details(State state) {
        double seconds = (System.nanoTime() - state.startNanos) / 1e9;
        // Speed stays 0 for the first half second, which hides the speed and time left until then.
        double bytesPerSecond = seconds > 0.5 ? (state.bytes - state.startBytes) / seconds : 0;
        StringBuilder text = new StringBuilder(mb(state.bytes));
        if (state.total > 0) {
            text.append(" / ").append(mb(state.total));
        }
        if (bytesPerSecond > 0) {
            text.append(String.format(Locale.ROOT, "  %.1f MB/s", bytesPerSecond / (1024.0 * 1024)));
            if (state.total > 0) {
                text.append("  ").append(duration((long) ((state.total - state.bytes) / bytesPerSecond)))
                        .append(" left");
            }
        }
        return text.toString();
    }

    private static String mb(long bytes) {
        // Integer division truncates, so 5,767,168 bytes shows as "5 MB" and anything under 1 MB
        // as "0 MB".
        return String.format(Locale.ROOT, "%,d MB", bytes / (1024 * 1024));
    }

    /**
     * 3725 seconds gives "1h 2m", 125 gives "2m 5s" and 42 gives "42s".
     */
    private static String duration(long seconds) {
        if (seconds >= 3600) {
            return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
        }
        if (seconds >= 60) {
            return (seconds / 60) + "m " + (seconds % 60) + "s";
        }
        return seconds + "s";
    }
}
