package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.mixin.client.HandledScreenAccessor;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Previews a custom screen beside a container screen while the cursor hovers an item whose
 * custom data carries a {@code bakumon_preview} screen definition.
 *
 * <p>A {@link ScreenEvents#afterRender} hook paints the real {@link UiScreen}, docked beside
 * the container's panel. The data is a regular screen blob.
 *
 * <p>Slots of the player's own inventory are ignored.
 */
public final class UiDock {
    /** The custom-data key the screen definition rides on. */
    public static final String KEY = "bakumon_preview";

    /**
     * Weak keys let closed screens be collected. The value is the screen's render event, whose
     * listener takes the screen from its argument, so nothing here holds on to the key.
     */
    private static final Map<class_437, Object> HOOKED = new WeakHashMap<>();

    /** Memo keyed by the raw json. */
    private static String lastJson;

    private static UiScreen host;

    private UiDock() {}

    /** Hook every container screen once. Client-only. */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof class_465<?>) {
                Event<ScreenEvents.AfterRender> token = ScreenEvents.afterRender(screen);
                // A listener is added only when the stored event differs, so re-initialising the
                // same screen doesn't register a second one.
                if (HOOKED.put(screen, token) != token)
                    token.register((s, ctx, mx, my, d) -> render((class_465<?>) s, ctx));
            }
        });
    }

    private static void render(class_465<?> screen, class_332 ctx) {
        var a = (HandledScreenAccessor) screen;
        class_1735 hovered = a.bakumon$focusedSlot();
        // Empty slots and the player's own inventory never show a preview.
        if (hovered == null || hovered.field_7871 instanceof class_1661 || !hovered.method_7681()) return;
        class_1799 hoveredStack = hovered.method_7677();

        class_9279 comp = hoveredStack.method_57824(class_9334.field_49628);
        if (comp == null) return;
        class_2487 tag = comp.method_57461();
        if (!tag.method_10545(KEY)) return;
        String json = tag.method_10558(KEY);

        UiScreen dock = host(json);
        if (dock == null) return;
        int[] canvas = dock.canvas();

        int gx = a.bakumon$x();
        int gy = a.bakumon$y();
        int bgw = a.bakumon$backgroundWidth();
        // Dock on whichever side of the panel has more room; show nothing if neither has 60px.
        int roomRight = screen.field_22789 - (gx + bgw) - 8;
        int roomLeft = gx - 8;
        boolean right = roomRight >= roomLeft;
        int room = Math.max(roomRight, roomLeft);
        if (room < 60) return;

        // Fit the canvas into the side room and the available height.
        int availH = Math.min(screen.field_22790 - 8, Math.max(a.bakumon$backgroundHeight(), canvas[1]));
        // Uniform scale, which may enlarge. Room 120 with a 240x160 canvas and availH 166 gives f
        // 0.5, so 120x80.
        float f = Math.min((float) room / canvas[0], (float) availH / canvas[1]);
        int w = Math.round(canvas[0] * f);
        int h = Math.round(canvas[1] * f);
        int x = right ? (gx + bgw) + 4 : gx - 4 - w;
        // Top-aligned with the host panel, clamped to the screen.
        int y = Math.max(4, Math.min(gy, screen.field_22790 - 4 - h));

        // The hovered stack is visible to nodes only during this draw. The finally resets it even
        // if drawing throws.
        UiNode.slotStack = hoveredStack;
        try {
            dock.renderDocked(ctx, x, y, w, h);
        } finally {
            UiNode.slotStack = class_1799.field_8037;
        }
    }

    private static UiScreen host(String json) {
        // Only the last JSON is cached. Unreadable JSON caches null, so it is not parsed again
        // every frame.
        if (json.equals(lastJson)) return host;
        lastJson = json;
        host = null;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // A definition without an id gets "bakumon:dock".
            if (!o.has("id")) o.addProperty("id", "bakumon:dock");
            o.remove("sounds"); // a dock plays no sounds
            host = new UiScreen(o);
        } catch (RuntimeException bad) { // Bad json shows nothing
            BakumonCore.LOGGER.debug("Bakumon UI: unreadable docked preview: {}", bad.toString());
        }
        return host;
    }
}
