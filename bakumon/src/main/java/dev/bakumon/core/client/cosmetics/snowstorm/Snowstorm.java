/*
 * Runs particle emitters, built from parsed effect JSON attached to worn cosmetics, for players in
 * the world and for menu preview figures, and draws each live particle as a textured quad.
 * register hooks three things: tick on the client tick, render after translucent geometry, and
 * clear on disconnect. Each tick feeds looping state effects through keyframe, which creates or
 * refreshes an Emitter in EMITTERS, and then steps every emitter; an emitter spawns Particles and
 * integrates their motion. Preview emitters live separately in PREVIEW: preview feeds them,
 * tickPreviews steps them on previewClock, and renderPreview draws them in screen space. Emitters
 * share the parsed-effect cache and the running particle count total, which caps all spawning at
 * MAX_TOTAL.
 */
package dev.bakumon.core.client.cosmetics.snowstorm;

import com.google.gson.JsonObject;

import dev.bakumon.core.client.cosmetics.ClientCosmetics;
import dev.bakumon.core.cosmetics.CosmeticDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Simulates the Snowstorm particle effects attached to cosmetics and renders them as camera-facing quads.
 * Simulation runs on the client tick; quads are drawn after translucent geometry.
 */
public final class Snowstorm {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private Snowstorm() {
    }

    /** Simulation step in seconds (one client tick). */
    private static final double DT = 0.05;

    /** Live particle budget across all emitters; spawns past it are simply skipped. */
    private static final int MAX_TOTAL = 2000;

    /** Live emitters, keyed {@code uuid|cosmeticId|effectFile|locator}. */
    private static final Map<String, Emitter> EMITTERS = new LinkedHashMap<>();
    /**
     * Particle count of world emitters. During the tick loop it is rebuilt one emitter at a time,
     * so an emitter's spawn check sees only the emitters stepped before it plus its own particles.
     * tickPreviews swaps it out temporarily.
     */
    private static int total;

    /**
     * The three hooks are simulation at the end of each client tick, drawing after translucent
     * world geometry, and a reset of world emitters on disconnect.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Snowstorm::tick);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(Snowstorm::render);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
    }

    /**
     * Drops world emitters and every parsed effect, so effects are parsed again on next use.
     * PREVIEW, previewClock and the tick counter are left as they are.
     */
    public static void clear() {
        EMITTERS.clear();
        cache.clear();
        total = 0;
    }

    /**
     * The cache is keyed by the JsonObject itself, so JSON that compares equal shares one parsed
     * SnowEffect.
     */
    private static SnowEffect effect(JsonObject json) {
        return cache.computeIfAbsent(json, SnowEffect::new);
    }

    /**
     * Resolve a state-fired effect reference to its parsed JSON: by sanitized animation name first, then
     * {@code "*"}. Null if neither exists.
     */
    public static JsonObject find(CosmeticDef def, String animationName) {
        if (def == null || def.snowstorm == null || def.snowstorm.isEmpty()) return null;
        // Lower-cases the name and replaces each character outside a-z, 0-9 and underscore with an
        // underscore. For example, "Wing Burst!" becomes "wing_burst_". A null name becomes "",
        // which is then looked up like any other key before falling back.
        String name = animationName == null ? "" : animationName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        JsonObject hit = def.snowstorm.get(name);
        // The "*" entry is the catch-all effect for names with no entry of their own.
        return hit != null ? hit : def.snowstorm.get("*");
    }

    /**
     * Fire an effect at a locator. Idempotent by the full (wearer, cosmetic, effect, locator) key: a present
     * looping emitter, or a one-shot still running, is only refreshed; an absent or finished one-shot restarts.
     */
    public static void keyframe(UUID uuid, String cosmeticId, String effectFile, String locator) {
        // The def may be null here; find then returns null and nothing is fired.
        CosmeticDef def = ClientCosmetics.defs().get(cosmeticId);
        JsonObject json = find(def, effectFile);
        if (json == null) return;
        SnowEffect effect = cache.computeIfAbsent(json, SnowEffect::new);
        // The same key shape is built in preview with a subject in place of the UUID, so world and
        // preview emitters never share a map entry.
        String key = uuid + "|" + cosmeticId + "|" + effectFile + "|" + locator;
        Emitter existing = EMITTERS.get(key);
        // A looping emitter that already exists is only refreshed, even once it has stopped. It is
        // replaced only after the tick loop removes it as dead.
        if (existing == null || (!effect.looping && existing.finished())) {
            // Whether an emitter is a trail is fixed at creation from the wearer's state at that
            // moment. Later state changes only stop it, in Emitter.tick.
            String state = ClientCosmetics.state(uuid).state();
            boolean tailed = def != null && "wings".equals(def.slot)
                    && ("fly".equals(state) || "glide".equals(state));
            EMITTERS.put(key, new Emitter(effect, uuid, cosmeticId, locator, tailed));
        } else {
            // Pushing lastSeen to the current tick keeps a looping emitter past the 30-tick
            // silence check in Emitter.tick.
            existing.lastSeen = tick;
        }
    }

    /**
     * Parsed effects, shared by world and preview emitters. The field is declared below its first
     * use, but static methods only run after class initialisation, so it is always set by then.
     */
    private static final Map<JsonObject, SnowEffect> cache = new HashMap<>();
    /**
     * World tick counter. lastSeen values of world emitters are compared against it, and it stops
     * advancing while client.method_1493() holds.
     */
    private static long tick;

    /**
     * Feed each nearby wearer's looping state effects into {@link #keyframe}, then step every emitter and
     * drop the dead ones.
     */
    private static void tick(class_310 client) {
        // Without a world or a local player, world emitters are discarded, and previews are not
        // stepped either.
        if (client.field_1687 == null || client.field_1724 == null) { if (!EMITTERS.isEmpty()) clear(); return; }
        // Previews are stepped before the early return below, so they keep animating while world
        // emitters are frozen.
        tickPreviews(client);
        // Returning before the counter increments means world emitters neither age nor time out
        // during this state.
        if (client.method_1493()) return;
        tick += 1;
        for (class_742 player : client.field_1687.method_18456()) {
            // Invisible players, spectators and players beyond 64 blocks are skipped.
            boolean hidden = player.method_5767() || player.method_7325()
                    || player.method_5858(client.field_1724) > ClientCosmetics.RENDER_DISTANCE * ClientCosmetics.RENDER_DISTANCE;
            if (hidden) continue;
            // The state is read once per player and shared by all of that player's cosmetics.
            String stateName = ClientCosmetics.state(player.method_5667()).state();
            for (String id : ClientCosmetics.worn(player.method_5667())) {
                CosmeticDef def = ClientCosmetics.defs().get(id);
                if (def == null || def.stateEffects == null || def.stateEffects.isEmpty()) continue;
                // Three cases. A state with its own effects uses them. A state the cosmetic
                // declares in def.states but without effects gives null and fires nothing. An
                // unknown state falls back to "idle". For example, "swim" absent from both maps
                // resolves to "idle".
                String state = def.stateEffects.containsKey(stateName) ? stateName
                        : def.states.containsKey(stateName) ? null : "idle";
                // Gliding wings with no "glide" entry reuse the "fly" effects. This replaces even
                // the null chosen above.
                if ("wings".equals(def.slot) && "glide".equals(stateName)
                        && !def.stateEffects.containsKey("glide")) state = "fly";
                List<List<String>> fired = state == null ? null : def.stateEffects.get(state);
                if (fired == null) continue;
                for (List<String> call : fired) {
                    JsonObject snow = find(def, call.get(0));
                    // Only looping effects are fed from here every tick. One-shot effects start
                    // only through direct keyframe calls.
                    if (snow == null || !effect(snow).looping) continue;
                    // The second element of a call is the locator; calls without one use the empty
                    // locator.
                    keyframe(player.method_5667(), id, call.get(0),
                            call.size() > 1 ? call.get(1) : "");
                }
            }
        }
        // Rebuilt from zero as each emitter is stepped, so removed emitters no longer count
        // against the budget.
        total = 0;
        for (var it = EMITTERS.values().iterator(); it.hasNext(); ) {
            Emitter e = it.next();
            e.tick(client);
            // An emitter is only removed once it is stopped or finished and its last particle has
            // expired.
            if (e.dead()) it.remove();
            else total += e.particles.size();
        }
    }

    /**
     * The menu preview simulates on its own clock and is drawn as screen-space quads by
     * {@link #renderPreview}. The emitter is the same class as in-world; only the space it lives in differs,
     * and that is one {@code previewAnchor} branch.
     */
    private static final int MAX_PREVIEW = 900;
    /**
     * Keyed subject|cosmetic|effect|locator. renderPreview selects a figure's emitters by the
     * subject prefix.
     */
    private static final Map<String, Emitter> PREVIEW = new LinkedHashMap<>();
    /**
     * Preview time in ticks, advanced once per tickPreviews call. It is compared with lastSeen of
     * preview emitters.
     */
    private static long previewClock;

    private static void tickPreviews(class_310 client) {
        previewClock++;
        if (PREVIEW.isEmpty()) return;
        // The world count is saved so it can be restored once previews are done.
        int live = total;
        int inPreview = 0;
        for (Emitter e : PREVIEW.values()) inPreview += e.particles.size();
        // Preview emitters only get the budget left over after reserving MAX_PREVIEW of it.
        total = inPreview + Math.max(0, MAX_TOTAL - MAX_PREVIEW);
        for (var it = PREVIEW.values().iterator(); it.hasNext(); ) {
            Emitter e = it.next();
            e.tick(client);
            if (e.dead()) it.remove();
        }
        // Restoring the saved value keeps preview particles out of the world budget.
        total = live;
    }

    /** Fire the state effects of each worn cosmetic for a preview figure, anchored by slot. */
    public static void preview(String subject, List<String> worn, String state, float bodyYaw) {
        for (String id : worn) {
            CosmeticDef def = ClientCosmetics.defs().get(id);
            if (def == null || def.stateEffects == null || def.stateEffects.isEmpty()) continue;
            // Unlike the world tick, any state without effects falls back to "idle" with no
            // def.states check. One-shot effects are fired here too, not only looping ones.
            String showing = def.stateEffects.containsKey(state) ? state : "idle";
            if ("wings".equals(def.slot) && "glide".equals(state)
                    && !def.stateEffects.containsKey("glide")) showing = "fly";
            List<List<String>> fired = def.stateEffects.get(showing);
            if (fired == null) continue;
            for (List<String> call : fired) {
                JsonObject json = find(def, call.get(0));
                if (json == null) continue;
                SnowEffect effect = effect(json);
                String locator = call.size() > 1 ? call.get(1) : "";
                String key = subject + "|" + id + "|" + call.get(0) + "|" + locator;
                Emitter emitter = PREVIEW.get(key);
                // A finished one-shot is replaced on the next call, so non-looping preview effects
                // replay for as long as preview keeps being called.
                if (emitter == null || (!effect.looping && emitter.finished())) {
                    // A preview emitter has no wearer and is never a trail. Its non-null
                    // previewAnchor sends Emitter.tick down the preview branch.
                    emitter = new Emitter(effect, null, id, locator, false);
                    PREVIEW.put(key, emitter);
                }
                // The anchor is recomputed on every call, so a change in body yaw moves where new
                // particles spawn.
                emitter.previewAnchor = previewAnchor(def, locator, bodyYaw);
                // This overwrites the world tick value set by the constructor. A preview emitter
                // not refreshed for more than 5 preview ticks stops.
                emitter.lastSeen = previewClock;
            }
        }
    }

    /**
     * The anchor in model-local space. A bound locator on a ground-attached (or unattached) cosmetic gives
     * its height in 1⁄16 units; otherwise a per-slot constant is used. Both rotate by the body turn so spawn
     * and motion share one frame.
     */
    private static class_243 previewAnchor(CosmeticDef def, String locator, float yaw) {
        // Only a three-component locator counts as bound.
        double[] bound = def.locators != null && locator != null ? def.locators.get(locator) : null;
        double x, y, z;
        // Only the locator's height is used; x and z stay at the figure's axis. For example, a
        // bound {2, 24, 0} gives y = 24 / 16 = 1.5.
        if (bound != null && bound.length == 3 && (def.attach.isEmpty() || def.attach.contains("ground"))) {
            x = 0d; y = bound[1] / 16d; z = 0d;
        } else switch (def.slot) {
            case "head" -> { x = 0d; y = 1.75d; z = 0d; }
            // Back and wings share an anchor set slightly behind the body, which is why z is
            // negative.
            case "back", "wings" -> { x = 0d; y = 1.2d; z = -0.25d; }
            case "armor" -> { x = 0d; y = 1.1d; z = 0d; }
            case "leggings" -> { x = 0d; y = 0.6d; z = 0d; }
            case "shoes" -> { x = 0d; y = 0.1d; z = 0d; }
            default -> { x = 0d; y = 0d; z = 0d; }
        }
        // Rotation about the vertical axis. For example, at yaw 90 we have cos 0 and sin 1, so the
        // back anchor (0, 1.2, -0.25) becomes (0.25, 1.2, 0).
        double ry = Math.toRadians(yaw);
        double cy = Math.cos(ry), sy = Math.sin(ry);
        return new class_243(x * cy - z * sy, y, x * sy + z * cy);
    }

    /**
     * Draws only the preview emitters of this subject. originX and originY are the screen point of
     * the figure's base, modelScale converts blocks to screen units, bodyCenter is the height in
     * blocks subtracted before scaling, and effectScale scales quad size only.
     */
    public static void renderPreview(class_332 gfx, String subject,
                                     float originX, float originY, float modelScale, float bodyCenter,
                                     float effectScale) {
        if (PREVIEW.isEmpty()) return;
        class_310 client = class_310.method_1551();
        // delta is the fraction used to blend each particle's previous and current positions and
        // rotations.
        float delta = client.method_60646().method_60637(false);
        Matrix4f pose = gfx.method_51448().method_23760().method_23761();
        class_4597 buffers = gfx.method_51450();
        Vector3f c = new Vector3f();
        // The trailing bar keeps a subject such as "a" from matching the emitters of subject "ab".
        String own = subject + "|";
        for (var entry : PREVIEW.entrySet()) {
            Emitter emitter = entry.getValue();
            if (!entry.getKey().startsWith(own) || emitter.particles.isEmpty()) continue;
            SnowEffect ef = emitter.effect;
            // Preview knows only two render types: ALPHA maps to method_23578, and every other
            // material, BLEND included, maps to method_42600. The world render distinguishes
            // three.
            class_1921 type = ef.material == SnowEffect.Material.ALPHA
                    ? class_1921.method_23578(ef.texture)
                    : class_1921.method_42600(ef.texture);
            class_4588 sink = buffers.getBuffer(type);
            // Local-space effects store particles relative to the emitter, so its current position
            // is added back here. World-space particles already include the anchor from spawn.
            double ox = ef.localPosition && emitter.pos != null ? emitter.pos.field_1352 : 0d;
            double oy = ef.localPosition && emitter.pos != null ? emitter.pos.field_1351 : 0d;
            double oz = ef.localPosition && emitter.pos != null ? emitter.pos.field_1350 : 0d;
            for (Particle p : emitter.particles) {
                double wx = ox + p.px + (p.x - p.px) * delta;
                double wy = oy + p.py + (p.y - p.py) * delta;
                double wz = oz + p.pz + (p.z - p.pz) * delta;
                // Model space becomes screen space. x is mirrored, y is measured down from
                // bodyCenter, and depth is 50 minus the scaled z, floored at 2. For example, with
                // modelScale 30, bodyCenter 1.0 and a particle at (0.25, 1.2, 0), the quad sits at
                // originX - 7.5, originY - 6, depth 50.
                float px = (float) (originX - modelScale * wx);
                float py = (float) (originY + modelScale * (bodyCenter - wy));
                float pz = (float) Math.max(2d, 50d - modelScale * wz);
                // Rotation is stored in degrees and interpolated like position before converting
                // to radians.
                float roll = (float) Math.toRadians(p.prevRotation + (p.rotation - p.prevRotation) * delta);
                // Colour channels are clamped to 0..1 before scaling, so 1.4 gives 255 and 0.5
                // gives 127.
                int r = (int) (Math.max(0f, Math.min(1f, p.r)) * 255f);
                int g = (int) (Math.max(0f, Math.min(1f, p.g)) * 255f);
                int b = (int) (Math.max(0f, Math.min(1f, p.b)) * 255f);
                int a = (int) (Math.max(0f, Math.min(1f, p.a)) * 255f);
                // Screen y grows downward, so the +1 corners take v1 here while the world render
                // gives v1 to the -1 corners. This keeps textures the same way up in both.
                float[][] corner = {{-1, 1, p.u0, p.v1}, {1, 1, p.u1, p.v1}, {1, -1, p.u1, p.v0},
                        {-1, -1, p.u0, p.v0}};
                for (float[] corn : corner) {
                    // The quad stays flat to the screen and only rolls about Z. Size scales with
                    // both modelScale and effectScale, while position scales with modelScale
                    // alone.
                    c.set(corn[0] * p.halfW * modelScale * effectScale,
                            corn[1] * p.halfH * modelScale * effectScale, 0f)
                            .rotateZ(roll).add(px, py, pz);
                    // Each vertex uses the same fixed light value and a normal facing +Z.
                    sink.method_22918(pose, c.x, c.y, c.z).method_1336(r, g, b, a)
                            .method_22913(corn[2], corn[3]).method_22922(class_4608.field_21444)
                            .method_60803(15728880)
                            .method_22914(0f, 0f, 1f);
                }
            }
        }
        gfx.method_51452();
    }

    /**
     * Draws world emitters as camera-facing quads.
     */
    private static void render(WorldRenderContext ctx) {
        if (EMITTERS.isEmpty()) return;
        class_310 client = class_310.method_1551();
        class_4184 camera = ctx.camera();
        // Positions are made relative to the camera before the float cast, so the floats stay
        // small even far from the origin.
        class_243 cam = camera.method_19326();
        Quaternionf facing = camera.method_23767();
        float delta = ctx.tickCounter().method_60637(false);
        class_4597.class_4598 buffers = client.method_22940().method_23000();
        Vector3f c = new Vector3f();
        for (Emitter emitter : EMITTERS.values()) {
            if (emitter.particles.isEmpty()) continue;
            SnowEffect ef = emitter.effect;
            // Material picks the render type: ADD, BLEND, or by default method_23578.
            class_1921 type = switch (ef.material) {
                case ADD -> class_1921.method_42600(ef.texture);
                case BLEND -> class_1921.method_23580(ef.texture);
                default -> class_1921.method_23578(ef.texture);
            };
            class_4588 sink = buffers.getBuffer(type);
            double ox = ef.localPosition && emitter.pos != null ? emitter.pos.field_1352 : 0d;
            double oy = ef.localPosition && emitter.pos != null ? emitter.pos.field_1351 : 0d;
            double oz = ef.localPosition && emitter.pos != null ? emitter.pos.field_1350 : 0d;
            for (Particle p : emitter.particles) {
                float x = (float) (ox + p.px + (p.x - p.px) * delta - cam.field_1352);
                float y = (float) (oy + p.py + (p.y - p.py) * delta - cam.field_1351);
                float z = (float) (oz + p.pz + (p.z - p.pz) * delta - cam.field_1350);
                // Lit effects sample light at the particle's block, recovered by adding the camera
                // back. This costs one lookup per particle per frame. Unlit effects use a fixed
                // value.
                int light = ef.lit
                        ? class_761.method_23794(client.field_1687,
                                class_2338.method_49637(
                                        x + cam.field_1352, y + cam.field_1351, z + cam.field_1350))
                        : 15728880;
                float roll = (float) Math.toRadians(p.prevRotation + (p.rotation - p.prevRotation) * delta);
                int r = (int) (Math.max(0f, Math.min(1f, p.r)) * 255f);
                int g = (int) (Math.max(0f, Math.min(1f, p.g)) * 255f);
                int b = (int) (Math.max(0f, Math.min(1f, p.b)) * 255f);
                int a = (int) (Math.max(0f, Math.min(1f, p.a)) * 255f);
                float[][] corner = {{-1, -1, p.u0, p.v1}, {-1, 1, p.u0, p.v0}, {1, 1, p.u1, p.v0},
                        {1, -1, p.u1, p.v1}};
                for (float[] corn : corner) {
                    // Order matters: roll in the quad's own plane, then turn the quad to face the
                    // camera, then move it to the particle.
                    c.set(corn[0] * p.halfW, corn[1] * p.halfH, 0f)
                            .rotateZ(roll).rotate(facing).add(x, y, z);
                    // Every vertex carries an up-facing normal.
                    sink.method_22912(c.x, c.y, c.z).method_1336(r, g, b, a)
                            .method_22913(corn[2], corn[3])
                            .method_22922(class_4608.field_21444)
                            .method_60803(light)
                            .method_22914(0f, 1f, 0f);
                }
            }
        }
        buffers.method_22993();
    }

    /** World position of the wearer's flight tail: behind them along their motion, or along look while still. */
    private static class_243 trailPosition(class_310 client, UUID uuid) {
        // Returns null when there is no world or the wearer is not in it. Emitter.tick then stops
        // the emitter.
        class_1657 player = client.field_1687 == null ? null
                : client.field_1687.method_18470(uuid);
        if (player == null) return null;
        class_243 origin = player.method_5829().method_1005();
        // Motion is the change in position over the last tick, in blocks per tick.
        class_243 motion = new class_243(
                player.method_23317() - player.field_6014, player.method_23318() - player.field_6036,
                player.method_23321() - player.field_5969);
        // Below a squared length of 1e-4, which is 0.01 blocks per tick, the direction from
        // method_5720 is used. This avoids normalising near-zero motion.
        if (motion.method_1027() < 1.0e-4d) motion = player.method_5720();
        // Half a block back along the unit direction. For example, moving +x gives a tail at
        // origin.x - 0.5.
        return origin.method_1020(motion.method_1029().method_1021(0.5d));
    }

    /**
     * Spawn-rate multiplier from the wearer's measured speed: blocks per second over 12, clamped to
     * 0.25..3.0. 1.0 when the player is not found.
     */
    private static double speedFactor(class_310 client, UUID uuid) {
        class_1657 player = client.field_1687 == null ? null
                : client.field_1687.method_18470(uuid);
        if (player == null) return 1d;
        double dx = player.method_23317() - player.field_6014;
        double dy = player.method_23318() - player.field_6036;
        double dz = player.method_23321() - player.field_5969;
        // The per-tick distance times 20 gives blocks per second. For example, 1 block per tick is
        // 20 blocks per second, giving 20 / 12 ≈ 1.67. Standing still gives 0, which clamps to
        // 0.25, and 36 or more blocks per second clamps to 3.
        double perSecond = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20d;
        return Math.max(0.25d, Math.min(3d, perSecond / 12d));
    }

    /**
     * One running effect instance. The world tick or tickPreviews steps it; each step places it,
     * decides spawns and advances its particles. It is removed once dead.
     */
    private static final class Emitter {
        final SnowEffect effect;
        final UUID wearer;
        final String cosmetic;
        final String locator;
        /** A flier's wing-tail emitter: placed behind the wearer's motion instead of at a locator. */
        final boolean trail;
        /**
         * Expression variables. emitter_random_1 to emitter_random_4 are fixed at creation, and
         * emitter_age and emitter_lifetime are set each tick. Every particle copies the whole map
         * at spawn.
         */
        final Map<String, Double> vars = new HashMap<>();
        final List<Particle> particles = new ArrayList<>();
        /**
         * Seconds since creation, advanced by DT after each step.
         */
        double age;
        /**
         * Fractional spawns carried between ticks for continuous emission.
         */
        double spawnCarry;
        /**
         * Last refresh time: the world tick for world emitters, previewClock for preview emitters.
         */
        long lastSeen;
        /**
         * Starts at -1 so an instant effect bursts on its first tick, when the active cycle is 0.
         */
        int cycle = -1;
        double sizeOverride; // blocks; when >0, both width and height
        double scale = 1; // from placement.scale; multiplied into offsets, spread and size
        CosmeticDef.Placement placement; // per-instruction flow overrides, may be null
        /**
         * The rotation for an {@code aura} slot from {@code placement.rotation}, or {@code null} for the
         * identity. Applied to spawn positions, initial velocities and acceleration.
         */
        double[][] turn;
        /**
         * Once set, never cleared. The emitter then only lets its remaining particles expire.
         */
        boolean stopped;

        Emitter(SnowEffect effect, UUID wearer, String cosmetic, String locator, boolean trail) {
            this.effect = effect;
            this.wearer = wearer;
            this.cosmetic = cosmetic;
            this.locator = locator;
            this.trail = trail;
            // Preview emitters get the world tick here too; preview() replaces it with
            // previewClock immediately after construction.
            this.lastSeen = tick;
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            for (int i = 1; i <= 4; i++) vars.put("emitter_random_" + i, rng.nextDouble());
        }

        /**
         * A looping emitter finishes only by being stopped. A one-shot also finishes once age
         * reaches its evaluated active time.
         */
        boolean finished() {
            return stopped || (!effect.looping && age >= effect.activeTime.eval(vars));
        }

        boolean dead() {
            // Requiring an empty particle list lets particles already in flight play out after
            // emission ends.
            return (stopped || finished()) && particles.isEmpty();
        }

        /** A preview emitter is anchored by hand-rebuilt slot maths, not the live body locators. */
        class_243 previewAnchor;

        /**
         * The step runs in order: update variables, choose position and stop conditions, read
         * placement, spawn, then advance particles. Spawning uses this tick's placement.
         */
        void tick(class_310 client) {
            vars.put("emitter_age", age);
            // Floored at 0.05 s, so the loop period below is never zero.
            double lt = Math.max(0.05d, effect.activeTime.eval(vars));
            vars.put("emitter_lifetime", lt);

            class_243 position;
            if (previewAnchor != null) {
                // A preview emitter no longer re-fed for a few ticks stops.
                if (previewClock - lastSeen > 5) stopped = true;
                position = previewAnchor;
            } else {
                // Looping emitters are re-fed by keyframe() every tick; ~1.5 s of silence means the
                // wearer no longer shows the effect.
                if (effect.looping && tick - lastSeen > 30) stopped = true;
                if (!ClientCosmetics.worn(wearer).contains(cosmetic)) stopped = true;
                position = trail ? trailPosition(client, wearer)
                        : ClientCosmetics.effectPosition(wearer, cosmetic, locator);
                // A trail stops once the wearer leaves flight.
                String state = ClientCosmetics.state(wearer).state();
                // A trail stops once the wearer is no longer flying or gliding, checked every
                // tick.
                if (trail && !"fly".equals(state) && !"glide".equals(state)) stopped = true;
            }
            // pos keeps its last known value, so particles of local-space effects keep rendering
            // where the emitter was last seen.
            if (position == null) {
                stopped = true;
            } else {
                this.pos = position;
            }

            // Per-cosmetic placement overrides: spawn rate, particle size, scale and aura rotation.
            CosmeticDef def = ClientCosmetics.defs().get(cosmetic);
            placement = def == null ? null : def.placement;
            // Placement rate multiplies emission. Negative values become 0 and no placement gives
            // 1.
            double flow = placement != null ? Math.max(0d, placement.particleRate) : 1d;
            sizeOverride = placement != null ? placement.particleSize : 0d;
            // A non-positive scale counts as no scale.
            scale = placement != null && placement.scale > 0 ? placement.scale : 1d;
            // Rotation applies only to aura-slot cosmetics. For all zero angles rotationMatrix
            // also returns null.
            turn = def != null && "aura".equals(def.slot) && placement != null && placement.rotation != null
                    ? rotationMatrix(placement.rotation) : null;
            // A wing trail spawns faster the faster the wearer moves.
            if (trail) flow *= speedFactor(client, wearer);
            if (!stopped && pos != null) {
                double sleep = Math.max(0d, effect.sleepTime.eval(vars));
                double period = lt + sleep;
                // Looping effects repeat with period active time plus sleep. For example, with lt
                // 1 and sleep 0.5, age 2.0 gives t = 0.5, which is spawning in cycle 1, while age
                // 2.6 gives t = 1.1, which is sleeping. One-shots emit only while age < lt.
                double t = effect.looping ? age % period : age;
                boolean spawning = t < lt && (effect.looping || age < lt);
                int active = effect.looping ? (int) (age / period) : 0;
                // The per-emitter cap is clamped to 1..500.
                int maxParticles = (int) Math.max(1, Math.min(500, effect.maxParticles.eval(vars)));
                if (spawning) {
                    if (effect.instant) {
                        // cycle is updated on every tick below, so an instant effect bursts once,
                        // on the first spawning tick of each cycle.
                        if (active != cycle) {
                            // The burst is scaled by flow and clamped to 0..200. For example, 50
                            // particles at flow 1.5 gives 75.
                            int burst = (int) Math.max(0, Math.min(200, effect.numParticles.eval(vars) * flow));
                            for (int i = 0; i < burst && particles.size() < maxParticles && total + particles.size() < MAX_TOTAL; i++) {
                                spawn();
                            }
                        }
                    } else {
                        // For example, 30 per second at flow 1 gives 1.5 per tick, so spawns
                        // alternate between 1 and 2. The carry is spent even when a cap blocks the
                        // spawn, so blocked spawns are dropped, not queued.
                        spawnCarry += Math.max(0d, effect.spawnRate.eval(vars)) * flow * DT;
                        while (spawnCarry >= 1) {
                            spawnCarry -= 1;
                            // Per-emitter cap plus the global budget: a misauthored emitter must not be able
                            // to flood the client.
                            if (particles.size() < maxParticles && total + particles.size() < MAX_TOTAL) spawn();
                        }
                    }
                }
                cycle = active;
            }

            // Particles keep moving after the emitter stops, until their lifetime ends.
            for (var it = particles.iterator(); it.hasNext(); ) {
                Particle p = it.next();
                if (!p.tick(this, client, sizeOverride)) it.remove();
            }
            // Age is advanced after spawning, so the first step sees emitter_age 0.
            age += DT;
        }

        /**
         * Called only when pos is non-null. World-space effects add pos to each spawn.
         */
        void spawn() {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            Particle p = new Particle();
            for (int i = 1; i <= 4; i++) p.vars.put("particle_random_" + i, rng.nextDouble());
            // Emitter variables are copied after the particle randoms. Their names differ, so
            // neither set overwrites the other.
            p.vars.putAll(vars);
            p.vars.put("particle_age", 0d);
            // Lifetime is at least one tick, so a particle lives for at least one step.
            p.lifetime = Math.max(DT, effect.maxLifetime.eval(p.vars));
            p.vars.put("particle_lifetime", p.lifetime);

            // The shape spread is scaled by both scale and flowSpread, while the effect offset
            // below uses scale only.
            double grow = scale
                    * (placement != null && placement.flowSpread != null ? placement.flowSpread.doubleValue() : 1d);
            // A trail spawns at the emitter itself; other emitters apply the effect's offset.
            double lx = trail ? 0d : effect.offset[0].eval(p.vars) * scale;
            double ly = trail ? 0d : effect.offset[1].eval(p.vars) * scale;
            double lz = trail ? 0d : effect.offset[2].eval(p.vars) * scale;
            double ox, oy, oz;     // position offset from the emitter origin (local)
            double nx, ny, nz;     // outward unit normal, for shape-based direction/speed
            switch (effect.shape) {
                case SPHERE -> {
                    double[] n = randomUnit(rng);
                    // The cube root of a uniform value spreads points evenly through the ball's
                    // volume; surfaceOnly keeps them on the shell.
                    double r = effect.radius.eval(p.vars) * (effect.surfaceOnly ? 1d : Math.cbrt(rng.nextDouble()));
                    ox = n[0] * r; oy = n[1] * r; oz = n[2] * r; nx = n[0]; ny = n[1]; nz = n[2];
                }
                case DISC -> {
                    // A disc on the plane perpendicular to the evaluated plane_normal.
                    double[] n = normalize(new double[]{effect.planeNormal[0].eval(p.vars),
                            effect.planeNormal[1].eval(p.vars), effect.planeNormal[2].eval(p.vars)}, new double[]{0, 1, 0});
                    // A helper axis not nearly parallel to n keeps the cross product from
                    // collapsing; u and v then span the disc plane.
                    double[] u = normalize(cross(n, Math.abs(n[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0}), new double[]{1, 0, 0});
                    double[] v = cross(n, u);
                    double a = rng.nextDouble() * Math.PI * 2;
                    // The square root makes points uniform over the disc's area.
                    double r = effect.radius.eval(p.vars) * (effect.surfaceOnly ? 1d : Math.sqrt(rng.nextDouble()));
                    double ca = Math.cos(a), sa = Math.sin(a);
                    nx = u[0] * ca + v[0] * sa; ny = u[1] * ca + v[1] * sa; nz = u[2] * ca + v[2] * sa;
                    ox = nx * r; oy = ny * r; oz = nz * r;
                }
                case BOX -> {
                    double hx = effect.halfDimensions[0].eval(p.vars);
                    double hy = effect.halfDimensions[1].eval(p.vars);
                    double hz = effect.halfDimensions[2].eval(p.vars);
                    ox = (rng.nextDouble() * 2 - 1) * hx;
                    oy = (rng.nextDouble() * 2 - 1) * hy;
                    oz = (rng.nextDouble() * 2 - 1) * hz;
                    // Surface mode pushes one randomly chosen axis to a face at ±half. Each of the
                    // three axes is equally likely whatever the face sizes.
                    if (effect.surfaceOnly) {
                        int face = rng.nextInt(3);
                        double[] h = {hx, hy, hz};
                        double v = rng.nextBoolean() ? h[face] : -h[face];
                        if (face == 0) ox = v; else if (face == 1) oy = v; else oz = v;
                    }
                    // The outward normal points from the box centre to the point, and is up when
                    // the point is the centre.
                    double[] nrm = normalize(new double[]{ox, oy, oz}, new double[]{0, 1, 0});
                    nx = nrm[0]; ny = nrm[1]; nz = nrm[2];
                }
                default -> { ox = 0; oy = 0; oz = 0; nx = 0; ny = 0; nz = 0; } // POINT
            }
            ox *= grow; oy *= grow; oz *= grow;

            double dx, dy, dz;     // direction (unit)
            if (placement != null && placement.flowDirection != null && placement.flowDirection.length == 3) {
                // A placement flow direction overrides the effect's.
                double[] d = normalize(placement.flowDirection.clone(), new double[]{0, 1, 0});
                dx = d[0]; dy = d[1]; dz = d[2];
            } else if ("vector".equals(effect.directionMode) || effect.shape == SnowEffect.Shape.POINT) {
                // Vector mode, and every point emitter, which has no surface to derive a direction from.
                double[] d = normalize(new double[]{effect.direction[0].eval(p.vars),
                        effect.direction[1].eval(p.vars), effect.direction[2].eval(p.vars)}, new double[]{0, 0, 0});
                dx = d[0]; dy = d[1]; dz = d[2];
            } else if ("inwards".equals(effect.directionMode)) {
                dx = -nx; dy = -ny; dz = -nz;
            } else { // outwards
                dx = nx; dy = ny; dz = nz;
            }
            // A declared effect velocity applies unless the placement overrides flow speed or direction;
            // a placement override is authoritative.
            if (effect.velocity != null
                    && (placement == null || (placement.flowSpeed == null && placement.flowDirection == null))) {
                p.vx = effect.velocity[0].eval(p.vars);
                p.vy = effect.velocity[1].eval(p.vars);
                p.vz = effect.velocity[2].eval(p.vars);
            } else {
                double speed = placement != null && placement.flowSpeed != null
                        ? placement.flowSpeed : effect.speed.eval(p.vars);
                p.vx = dx * speed; p.vy = dy * speed; p.vz = dz * speed;
            }

            // The aura rotation turns both the spawn point and the velocity.
            double[] at = rotate(turn, new double[]{lx + ox, ly + oy, lz + oz});
            double[] velocity = rotate(turn, new double[]{p.vx, p.vy, p.vz});
            p.vx = velocity[0]; p.vy = velocity[1]; p.vz = velocity[2];

            p.x = at[0]; p.y = at[1]; p.z = at[2];
            // World-space particles get the anchor once at spawn, so later movement of the emitter
            // does not drag them.
            if (!effect.localPosition) { // world-space emitter: draw at the spawn-time anchor
                p.x += pos.field_1352; p.y += pos.field_1351; p.z += pos.field_1350;
            }
            // Setting previous equal to current keeps the first rendered frame from interpolating
            // from the origin.
            p.px = p.x; p.py = p.y; p.pz = p.z;
            p.rotation = effect.rotation.eval(p.vars);
            p.rotationRate = effect.rotationRate.eval(p.vars);
            // Size, UVs and colour are set at spawn so the particle can render before its first
            // step.
            p.look(effect, sizeOverride, scale);
            particles.add(p);
        }

        /**
         * Last known emitter position. It stays null until the first non-null position.
         */
        private class_243 pos;
    }

    /**
     * A single quad in flight. Its own vars map drives every expression it evaluates.
     */
    private static final class Particle {
        final Map<String, Double> vars = new HashMap<>();
        double x, y, z, px, py, pz;
        double vx, vy, vz;
        double age, lifetime;
        double rotation, prevRotation, rotationRate;
        float halfW, halfH;
        float u0, v0, u1, v1;
        float r = 1, g = 1, b = 1, a = 1;

        boolean tick(Emitter emitter, class_310 client, double sizeOverride) {
            SnowEffect ef = emitter.effect;
            age += DT;
            // Age is advanced first, so a particle whose lifetime runs out is removed without a
            // final move.
            if (age >= lifetime) return false;
            vars.put("particle_age", age);
            vars.put("emitter_age", emitter.age);

            // The previous position and rotation are saved before integrating; the renderers
            // interpolate from them.
            px = x; py = y; pz = z; prevRotation = rotation;

            // Placement flow drag overrides the effect's drag; acceleration follows the aura rotation.
            CosmeticDef.Placement placement = emitter.placement;
            double drag = placement != null && placement.flowDrag != null
                    ? placement.flowDrag : ef.drag.eval(vars);
            double[] acc = rotate(emitter.turn, new double[]{ef.acceleration[0].eval(vars),
                    ef.acceleration[1].eval(vars), ef.acceleration[2].eval(vars)});
            // A placement's flow gravity replaces the vertical acceleration.
            if (placement != null && placement.flowGravity != null) acc[1] = placement.flowGravity;
            // Velocity is updated before position, and the position step uses the new velocity.
            // For example, drag 2, no acceleration and vx 1 give vx 0.9 and x += 0.045.
            vx += (acc[0] - drag * vx) * DT;
            vy += (acc[1] - drag * vy) * DT;
            vz += (acc[2] - drag * vz) * DT;
            x += vx * DT; y += vy * DT; z += vz * DT;

            // Spin is integrated the same way, with its own acceleration and drag.
            rotationRate += (ef.rotationAcceleration.eval(vars)
                    - ef.rotationDrag.eval(vars) * rotationRate) * DT;
            rotation += rotationRate * DT;

            look(ef, sizeOverride, emitter.scale);
            return true;
        }

        /**
         * Recomputes size, UVs and colour from the particle's current variables; both spawn and
         * each step call it.
         */
        void look(SnowEffect ef, double sizeOverride, double scale) {
            // A positive override sets both half sizes, in blocks, before scale.
            halfW = (float) ((sizeOverride > 0 ? sizeOverride : ef.width.eval(vars)) * scale);
            halfH = (float) ((sizeOverride > 0 ? sizeOverride : ef.height.eval(vars)) * scale);
            double u, v, sizeU, sizeV;
            if (ef.flipbook) {
                // Frames shown are maxFrame, at least 1, limited by how many fit on the texture.
                int frames = Math.min((int) Math.max(1d, ef.maxFrame.eval(vars)), ef.framesThatFit(vars));
                // Stretch maps age across the lifetime; otherwise frames advance at fps. For
                // example, with 8 frames, age 0.5 and lifetime 1 give frame 4, while fps 10 gives
                // frame 5.
                int frame = ef.stretchToLifetime
                        ? (int) (age / Math.max(1.0e-6d, lifetime) * frames)
                        : (int) (age * ef.fps);
                // Looping flipbooks wrap around; others hold the last frame.
                frame = ef.loopFrames ? frame % frames : Math.min(frame, frames - 1);
                u = ef.baseUv[0].eval(vars) + ef.stepUv[0] * frame;
                v = ef.baseUv[1].eval(vars) + ef.stepUv[1] * frame;
                sizeU = ef.sizeUv[0]; sizeV = ef.sizeUv[1];
            } else {
                u = ef.uv[0].eval(vars); v = ef.uv[1].eval(vars);
                sizeU = ef.uvSize[0].eval(vars); sizeV = ef.uvSize[1].eval(vars);
                // A negative UV size means the whole texture on that axis.
                if (sizeU < 0) sizeU = ef.texWidth;
                if (sizeV < 0) sizeV = ef.texHeight;
            }
            // Pixel coordinates become 0..1 by dividing by the texture size.
            u0 = (float) (u / ef.texWidth); v0 = (float) (v / ef.texHeight);
            u1 = (float) ((u + sizeU) / ef.texWidth); v1 = (float) ((v + sizeV) / ef.texHeight);

            // A gradient takes priority over a colour. With neither, the colour keeps its previous
            // value, white at first.
            if (ef.gradient != null) {
                float[] c = ef.gradientAt(ef.gradientInterpolant.eval(vars));
                r = c[0]; g = c[1]; b = c[2]; a = c[3];
            } else if (ef.color != null) {
                r = (float) ef.color[0].eval(vars);
                g = (float) ef.color[1].eval(vars);
                b = (float) ef.color[2].eval(vars);
                a = (float) ef.color[3].eval(vars);
            }
        }
    }

    /** Rotation matrix from Euler degrees, applied X then Y then Z; {@code null} for no rotation. */
    private static double[][] rotationMatrix(double[] degrees) {
        // Null also stands for the identity here: rotate returns its input unchanged for null.
        if (degrees.length < 3 || (degrees[0] == 0 && degrees[1] == 0 && degrees[2] == 0)) return null;
        double x = Math.toRadians(degrees[0]), y = Math.toRadians(degrees[1]), z = Math.toRadians(degrees[2]);
        double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
        double[][] rx = {{1, 0, 0}, {0, cx, -sx}, {0, sx, cx}};
        double[][] ry = {{cy, 0, sy}, {0, 1, 0}, {-sy, 0, cy}};
        double[][] rz = {{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
        // Z·Y·X: X is applied first.
        return multiply(multiply(rz, ry), rx);
    }

    /**
     * Plain 3×3 product, with a applied after b.
     */
    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] out = new double[3][3];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            out[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
        }
        return out;
    }

    private static double[] rotate(double[][] m, double[] v) {
        // For a null matrix, the same array comes back, not a copy.
        if (m == null) return v;
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    /** Uniformly distributed unit vector. */
    private static double[] randomUnit(ThreadLocalRandom rng) {
        // A uniform height on [-1, 1] with a uniform angle gives points uniform on the unit
        // sphere.
        double z = rng.nextDouble() * 2 - 1;
        double t = rng.nextDouble() * Math.PI * 2;
        double k = Math.sqrt(1 - z * z);
        return new double[]{k * Math.cos(t), z, k * Math.sin(t)};
    }

    private static double[] normalize(double[] v, double[] fallback) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Near-zero vectors return the fallback array itself, since a direction cannot be derived.
        if (len < 1.0e-9d) return fallback;
        return new double[]{v[0] / len, v[1] / len, v[2] / len};
    }

    private static double[] cross(double[] a, double[] b) {
        // Standard cross product, a × b. The order matters: swapping the arguments flips the
        // result.
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
