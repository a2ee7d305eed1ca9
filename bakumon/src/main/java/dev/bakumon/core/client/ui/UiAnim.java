package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_7833;

/**
 * Eases a panel between two or more transforms over time.
 *
 * <p>The spec can be the small form {@code {"from": {…}, "to": {…}, "duration", "delay",
 * "ease", "loop"}} or a longer {@code "keys"} array of {@code {"t": 0..1, …}} stops, each
 * carrying {@code x},&nbsp;{@code y},&nbsp;{@code scale} (or {@code sx}/{@code sy}),&nbsp;{@code
 * rotate},&nbsp;{@code alpha}. Anything missing falls back to the identity, so a key may name
 * only what it changes. The client eases <em>between</em> the keys.
 *
 * <p>Transforms apply about the panel's own centre, so scaling and rotating keep it in place.
 * Scale/position/rotation go through the matrix stack; alpha is the shader colour.
 */
final class UiAnim {
    /**
     * t is the key's position on the 0..1 timeline. sx and sy scale each axis separately.
     */
    private record Key(float t, float x, float y, float sx, float sy, float rotate, float alpha) {}

    private UiAnim() {}

    /**
     * Push the eased transform for {@code anim} onto the matrix stack and set the draw alpha.
     * Pair every call with {@link #end} on the same element.
     *
     * @return the alpha applied (also already in the shader colour)
     */
    static float begin(class_332 ctx, JsonObject anim, long born, int x, int y, int w, int h) {
        List<Key> keys = keys(anim);
        // With no "keys" array and no "from"/"to", nothing is pushed and full alpha is reported.
        if (keys.isEmpty()) return 1f;

        float t = progress(anim, born);
        Key k = sample(keys, t);

        // Order matters: translate to the centre plus the offset, rotate, scale, then translate
        // back. Scaling and rotation then pivot on the centre. For example, with x=0 and w=100 the
        // centre is 50, so scale 2 maps the edges 0 and 100 to -50 and 150.
        ctx.method_51448().method_22903();
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        ctx.method_51448().method_46416(cx + k.x, cy + k.y, 0F);
        if (k.rotate != 0F)
            ctx.method_51448()
                    .method_22907(class_7833.field_40718.rotationDegrees(k.rotate));
        ctx.method_51448().method_22905(k.sx, k.sy, 1F);
        ctx.method_51448().method_46416(-cx, -cy, 0F);

        // Authored or interpolated alpha outside 0..1 is clamped.
        float alpha = Math.max(0F, Math.min(1F, k.alpha));
        // The shader colour is touched only below 1. end relies on receiving this same value to
        // decide whether to reset it.
        if (alpha < 1F) ctx.method_51422(1F, 1F, 1F, alpha);
        return alpha;
    }

    /** Undo {@link #begin} — pop the matrix, restore the shader colour. */
    static void end(class_332 ctx, float alpha) {
        if (alpha < 1F) ctx.method_51422(1F, 1F, 1F, 1F);
        ctx.method_51448().method_22909();
    }

    /** Eased {@code 0..1} for the animation's current phase. */
    static float progress(JsonObject anim, long born) {
        // Duration is at least 1 ms so the division below never divides by zero. The default is
        // 500 ms.
        double duration = Math.max(1, num(anim, "duration", 500));
        // born must come from the same clock as class_156.method_658. The delay is subtracted
        // before any progress starts.
        double elapsed = class_156.method_658() - born - num(anim, "delay", 0);
        // Until the delay has passed the animation sits at progress 0, which is the first key.
        if (elapsed <= 0) return 0F;

        double raw = elapsed / duration;
        double looped =
                switch (str(anim, "loop", "once")) {
                    // Raw 2.3 gives 0.3.
                    case "loop" -> raw % 1.0;
                    case "pingpong" -> {
                        // Raw 1.3 gives p 1.3 and yields 0.7, so the animation runs back down to 0
                        // by raw 2.
                        double p = raw % 2.0;
                        yield p <= 1.0 ? p : 2.0 - p;
                    }
                    // "once" and any unknown loop value hold at 1 when finished.
                    default -> Math.min(1.0, raw);
                };

        return (float) ease(str(anim, "ease", "inout"), looped);
    }

    /** The easing curves, by name; anything unknown eases in and out. */
    private static double ease(String kind, double t) {
        return switch (kind) {
            case "linear" -> t;
            case "in" -> t * t * t;
            case "out" -> 1 - Math.pow(1 - t, 3);
            // Starts at 0 and ends at 1 but overshoots past 1 on the way.
            case "back" -> {
                double c1 = 1.70158;
                double c3 = c1 + 1;
                double shifted = t - 1;
                yield 1 + c3 * Math.pow(shifted, 3) + c1 * Math.pow(shifted, 2);
            }
            // Cubic in each half; both halves meet at 0.5, where the result is 0.5.
            default -> // inout
                    t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
        };
    }

    private static List<Key> keys(JsonObject anim) {
        List<Key> keys = new ArrayList<>();
        if (anim.get("keys") instanceof JsonArray arr) {
            for (JsonElement raw : arr) {
                if (raw instanceof JsonObject key)
                    keys.add(key(key, (float) num(key, "t", keys.isEmpty() ? 0 : 1)));
            }
        } else {
            if (anim.get("from") instanceof JsonObject from) keys.add(key(from, 0F));
            if (anim.get("to") instanceof JsonObject to) keys.add(key(to, 1F));
        }
        // The sort is stable, so keys with equal t keep their authored order.
        keys.sort((a, b) -> Float.compare(a.t, b.t));
        return keys;
    }

    private static Key key(JsonObject o, float t) {
        // "scale" sets both axes unless "sx" or "sy" override it.
        float scale = (float) num(o, "scale", 1);
        return new Key(
                t,
                (float) num(o, "x", 0),
                (float) num(o, "y", 0),
                (float) num(o, "sx", scale),
                (float) num(o, "sy", scale),
                (float) num(o, "rotate", 0),
                (float) num(o, "alpha", 1));
    }

    /** The two keys bracketing {@code t}, interpolated. */
    private static Key sample(List<Key> keys, float t) {
        // Progress at or before the first key holds that key.
        if (keys.size() == 1 || t <= keys.get(0).t) return keys.get(0);
        for (int i = 1; i < keys.size(); i++) {
            Key a = keys.get(i - 1);
            Key b = keys.get(i);
            if (t <= b.t) {
                // When two keys share the same t, f is 1 so there is no division by zero; the
                // value jumps straight to b.
                float f = b.t == a.t ? 1F : (t - a.t) / (b.t - a.t);
                return new Key(
                        t,
                        lerp(a.x, b.x, f),
                        lerp(a.y, b.y, f),
                        lerp(a.sx, b.sx, f),
                        lerp(a.sy, b.sy, f),
                        lerp(a.rotate, b.rotate, f),
                        lerp(a.alpha, b.alpha, f));
            }
        }
        // Progress past the last key holds that key.
        return keys.get(keys.size() - 1);
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /**
     * A missing or non-numeric value, including JSON null, falls back to the default instead of
     * throwing.
     */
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
