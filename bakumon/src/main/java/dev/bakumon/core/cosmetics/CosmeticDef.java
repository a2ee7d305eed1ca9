package dev.bakumon.core.cosmetics;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed cosmetic definition: a bbmodel cube model painted with its own
 * texture, {@code attach} bones, rarity, and particle attach specs.
 */
public final class CosmeticDef {
    /** Equipment slots a worn cosmetic can occupy. */
    public static final List<String> SLOTS = List.of(
            "head", "armor", "leggings", "shoes", "wings", "back", "aura");

    /** Slots whose cosmetics re-skin a worn armor piece or a held item. */
    public static final List<String> SKIN_SLOTS = List.of("helmet_skin", "chest_skin",
            "leggings_skin", "boots_skin", "shield_skin", "sword_skin", "axe_skin", "mace_skin", "trident_skin");
    /** Skin slots that re-skin armor. */
    public static final List<String> ARMOR_SKIN_SLOTS =
            List.of("helmet_skin", "chest_skin", "leggings_skin", "boots_skin");
    /** Skins of held items only (shield and weapons). */
    public static boolean isHandheldSkin(String slot) {
        // True for the shield, sword, axe, mace and trident skins.
        return isSkin(slot) && !ARMOR_SKIN_SLOTS.contains(slot);
    }
    /**
     * A null slot is never a skin.
     */
    public static boolean isSkin(String slot) { return slot != null && SKIN_SLOTS.contains(slot); }
    public static boolean knownSlot(String slot) {
        return slot != null && (SLOTS.contains(slot) || SKIN_SLOTS.contains(slot));
    }

    /** Bones a model can hang from. */
    public static final List<String> ATTACH_POINTS = List.of(
            "head", "body", "back", "right_arm", "left_arm", "right_leg", "left_leg", "ground");

    /** Locomotion states a cosmetic can react to or animate under. */
    public static final List<String> STATES = List.of(
            "idle", "walk", "run", "jump", "fall", "sneak", "swim", "glide", "fly");

    public String id;
    public String name;
    public String slot;
    public List<String> attach = new ArrayList<>();
    public Map<String, String> states = new LinkedHashMap<>();
    /** Particle attachments of the model. */
    public List<Particle> particles = new ArrayList<>();
    /** Locator name -> its position in the model's own units. */
    public Map<String, double[]> locators = new LinkedHashMap<>();
    public boolean effects;
    /** Particle type id -> raw snowstorm particle JSON. */
    public Map<String, JsonObject> snowstorm = new LinkedHashMap<>();
    public Map<String, List<List<String>>> stateEffects = new LinkedHashMap<>();

    /**
     * Pack values must match one of these letters after trimming and upper-casing, or one of the
     * legacy words handled in tier().
     */
    public static final List<String> RARITIES = List.of("F", "D", "C", "B", "A", "S", "SS");

    /** Rarity letter for a pack-declared value (letters or legacy common/rare/epic/legendary); null when unknown. */
    public static String tier(String value) {
        // Letters are checked before the legacy words. Examples: " ss " gives "SS", "Rare" gives
        // "A", and "uncommon" gives null.
        if (value == null) return null;
        String upper = value.trim().toUpperCase(Locale.ROOT);
        if (RARITIES.contains(upper)) return upper;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "common" -> "C";
            case "rare" -> "A";
            case "epic" -> "S";
            case "legendary" -> "SS";
            default -> null;
        };
    }

    public String description = "";
    /** Whether the model comes with a glow mask. */
    public boolean glowmask;
    /**
     * "C" is also what legacy "common" maps to.
     */
    public String rarity = "C";

    /** Model texture dimensions. */
    public int textureWidth, textureHeight;
    public String artist = "";
    public String version = "";
    /** Where the model sits on the body it attaches to, in its own units. */
    public Placement placement = new Placement();

    public static final class Placement {
        /** Shift from the anchor point, in model units. */
        public double[] offset = {0, 0, 0};
        /** Extra tilt in degrees. */
        public double[] rotation = {0, 0, 0};
        public double scale = 1;
        /** 0 keeps the size the emitter was defined with. */
        public double particleSize = 0;
        public double particleRate = 1;
        /** Particles stay at their emit position instead of drifting. */
        public boolean still;
        /** Draw both faces. */
        public boolean bothFaces;

        /** Particle flow overrides; null leaves the emitter's own value. */
        public double[] flowDirection;
        public Double flowSpeed, flowGravity, flowDrag, flowSpread;

        /** True when nothing was overridden. */
        public boolean isIdentity() {
            // Exact comparison against the field defaults: scale 1, particleRate 1, and everything
            // else zero, false or null.
            return scale == 1 && offset[0] == 0 && offset[1] == 0 && offset[2] == 0
                    && rotation[0] == 0 && rotation[1] == 0 && rotation[2] == 0
                    && particleSize == 0 && particleRate == 1 && !still && !bothFaces
                    && flowDirection == null && flowSpeed == null && flowGravity == null
                    && flowDrag == null && flowSpread == null;
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is. A
            // particleSize of 0 or below prints as "as made". Example: "offset 0.00 1.50 0.00,
            // rotation 0.0 0.0 0.0, scale 1.00, particles size as made rate 1.00".
            return String.format(Locale.ROOT,
                    "offset %.2f %.2f %.2f, rotation %.1f %.1f %.1f, scale %.2f, particles size %s rate %.2f%s",
                    offset[0], offset[1], offset[2], rotation[0], rotation[1], rotation[2], scale,
                    particleSize > 0 ? String.format(Locale.ROOT, "%.2f", particleSize) : "as made", particleRate,
                    (still ? ", still" : "") + (bothFaces ? ", faces both" : "") + flow());
        }

        private String flow() {
            StringBuilder out = new StringBuilder();
            if (flowDirection != null) {
                out.append(String.format(Locale.ROOT, " direction %.2f %.2f %.2f",
                        flowDirection[0], flowDirection[1], flowDirection[2]));
            }
            if (flowSpeed != null) out.append(" speed ").append(flowSpeed);
            if (flowGravity != null) out.append(" gravity ").append(flowGravity);
            if (flowDrag != null) out.append(" drag ").append(flowDrag);
            if (flowSpread != null) out.append(" spread ").append(flowSpread);
            // Empty when no flow override is set, so the summary gains no flow part.
            return out.length() == 0 ? "" : ", flow" + out;
        }
    }

    public static final class Particle {
        public String type = "minecraft:end_rod";
        public double perSecond = 1;
        public int burst;
        public String bone = "";
        public double[] offset = {0, 0, 0};
        public double[] velocity = {0, 0.01, 0};

        /** Locomotion states that spawn this. */
        public List<String> states = new ArrayList<>();
    }

    /**
     * slot must not be null, because switching on a null String throws NullPointerException.
     * Unknown slots, wings and back all fall to "back". Handheld skins get "hand", which is not in
     * ATTACH_POINTS.
     */
    public static String defaultAttach(String slot) {
        return switch (slot) {
            case "head", "helmet_skin" -> "head";
            case "armor", "chest_skin" -> "body";
            case "leggings", "shoes", "leggings_skin", "boots_skin" -> "right_leg";
            case "shield_skin", "sword_skin", "axe_skin", "mace_skin", "trident_skin" -> "hand"; // held item bone: follows the hand
            case "aura" -> "ground";
            default -> "back";
        };
    }
}
