// Stand-in for GeckoLib's GeckoLibCache: the models (geo/**.json: bones with name, parent, pivot, rotation) and
// animations (animations/**.json: clips with animation_length and sound/particle keyframes) of the resource
// manager, keyed by their file's id; a reload reads them all again and swaps them in on the game executor.
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.keyframe.event.data.ParticleKeyframeData;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class GeckoLibCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("geckolib");
    private static volatile Map<class_2960, BakedGeoModel> models = Map.of();
    private static volatile Map<class_2960, Map<String, Animation>> animations = Map.of();

    private GeckoLibCache() {
    }

    public static Map<class_2960, BakedGeoModel> getBakedModels() {
        return models;
    }

    /** The clips of each animation file, by name. */
    public static Map<class_2960, Map<String, Animation>> getBakedAnimations() {
        return animations;
    }

    private record Loaded(Map<class_2960, BakedGeoModel> models, Map<class_2960, Map<String, Animation>> animations) {
    }

    public static CompletableFuture<Void> reload(class_3302.class_4045 synchronizer, class_3300 manager,
            class_3695 prepareProfiler, class_3695 applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> new Loaded(load(manager, "geo", GeckoLibCache::model),
                        load(manager, "animations", GeckoLibCache::animations)), backgroundExecutor)
                .thenCompose(synchronizer::method_18352)
                .thenAcceptAsync(loaded -> {
                    models = loaded.models();
                    animations = loaded.animations();
                }, gameExecutor);
    }

    /** Every .json file under the folder, parsed; a file that can't be read is logged and left out. */
    private static <V> Map<class_2960, V> load(class_3300 manager, String folder, BiFunction<class_2960, JsonObject, V> parser) {
        Map<class_2960, V> out = new HashMap<>();
        for (Map.Entry<class_2960, class_3298> file : manager.method_14488(folder, id -> id.method_12832().endsWith(".json")).entrySet()) {
            try (InputStream in = file.getValue().method_14482()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                out.put(file.getKey(), parser.apply(file.getKey(), json));
            } catch (Exception e) {
                LOGGER.error("Unable to load {}: {}", file.getKey(), e.toString());
            }
        }
        return Map.copyOf(out);
    }

    /** The first geometry's bones; pivots and rotations turned as GeckoLib turns Bedrock's (x mirrored). */
    private static BakedGeoModel model(class_2960 id, JsonObject json) {
        JsonArray geometries = json.getAsJsonArray("minecraft:geometry");
        JsonObject geometry = geometries == null || geometries.isEmpty() ? new JsonObject() : geometries.get(0).getAsJsonObject();
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        if (geometry.get("bones") instanceof JsonArray list) {
            for (JsonElement element : list) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                float[] pivot = floats(bone.get("pivot"));
                float[] rotation = floats(bone.get("rotation"));
                GeoBone geo = new GeoBone(name, -pivot[0], pivot[1], pivot[2]);
                geo.updateRotation((float) Math.toRadians(-rotation[0]), (float) Math.toRadians(-rotation[1]),
                        (float) Math.toRadians(rotation[2]));
                bones.put(name, geo);
                if (bone.has("parent")) {
                    parents.put(name, bone.get("parent").getAsString());
                }
            }
        }
        List<GeoBone> top = new ArrayList<>();
        for (GeoBone bone : bones.values()) {
            GeoBone parent = bones.get(parents.get(bone.getName()));
            (parent == null ? top : parent.getChildBones()).add(bone);
        }
        return new BakedGeoModel(top);
    }

    private static float[] floats(JsonElement element) {
        float[] out = new float[3];
        if (element instanceof JsonArray array) {
            for (int i = 0; i < 3 && i < array.size(); i++) {
                out[i] = array.get(i).getAsFloat();
            }
        }
        return out;
    }

    /** The clips by name; a clip without animation_length lasts until its last effect keyframe. */
    private static Map<String, Animation> animations(class_2960 id, JsonObject json) {
        Map<String, Animation> out = new HashMap<>();
        if (json.get("animations") instanceof JsonObject clips) {
            for (Map.Entry<String, JsonElement> clip : clips.entrySet()) {
                // Of each clip only sound_effects, particle_effects and animation_length are read,
                // while GeckoLib also parses its bone and timeline keyframes.
                JsonObject animation = clip.getValue().getAsJsonObject();
                NavigableMap<Double, List<SoundKeyframeData>> sounds = keyframes(animation.get("sound_effects"),
                        fx -> new SoundKeyframeData(string(fx, "effect")));
                NavigableMap<Double, List<ParticleKeyframeData>> particles = keyframes(animation.get("particle_effects"),
                        fx -> new ParticleKeyframeData(string(fx, "effect"), string(fx, "locator")));
                double end = Math.max(sounds.isEmpty() ? 0 : sounds.lastKey(), particles.isEmpty() ? 0 : particles.lastKey());
                // The length stays in seconds, without animation_length only sound and particle
                // times count, and the clip's loop field is ignored; GeckoLib keeps the length in
                // ticks, falls back to the bone keyframes, and loops a clip played with thenPlay
                // when its file says loop.
                double length = animation.has("animation_length") ? animation.get("animation_length").getAsDouble() : end;
                out.put(clip.getKey(), new Animation(clip.getKey(), length, sounds, particles));
            }
        }
        return Map.copyOf(out);
    }

    /** "time": {...} or "time": [{...}, ...] */
    private static <D> NavigableMap<Double, List<D>> keyframes(JsonElement section, Function<JsonObject, D> reader) {
        NavigableMap<Double, List<D>> out = new TreeMap<>();
        if (section instanceof JsonObject frames) {
            for (Map.Entry<String, JsonElement> frame : frames.entrySet()) {
                List<D> list = out.computeIfAbsent(Double.parseDouble(frame.getKey()), t -> new ArrayList<>());
                if (frame.getValue() instanceof JsonArray array) {
                    array.forEach(fx -> list.add(reader.apply(fx.getAsJsonObject())));
                } else {
                    list.add(reader.apply(frame.getValue().getAsJsonObject()));
                }
            }
        }
        return out;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }
}
