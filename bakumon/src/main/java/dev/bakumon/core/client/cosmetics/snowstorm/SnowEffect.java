package dev.bakumon.core.client.cosmetics.snowstorm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.class_2960;

/**
 * A Bedrock {@code particle_effect} as the bundle importer packs it, read once into what {@link Snowstorm}
 * simulates. Expressions are compiled by {@link Molang}; a missing component takes the Bedrock default.
 */
public final class SnowEffect {
    /** Render material from {@code description.basic_render_parameters.material}. */
    public enum Material { ALPHA, BLEND, ADD }

    /** Emitter shape; its component is {@code minecraft:emitter_shape_} plus the lower-case name. */
    public enum Shape { POINT, SPHERE, DISC, BOX }

    /** The packed sprite sheet ({@code _texture}), null when absent. */
    public final class_2960 texture;
    /** The size UVs are measured in ({@code _texture_size}: the declared texture_width/height, else the png's). */
    public final int texWidth, texHeight;
    public final Material material;

    /** Emitter lifetime: looping (active, then asleep) unless {@code emitter_lifetime_once}. */
    public final boolean looping;
    public final Molang.Expr activeTime, sleepTime;

    /** Emitter rate: one burst of numParticles, or spawnRate per second; at most maxParticles alive. */
    public final boolean instant;
    public final Molang.Expr numParticles, spawnRate, maxParticles;

    /** Emitter shape. directionMode is "outwards", "inwards" or "vector" (then {@link #direction}). */
    public final Shape shape;
    public final Molang.Expr[] offset, planeNormal, halfDimensions, direction;
    public final Molang.Expr radius;
    public final boolean surfaceOnly;
    public final String directionMode;
    /** Particles are kept relative to the emitter's current position. */
    public final boolean localPosition;

    /** Initial speed along the direction, or a velocity vector when the speed is an array (else null). */
    public final Molang.Expr speed;
    public final Molang.Expr[] velocity;
    public final Molang.Expr rotation, rotationRate, maxLifetime;

    /** Dynamic motion. */
    public final Molang.Expr[] acceleration;
    public final Molang.Expr drag, rotationAcceleration, rotationDrag;

    /** Billboard half size, UV (a negative size is the whole texture) and flipbook, in texture units. */
    public final Molang.Expr width, height;
    public final Molang.Expr[] uv, uvSize, baseUv;
    public final boolean flipbook, stretchToLifetime, loopFrames;
    public final double[] sizeUv, stepUv;
    public final double fps;
    public final Molang.Expr maxFrame;

    /** Tint: a color, or gradient stops (key -> rgba) read at gradientInterpolant. Neither leaves white. */
    public final Molang.Expr[] color;
    public final NavigableMap<Double, double[]> gradient;
    public final Molang.Expr gradientInterpolant;
    /** Lit by the world's light ({@code minecraft:particle_appearance_lighting}). */
    public final boolean lit;

    /** Reads a {@code particle_effect} object, with the importer's {@code _texture} and {@code _texture_size}. */
    public SnowEffect(JsonObject json) {
        JsonObject c = obj(json, "components");
        texture = json.has("_texture") ? class_2960.method_12829(json.get("_texture").getAsString()) : null;
        double[] sheet = nums(json.get("_texture_size"), 1, 1);
        texWidth = (int) sheet[0];
        texHeight = (int) sheet[1];
        JsonElement m = obj(obj(json, "description"), "basic_render_parameters").get("material");
        material = switch (m == null ? "" : m.getAsString()) {
            case "particles_blend" -> Material.BLEND;
            case "particles_add" -> Material.ADD;
            default -> Material.ALPHA;
        };

        // emitter_lifetime_expression (or none) runs for as long as it is fed, like a looping one
        // without sleep.
        looping = !c.has("minecraft:emitter_lifetime_once");
        JsonObject life = obj(c, looping ? "minecraft:emitter_lifetime_looping" : "minecraft:emitter_lifetime_once");
        activeTime = Molang.of(life.get("active_time"), 10);
        sleepTime = Molang.of(life.get("sleep_time"), 0);

        instant = c.has("minecraft:emitter_rate_instant");
        JsonObject rate = obj(c, instant ? "minecraft:emitter_rate_instant" : "minecraft:emitter_rate_steady");
        numParticles = Molang.of(rate.get("num_particles"), 10);
        spawnRate = Molang.of(rate.get("spawn_rate"), 1);
        // A burst has no cap of its own; 500 is the most Snowstorm lets one emitter hold.
        maxParticles = Molang.of(rate.get("max_particles"), instant ? 500 : 50);

        Shape found = Shape.POINT;
        for (Shape s : Shape.values()) {
            if (c.has("minecraft:emitter_shape_" + s.name().toLowerCase(Locale.ROOT))) found = s;
        }
        shape = found;
        JsonObject sh = obj(c, "minecraft:emitter_shape_" + shape.name().toLowerCase(Locale.ROOT));
        offset = vec(sh.get("offset"), 0, 0, 0);
        radius = Molang.of(sh.get("radius"), 1);
        surfaceOnly = bool(sh, "surface_only");
        planeNormal = vec(sh.get("plane_normal"), 0, 1, 0);
        halfDimensions = vec(sh.get("half_dimensions"), 0, 0, 0);
        JsonElement dir = sh.get("direction");
        directionMode = dir == null ? "outwards" : dir.isJsonArray() ? "vector" : dir.getAsString();
        direction = vec(dir, 0, 0, 0);
        localPosition = bool(obj(c, "minecraft:emitter_local_space"), "position");

        JsonElement initial = c.get("minecraft:particle_initial_speed");
        speed = Molang.of(initial, 0);
        velocity = initial != null && initial.isJsonArray() ? vec(initial, 0, 0, 0) : null;
        JsonObject spin = obj(c, "minecraft:particle_initial_spin");
        rotation = Molang.of(spin.get("rotation"), 0);
        rotationRate = Molang.of(spin.get("rotation_rate"), 0);
        maxLifetime = Molang.of(obj(c, "minecraft:particle_lifetime_expression").get("max_lifetime"), 1);

        JsonObject motion = obj(c, "minecraft:particle_motion_dynamic");
        acceleration = vec(motion.get("linear_acceleration"), 0, 0, 0);
        drag = Molang.of(motion.get("linear_drag_coefficient"), 0);
        rotationAcceleration = Molang.of(motion.get("rotation_acceleration"), 0);
        rotationDrag = Molang.of(motion.get("rotation_drag_coefficient"), 0);

        JsonObject board = obj(c, "minecraft:particle_appearance_billboard");
        Molang.Expr[] size = vec(board.get("size"), 0.1, 0.1);
        width = size[0];
        height = size[1];
        JsonObject uvs = obj(board, "uv");
        uv = vec(uvs.get("uv"), 0, 0);
        uvSize = vec(uvs.get("uv_size"), -1, -1);
        flipbook = uvs.has("flipbook");
        JsonObject book = obj(uvs, "flipbook");
        baseUv = vec(book.get("base_UV"), 0, 0);
        sizeUv = nums(book.get("size_UV"), texWidth, texHeight);
        stepUv = nums(book.get("step_UV"), 0, 0);
        fps = book.has("frames_per_second") ? book.get("frames_per_second").getAsDouble() : 8;
        maxFrame = Molang.of(book.get("max_frame"), 1);
        stretchToLifetime = bool(book, "stretch_to_lifetime");
        loopFrames = bool(book, "loop");

        // color is [r, g, b(, a)] of expressions, "#(AA)RRGGBB", or {interpolant, gradient}.
        JsonElement tint = obj(c, "minecraft:particle_appearance_tinting").get("color");
        if (tint != null && tint.isJsonObject()) {
            JsonElement stops = tint.getAsJsonObject().get("gradient");
            TreeMap<Double, double[]> keyed = new TreeMap<>();
            if (stops != null && stops.isJsonArray()) {
                // A list spreads its stops evenly over 0..1.
                JsonArray list = stops.getAsJsonArray();
                for (int i = 0; i < list.size(); i++) {
                    keyed.put(list.size() == 1 ? 0d : i / (list.size() - 1d), rgba(list.get(i)));
                }
            } else if (stops != null) {
                for (var stop : stops.getAsJsonObject().entrySet()) {
                    keyed.put(Double.parseDouble(stop.getKey()), rgba(stop.getValue()));
                }
            }
            gradient = keyed.isEmpty() ? null : keyed;
            gradientInterpolant = Molang.of(tint.getAsJsonObject().get("interpolant"), 0);
            color = null;
        } else {
            gradient = null;
            gradientInterpolant = Molang.ZERO;
            color = tint == null ? null : tint.isJsonArray() ? vec(tint, 1, 1, 1, 1) : vec(null, rgba(tint));
        }
        lit = c.has("minecraft:particle_appearance_lighting");
    }

    /** How many flipbook frames fit on the sheet from the base UV along the step; at least 1. */
    public int framesThatFit(Map<String, Double> vars) {
        double[] base = {baseUv[0].eval(vars), baseUv[1].eval(vars)};
        double[] room = {texWidth, texHeight};
        int fit = Integer.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            // Stepping forward, frames must end inside the sheet; stepping back, start at or past 0.
            // The small slack keeps 0.9 / 0.1 from flooring to 8. No step puts no limit.
            double steps = stepUv[i] > 0 ? (room[i] - base[i] - sizeUv[i]) / stepUv[i]
                    : stepUv[i] < 0 ? base[i] / -stepUv[i] : Integer.MAX_VALUE;
            fit = (int) Math.min(fit, Math.floor(steps + 1.0e-6d) + 1);
        }
        return Math.max(1, fit);
    }

    /** The gradient's rgba at {@code t}, linear between stops and held past the ends. */
    public float[] gradientAt(double t) {
        Map.Entry<Double, double[]> lo = gradient.floorEntry(t), hi = gradient.ceilingEntry(t);
        if (lo == null) lo = hi;
        if (hi == null) hi = lo;
        double span = hi.getKey() - lo.getKey();
        double k = span == 0 ? 0 : (t - lo.getKey()) / span;
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) {
            out[i] = (float) (lo.getValue()[i] + (hi.getValue()[i] - lo.getValue()[i]) * k);
        }
        return out;
    }

    /** The object under {@code key}, or an empty one, so absent components read their defaults. */
    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** An array of expressions; missing entries (or a non-array) take {@code fallback}. */
    private static Molang.Expr[] vec(JsonElement e, double... fallback) {
        JsonArray a = e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        Molang.Expr[] out = new Molang.Expr[fallback.length];
        for (int i = 0; i < out.length; i++) out[i] = Molang.of(i < a.size() ? a.get(i) : null, fallback[i]);
        return out;
    }

    /** An array of plain numbers; missing entries (or a non-array) take {@code fallback}. */
    private static double[] nums(JsonElement e, double... fallback) {
        JsonArray a = e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        for (int i = 0; i < Math.min(a.size(), fallback.length); i++) fallback[i] = a.get(i).getAsDouble();
        return fallback;
    }

    /** A color: [r, g, b(, a)] in 0..1, or "#RRGGBB" / "#AARRGGBB" (alpha first, as Bedrock writes it). */
    private static double[] rgba(JsonElement e) {
        if (e.isJsonArray()) return nums(e, 1, 1, 1, 1);
        String hex = e.getAsString().replace("#", "");
        long v = Long.parseLong(hex, 16);
        double a = hex.length() > 6 ? (v >> 24 & 255) / 255d : 1d;
        return new double[]{(v >> 16 & 255) / 255d, (v >> 8 & 255) / 255d, (v & 255) / 255d, a};
    }
}
