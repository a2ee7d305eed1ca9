// Stand-in for GeckoLib's GeoAnimatable: something with animation controllers and an instance cache.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    /** Adds this animatable's controllers; called once for each animation instance. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animatable's current tick, which animations are timed by. */
    double getTick(Object object);
}
