package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.BakumonCore;

import java.lang.reflect.Field;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.model.GeoModel;

/** Geo model per cosmetic part: the part's geo json, texture and animations in the cosmetics namespace. */
public final class CosmeticModel extends GeoModel<CosmeticAnimatable> {
    @Override
    public class_2960 getModelResource(CosmeticAnimatable animatable) {
        return geo(animatable.id);
    }

    @Override
    public class_2960 getTextureResource(CosmeticAnimatable animatable) {
        return texture(animatable.id);
    }

    @Override
    public class_2960 getAnimationResource(CosmeticAnimatable animatable) {
        return animations(animatable.id);
    }

    /**
     * The part name goes in unchanged: part "wings" gives
     * bakumon_cosmetics:geo/cosmetic/wings.geo.json. The namespace equals MemoryPack.ID, so these
     * paths can be served from the in-memory pack.
     */
    static class_2960 geo(String part) {
        return class_2960.method_60655("bakumon_cosmetics", "geo/cosmetic/" + part + ".geo.json");
    }

    static class_2960 texture(String part) {
        return class_2960.method_60655("bakumon_cosmetics", "textures/cosmetic/" + part + ".png");
    }

    static class_2960 animations(String part) {
        return class_2960.method_60655("bakumon_cosmetics", "animations/cosmetic/" + part + ".animation.json");
    }

    /**
     * Shared by every model instance. It is looked up at most once and stays null after a failed
     * lookup.
     */
    private static Field actor;
    // Set once the ACTOR field can't be used: the queries stay off from then on.
    private static boolean actorBroken;

    @Override
    public void applyMolangQueries(AnimationState<CosmeticAnimatable> state, double animTime) {
        super.applyMolangQueries(state, animTime);
        // Points GeckoLib's query actor at the wearer, so the query.* values read the player wearing the part.
        // The field is private: if it can't be found, this does nothing and the queries keep their defaults.
        var client = class_310.method_1551();
        if (client.field_1687 == null || actorField() == null) {
            return;
        }
        // The wearer is looked up by the animatable's player id in the current client world. If
        // that player isn't there, nothing is set.
        var wearer = client.field_1687.method_18470(state.getAnimatable().player);
        if (wearer == null) {
            return;
        }
        try {
            actorField().set(null, new MolangQueries.Actor(state, wearer, animTime, client, client.field_1687));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Stop trying after the first failure.
            actorBroken = true;
        }
    }

    /**
     * Returns null from the first failure on, including a failed set in applyMolangQueries, so the
     * warning is logged at most once.
     */
    private static Field actorField() {
        if (actor == null && !actorBroken) {
            try {
                (actor = MolangQueries.class.getDeclaredField("ACTOR")).setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                actorBroken = true;
                BakumonCore.LOGGER.warn("Cosmetics: animation queries can't read the wearer ({}).", e.toString());
            }
        }
        return actorBroken ? null : actor;
    }

    @Override
    public class_1921 getRenderType(CosmeticAnimatable animatable, class_2960 texture) {
        return class_1921.method_23580(texture);
    }
}
