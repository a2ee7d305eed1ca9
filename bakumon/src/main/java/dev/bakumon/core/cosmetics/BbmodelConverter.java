/*
 * Builds a Bedrock-style geometry object, an animation object and the decoded first texture from a
 * parsed Blockbench project. The only entry point, convert, indexes the project's elements and
 * groups by uuid and then walks the outliner, with addGroup recursing depth-first to emit one bone
 * per exported group. Cubes and locators that sit directly in the outliner go into a synthetic
 * "root" bone. Every X coordinate is mirrored: positions negate X, and rotations negate X and Y.
 * The uuid-to-bone-name map filled while walking groups is then used to attach animator keyframes
 * to bones by name.
 */
package dev.bakumon.core.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a Blockbench project (.bbmodel) into our cosmetic format: a
 * minecraft:geometry JSON plus an animation JSON. Each bbmodel group becomes
 * one bone, cubes its cubes. Nameless, non-exported and _-prefixed groups are skipped,
 * effect keyframes (sound/particle) become effect tracks, and meshes are left out but counted.
 */
final class BbmodelConverter {
    private BbmodelConverter() {}

    /**
     * texture is null when the project has no embedded base64 texture; cubes is the count of every
     * cube element in the project, including ones under skipped groups, and meshes counts mesh
     * elements that were dropped.
     */
    record Converted(JsonObject geo, JsonObject animations, byte[] texture, int cubes, int meshes) {}

    static Converted convert(JsonObject project, String id) {
        // A missing resolution object or missing width or height falls back to 64.
        JsonObject resolution = project.has("resolution") ? project.getAsJsonObject("resolution") : new JsonObject();
        int texW = resolution.has("width") ? resolution.get("width").getAsInt() : 64;
        int texH = resolution.has("height") ? resolution.get("height").getAsInt() : 64;

        Map<String, JsonObject> elements = new HashMap<>();
        Map<String, JsonObject> locators = new HashMap<>();
        int meshes = 0;
        if (project.has("elements")) {
            for (JsonElement e : project.getAsJsonArray("elements")) {
                JsonObject el = e.getAsJsonObject();
                // An element with no "type" is treated as a cube; types other than cube, mesh and
                // locator are ignored.
                if (!el.has("type") || "cube".equals(el.get("type").getAsString())) {
                    elements.put(el.get("uuid").getAsString(), el);
                } else if ("mesh".equals(el.get("type").getAsString())) {
                    meshes++;
                } else if ("locator".equals(el.get("type").getAsString())) {
                    locators.put(el.get("uuid").getAsString(), el);
                }
            }
        }
        // Groups are indexed by uuid because outliner entries may carry only a uuid, and addGroup
        // then looks up the full group here.
        Map<String, JsonObject> groups = new HashMap<>();
        if (project.has("groups")) {
            for (JsonElement g : project.getAsJsonArray("groups")) {
                groups.put(g.getAsJsonObject().get("uuid").getAsString(), g.getAsJsonObject());
            }
        }

        JsonArray bones = new JsonArray();
        Map<String, String> boneByUuid = new HashMap<>();
        List<JsonObject> rootCubes = new ArrayList<>();
        JsonObject rootLocators = new JsonObject();
        if (project.has("outliner")) {
            // Object entries in the outliner are groups, while string entries are uuids of cubes
            // or locators that have no parent group.
            for (JsonElement node : project.getAsJsonArray("outliner")) {
                if (node.isJsonObject()) {
                    addGroup(node.getAsJsonObject(), null, elements, locators, groups, bones, boneByUuid);
                } else {
                    if (elements.containsKey(node.getAsString())) rootCubes.add(elements.get(node.getAsString()));
                    else if (locators.containsKey(node.getAsString())) addLocator(rootLocators, locators.get(node.getAsString()));
                }
            }
        }
        // The "root" bone, with pivot 0,0,0, is added only when loose cubes or locators exist, and
        // it comes after all group bones.
        if (!rootCubes.isEmpty() || rootLocators.size() > 0) {
            JsonObject root = new JsonObject();
            root.addProperty("name", "root");
            root.add("pivot", vec(0, 0, 0));
            if (!rootCubes.isEmpty()) {
                JsonArray cubes = new JsonArray();
                rootCubes.forEach(c -> cubes.add(cube(c)));
                root.add("cubes", cubes);
            }
            if (rootLocators.size() > 0) root.add("locators", rootLocators);
            bones.add(root);
        }

        JsonObject description = new JsonObject();
        // For example, id "halo" gives the identifier "geometry.halo".
        description.addProperty("identifier", "geometry." + id);
        description.addProperty("texture_width", texW);
        description.addProperty("texture_height", texH);
        JsonObject geometry = new JsonObject();
        geometry.add("description", description);
        geometry.add("bones", bones);
        JsonArray geometryArray = new JsonArray();
        geometryArray.add(geometry);
        JsonObject geo = new JsonObject();
        geo.addProperty("format_version", "1.12.0");
        geo.add("minecraft:geometry", geometryArray);

        JsonObject animations = new JsonObject();
        JsonObject animOut = new JsonObject();
        animOut.addProperty("format_version", "1.8.0");
        animOut.add("animations", animations);
        if (project.has("animations")) {
            for (JsonElement a : project.getAsJsonArray("animations")) {
                JsonObject anim = a.getAsJsonObject();
                JsonObject outAnim = new JsonObject();
                // "loop" becomes true and "hold" becomes "hold_on_last_frame"; "once", a missing
                // value or any other value writes no loop property at all.
                String loop = anim.has("loop") ? anim.get("loop").getAsString() : "once";
                if ("loop".equals(loop)) outAnim.addProperty("loop", true);
                else if ("hold".equals(loop)) outAnim.addProperty("loop", "hold_on_last_frame");
                if (anim.has("length")) outAnim.addProperty("animation_length", anim.get("length").getAsDouble());
                JsonObject bonesOut = new JsonObject();
                if (anim.has("animators")) {
                    for (Map.Entry<String, JsonElement> entry : anim.getAsJsonObject("animators").entrySet()) {
                        JsonObject animator = entry.getValue().getAsJsonObject();
                        // The "effects" animator, or one typed "effect", feeds the effect tracks, not a bone.
                        boolean isEffects = "effects".equals(entry.getKey())
                                || (animator.has("type") && "effect".equals(animator.get("type").getAsString()));
                        if (isEffects) {
                            effects(animator, outAnim);
                            continue;
                        }
                        // Groups skipped by addGroup (nameless, not exported or _-prefixed) are
                        // absent from boneByUuid, so their animator falls back to its own name, or
                        // is dropped when it has none.
                        String bone = boneByUuid.getOrDefault(entry.getKey(),
                                animator.has("name") ? animator.get("name").getAsString() : null);
                        if (bone == null || !animator.has("keyframes")) continue;
                        JsonObject boneOut = new JsonObject();
                        for (JsonElement k : animator.getAsJsonArray("keyframes")) {
                            JsonObject kf = k.getAsJsonObject();
                            String channel = kf.get("channel").getAsString();
                            // Only rotation, position and scale keyframes are kept, and only the
                            // first data point of each.
                            if (!channel.equals("rotation") && !channel.equals("position") && !channel.equals("scale")) continue;
                            JsonObject first = kf.getAsJsonArray("data_points").get(0).getAsJsonObject();
                            JsonArray vec = new JsonArray();
                            vec.add(first.get("x")); vec.add(first.get("y")); vec.add(first.get("z"));
                            JsonObject channelOut = boneOut.has(channel) ? boneOut.getAsJsonObject(channel) : new JsonObject();
                            // The trimmed time is the key, so two keyframes at the same time on
                            // one channel leave only the later one.
                            String time = trim(kf.get("time").getAsDouble());
                            // Non-linear keys become an object with "post" and "lerp_mode", for
                            // example {"post":[0,90,0],"lerp_mode":"catmullrom"}; linear or unset
                            // keys are the bare vector.
                            if (kf.has("interpolation") && !"linear".equals(kf.get("interpolation").getAsString())) {
                                JsonObject keyOut = new JsonObject();
                                keyOut.add("post", vec);
                                keyOut.addProperty("lerp_mode", kf.get("interpolation").getAsString());
                                channelOut.add(time, keyOut);
                            } else {
                                channelOut.add(time, vec);
                            }
                            boneOut.add(channel, channelOut);
                        }
                        // A bone whose animator had no supported keyframes is left out of the
                        // animation.
                        if (boneOut.size() > 0) bonesOut.add(bone, boneOut);
                    }
                }
                outAnim.add("bones", bonesOut);
                // Animations are keyed by name, so a later animation with the same name replaces
                // the earlier one.
                animations.add(anim.get("name").getAsString(), outAnim);
            }
        }

        byte[] texture = null;
        // Only the first texture is used, and only when its source holds "base64,"; the part after
        // that marker is decoded, otherwise texture stays null.
        if (project.has("textures") && project.getAsJsonArray("textures").size() > 0) {
            JsonObject tex = project.getAsJsonArray("textures").get(0).getAsJsonObject();
            if (tex.has("source")) {
                String source = tex.get("source").getAsString();
                int comma = source.indexOf("base64,");
                if (comma >= 0) texture = Base64.getDecoder().decode(source.substring(comma + "base64,".length()));
            }
        }
        return new Converted(geo, animOut, texture, elements.size(), meshes);
    }

    /**
     * Locator X is mirrored like cube positions; an unnamed locator is keyed "locator", and a
     * second locator with the same name in the same bone replaces the first.
     */
    private static void addLocator(JsonObject into, JsonObject locator) {
        double[] pos = arr(locator, "position");
        into.add(locator.has("name") ? locator.get("name").getAsString() : "locator", vec(-pos[0], pos[1], pos[2]));
    }

    private static void addGroup(JsonObject node, String parent, Map<String, JsonObject> elements,
                                 Map<String, JsonObject> locators, Map<String, JsonObject> groups,
                                 JsonArray bones, Map<String, String> boneByUuid) {
        // An outliner node that lacks a name is swapped for the full group of the same uuid, and
        // the node itself is kept if no such group exists.
        JsonObject group = node.has("name") ? node : groups.getOrDefault(node.get("uuid").getAsString(), node);
        // Returning here also drops every child group, cube and locator below this group.
        if (!group.has("name") || (group.has("export") && !group.get("export").getAsBoolean())) return;
        String name = group.get("name").getAsString();
        if (name.startsWith("_")) return; // _-prefixed groups and their children are not exported
        // This is the map that convert later uses to resolve animator uuids to bone names.
        boneByUuid.put(group.get("uuid").getAsString(), name);
        JsonObject bone = new JsonObject();
        bone.addProperty("name", name);
        if (parent != null) bone.addProperty("parent", parent);
        double[] origin = arr(group, "origin");
        bone.add("pivot", vec(-origin[0], origin[1], origin[2]));
        double[] rot = arr(group, "rotation");
        // Rotation is written only when non-zero, with X and Y negated, so (10, 20, 30) becomes
        // (-10, -20, 30).
        if (rot[0] != 0 || rot[1] != 0 || rot[2] != 0) bone.add("rotation", vec(-rot[0], -rot[1], rot[2]));
        JsonArray cubes = new JsonArray();
        JsonObject groupLocators = new JsonObject();
        List<JsonObject> childGroups = new ArrayList<>();
        // Children come from the outliner node when it lists them, otherwise from the indexed
        // group.
        JsonObject childNode = node.has("children") ? node : group;
        if (childNode.has("children")) {
            for (JsonElement c : childNode.getAsJsonArray("children")) {
                if (c.isJsonObject()) childGroups.add(c.getAsJsonObject());
                else if (elements.containsKey(c.getAsString())) cubes.add(cube(elements.get(c.getAsString())));
                else if (locators.containsKey(c.getAsString())) addLocator(groupLocators, locators.get(c.getAsString()));
            }
        }
        if (cubes.size() > 0) bone.add("cubes", cubes);
        if (groupLocators.size() > 0) bone.add("locators", groupLocators);
        // The bone is added before its children recurse, so every parent precedes its children in
        // the bones array.
        bones.add(bone);
        for (JsonObject child : childGroups) addGroup(child, name, elements, locators, groups, bones, boneByUuid);
    }

    private static JsonObject cube(JsonObject element) {
        double[] from = arr(element, "from");
        double[] to = arr(element, "to");
        JsonObject out = new JsonObject();
        // Mirroring X turns the span from..to into -to..-from, so from (1,0,2) and to (3,4,5) give
        // origin (-3,0,2) and size (2,4,3).
        out.add("origin", vec(-to[0], from[1], from[2]));
        out.add("size", vec(to[0] - from[0], to[1] - from[1], to[2] - from[2]));
        if (element.has("inflate") && element.get("inflate").getAsDouble() != 0) out.addProperty("inflate", element.get("inflate").getAsDouble());
        double[] rot = arr(element, "rotation");
        // The cube's pivot and rotation are written only when it is rotated; the pivot comes from
        // the element's origin with X negated.
        if (rot[0] != 0 || rot[1] != 0 || rot[2] != 0) {
            double[] o = arr(element, "origin");
            out.add("pivot", vec(-o[0], o[1], o[2]));
            out.add("rotation", vec(-rot[0], -rot[1], rot[2]));
        }
        if (element.has("faces")) {
            JsonObject uv = new JsonObject();
            for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                JsonObject faceIn = face.getValue().getAsJsonObject();
                // Faces with no uv, or with an explicit null texture, get no uv entry.
                if (!faceIn.has("uv") || (faceIn.has("texture") && faceIn.get("texture").isJsonNull())) continue;
                JsonArray ruv = faceIn.getAsJsonArray("uv");
                double u1 = ruv.get(0).getAsDouble(), v1 = ruv.get(1).getAsDouble(), u2 = ruv.get(2).getAsDouble(), v2 = ruv.get(3).getAsDouble();
                JsonObject faceOut = new JsonObject();
                // Up and down faces start from the second corner and have a negative size, so uv
                // [0,0,8,8] gives uv (8,8) and size (-8,-8), while a side face gives (0,0) and
                // (8,8).
                boolean flip = face.getKey().equals("up") || face.getKey().equals("down");
                JsonArray uvArr = new JsonArray();
                uvArr.add(round(flip ? u2 : u1)); uvArr.add(round(flip ? v2 : v1));
                JsonArray sizeArr = new JsonArray();
                sizeArr.add(round(flip ? u1 - u2 : u2 - u1)); sizeArr.add(round(flip ? v1 - v2 : v2 - v1));
                faceOut.add("uv", uvArr); faceOut.add("uv_size", sizeArr);
                uv.add(face.getKey(), faceOut);
            }
            out.add("uv", uv);
        }
        return out;
    }

    /**
     * The result always has three entries: a missing or non-array key gives zeros, a shorter array
     * is padded with 0, and any extra values are ignored.
     */
    private static double[] arr(JsonObject o, String key) {
        double[] r = new double[3];
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < a.size(); i++) r[i] = a.get(i).getAsDouble();
        }
        return r;
    }

    private static JsonArray vec(double x, double y, double z) {
        JsonArray a = new JsonArray();
        a.add(round(x)); a.add(round(y)); a.add(round(z));
        return a;
    }

    private static Number round(double v) {
        // Rounds to five decimals and returns an integer when the result is whole, so 0.123456
        // becomes 0.12346 and 2.0000001 becomes 2; -0.0 equals 0, so it comes out as 0.
        double r = Math.round(v * 100000.0) / 100000.0;
        if (r == 0) return 0;
        if (r == Math.rint(r)) return (long) r;
        return r;
    }

    private static String trim(double v) {
        // Whole values lose the ".0", so 1.0 gives "1", while 0.25 stays "0.25" with no rounding.
        return (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Translates a bbmodel effect-keyframe stream into animation.json effect tracks. */
    private static void effects(JsonObject animator, JsonObject out) {
        if (!animator.has("keyframes")) return;
        for (JsonElement k : animator.getAsJsonArray("keyframes")) {
            JsonObject kf = k.getAsJsonObject();
            String channel = kf.has("channel") ? kf.get("channel").getAsString() : "";
            // Sound keyframes go to sound_effects and particle keyframes go to particle_effects;
            // any other channel, including a missing one, is skipped.
            String track = channel.equals("sound") ? "sound_effects"
                    : channel.equals("particle") ? "particle_effects" : null;
            if (track == null || !kf.has("data_points") || kf.getAsJsonArray("data_points").isEmpty()) continue;
            JsonObject dp = kf.getAsJsonArray("data_points").get(0).getAsJsonObject();
            JsonObject frame = new JsonObject();
            // Only the first data point is read; a missing effect becomes an empty string, and a
            // locator is copied only for particle tracks.
            frame.addProperty("effect", dp.has("effect") ? dp.get("effect").getAsString() : "");
            if (track.equals("particle_effects") && dp.has("locator")) frame.addProperty("locator", dp.get("locator").getAsString());
            // Frames are keyed by trimmed time and merge into any track already written on this
            // animation, so a keyframe at an existing time replaces the earlier one.
            JsonObject frames = out.has(track) ? out.getAsJsonObject(track) : new JsonObject();
            frames.add(trim(kf.get("time").getAsDouble()), frame);
            out.add(track, frames);
        }
    }
}
