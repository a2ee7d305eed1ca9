package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Brief widgets stacked over the game, shown without taking the player out of it.
 *
 * <p>Each banner is a real {@link UiScreen} body. Banners queue per anchor and only the head
 * of each queue is drawn; a banner sent with {@code "queue": false} replaces every banner
 * already queued at its anchor.
 */
public final class UiBanners {
    /** How long a banner eases in. */
    private static final long ENTER_MS = 320;

    /** How long a banner eases out before it is dropped. */
    private static final long EXIT_MS = 260;

    /** One pending or showing banner. */
    private static final class Banner {
        /**
         * A banner without an id gets an empty id, which never matches another banner for
         * replacement. The anchor defaults to bottom-right.
         */
        Banner(JsonObject fx, UiScreen host) {
            this.fx = fx;
            this.host = host;
            this.id = str(fx, "id", "");
            this.anchor = str(fx, "anchor", "bottom-right");
        }

        final String id;
        final String anchor;
        final JsonObject fx;
        final UiScreen host;
        /**
         * -1 means not shown yet or not closing yet.
         */
        long shownAt = -1;
        long closingAt = -1;
    }

    /** Queues per screen corner, FIFO. */
    private static final Map<String, Deque<Banner>> BY_ANCHOR = new HashMap<>();

    private UiBanners() {}

    /** Hook the HUD — drawn every frame. */
    public static void register() {
        HudRenderCallback.EVENT.register((ctx, tick) -> render(ctx));
    }

    /**
     * Queue one banner. {@code doc} is a regular screen body. A same-id banner that has not
     * shown yet is replaced instead of stacked, and a {@code "queue": false} send clears its
     * anchor before queueing.
     */
    public static synchronized void show(JsonObject fx) {
        if (!(fx.get("doc") instanceof JsonObject body)) return;
        // This removes "sounds" from the caller's own JSON object.
        body.remove("sounds"); // a banner makes no noise of its own
        Banner banner = new Banner(fx, new UiScreen(body));

        Deque<Banner> queue = BY_ANCHOR.computeIfAbsent(banner.anchor, a -> new ArrayDeque<>());
        // A missing "queue" means the banner queues behind the others.
        boolean queued = !fx.has("queue") || fx.get("queue").getAsBoolean();
        if (!queued) queue.clear();

        // Same id → replace the pending copy, never stack copies.
        queue.removeIf(old -> !banner.id.isEmpty() && old.id.equals(banner.id) && old.shownAt < 0);
        queue.addLast(banner);
    }

    /** Remove one banner by id (or every banner when blank), with its exit fade. */
    public static synchronized void clear(String id) {
        long now = System.currentTimeMillis();
        for (Deque<Banner> queue : BY_ANCHOR.values()) {
            for (Iterator<Banner> it = queue.iterator(); it.hasNext(); ) {
                Banner banner = it.next();
                // A null or empty id matches every banner.
                if (id != null && !id.isEmpty() && !banner.id.equals(id)) continue;
                // A banner that is already closing keeps its original exit start time.
                if (banner.shownAt < 0) it.remove(); // never showed — nothing to fade
                else if (banner.closingAt < 0) banner.closingAt = now;
            }
        }
    }

    /** Drop every banner at once. */
    public static synchronized void clearAll() {
        BY_ANCHOR.clear();
    }

    private static synchronized void render(class_332 ctx) {
        class_310 client = class_310.method_1551();
        // Skipped entirely while client.field_1690.field_1842 is set. Heads that have not shown
        // yet don't start their timers, but heads already showing keep aging on the wall clock.
        if (BY_ANCHOR.isEmpty() || client.field_1690.field_1842) return;
        long now = System.currentTimeMillis();

        for (Deque<Banner> queue : BY_ANCHOR.values()) {
            Banner head = queue.peekFirst();
            if (head == null) continue;

            // The lifespan counts from the first frame drawn at the head of the queue, not from
            // when the banner was sent.
            if (head.shownAt < 0) head.shownAt = now;
            // "ms" of 0 or less never closes on its own; only clear or clearAll remove the banner.
            long lifespan = num(head.fx, "ms", 6000);
            if (lifespan > 0 && head.closingAt < 0 && now - head.shownAt >= lifespan)
                head.closingAt = now;

            // The banner is dropped once its exit has run for EXIT_MS, and the next in the queue
            // shows from the following frame.
            if (head.closingAt >= 0 && now - head.closingAt >= EXIT_MS) {
                queue.pollFirst();
                continue;
            }
            draw(ctx, client, head, now);
        }
        // Removing empty queues keeps the isEmpty early return valid.
        BY_ANCHOR.values().removeIf(Deque::isEmpty);
    }

    /** Smallest whole GUI-pixel scale the banner snaps to. */
    private static final int MIN_SCALE = 1;

    private static void draw(class_332 ctx, class_310 client, Banner banner, long now) {
        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        int[] canvas = banner.host.canvas();

        // Width is authored as a share of the screen, snapped to whole pixel scales.
        double share = Math.max(0.05, Math.min(1.0, num(banner.fx, "width", 0.30)));
        double gui = client.method_22683().method_4495();
        float want = (float) (sw * share / canvas[0]);
        // The scale is snapped to whole device pixels. With sw 480, share 0.3 and canvas width
        // 200, want is 0.72. At GUI scale 3 that is 2.16, so k is 2 and f is 0.667. Below one
        // whole pixel the unsnapped value is used.
        int k = (int) Math.floor(want * gui);
        float f = k >= MIN_SCALE ? (float) (k / gui) : want;
        int w = (int) Math.ceil(canvas[0] * f);
        int h = (int) Math.ceil(canvas[1] * f);

        String anchor = banner.anchor;
        // Anchors are read by prefix (top/bottom) and suffix (left/right). Anything else centres
        // on that axis. Margins are 8 px, except 26 px at the bottom.
        int x = anchor.endsWith("left") ? 8 : anchor.endsWith("right") ? sw - w - 8 : (sw - w) / 2;
        int y = anchor.startsWith("top") ? 8 : anchor.startsWith("bottom") ? sh - h - 26 : (sh - h) / 2;
        x += (int) num(banner.fx, "x", 0);
        y += (int) num(banner.fx, "y", 0);

        // ── Motion: enter and exit progress ──
        float in = Math.min(1f, (now - banner.shownAt) / (float) ENTER_MS);
        float out = banner.closingAt < 0 ? 0f : Math.min(1f, (now - banner.closingAt) / (float) EXIT_MS);
        String enter = str(banner.fx, "enter", "slide");
        String exit = str(banner.fx, "exit", "fade");

        float alpha = 1f;
        float scale = 1f;
        int dx = 0;
        // Centre and right anchors both slide in from the right.
        int side = anchor.endsWith("left") ? -1 : 1; // slide in from the screen's edge

        // Ease-out cubic for the entrance: arrives fast and settles.
        float ein = 1f - (1f - in) * (1f - in) * (1f - in);
        switch (enter) {
            // At in = 0 the banner sits its width plus 12 px away from its resting place.
            case "slide" -> dx += Math.round((w + 12f) * (1f - ein)) * side;
            case "fade" -> alpha *= in;
            case "pop" -> scale *= 0.6f + 0.4f * ein;
            default -> {}
        }
        switch (exit) {
            // Accelerate out (t²).
            case "slide" -> dx += Math.round((w + 12f) * (out * out)) * side;
            case "fade" -> alpha *= 1f - out;
            default -> {}
        }
        // A nearly invisible frame is skipped without touching the pose or the colour.
        if (alpha <= 0.01f) return;

        ctx.method_51448().method_22903();
        // Lifted to z 220. The pivot is the banner's centre so "pop" scales in place.
        ctx.method_51448().method_46416(x + dx + w / 2f, y + h / 2f, 220f);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_51448().method_46416(-w / 2f, -h / 2f, 0f);
        if (alpha < 1f) ctx.method_51422(1f, 1f, 1f, alpha);

        banner.host.renderDocked(ctx, 0, 0, w, h);

        // Restore the shader colour.
        if (alpha < 1f) ctx.method_51422(1f, 1f, 1f, 1f);
        ctx.method_51448().method_22909();
    }

    /**
     * Fractional values are rounded to the nearest long.
     */
    private static long num(JsonObject o, String key, long fallback) {
        try {
            return o.has(key) ? Math.round(o.get(key).getAsDouble()) : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }

    private static double num(JsonObject o, String key, double fallback) {
        try {
            return o.has(key) ? o.get(key).getAsDouble() : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        try {
            return o.has(key) ? o.get(key).getAsString() : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }
}
