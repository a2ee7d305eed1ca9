package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.cosmetics.CosmeticDef;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1087;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/**
 * Renders a player's worn GeckoLib skins. A skin is a full GeckoLib model + animations; this
 * class hands a {@link CosmeticAnimatable} to the shared {@link CosmeticRenderer}, which draws it.
 * Animatables are keyed per player and skin so two players never interleave their animation
 * state on one animatable.
 */
public final class SkinRender {
    private static final CosmeticRenderer RENDERER = new CosmeticRenderer();
    /**
     * Keyed "<player uuid>|<skin id>": one animatable per player and skin.
     */
    private static final Map<String, CosmeticAnimatable> ANIMATABLES = new ConcurrentHashMap<>();

    private SkinRender() {}

    static void clearCaches() {
        ANIMATABLES.clear();
    }

    static CosmeticDef skin(UUID player, String slot) {
        // The first worn id whose known definition matches the slot wins. Ids without a definition
        // are skipped.
        for (String id : ClientCosmetics.wornForRender(player)) {
            CosmeticDef def = ClientCosmetics.def(id);
            if (def != null && slot.equals(def.slot)) return def;
        }
        return null;
    }

    /** Maps an armor skin slot to the equipment slot it skins. */
    static class_1304 equipment(String armorSkinSlot) {
        return switch (armorSkinSlot) {
            case "helmet_skin" -> class_1304.field_6169;
            case "chest_skin" -> class_1304.field_6174;
            case "leggings_skin" -> class_1304.field_6172;
            // Any other string, not only boots_skin, maps to this slot.
            default -> class_1304.field_6166; // boots_skin
        };
    }

    private static String armorSkinSlot(class_1304 slot) {
        return switch (slot) {
            case field_6169 -> "helmet_skin";
            case field_6174 -> "chest_skin";
            case field_6172 -> "leggings_skin";
            case field_6166 -> "boots_skin";
            // Equipment slots without an armor skin give null, and callers then draw vanilla
            // armor.
            default -> null;
        };
    }

    /** A GeckoLib armor skin draws only while the real armor piece is worn. */
    static boolean armorSkinShows(class_1657 player, CosmeticDef def) {
        return !player.method_6118(equipment(def.slot)).method_7960();
    }

    /**
     * Whether the vanilla armor model in this slot is hidden because a loaded GeckoLib skin
     * replaces it.
     */
    public static boolean hidesArmor(class_1309 entity, class_1304 slot) {
        if (!(entity instanceof class_1657 player)) return false;
        String skinSlot = armorSkinSlot(slot);
        if (skinSlot == null) return false;
        CosmeticDef def = skin(player.method_5667(), skinSlot);
        // Vanilla armor is hidden only when all three hold: a skin is worn, its model is baked,
        // and the real armor piece is equipped.
        return def != null && loaded(def) && armorSkinShows(player, def);
    }

    static String handheldSlot(class_1799 stack) {
        if (stack.method_7960()) return null;
        // Exact items are checked before the tags, and the first match decides the slot.
        if (stack.method_31574(class_1802.field_8255)) return "shield_skin";
        if (stack.method_31574(class_1802.field_49814)) return "mace_skin";
        if (stack.method_31574(class_1802.field_8547)) return "trident_skin";
        if (stack.method_31573(class_3489.field_42611)) return "sword_skin";
        if (stack.method_31573(class_3489.field_42612)) return "axe_skin";
        return null;
    }

    private static boolean loaded(CosmeticDef def) {
        return software.bernie.geckolib.cache.GeckoLibCache.getBakedModels()
                .containsKey(dev.bakumon.core.client.cosmetics.CosmeticModel.geo(def.id));
    }

    /**
     * Draws a worn GeckoLib weapon/shield skin for the held stack. Returns whether the skin was
     * drawn.
     */
    public static boolean renderHeld(
            class_1309 entity,
            class_1799 stack,
            class_811 mode,
            boolean leftHanded,
            class_4587 matrices,
            class_4597 buffers,
            int light) {
        // Non-players and these two display modes always fall back to the normal item draw.
        if (!(entity instanceof class_1657 player)
                || mode == class_811.field_4317
                || mode == class_811.field_4318) {
            return false;
        }
        String slot = handheldSlot(stack);
        CosmeticDef def = slot == null ? null : skin(player.method_5667(), slot);
        // A skin whose model is not baked yet, for example before the pack loads, is not drawn, so
        // the vanilla item shows.
        if (def == null || !loaded(def)) return false;

        class_310 client = class_310.method_1551();
        // The vanilla model is fetched only for its display transform, which is applied at the
        // push below.
        class_1087 model =
                client.method_1480().method_4019(stack, entity.method_37908(), entity, entity.method_5628());
        float tickDelta = client.method_60646().method_60637(true);
        CosmeticAnimatable animatable = ANIMATABLES.computeIfAbsent(
                String.valueOf(player.method_5667()) + "|" + def.id, ignored -> new CosmeticAnimatable(player.method_5667(), def.id, false));
        // Push and pop stay balanced on both the success path and the failure path.
        matrices.method_22903();
        try {
            model.method_4709().method_3503(mode).method_23075(leftHanded, matrices);
            RENDERER.renderHeld(matrices, buffers, light, tickDelta, animatable, def);
        } catch (RuntimeException rendererFailure) {
            // Restore the pose stack and report that nothing was drawn.
            matrices.method_22909();
            return false;
        }
        matrices.method_22909();
        return true;
    }

    static List<String> skinSlots() {
        return CosmeticDef.SKIN_SLOTS;
    }
}
