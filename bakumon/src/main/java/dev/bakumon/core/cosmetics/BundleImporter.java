package dev.bakumon.core.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Turns the bundle the artists send (a folder or a zip, one folder per
 * cosmetic) into a resource pack plus the cosmetic defs, with a report of
 * problems and notes per cosmetic.
 *
 * <p>Nested folders and zips are flattened; every folder holding a model
 * (.geo.json, .bbmodel or cosmetic.json) becomes one cosmetic. cosmetic.json,
 * the model, the animations and particle json are looked for by name (exact
 * or suffix) in that folder; a model without cosmetic.json is imported anyway
 * with guessed metadata.
 */
public final class BundleImporter {

    public static final String NAMESPACE = "bakumon_cosmetics";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int MAX_CUBES = 150;
    private static final int MAX_CUBES_ARMOR = 250;
    private static final int MAX_BONES = 40;
    private static final int MAX_TEXTURE = 128;
    /**
     * This is a double because it is compared with the summed per-second rate. Messages print it
     * as an int.
     */
    private static final double MAX_PARTICLES = 10;
    private static final double MAX_ANIMATION_SECONDS = 8;

    /**
     * When the folder id is one of these words, outside a set, the model file's own name is used
     * as the id instead.
     */
    private static final List<String> GENERIC =
        List.of("particles", "particle", "effects", "effect", "fx", "model", "cosmetic");

    // a 1x1 transparent PNG: the texture placeholder for a particle-only cosmetic
    private static final byte[] EMPTY_PNG = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    // animation names (and their synonyms) mapped to the state they play
    private static final Map<String, String> SYNONYMS = new LinkedHashMap<>();
    static {
        // The keys are lowercase with underscores, because stateOf normalises names before the
        // lookup.
        for (Object[] pair : new Object[][] {
            {"idle", "idle"}, {"standing", "idle"}, {"stand", "idle"},
            {"walk", "walk"}, {"walking", "walk"},
            {"run", "run"}, {"running", "run"}, {"sprint", "run"}, {"sprinting", "run"},
            {"jump", "jump"}, {"jumping", "jump"},
            {"fall", "fall"}, {"falling", "fall"},
            {"sneak", "sneak"}, {"sneaking", "sneak"}, {"crouch", "sneak"}, {"crouching", "sneak"},
            {"swim", "swim"}, {"swimming", "swim"},
            {"glide", "glide"}, {"gliding", "glide"},
            {"fly", "fly"}, {"flying", "fly"}, {"flight", "fly"},
            {"going_up", "jump"}, {"rising", "jump"},
            {"going_down", "fall"}, {"descending", "fall"},
            {"float", "idle"}, {"floating", "idle"}, {"hover", "idle"}, {"hovering", "idle"}
        }) SYNONYMS.put((String) pair[0], (String) pair[1]);
    }

    /**
     * reports is a TreeMap, so it iterates in id order. pack stays empty and packSha1 stays ""
     * when nothing was imported and there are no extra files.
     */
    public static final class Result {
        public final List<CosmeticDef> defs = new ArrayList<>();
        public final Map<String, List<String>> reports = new TreeMap<>();
        public byte[] pack = new byte[0];
        public String packSha1 = "";
        public final List<String> skipped = new ArrayList<>();
    }

    private BundleImporter() {}

    /** Extra pack files (path -> bytes) put into the pack as they are. Never null. */
    static Map<String, byte[]> extraFiles = Map.of();

    /** Cosmetic ids whose flat panels keep both faces. Never null. */
    public static volatile Set<String> keepBothFaces = Set.of();

    /** Read a bundle at {@code dir}: every top-level folder (recursively) and
     * zip, skipping names starting with "_" or ".", then hand the files to
     * {@link #importFiles(Map)}. */
    public static Result importDirectory(Path dir) throws IOException {
        // A TreeMap keeps the paths sorted, so the import order and the pack are the same on every
        // run.
        Map<String, byte[]> bundles = new TreeMap<>();
        if (Files.isDirectory(dir)) {
            try (var entries = Files.list(dir)) {
                for (Path entry : entries.sorted().toList()) {
                    String fileName = entry.getFileName().toString();
                    // Names starting with "_" or "." are skipped here at the top level.
                    if (fileName.startsWith("_") || fileName.startsWith(".")) continue;
                    if (Files.isDirectory(entry)) readFolder(entry, fileName + "/", bundles);
                    else if (lower(fileName).endsWith(".zip")) readZip(Files.readAllBytes(entry), fileName + "!/", bundles);
                }
            }
        }
        // A path that isn't a directory gives an empty Result.
        return importFiles(bundles);
    }

    /** Import a bundle given as in-memory files (keys are bundle-relative at
     * any depth). Each folder holding a model file becomes a cosmetic;
     * everything lands in the pack. */
    public static Result importFiles(Map<String, byte[]> files) {
        // group by containing folder so each bundle is imported independently
        Map<String, Map<String, byte[]>> bundles = new TreeMap<>();
        // "wings/angel/model.geo.json" groups as folder "wings/angel", file "model.geo.json". A
        // key with no slash groups under "".
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            int slash = e.getKey().lastIndexOf('/');
            String folder = slash < 0 ? "" : e.getKey().substring(0, slash);
            bundles.computeIfAbsent(folder, k -> new TreeMap<>())
                .put(e.getKey().substring(slash + 1), e.getValue());
        }

        Result out = new Result();
        Map<String, byte[]> pack = new TreeMap<>();
        for (Map.Entry<String, Map<String, byte[]>> bundle : bundles.entrySet()) {
            Map<String, byte[]> folder = bundle.getValue();
            // The model check ignores case.
            boolean isModel = folder.keySet().stream().anyMatch(n ->
                lower(n).endsWith(".geo.json") || lower(n).endsWith(".bbmodel")
                    || lower(n).equals("cosmetic.json"));
            if (!isModel) continue;
            // For the key "Halo_Bundle.zip!/angel" the name is "angel" and the set is
            // "Halo_Bundle.zip!", which the next lines reduce to "Halo".
            String name = bundle.getKey().contains("/")
                ? bundle.getKey().substring(bundle.getKey().lastIndexOf('/') + 1)
                : bundle.getKey();
            String set = bundle.getKey().contains("/")
                ? bundle.getKey().substring(0, bundle.getKey().lastIndexOf('/')) : "";
            // the set is the parent folder's own name, without the zip marker
            // and without a trailing "bundle"
            set = set.substring(set.lastIndexOf('/') + 1).replace(".zip!", "").replaceAll("(?i)[_ -]?bundle$", "");
            // A zip with files at its root groups under "x.zip!", which becomes the name "x" here.
            importOne(name.replace(".zip!", ""), set, folder, out, pack);
        }

        // Extra files go in after every cosmetic, so on a shared path they replace the imported
        // file.
        pack.putAll(extraFiles);

        // With no defs and no extra files, there is no pack at all.
        if (!out.defs.isEmpty() || !extraFiles.isEmpty()) {
            // This is written after extraFiles, so it replaces any pack.mcmeta those carry.
            pack.put("pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"Bakumon cosmetics\"}}".getBytes(StandardCharsets.UTF_8));
            out.pack = zip(pack);
            out.packSha1 = sha1(out.pack);
        }
        return out;
    }

    /**
     * files holds only this folder's own files, keyed by bare file name. Every path leaves a
     * report under the id; a skipped cosmetic also goes to skipped, and no def is added for it.
     */
    private static void importOne(String folder, String set, Map<String, byte[]> files, Result out, Map<String, byte[]> pack) {
        List<String> problems = new ArrayList<>(), notes = new ArrayList<>();

        // cosmetic.json: name, slot, states, id. Optional: without it the model
        // imports with guessed metadata.
        JsonObject meta = null;
        byte[] metaBytes = find(files, "cosmetic.json");
        if (metaBytes != null) {
            try {
                // Non-object JSON also throws. meta then stays null and everything is guessed.
                meta = JsonParser.parseString(new String(metaBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                problems.add("cosmetic.json is not valid JSON (" + e.getMessage() + ")");
            }
        } else {
            notes.add("no cosmetic.json: name and slot were guessed (set them with a cosmetic.json, see the kit)");
        }

        // the model's own file name, cleaned up as an id
        String bbName = files.keySet().stream()
            .filter(n -> lower(n).endsWith(".bbmodel") || lower(n).endsWith(".geo.json"))
            .map(n -> cleanId(n.replaceAll("(?i)(\\.geo\\.json|\\.bbmodel)$", ""))).findFirst().orElse("");

        // id: cosmetic.json's plain value wins, then set_folder, then the model's own name
        // for generically-named folders, then the folder itself. A repeated id
        // gets a number (problem).
        String folderId = cleanId(folder), setId = cleanId(set);
        // A set that cleans to "cosmetic" (cleanId's fallback for a name with no usable
        // characters) counts as no set.
        boolean inSet = !set.isEmpty() && !setId.equals("cosmetic");
        // In a set "halo", folder "angel" gives "halo_angel", and folder "halo_angel" stays as it
        // is. Outside a set, a folder "model" holding "Angel Wings.bbmodel" gives "angel_wings".
        String candidate = meta != null && meta.has("id") && meta.get("id").isJsonPrimitive() ? cleanId(meta.get("id").getAsString())
            : inSet ? (folderId.startsWith(setId + "_") ? folderId : setId + "_" + folderId)
            : GENERIC.contains(folderId) && !bbName.isEmpty() && !GENERIC.contains(bbName) ? bbName : folderId;
        // Collisions are checked against every cosmetic already reported in this run, skipped
        // ones included. Folders are visited in sorted order, so the later folder gets the number.
        boolean collision = out.reports.containsKey(candidate);
        // The suffix starts at the def count plus one and counts up past ids already taken: a
        // third def that collides on "halo" becomes "halo_3".
        int suffix = out.defs.size() + 1;
        while (collision && out.reports.containsKey(cleanId(candidate + "_" + suffix))) suffix++;
        String id = collision ? cleanId(candidate + "_" + suffix) : candidate;
        if (collision) problems.add("id \"" + candidate + "\" is used twice; this one is \"" + id + "\" (set ids with a cosmetic.json)");
        // This compares against the raw folder name, so "Angel" gets a note even though its id is
        // just "angel".
        if (!id.equals(folder)) notes.add("id is \"" + id + "\" (from " + (inSet ? "set \"" + setId + "\" + " : "") + "folder \"" + folder + "\")");

        CosmeticDef def = new CosmeticDef();
        def.id = id;
        // name: explicit, else from the model's name when it is a longer form
        // of the folder's (outside a set), else from the id
        String nameBase = !inSet && !bbName.isEmpty() && bbName.length() > folderId.length() && bbName.contains(folderId)
            ? bbName : id;
        // A folder "wings" holding "angel_wings.bbmodel" (outside a set) is named "Angel Wings".
        def.name = meta != null && meta.has("name") ? meta.get("name").getAsString() : pretty(nameBase);
        def.artist = meta != null && meta.has("artist") ? meta.get("artist").getAsString() : "";
        // A known rarity is kept as its letter. An unknown rarity is reported but kept.
        def.rarity = meta != null && meta.has("rarity") ? meta.get("rarity").getAsString() : "C";
        String tier = CosmeticDef.tier(def.rarity);
        if (tier == null)
            problems.add("rarity \"" + def.rarity + "\" isn't one of " + CosmeticDef.RARITIES);
        else def.rarity = tier;
        def.description = meta != null && meta.has("description") ? meta.get("description").getAsString() : "";

        // model: model.geo.json, any *.geo.json, else converted from the
        // .bbmodel (cubes only)
        byte[] geoBytes = find(files, "model.geo.json");
        // find and findSuffix return the alphabetically first match, since the folder map is a
        // TreeMap.
        if (geoBytes == null) geoBytes = findSuffix(files, ".geo.json");
        byte[] autoAnimBytes = null, bbTexture = null;
        if (geoBytes == null) {
            byte[] project = findSuffix(files, ".bbmodel");
            if (project == null) {
                problems.add("no model (model.geo.json, or the .bbmodel)");
                out.reports.put(id, report(problems, notes));
                out.skipped.add(id);
                return;
            }
            try {
                var converted = BbmodelConverter.convert(
                    JsonParser.parseString(new String(project, StandardCharsets.UTF_8)).getAsJsonObject(), id);
                if (converted.meshes() > 0 && converted.cubes() == 0) {
                    // only meshes: nothing would be shown, so it is skipped
                    problems.add("made of " + converted.meshes() + " mesh(es), no cubes: Minecraft/GeckoLib models render cubes only (kit: cubes only, rotated cubes are fine), so it must be remodelled with cubes");
                    out.reports.put(id, report(problems, notes));
                    out.skipped.add(id);
                    return;
                }
                if (converted.meshes() > 0)
                    problems.add(converted.meshes() + " mesh part(s) left out (cubes only); only the cubes are shown");
                // The converted model is fed through the same parse as an exported geo.json below.
                geoBytes = GSON.toJson(converted.geo()).getBytes(StandardCharsets.UTF_8);
                autoAnimBytes = GSON.toJson(converted.animations()).getBytes(StandardCharsets.UTF_8);
                bbTexture = converted.texture();
                notes.add("model converted from the .bbmodel (no GeckoLib export in the bundle): check it in game");
            } catch (RuntimeException e) {
                problems.add("the .bbmodel can't be read (" + e.getMessage() + "): export it with File > Export > Export GeckoLib Model");
                out.reports.put(id, report(problems, notes));
                out.skipped.add(id);
                return;
            }
        }
        JsonObject geo, geometry;
        try {
            geo = JsonParser.parseString(new String(geoBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the first geometry is used. A missing key or an empty array throws and the
            // cosmetic is skipped.
            geometry = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            problems.add("model.geo.json can't be read (" + e.getMessage() + ")");
            out.reports.put(id, report(problems, notes));
            out.skipped.add(id);
            return;
        }
        JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
        // "locators" are taken out of the bones: each one becomes a bone of
        // its own under its parent, pivoted at the locator's offset
        List<JsonObject> extraBones = new ArrayList<>();
        for (JsonElement b : bones) {
            JsonObject bone = b.getAsJsonObject();
            // Locators are removed from the bone after this loop, so the written geo no longer has
            // them.
            if (!bone.has("locators") || !bone.get("locators").isJsonObject()) continue;
            for (var loc : bone.getAsJsonObject("locators").entrySet()) {
                // a locator is either [x, y, z] or {"offset": [x, y, z]}
                JsonElement v = loc.getValue();
                JsonArray offset = v.isJsonArray() ? v.getAsJsonArray()
                    : v.isJsonObject() && v.getAsJsonObject().has("offset")
                        ? v.getAsJsonObject().getAsJsonArray("offset") : null;
                // Offsets with fewer than 3 values are dropped.
                if (offset == null || offset.size() < 3) continue;
                JsonObject ghost = new JsonObject();
                ghost.addProperty("name", loc.getKey());
                // A locator on a nameless bone hangs under "root".
                ghost.addProperty("parent", bone.has("name") ? bone.get("name").getAsString() : "root");
                ghost.add("pivot", offset.deepCopy());
                extraBones.add(ghost);
            }
            bone.remove("locators");
        }
        // Ghost bones are appended only after the loop, so the array is not grown while it is
        // iterated. They have no cubes, but they count toward the bone limit and become valid
        // locator names for keyframes.
        extraBones.forEach(bones::add);
        for (JsonObject ghost : extraBones) {
            JsonArray o = ghost.getAsJsonArray("pivot");
            // Locators are keyed by name, so a name used twice keeps the later offset.
            def.locators.put(ghost.get("name").getAsString(),
                new double[] {o.get(0).getAsDouble(), o.get(1).getAsDouble(), o.get(2).getAsDouble()});
        }
        if (!extraBones.isEmpty()) notes.add(extraBones.size() + " locator(s) for effects");

        // flat panels painted on both sides keep one face, unless the id is in
        // keepBothFaces
        int flatFixed = keepBothFaces.contains(id) ? 0 : dedupeFlatFaces(bones);
        if (keepBothFaces.contains(id)) notes.add("flat panels keep both faces (tune faces both)");
        if (flatFixed > 0)
            notes.add(flatFixed + " flat panel(s) painted on both sides: kept one face (both sides at the same spot flicker; the kept face shows from both sides)");

        // model stats
        int cubes = 0;
        // While minX keeps MAX_VALUE, no cube had an origin and size, and the width check is
        // skipped.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        List<String> boneNames = new ArrayList<>();
        for (JsonElement b : bones) {
            JsonObject bone = b.getAsJsonObject();
            // A nameless bone is recorded as "".
            String name = bone.has("name") ? bone.get("name").getAsString() : "";
            boneNames.add(name);
            if (!name.equals(name.toLowerCase(Locale.ROOT)) || name.contains(" "))
                notes.add("bone \"" + name + "\" isn't lowercase_with_underscores (kit rule; it still works)");
            if (bone.has("cubes")) for (JsonElement c : bone.getAsJsonArray("cubes")) {
                JsonObject cube = c.getAsJsonObject();
                // Cubes without an origin or size still count; they only stay out of the bounds.
                cubes++;
                if (!cube.has("origin") || !cube.has("size")) continue;
                double x = cube.getAsJsonArray("origin").get(0).getAsDouble(), w = cube.getAsJsonArray("size").get(0).getAsDouble();
                double y = cube.getAsJsonArray("origin").get(1).getAsDouble(), h = cube.getAsJsonArray("size").get(1).getAsDouble();
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x + w);
                maxY = Math.max(maxY, y + h);
            }
        }

        // custom particle effects: any json in the folder carrying a
        // "particle_effect" object
        Map<String, JsonObject> particleJsons = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String n = lower(f.getKey());
            if (!n.endsWith(".json") || n.endsWith(".geo.json") || n.equals("cosmetic.json")) continue;
            try {
                JsonObject json = JsonParser.parseString(new String(f.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("particle_effect") && json.get("particle_effect").isJsonObject())
                    particleJsons.put(f.getKey(), json.getAsJsonObject("particle_effect"));
            } catch (RuntimeException ignored) {
                // not json, not our problem
            }
        }
        // These are the pngs claimed by particle effects. The main texture lookup below skips
        // them.
        Set<String> particlePngs = new HashSet<>();
        for (var e : particleJsons.entrySet()) {
            JsonObject p = e.getValue().deepCopy();
            // "sparkle.particle.json" gives "sparkle", and "sparkle.json" gives the same.
            String fid = cleanId(e.getKey().replaceAll("(?i)(\\.particle)?\\.json$", ""));
            // description: identifier and texture path
            JsonObject desc = p.has("description") ? p.getAsJsonObject("description") : new JsonObject();
            String identifier = desc.has("identifier") ? desc.get("identifier").getAsString() : "";
            // The namespace is dropped, so "ns:sparkle" gives "sparkle".
            identifier = cleanId(identifier.contains(":") ? identifier.substring(identifier.indexOf(':') + 1) : identifier);
            String textureRef = desc.has("basic_render_parameters") && desc.getAsJsonObject("basic_render_parameters").has("texture")
                ? desc.getAsJsonObject("basic_render_parameters").get("texture").getAsString() : "";
            // "textures/particle/sparkle" gives "sparkle". An empty reference gives "cosmetic".
            String textureFid = cleanId(textureRef.substring(textureRef.lastIndexOf('/') + 1));
            int[] uv = snowstormUvSize(p);
            var sheetEntry = pickParticlePng(files, particlePngs, List.of(textureFid, fid, identifier), uv);
            if (sheetEntry == null) {
                problems.add("particle effect " + e.getKey() + ": no texture (put its png next to it)");
                continue;
            }
            particlePngs.add(sheetEntry.getKey());
            int[] sheetSize = pngSize(sheetEntry.getValue());
            // The path holds both the cosmetic id and the effect's file id, so two cosmetics with
            // the same effect name don't overwrite each other.
            String packPath = "textures/particle/cosmetic/" + id + "/" + fid + ".png";
            pack.put("assets/" + NAMESPACE + "/" + packPath, sheetEntry.getValue());
            p.addProperty("_texture", NAMESPACE + ":" + packPath); // packer-internal
            JsonArray textureSize = new JsonArray();
            // The sprite-sheet size the json declares wins over the png's own pixel size.
            textureSize.add(uv != null ? uv[0] : sheetSize[0]);
            textureSize.add(uv != null ? uv[1] : sheetSize[1]);
            p.add("_texture_size", textureSize);
            // bind by every name the animations may use
            for (String alias : new String[] {identifier, fid, textureFid})
                if (!alias.isEmpty() && !alias.equals("cosmetic")) def.snowstorm.putIfAbsent(alias, p);
            // "*" is bound only when there is exactly one particle effect, so any effect name in a
            // keyframe reaches it.
            if (particleJsons.size() == 1) def.snowstorm.put("*", p);
            notes.add("particle effect \"" + fid + "\" (sprite sheet " + sheetEntry.getKey() + ")");
        }

        // slot: cosmetic.json wins; a bare custom particle becomes an aura; otherwise guessed
        String slot = meta != null && meta.has("slot") ? meta.get("slot").getAsString().toLowerCase(Locale.ROOT) : null;
        // The aura slot is used only when no slot was given, there are no cubes, and there is a
        // particle effect.
        if (slot == null && cubes == 0 && !particleJsons.isEmpty()) { slot = "aura"; notes.add("only particles, no cubes: slot aura"); }
        // An unknown slot is reported and replaced by the guess.
        if (slot == null || !CosmeticDef.knownSlot(slot)) {
            String guessed = guessSlot(id);
            if (slot != null) problems.add("slot \"" + slot + "\" isn't one of " + CosmeticDef.SLOTS + " or the skin slots " + CosmeticDef.SKIN_SLOTS + "; using \"" + guessed + "\"");
            else notes.add("slot guessed: " + guessed);
            slot = guessed;
        }
        def.slot = slot;
        // Attach points are kept in ATTACH_POINTS order.
        for (String a : CosmeticDef.ATTACH_POINTS) if (boneNames.contains(a)) def.attach.add(a);
        if (def.attach.isEmpty()) {
            def.attach.add(CosmeticDef.defaultAttach(slot));
            notes.add("not built in the template (no attach bones): mounted on \"" + def.attach.get(0) + "\"");
        }
        // Armor gets the higher cube limit.
        int limit = "armor".equals(slot) ? MAX_CUBES_ARMOR : MAX_CUBES;
        if (cubes > limit) problems.add(cubes + " cubes (limit " + limit + ")");
        if (boneNames.size() > MAX_BONES) problems.add(boneNames.size() + " bones (limit " + MAX_BONES + ")");
        // The width is in model units, 16 per block: 40 units is reported as "2.5 blocks wide".
        if (minX != Double.MAX_VALUE && (maxX - minX) > 34)
            notes.add(String.format(Locale.ROOT, "%.1f blocks wide (kit: about 2)", (maxX - minX) / 16));

        // texture: bbmodel texture name, texture.png, any png (not icon/glow), or the model's own
        byte[] texture = null;
        String wanted = bbmodelTextureName(files);
        if (wanted != null) texture = files.entrySet().stream()
            .filter(e -> lower(e.getKey()).equals(wanted) && !particlePngs.contains(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
        if (texture == null) texture = files.entrySet().stream().filter(e -> lower(e.getKey()).equals("texture.png") && !particlePngs.contains(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
        if (texture == null) texture = files.entrySet().stream().filter(e -> lower(e.getKey()).endsWith(".png")
            && !lower(e.getKey()).equals("icon.png") && !lower(e.getKey()).contains("glowmask") && !particlePngs.contains(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
        if (texture == null && bbTexture != null) { texture = bbTexture; notes.add("texture taken from the .bbmodel"); }
        // a model with no cubes and no texture (a pure particle cosmetic) ships a
        // transparent placeholder
        if (texture == null && cubes == 0) texture = EMPTY_PNG;
        if (texture == null) {
            problems.add("no texture (texture.png)");
            out.reports.put(id, report(problems, notes));
            out.skipped.add(id);
            return;
        }
        int[] size = pngSize(texture);
        // an animated texture is a strip of square frames: its size is one frame
        boolean animated = files.keySet().stream().anyMatch(n -> lower(n).endsWith(".png.mcmeta")
            && !lower(n).contains("glowmask") && !lower(n).endsWith("icon.png.mcmeta"));
        // A 16x64 strip with an .mcmeta counts as 16x16. Any non-glowmask, non-icon .png.mcmeta in
        // the folder turns this on.
        if (animated && size[0] > 0 && size[1] % size[0] == 0) size = new int[] {size[0], size[0]};
        def.textureWidth = size[0];
        def.textureHeight = size[1];
        // This is reported only; the cosmetic still imports.
        if (size[0] != size[1] || size[0] > MAX_TEXTURE)
            // texture is not square or oversize
            problems.add("texture is " + size[0] + "x" + size[1] + " (kit: square, at most " + MAX_TEXTURE + ")");
        int geoWidth = geometry.has("description") && geometry.getAsJsonObject("description").has("texture_width")
            ? geometry.getAsJsonObject("description").get("texture_width").getAsInt() : size[0];
        if (geoWidth != size[0]) notes.add("model expects a " + geoWidth + " px wide texture, texture.png is " + size[0]);
        // glowmask: baked into the texture when it matches its size (and
        // shipped next to it), left out otherwise
        byte[] glow = find(files, "texture_glowmask.png");
        // An exact texture_glowmask.png wins over any other *glowmask.png.
        if (glow == null) glow = findSuffix(files, "glowmask.png");
        if (glow != null) {
            int[] glowSize = pngSize(glow), textureSize = pngSize(texture);
            // The sizes must match exactly. When bakeGlow returns null, the original texture is
            // kept, but the mask is still shipped and flagged.
            if (glowSize != null && glowSize[0] == textureSize[0] && glowSize[1] == textureSize[1]) {
                byte[] baked = bakeGlow(texture, glow);
                if (baked != null) texture = baked;
                notes.add("glowmask (glowing pixels, in the mask's colours)");
            } else {
                problems.add("glowmask is " + (glowSize == null ? "not a png" : glowSize[0] + "x" + glowSize[1])
                    + ", it has to match texture.png (" + textureSize[0] + "x" + textureSize[1] + "); left out");
                glow = null;
            }
        }
        def.glowmask = glow != null;
        byte[] icon = find(files, "icon.png");
        // A missing icon is a problem, but the import goes on.
        if (icon == null) problems.add("no icon.png (64x64, shown in /cosmetics)");

        // animations: animations.json, *.animation.json, *.animations.json, any
        // json carrying "animations", else the ones converted from the bbmodel
        byte[] animBytes = find(files, "animations.json");
        if (animBytes == null) animBytes = findSuffix(files, ".animation.json");
        if (animBytes == null) animBytes = findSuffix(files, ".animations.json");
        if (animBytes == null) animBytes = files.entrySet().stream().filter(e -> lower(e.getKey()).endsWith(".json")
            && !lower(e.getKey()).endsWith(".geo.json") && !lower(e.getKey()).equals("cosmetic.json")
            && !particleJsons.containsKey(e.getKey()) && hasKey(e.getValue(), "animations")).map(Map.Entry::getValue).findFirst().orElse(null);
        // The converted .bbmodel animations are used only when the bundle has no animation file of
        // its own.
        if (animBytes == null && autoAnimBytes != null) animBytes = autoAnimBytes;
        JsonObject animOut = new JsonObject(), animsOut = new JsonObject();
        // The animation file is always written, even with no animations in it.
        animOut.addProperty("format_version", "1.8.0");
        animOut.add("animations", animsOut);
        if (animBytes == null) notes.add("no animations: the model stays still");
        else try {
            // A file without an "animations" object throws here and is reported; every state then
            // falls back.
            JsonObject anims = JsonParser.parseString(new String(animBytes, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
            Map<String, JsonObject> byState = new LinkedHashMap<>();
            for (var a : anims.entrySet()) {
                List<String> states = statesOf(a.getKey());
                // a single animation that names no state plays as idle
                if (states.isEmpty() && anims.size() == 1) {
                    states = List.of("idle");
                    notes.add("animation \"" + a.getKey() + "\" is the only one: used as idle");
                }
                if (states.isEmpty()) { notes.add("animation \"" + a.getKey() + "\" doesn't match a state and is unused"); continue; }
                for (String state : states) {
                    // The first animation to claim a state keeps it. Gson's JsonObject keeps file
                    // order.
                    if (byState.containsKey(state)) { notes.add("animation \"" + a.getKey() + "\" ignored for " + state + " (already set)"); continue; }
                    if (!a.getKey().equals(state)) notes.add("animation \"" + a.getKey() + "\" used as " + state);
                    // A deep copy, so a clip serving two states (for example "walk/run") gives
                    // independent objects.
                    JsonObject animation = a.getValue().getAsJsonObject().deepCopy();
                    if (!animation.has("animation_length")) {
                        double end = lastKeyframe(animation);
                        // The length comes from the last keyframe. With no numeric keyframe it is
                        // 1 s.
                        animation.addProperty("animation_length", end > 0 ? end : 1);
                    }
                    byState.put(state, animation);
                }
            }
            // animation stats
            for (var e : byState.entrySet()) {
                String state = e.getKey();
                JsonObject animation = e.getValue();
                if (animation.has("animation_length") && animation.get("animation_length").getAsDouble() > MAX_ANIMATION_SECONDS)
                    problems.add(state + " is " + animation.get("animation_length").getAsDouble() + " s long (limit " + (int) MAX_ANIMATION_SECONDS + ")");
                if (state.equals("jump") && animation.has("loop") && animation.get("loop").isJsonPrimitive()
                    && animation.get("loop").getAsJsonPrimitive().isBoolean() && animation.get("loop").getAsBoolean())
                    notes.add("jump loops; the kit says play once");
                for (String kind : List.of("sound_effects", "particle_effects"))
                    if (animation.has(kind) && animation.get(kind).isJsonObject() && animation.getAsJsonObject(kind).size() > 0) def.effects = true;
                // a particle keyframe binds its effect (raw name) and locator to
                // the state; the locator is checked against the model's bones
                if (animation.has("particle_effects") && animation.get("particle_effects").isJsonObject()) for (var frame : animation.getAsJsonObject("particle_effects").entrySet()) {
                    List<JsonElement> effects = new ArrayList<>();
                    if (frame.getValue().isJsonArray()) frame.getValue().getAsJsonArray().forEach(effects::add);
                    else effects.add(frame.getValue());
                    for (JsonElement fx : effects) {
                        String locator = fx.isJsonObject() && fx.getAsJsonObject().has("locator") ? fx.getAsJsonObject().get("locator").getAsString() : "";
                        String effect = fx.isJsonObject() && fx.getAsJsonObject().has("effect") ? fx.getAsJsonObject().get("effect").getAsString() : "";
                        if (!effect.isEmpty()) {
                            // Each entry is [effect, locator] with the raw names as written in the
                            // keyframe.
                            def.stateEffects.computeIfAbsent(state, k -> new ArrayList<>()).add(List.of(effect, locator));
                            // an effect that names no custom particle file is
                            // read as /particle syntax: a note, not a problem
                            if (!def.snowstorm.isEmpty()
                                && !def.snowstorm.containsKey(cleanId(effect))
                                && !def.snowstorm.containsKey("*"))
                                notes.add(state + ": particle keyframe \"" + effect
                                    + "\" names no particle file; it's read as /particle syntax");
                        }
                        // A valid locator is a bone (ghost locator bones included) or an attach
                        // point.
                        if (!locator.isEmpty() && !boneNames.contains(locator) && !CosmeticDef.ATTACH_POINTS.contains(locator))
                            problems.add(state + ": particle keyframe locator \"" + locator + "\" isn't a bone of the model");
                    }
                }
                // The output key is the state, not the source animation's name.
                animsOut.add(state, animation);
            }
        } catch (RuntimeException e) { problems.add("animations file can't be read (" + e.getMessage() + ")"); }

        // states: metadata override (state -> animation), else default name match
        List<String> fallbacks = new ArrayList<>();
        try {
            JsonObject stateMeta = meta != null && meta.has("states") ? meta.getAsJsonObject("states") : null;
            for (String state : CosmeticDef.STATES) {
                // An override goes through stateOf, so its value must be a state name or synonym, and
                // it can only point at a clip already placed on a state: {"fly": "glide"} makes fly
                // play the glide clip.
                String clip = stateMeta != null && stateMeta.has(state) ? stateOf(stateMeta.get(state).getAsString()) : state;
                // Idle is never listed as a fallback, because the other states fall back to it.
                if (clip != null && animsOut.has(clip)) def.states.put(state, clip);
                else if (!state.equals("idle")) fallbacks.add(state);
            }
        } catch (RuntimeException ex) { problems.add("cosmetic.json states can't be read (" + ex.getMessage() + ")"); }
        // Reported only when some animation exists. With none, the model simply stays still.
        if (!animsOut.has("idle") && animsOut.size() > 0) problems.add("no idle animation (every missing state falls back to idle)");
        if (!fallbacks.isEmpty() && animsOut.size() > 0) notes.add("states without their own animation (play idle): " + String.join(", ", fallbacks));

        // particles
        double perSecond = 0;
        // Burst is limited per particle, while perSecond is summed across every particle entry.
        try {
            if (meta != null && meta.has("particles")) for (JsonElement e : meta.getAsJsonArray("particles")) {
                CosmeticDef.Particle particle = GSON.fromJson(e, CosmeticDef.Particle.class);
                if (particle.bone != null && !particle.bone.isEmpty() && !boneNames.contains(particle.bone)
                    && !CosmeticDef.ATTACH_POINTS.contains(particle.bone))
                    problems.add("particle bone \"" + particle.bone + "\" isn't in the model");
                if (particle.burst > MAX_PARTICLES) problems.add("particle burst " + particle.burst + " (limit " + (int) MAX_PARTICLES + ")");
                if (particle.offset == null || particle.offset.length != 3 || particle.velocity == null || particle.velocity.length != 3)
                    problems.add("particle offset/velocity must be [x, y, z]");
                perSecond += particle.perSecond;
                def.particles.add(particle);
            }
        } catch (RuntimeException ex) { problems.add("cosmetic.json particles can't be read (" + ex.getMessage() + ")"); }
        if (perSecond > MAX_PARTICLES) problems.add(perSecond + " particles per second (limit " + (int) MAX_PARTICLES + ")");

        // pack entries, all named by the cosmetic's id
        String base = "assets/" + NAMESPACE + "/";
        // Any format_version in the source is overwritten.
        geo.addProperty("format_version", "1.12.0");
        byte[] cleanGeo = GSON.toJson(geo).getBytes(StandardCharsets.UTF_8);
        byte[] cleanAnims = GSON.toJson(animOut).getBytes(StandardCharsets.UTF_8);
        // All pack paths are keyed by id, so unique ids keep cosmetics apart.
        pack.put(base + "geo/cosmetic/" + id + ".geo.json", cleanGeo);
        pack.put(base + "animations/cosmetic/" + id + ".animation.json", cleanAnims);
        pack.put(base + "textures/cosmetic/" + id + ".png", texture);
        // animated textures need their .mcmeta (it rides next to the png)
        byte[] mcmeta = find(files, "texture.png.mcmeta");
        // This uses the same filter as the animated-texture check.
        if (mcmeta == null) mcmeta = files.entrySet().stream().filter(e -> lower(e.getKey()).endsWith(".png.mcmeta")
            && !lower(e.getKey()).contains("glowmask") && !lower(e.getKey()).endsWith("icon.png.mcmeta")).map(Map.Entry::getValue).findFirst().orElse(null);
        if (mcmeta != null) { pack.put(base + "textures/cosmetic/" + id + ".png.mcmeta", mcmeta); notes.add("animated texture (.png.mcmeta)"); }
        if (glow != null) pack.put(base + "textures/cosmetic/" + id + "_glowmask.png", glow);
        if (icon != null) pack.put(base + "textures/gui/cosmetic/" + id + ".png", icon);

        // The version is the first 12 hex digits of one SHA-1 over the written geo, the written
        // animations, the final (possibly glow-baked) texture, the glowmask and the .mcmeta, so it
        // changes whenever any shipped cosmetic file changes. The icon is not part of it.
        def.version = sha1(concat(cleanGeo, cleanAnims, texture,
            glow == null ? new byte[0] : glow,
            mcmeta == null ? new byte[0] : mcmeta)).substring(0, 12);
        // The def is added even when problems were found; only the early returns skip a cosmetic.
        out.defs.add(def);
        // the import summary first
        notes.add(0, String.format(Locale.ROOT, "imported: slot %s, attach %s, %d cubes, %d bones, texture %dx%d, %d animation(s), %d particle(s)",
            def.slot, def.attach, cubes, boneNames.size(), size[0], size[1], animsOut.size(), def.particles.size()));
        out.reports.put(id, report(problems, notes));
    }

    /** Strict synonym match on ONE name (the part after the last dot). */
    static String stateOf(String animationName) {
        // "Armature.animation.walking" reduces to "walking" and maps to "walk". "Going Up" becomes
        // "going_up" and maps to "jump". An unknown name gives null.
        String n = lower(animationName);
        int dot = n.lastIndexOf('.');
        if (dot >= 0) n = n.substring(dot + 1);
        n = n.replace(' ', '_').replace('-', '_');
        return SYNONYMS.get(n);
    }

    // Flat panels: two faces painted facing each other at the same plane
    // (east+west, up+down, north+south) flicker in game. Drop the second face
    // of a pair ONLY when the cube is flat on that axis (size ~0) AND both
    // faces are painted. Returns the number of faces dropped.
    static int dedupeFlatFaces(JsonArray bones) {
        // [kept, removed] axis pairs: x->[east,west], y->[up,down], z->[north,south]
        String[][] axes = {{"east", "west"}, {"up", "down"}, {"north", "south"}};
        int fixed = 0;
        for (JsonElement b : bones) {
            JsonObject bone = b.getAsJsonObject();
            if (!bone.has("cubes")) continue;
            for (JsonElement c : bone.getAsJsonArray("cubes")) {
                JsonObject cube = c.getAsJsonObject();
                if (!cube.has("size") || !cube.has("uv") || !cube.get("uv").isJsonObject()) continue;
                JsonArray size = cube.getAsJsonArray("size");
                JsonObject uv = cube.getAsJsonObject("uv");
                for (int axis = 0; axis < 3; axis++) {
                    // only flat panels: the matching dimension is ~0
                    if (Math.abs(size.get(axis).getAsDouble()) > 1e-6) continue;
                    // The kept face is east, up or north; its opposite is dropped. The axis index
                    // follows size [x, y, z].
                    String keep = axes[axis][0], drop = axes[axis][1];
                    if (!painted(uv, keep) || !painted(uv, drop)) continue;
                    uv.remove(drop);
                    fixed++;
                }
            }
        }
        return fixed;
    }

    /** True when this face exists in the uv map with a non-degenerate uv_size
     * (a face with uv_size [0,0] is not painted). */
    private static boolean painted(JsonObject uv, String face) {
        if (!uv.has(face) || !uv.get(face).isJsonObject()) return false;
        JsonObject f = uv.getAsJsonObject(face);
        if (!f.has("uv_size")) return false;
        JsonArray s = f.getAsJsonArray("uv_size");
        // Both uv_size values must be nonzero for the face to count as painted.
        return Math.abs(s.get(0).getAsDouble()) > 1e-6 && Math.abs(s.get(1).getAsDouble()) > 1e-6;
    }

    /** Every state an animation's name answers to (ordered, no repeats). A
     * whole name that is a state wins; otherwise the name is split on / , & +
     * | and each piece is matched as a state of its own. */
    static List<String> statesOf(String animationName) {
        List<String> found = new ArrayList<>();
        // "walk/run" gives [walk, run]. A whole name like "anim.walk" matches before any split.
        String whole = stateOf(animationName);
        if (whole != null) { found.add(whole); return found; } // a whole name that IS a state
        for (String word : animationName.split("[/,&+|]")) {
            String state = stateOf(word.trim());
            if (state != null && !found.contains(state)) found.add(state);
        }
        return found;
    }

    /** The farthest keyframe time anywhere in the animation. */
    private static double lastKeyframe(JsonObject animation) {
        double end = 0;
        List<JsonObject> tracks = new ArrayList<>();
        if (animation.has("bones") && animation.get("bones").isJsonObject())
            for (var b : animation.getAsJsonObject("bones").entrySet())
                if (b.getValue().isJsonObject()) for (var ch : b.getValue().getAsJsonObject().entrySet())
                    if (ch.getValue().isJsonObject()) tracks.add(ch.getValue().getAsJsonObject());
        for (String section : List.of("particle_effects", "sound_effects"))
            if (animation.has(section) && animation.get(section).isJsonObject()) tracks.add(animation.getAsJsonObject(section));
        // Non-numeric keys are skipped. Bone channels given as a single value rather than timed
        // keys add nothing.
        for (JsonObject track : tracks) for (String key : track.keySet()) try {
            end = Math.max(end, Double.parseDouble(key));
        } catch (NumberFormatException ignored) {
        }
        return end;
    }

    private static boolean hasKey(byte[] json, String key) {
        try {
            var o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            return o.isJsonObject() && o.getAsJsonObject().has(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // the texture name a Blockbench model asks for (bbmodel textures[0].name)
    private static String bbmodelTextureName(Map<String, byte[]> files) {
        byte[] project = findSuffix(files, ".bbmodel");
        if (project == null) return null;
        try {
            JsonObject model = JsonParser.parseString(new String(project, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!model.has("textures") || model.getAsJsonArray("textures").isEmpty()) return null;
            JsonObject texture = model.getAsJsonArray("textures").get(0).getAsJsonObject();
            if (!texture.has("name")) return null;
            String name = lower(texture.get("name").getAsString());
            // "skin" becomes "skin.png". The result is always lowercase.
            return name.endsWith(".png") ? name : name + ".png";
        } catch (RuntimeException e) {
            return null;
        }
    }

    // the particle json's declared sprite sheet size (components / uv /
    // texture_width / texture_height), or null when it declares none
    private static int[] snowstormUvSize(JsonObject particle) {
        try {
            JsonObject components = particle.getAsJsonObject("components");
            JsonObject billboard = components.getAsJsonObject("minecraft:particle_appearance_billboard");
            JsonObject uv = billboard.getAsJsonObject("uv");
            // Any missing level throws and gives null.
            return new int[] {uv.get("texture_width").getAsInt(), uv.get("texture_height").getAsInt()};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Choose the particle effect's texture among the pngs that are neither
     * the icon nor a glowmask: one whose name is wanted, then one of the
     * sprite-sheet size the json declares, then a free one named "particle",
     * then the only free png left that isn't the bbmodel's own texture. */
    private static Map.Entry<String, byte[]> pickParticlePng(Map<String, byte[]> files, Set<String> taken,
                                                             List<String> wanted, int[] sheetSize) {
        List<Map.Entry<String, byte[]>> pngs = files.entrySet().stream()
            .filter(e -> lower(e.getKey()).endsWith(".png") && !lower(e.getKey()).equals("icon.png")
                && !lower(e.getKey()).contains("glowmask")).toList();
        // The name match also accepts pngs already claimed by another effect.
        for (var e : pngs) if (wanted.contains(cleanId(e.getKey().replaceAll("(?i)\\.png$", "")))) return e;
        // a sprite sheet's pixel size fits it no matter what the json calls it
        if (sheetSize != null) for (var e : pngs) {
            int[] png = pngSize(e.getValue());
            if (png[0] == sheetSize[0] && png[1] == sheetSize[1]) return e;
        }
        // Only pngs not already claimed are considered from here on.
        for (var e : pngs) if (lower(e.getKey()).contains("particle") && !taken.contains(e.getKey())) return e;
        String wantedTexture = bbmodelTextureName(files);
        List<Map.Entry<String, byte[]>> free = pngs.stream().filter(e -> !taken.contains(e.getKey())
            && !lower(e.getKey()).equals(wantedTexture)).toList();
        // More than one free png means the choice is ambiguous, so it gives null.
        return free.size() == 1 ? free.get(0) : null;
    }

    /** Slot guess from the id: anything unrecognised is a head cosmetic. */
    static String guessSlot(String id) {
        String s = id.toLowerCase(Locale.ROOT);
        // The first pattern that matches wins, so "cape_armor" is "wings".
        if (s.matches(".*(wing|cape|jetpack).*")) return "wings";
        // held items ride on the back
        if (s.matches(".*(katana|sword|blade|trident|spear|lance|quiver|bow|scythe|staff|backpack|shield|guitar|axe|hammer|sheath).*")) return "back";
        if (s.matches(".*(aura|ring|circle|halo_ground|orb).*")) return "aura";
        if (s.matches(".*(boot|shoe|sneaker|feet).*")) return "shoes";
        if (s.matches(".*(legging|pant|greave|skirt).*")) return "leggings";
        if (s.matches(".*(armor|armour|chest|plate|robe|coat|vest).*")) return "armor";
        return "head";
    }

    /** Id cleanup: "angel wings new" -> angel_wings_new. */
    static String cleanId(String name) {
        // "  Angel-Wings!!" becomes "angel_wings". A name that cleans to nothing becomes
        // "cosmetic".
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
        return id.isEmpty() ? "cosmetic" : id;
    }

    private static String pretty(String id) {
        StringBuilder sb = new StringBuilder();
        // "angel_wings" becomes "Angel Wings". Empty pieces are skipped.
        for (String w : id.split("_")) if (!w.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    private static List<String> report(List<String> problems, List<String> notes) {
        List<String> lines = new ArrayList<>();
        // Problems always come before notes.
        problems.forEach(p -> lines.add("PROBLEM: " + p));
        notes.forEach(n -> lines.add("note: " + n));
        return lines;
    }

    private static byte[] find(Map<String, byte[]> files, String name) {
        // Keys are lowercased but name is not, so name must already be lowercase.
        for (var e : files.entrySet()) if (lower(e.getKey()).equals(name)) return e.getValue();
        return null;
    }

    /** Finds a file by the tail of its name (case-insensitive). */
    private static byte[] findSuffix(Map<String, byte[]> files, String tail) {
        for (var e : files.entrySet()) if (lower(e.getKey()).endsWith(tail)) return e.getValue();
        return null;
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    // -------------------------------------------------------------- glowmask bake

    /**
     * Bake a glow mask into a base texture: where the mask paints a pixel
     * (alpha above 0) in a colour different from the base, the mask's colour
     * is blended over the base by the mask's alpha. Returns null when the
     * images can't be read, the sizes differ, or nothing changed.
     */
    static byte[] bakeGlow(byte[] basePng, byte[] maskPng) {
        // best-effort: a failure to read/decode means the glow simply doesn't
        // happen, it never fails the import
        try {
            BufferedImage base = ImageIO.read(new ByteArrayInputStream(basePng));
            BufferedImage mask = ImageIO.read(new ByteArrayInputStream(maskPng));
            if (base == null || mask == null || base.getWidth() != mask.getWidth() || base.getHeight() != mask.getHeight())
                return null;
            BufferedImage out = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
            boolean any = false;
            for (int y = 0; y < base.getHeight(); y++)
                for (int x = 0; x < base.getWidth(); x++) {
                    // getRGB gives packed ARGB, with alpha in the top 8 bits.
                    int b = base.getRGB(x, y), m = mask.getRGB(x, y), ma = m >>> 24;
                    // the mask paints a glow (alpha>0) with a DIFFERENT colour than
                    // the base; identical colour, or a fully transparent mask pixel,
                    // is NOT a glow
                    if (ma != 0 && (m & 0x00FFFFFF) != (b & 0x00FFFFFF)) {
                        // With mask alpha 128, t is about 0.502: a mask red of 255 over a base red
                        // of 0 gives 128.
                        double t = ma / 255.0;
                        int ba = b >>> 24;
                        int r = (int) Math.round(((m >> 16) & 0xff) * t + ((b >> 16) & 0xff) * (1 - t));
                        int g = (int) Math.round(((m >> 8) & 0xff) * t + ((b >> 8) & 0xff) * (1 - t));
                        int bl = (int) Math.round((m & 0xff) * t + (b & 0xff) * (1 - t));
                        // The result is at least as opaque as both the base and the mask.
                        int a = Math.max(ba, ma);
                        out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | bl);
                        any = true;
                    } else out.setRGB(x, y, b);
                }
            // Returning null leaves the caller with the unbaked texture.
            if (!any) return null; // mask paints no new glow
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(out, "png", os);
            return os.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /* ------------------------------------------------------------- zip helpers */

    // read a bundle folder recursively, nested folders and zips flattened into
    // the same namespace (nested zips are read too, like the top-level ones)
    private static void readFolder(Path root, String prefix, Map<String, byte[]> out) throws IOException {
        try (var walk = Files.walk(root)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                // Backslashes become "/" so keys group the same on every platform.
                String rel = root.relativize(p).toString().replace('\\', '/');
                byte[] data = Files.readAllBytes(p);
                // A nested zip's entries land under "<path>.zip!/".
                if (lower(rel).endsWith(".zip")) readZip(data, prefix + rel + "!/", out);
                else out.put(prefix + rel, data);
            }
        }
    }

    private static void readZip(byte[] zipBytes, String prefix, Map<String, byte[]> out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Names containing ".." and macOS "__MACOSX" metadata entries are skipped.
                if (e.isDirectory() || e.getName().contains("..") || e.getName().startsWith("__MACOSX")) continue;
                // Reads only the current entry, up to its end.
                byte[] data = readAll(in);
                // nested zips are read too
                if (lower(e.getName()).endsWith(".zip")) readZip(data, prefix + e.getName() + "!/", out);
                else out.put(prefix + e.getName(), data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        in.transferTo(os);
        return os.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(os)) {
                for (var e : files.entrySet()) {
                    ZipEntry entry = new ZipEntry(e.getKey());
                    // Every entry gets the same fixed timestamp, and the map is a TreeMap, so the
                    // same input files always zip to the same bytes and the pack's SHA-1 stays the
                    // same between runs.
                    entry.setTime(315532800000L); // stable bytes for stable sha1s
                    z.putNextEntry(entry);
                    z.write(e.getValue());
                    z.closeEntry();
                }
            }
            return os.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory streams cannot fail
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] p : parts) os.writeBytes(p);
        return os.toByteArray();
    }

    /** PNG (width, height) from the IHDR header, (0, 0) when unreadable. */
    static int[] pngSize(byte[] png) {
        // Only the first two bytes are checked. Width and height are big-endian at bytes 16..23:
        // 00 00 00 40 is 64.
        if (png.length < 24 || png[0] != (byte) 0x89 || png[1] != 'P') return new int[] {0, 0};
        int w = (png[16] & 0xff) << 24 | (png[17] & 0xff) << 16 | (png[18] & 0xff) << 8 | (png[19] & 0xff);
        int h = (png[20] & 0xff) << 24 | (png[21] & 0xff) << 16 | (png[22] & 0xff) << 8 | (png[23] & 0xff);
        return new int[] {w, h};
    }

    static String sha1(byte[] data) {
        try {
            // Lowercase hex, 40 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // mandatory in every JVM
        }
    }
}
