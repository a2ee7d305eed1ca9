// Stand-in for GeckoLib's GeoModel: names an animatable's model, texture and animation files, hands out the
// loaded model and runs the animation controllers of an instance.
package software.bernie.geckolib.model;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** The model last handed out, whose bones getBone finds. */
    private BakedGeoModel currentModel;

    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    public class_1921 getRenderType(T animatable, class_2960 texture) {
        return class_1921.method_23578(texture);
    }

    /** The loaded model; throws when no such model was loaded. */
    public BakedGeoModel getBakedModel(class_2960 location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) {
            throw new IllegalArgumentException("Unable to find model " + location);
        }
        currentModel = model;
        return model;
    }

    /** A bone of the model last handed out; empty before any. */
    public Optional<GeoBone> getBone(String name) {
        return currentModel == null ? Optional.empty() : currentModel.getBone(name);
    }

    /** Adds data to the state before the animations run; nothing by default. */
    public <D> void addAdditionalStateData(T animatable, long instanceId, BiConsumer<DataTicket<D>, D> dataConsumer) {
    }

    /** Sets up the animation queries for this frame; nothing by default. */
    public void applyMolangQueries(AnimationState<T> animationState, double animTime) {
    }

    /** Runs the instance's controllers at the state's tick. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double tick = animationState.getData(DataTickets.TICK);
        double currentTick = tick != null ? tick : animatable.getTick(animatable);
        applyMolangQueries(animationState, currentTick);
        Map<String, Animation> clips = GeckoLibCache.getBakedAnimations().getOrDefault(getAnimationResource(animatable), Map.of());
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState, clips, currentTick);
        }
    }
}
