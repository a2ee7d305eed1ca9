package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.client.cosmetics.CosmeticPreview;
import dev.bakumon.core.client.cosmetics.PreviewPose;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2940;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4048;
import net.minecraft.class_490;
import net.minecraft.class_6367;
import net.minecraft.class_745;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders entity previews inside a ui.json region: the player's own model, a loaded entity by id,
 * a player by uuid, or a Cobblemon Pokémon — facing the camera (optionally spinning) with a
 * fit-to-region zoom, clipped to the region.
 *
 * <p>Pokémon entities are built off the {@code kind:"pokemon"} props string via reflection, so no
 * Cobblemon code is linked at compile time.
 */
final class UiEntities {
    private UiEntities() {
    }

    private static final Map<String, class_1309> MADE = new HashMap<>();
    /**
     * Props that failed once are not rebuilt on every frame. clear() allows a retry.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Set only when Cobblemon itself is missing, and never reset here.
     */
    private static boolean pokemonBroken;

    /** Frees the cached preview entities and puppets. */
    static void clear() {
        MADE.clear();
        FAILED.clear();
        UiEmotes.clear();
    }

    // ---- tilted entities (rendered upright into a texture first) ----

    static float roll;      // nonzero: the preview is drawn tilted through a texture
    /**
     * True only during the nested upright draw in tilted(). It also turns off clipping there.
     */
    private static boolean offscreen;
    private static class_6367 picture;

    /**
     * A tilted card's model is rendered upright into an off-screen texture sized to the card's
     * on-screen pixels, which is then drawn as a quad through the current pose.
     */
    private static void tilted(class_332 g, JsonObject spec, float x0, float y0, float x1, float y1,
                               float dragYaw, boolean portrait, String key) {
        class_310 mc = class_310.method_1551();
        // Work out the on-screen size of the transformed card.
        Matrix4f m = new Matrix4f(g.method_51448().method_23760().method_23761());
        Vector3f p0 = m.transformPosition(new Vector3f(x0, y0, 0));
        Vector3f p1 = m.transformPosition(new Vector3f(x1, y0, 0));
        Vector3f p3 = m.transformPosition(new Vector3f(x0, y1, 0));
        double gs = mc.method_22683().method_4495();
        // Card edge length in GUI units times the GUI scale. Example: a 100-unit edge at scale 2
        // gives 200 px. The minimum of 1 keeps the buffer non-empty.
        int pw = Math.max(1, Math.round((float) (p0.distance(p1) * gs)));
        int ph = Math.max(1, Math.round((float) (p0.distance(p3) * gs)));

        // Flush pending UI batches while the main target is still bound.
        g.method_51452(); // draw the UI drawn so far before switching targets

        // One shared buffer, resized only when the card's pixel size changes.
        if (picture == null) picture = new class_6367(pw, ph, true, class_310.field_1703);
        else if (picture.field_1482 != pw || picture.field_1481 != ph) picture.method_1234(pw, ph, class_310.field_1703);
        // Transparent clear colour, so only the model shows on the quad.
        picture.method_1236(0f, 0f, 0f, 0f);
        picture.method_1230(class_310.field_1703);
        picture.method_1235(true);
        // Render the preview upright into the texture: save the projection, use one matching the
        // buffer, and park the model view.
        Matrix4f oldProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 oldSort = RenderSystem.getVertexSorting();
        // Y runs down from 0 like GUI space. The model view at -11000 sits midway in the
        // 1000..21000 depth range.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, pw, ph, 0, 1000, 21000),
                class_8251.field_43361);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.translation(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();
        float savedRoll = roll;
        // Zeroing roll plus offscreen stops the nested draw from re-entering tilted().
        roll = 0f;
        offscreen = true;
        try {
            class_332 flat = new class_332(mc, mc.method_22940().method_23000());
            draw(flat, spec, 0, 0, pw, ph, dragYaw, portrait, key);
            flat.method_51452();
        } finally {
            offscreen = false;
            roll = savedRoll;
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
            // Return output to the main framebuffer before drawing the quad.
            mc.method_1522().method_1235(true);
        }
        // Draw the texture as a quad through the card's pose.
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, picture.method_30277());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        class_287 vb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // V is flipped because framebuffer rows run bottom-up, so the card's top edge samples v=1.
        vb.method_22918(m, x0, y0, 0).method_22913(0, 1);
        vb.method_22918(m, x0, y1, 0).method_22913(0, 0);
        vb.method_22918(m, x1, y1, 0).method_22913(1, 0);
        vb.method_22918(m, x1, y0, 0).method_22913(1, 1);
        class_286.method_43433(vb.method_60800());
    }

    // ---- zoom: per-card user zoom ----

    private static final Map<String, Float> USER_ZOOM = new HashMap<>();

    /** The zoom key for a Pokémon preview (others aren't zoomable). */
    private static String zoomKey(JsonObject spec) {
        // Keyed by the props string, so every card showing the same Pokémon shares one zoom.
        if (spec == null || !"pokemon".equals(spec.has("kind") ? spec.get("kind").getAsString() : "")
                || !spec.has("pokemon")) return null;
        return spec.get("pokemon").getAsString();
    }

    /**
     * Scroll-zooms the Pokémon preview that {@code spec} references (15%/notch, clamped 0.3..4).
     *
     * @return true when the wheel was consumed to zoom a Pokémon card.
     */
    static boolean zoom(JsonObject spec, double wheel) {
        String key = zoomKey(spec);
        if (key == null || wheel == 0) return false;
        // Only the wheel's sign counts: one step is ×1.15 or ÷1.15. Example: 1 → 1.15 → 1.3225,
        // held within 0.3..4.
        float next = USER_ZOOM.getOrDefault(key, 1f) * (float) Math.pow(1.15, Math.signum(wheel));
        USER_ZOOM.put(key, Math.max(0.3f, Math.min(4f, next)));
        return true;
    }

    /** Draws a preview with no puppet key. */
    static void draw(class_332 g, JsonObject spec, float x0, float y0, float x1, float y1,
                     float dragYaw, boolean portrait) {
        draw(g, spec, x0, y0, x1, y1, dragYaw, portrait, "");
    }

    static void draw(class_332 g, JsonObject spec, float x0, float y0, float x1, float y1,
                     float dragYaw, boolean portrait, String key) {
        class_310 mc = class_310.method_1551();
        // Empty or inverted regions draw nothing.
        if (mc.field_1687 == null || x1 <= x0 || y1 <= y0) return;
        // A rotated card renders upright into a small texture, then is drawn as a tilted quad (skipped
        // for the nested off-screen draw, which renders the upright pose itself).
        if (roll != 0 && !offscreen) {
            tilted(g, spec, x0, y0, x1, y1, dragYaw, portrait, key);
            return;
        }
        String kind = spec.has("kind") ? spec.get("kind").getAsString() : "self";
        // A cosmetic bundle: a base figure wearing that cosmetic, rather than one plain entity.
        if (kind.equals("self") && spec.has("cosmetic") && mc.field_1724 != null && !portrait) {
            cosmetic(g, spec, x0, y0, x1, y1, dragYaw);
            return;
        }
        // A "self" preview with emotes plays them on a puppet.
        class_1309 entity = (kind.equals("self") && (spec.has("emotes") || spec.has("emote")))
                ? UiEmotes.puppet(mc, key, spec) : resolve(mc, spec);
        if (entity == null) return;

        float cw = x1 - x0, ch = y1 - y0;
        // Seconds within the current hour. "spin" is in degrees per second: spin 30 at 10 s gives
        // 300°.
        double seconds = ((System.currentTimeMillis() % 3_600_000L) / 1000.0);
        // Face the camera by default plus the spec yaw, drag and any "spin".
        float yaw = num(spec, "yaw", portrait ? 0f : 20f) + dragYaw
                + (float) (num(spec, "spin", 0f) * seconds % 360.0);

        class_4048 dims = entity.method_18377(entity.method_18376());
        // Floor of 0.05 keeps the divisions below finite.
        float s = Math.max(0.05f, entity.method_55693());
        // The scale attribute is divided out here and put back later through scale / s and yOffset
        // * s.
        float mh = Math.max(dims.comp_2186() / s, 0.1f);   // dimensions include the scale attribute
        float mw = Math.max(dims.comp_2185() / s, 0.1f);
        float yOffset;
        float scale;
        if (portrait) {
            yOffset = spec.has("focus") ? num(spec, "focus", 0f) : entity.method_5751() / s - 0.05f;
            scale = spec.has("zoom") ? num(spec, "zoom", 0f) * ch : ch / 0.72f;
        } else {
            yOffset = spec.has("focus") ? num(spec, "focus", 0f) : mh / 2f;
            // "zoom" pins the size relative to the region height; otherwise fit the whole model to
            // the region. Multiplied by "scale" and the user zoom (mouse wheel).
            scale = spec.has("zoom") ? num(spec, "zoom", 0f) * ch : Math.min(cw / (Math.max(mw, 0.6f) * 1.7f), ch / (mh * 1.15f));
            scale *= num(spec, "scale", 1f);
            String zk = zoomKey(spec);
            if (zk != null) scale *= USER_ZOOM.getOrDefault(zk, 1f);
        }

        // Snapshot every pose field that drawing touches — the draw must not leak into the live entity.
        float savedBody = entity.field_6283, savedBodyO = entity.field_6220;
        float savedYaw = entity.method_36454(), savedYawO = entity.field_5982;
        float savedPitch = entity.method_36455(), savedPitchO = entity.field_6004;
        float savedHead = entity.field_6241, savedHeadO = entity.field_6259;

        boolean still = spec.has("still") && spec.get("still").getAsBoolean();
        // A portrait that isn't "still" keeps the head's turn relative to the body and its pitch;
        // otherwise the head faces straight ahead, level.
        float headOffset = (portrait && !still) ? MathHelperWrap.wrap(savedHead - savedBody) : 0f;
        // 180 turns the model to face the viewer before the spec yaw is added.
        float f = 180f + yaw;
        entity.field_6283 = f; entity.field_6220 = f;
        entity.method_36456(f);   entity.field_5982 = f;
        entity.field_6241 = f + headOffset; entity.field_6259 = f + headOffset;
        if (!portrait || still) { entity.method_36457(0f); entity.field_6004 = 0f; }

        // Preview a cosmetic state on the player.
        PreviewPose pose = (entity == mc.field_1724 && spec.has("state"))
                ? PreviewPose.apply(mc.field_1724, spec.get("state").getAsString()) : null;

        // True means a clip region is pushed, and it must be popped in finally. There is no clip
        // off-screen or when the spec sets "noclip".
        boolean clipped = !offscreen && !(spec.has("noclip") && spec.get("noclip").getAsBoolean());
        if (clipped) UiClip.push(g, x0, y0, x1, y1);
        try {
            // Feet at the centre; lift the model so the requested point sits on it.
            float centerX = (x0 + x1) / 2f, centerY = (y0 + y1) / 2f;
            class_490.method_48472(g, centerX, centerY, scale / s,
                    new Vector3f(0, yOffset * s, 0), new Quaternionf().rotateZ((float) Math.PI), null, entity);
        } catch (RuntimeException e) {
            BakumonCore.LOGGER.debug("Bakumon UI: entity draw failed: {}", e.toString());
        } finally {
            // Restore the preview state first, then the saved pose, then the clip, so the live
            // entity is left as found even after a failed draw.
            if (pose != null) pose.restore();
            entity.field_6283 = savedBody; entity.field_6220 = savedBodyO;
            entity.method_36456(savedYaw);    entity.field_5982 = savedYawO;
            entity.method_36457(savedPitch);  entity.field_6004 = savedPitchO;
            entity.field_6241 = savedHead; entity.field_6259 = savedHeadO;
            if (clipped) UiClip.pop(g);
        }
    }

    /** A cosmetic bundle: a base figure wearing that cosmetic. */
    private static void cosmetic(class_332 g, JsonObject spec, float x0, float y0, float x1, float y1,
                                 float dragYaw) {
        class_310 mc = class_310.method_1551();
        float cw = x1 - x0, ch = y1 - y0;
        double seconds = ((System.currentTimeMillis() % 3_600_000L) / 1000.0);
        float yaw = num(spec, "yaw", 20f) + dragYaw + (float) (num(spec, "spin", 0f) * seconds % 360.0);
        float mh = mc.field_1724.method_17682() / Math.max(0.05f, mc.field_1724.method_55693());
        float focus = spec.has("focus") ? num(spec, "focus", 0f) : mh / 2f;
        float scale = spec.has("zoom") ? num(spec, "zoom", 0f) * ch
                : Math.min(cw / (0.6f * 1.7f), ch / (mh * 1.15f));
        String state = spec.has("state") ? spec.get("state").getAsString() : "idle";
        boolean only = spec.has("only") && spec.get("only").getAsBoolean();
        float intensity = 1.4f;
        CosmeticPreview.figure(g, (int) x0, (int) y0, (int) Math.ceil(x1),
                (int) Math.ceil(y1), spec.get("cosmetic").getAsString(), only, state, yaw, focus, scale, "ui",
                intensity);
    }

    private static class_1309 resolve(class_310 mc, JsonObject spec) {
        String kind = spec.has("kind") ? spec.get("kind").getAsString() : "self";
        switch (kind) {
            case "self":
                return mc.field_1724;
            case "entity": {
                // Looked up by numeric id. If nothing resolves, it recurses into "fallback", which
                // may nest further.
                class_1297 target = spec.has("entity") ? mc.field_1687.method_8469(spec.get("entity").getAsInt()) : null;
                if (target instanceof class_1309 living) return living;
                // Another spec to use if that id didn't resolve on this client.
                return spec.has("fallback") && spec.get("fallback").isJsonObject()
                        ? resolve(mc, spec.getAsJsonObject("fallback")) : null;
            }
            case "player": {
                try {
                    UUID uuid = UUID.fromString(spec.get("uuid").getAsString());
                    class_1657 live = mc.field_1687.method_18470(uuid); // the loaded player, if near
                    if (live != null) return live;
                    // Otherwise a cached dummy player with that profile.
                    String name = spec.has("name") ? spec.get("name").getAsString() : "Player";
                    // One dummy per uuid. "name" only counts when the dummy is first made.
                    return MADE.computeIfAbsent("player|" + uuid, k ->
                            new class_745(mc.field_1687, new GameProfile(uuid, name)));
                } catch (RuntimeException e) {
                    return null;
                }
            }
            case "pokemon": {
                String props = spec.has("pokemon") ? spec.get("pokemon").getAsString() : "";
                // Empty props, missing Cobblemon, or props that failed before all give null
                // without retrying.
                if (props.isEmpty() || pokemonBroken || FAILED.contains(props)) return null;
                class_1309 cached = MADE.get("pokemon|" + props);
                if (cached == null) {
                    cached = pokemon(mc, props);
                    if (cached != null) MADE.put("pokemon|" + props, cached);
                    else FAILED.add(props);
                }
                return cached;
            }
            default:
                return mc.field_1724;
        }
    }

    /** Builds a Cobblemon Pokémon entity from a properties string via reflection (no deps). */
    private static class_1309 pokemon(class_310 mc, String props) {
        try {
            Class<?> clazz = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            Object companion = clazz.getField("Companion").get(null);
            Object properties = null;
            for (Method m : companion.getClass().getMethods()) {
                if (!m.getName().equals("parse") || m.getParameterCount() < 1
                        || m.getParameterTypes()[0] != String.class) continue;
                // An all-String parse overload: the input, then " " between properties and "=" within one.
                Object[] args = new Object[m.getParameterCount()];
                args[0] = props;
                // Example: a three-parameter overload is called as (props, " ", "=").
                for (int i = 1; i < args.length; i++) args[i] = i == 1 ? " " : "=";
                // Only the first all-String overload of up to three parameters is called. Other
                // parse overloads are skipped.
                if (m.getParameterCount() <= 3
                        && Arrays.stream(m.getParameterTypes()).allMatch(t -> t == String.class)) {
                    properties = m.invoke(companion, args);
                    break;
                }
            }
            if (properties == null) return null;
            for (Method m : properties.getClass().getMethods()) {
                if (!m.getName().equals("createEntity") || m.getParameterCount() < 1
                        || !m.getParameterTypes()[0].isAssignableFrom(mc.field_1687.getClass())) continue;
                Object[] args = new Object[m.getParameterCount()];
                args[0] = mc.field_1687;
                Object entity = m.invoke(properties, args);
                if (entity instanceof class_1309 living) {
                    copyAspects(living);
                    living.method_18382();
                    return living;
                }
                // Only the first matching createEntity is tried. A non-living result gives null,
                // and the caller records it in FAILED.
                return null;
            }
            return null;
        } catch (ClassNotFoundException | NoSuchFieldException | LinkageError e) {
            pokemonBroken = true;
            BakumonCore.LOGGER.warn("Bakumon UI: Pokémon previews unavailable: {}", e.toString());
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            BakumonCore.LOGGER.debug("Bakumon UI: no preview for '{}': {}", props, e.toString());
            return null;
        }
    }

    /**
     * Copies the Pokémon's aspects (e.g. "shiny") onto the entity's ASPECTS tracked data before
     * it's drawn.
     */
    private static void copyAspects(class_1309 entity) {
        try {
            Object pokemon = entity.getClass().getMethod("getPokemon").invoke(entity);
            Object aspects = pokemon.getClass().getMethod("getAspects").invoke(pokemon);
            Class<?> entityClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
            Object companion = entityClass.getField("Companion").get(null);
            Object key = companion.getClass().getMethod("getASPECTS").invoke(companion);
            if (aspects instanceof Set<?> set && key instanceof class_2940<?> accessor) {
                @SuppressWarnings("unchecked")
                class_2940<Object> typed = (class_2940<Object>) accessor;
                // A fresh HashSet copy is stored, not the Pokémon's own set.
                entity.method_5841().method_12778(typed, new HashSet<>(set));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BakumonCore.LOGGER.debug("Bakumon UI: no aspects for a Pokémon preview: {}", e.toString());
        }
    }

    private static float num(JsonObject o, String key, float fallback) {
        try {
            // A value that isn't a number also returns the fallback.
            return o.has(key) ? o.get(key).getAsFloat() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Wraps an angle in degrees into [-180, 180). */
    private static final class MathHelperWrap {
        static float wrap(float value) {
            // Java's % keeps the sign. Example: 190 → -170 and -190 → 170.
            float v = value % 360f;
            if (v >= 180f) v -= 360f;
            if (v < -180f) v += 360f;
            return v;
        }
    }
}
