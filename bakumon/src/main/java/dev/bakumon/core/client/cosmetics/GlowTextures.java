package dev.bakumon.core.client.cosmetics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/** Which cosmetic textures have a {@code _glowmask} sibling, see {@link CosmeticRenderer#getRenderLayers}. */
final class GlowTextures {
    /**
     * Keyed by glowmask id, not by the base texture id.
     */
    private static final Map<class_2960, Boolean> PRESENT = new ConcurrentHashMap<>();
    // Glowmask ids looked up so far; their textures are released on reset.
    private static final Set<class_2960> BUILT = ConcurrentHashMap.newKeySet();

    private GlowTextures() {}

    /** Clears the caches on every client resource reload. */
    static void register() {
        // Reset on each reload so glowmasks added or removed by packs are checked again.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655("bakumon", "cosmetic_glow");
            }

            @Override
            public void method_14491(class_3300 manager) {
                reset();
            }
        });
    }

    /** Forgets which glowmasks exist and releases their textures. */
    static void reset() {
        PRESENT.clear();
        for (var id : BUILT) {
            class_310.method_1551().method_1531().method_4615(id);
        }
        BUILT.clear();
    }

    /** Whether the texture has a glowmask; the answer is cached until the next reset. */
    static boolean ready(class_2960 texture) {
        var path = texture.method_12832();
        // textures/cosmetic/wings.png becomes textures/cosmetic/wings_glowmask.png. A path without
        // ".png" just gets "_glowmask" appended.
        var glow = class_2960.method_60655(texture.method_12836(),
                path.endsWith(".png") ? path.substring(0, path.length() - 4) + "_glowmask.png"
                        : path + "_glowmask");
        // Added even when the glowmask is missing, so reset releases every id looked up.
        BUILT.add(glow);
        return PRESENT.computeIfAbsent(glow,
            id -> class_310.method_1551().method_1478().method_14486(id).isPresent());
    }
}
