package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.class_332;

/**
 * Draws a single emote as a GUI component, backed by the {@link UiEntities} viewer.
 */
public final class EmotePreview {
    private EmotePreview() {}

    /**
     * Draw the emote {@code emote} into the GUI rect ({@code x0}, {@code y0})-({@code x1}, {@code
     * y1}), clipped to that rect.
     *
     * @param ctx      the draw context
     * @param key      a stable per-element key for the viewer
     * @param emote    the emote id
     * @param label    the emote's label, or null for none
     * @param x0       left edge
     * @param y0       top edge
     * @param x1       right edge
     * @param y1       bottom edge
     */
    public static void draw(
        class_332 ctx, String key, UUID emote, String label, float x0, float y0, float x1, float y1) {
        draw(ctx, key, emote, label, x0, y0, x1, y1, true);
    }

    /**
     * Draw the emote {@code emote} into the GUI rect ({@code x0}, {@code y0})-({@code x1}, {@code
     * y1}).
     *
     * @param ctx      the draw context
     * @param key      a stable per-element key for the viewer
     * @param emote    the emote id
     * @param label    the emote's label, or null for none
     * @param x0       left edge
     * @param y0       top edge
     * @param x1       right edge
     * @param y1       bottom edge
     * @param clip     whether the viewer clips to the rect
     */
    public static void draw(
        class_332 ctx,
        String key,
        UUID emote,
        String label,
        float x0,
        float y0,
        float x1,
        float y1,
        boolean clip) {
        // A fresh spec is built on every call. "noclip" is written only when clipping is off, so
        // the default spec leaves it out.
        JsonObject spec = new JsonObject();
        spec.addProperty("kind", "self");
        if (!clip) {
            spec.addProperty("noclip", true);
        }
        JsonArray emotes = new JsonArray();
        JsonObject e = new JsonObject();
        // The emote must not be null, since toString on null throws a NullPointerException.
        e.addProperty("uuid", emote.toString());
        // A null label is sent as an empty string, so the "label" property is always present.
        e.addProperty("label", label == null ? "" : label);
        emotes.add(e);
        spec.add("emotes", emotes);
        // The key identifies this element to the viewer across frames, so it has to stay the same
        // between draws of the same preview.
        UiEntities.draw(ctx, spec, x0, y0, x1, y1, 0F, false, key);
    }

    /** Clear every cached viewer. */
    public static void clear() {
        UiEntities.clear();
    }
}
