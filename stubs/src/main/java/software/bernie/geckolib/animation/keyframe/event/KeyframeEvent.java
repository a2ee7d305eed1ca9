// Stand-in for GeckoLib's keyframe events (sound and particle): a keyframe an animation has just reached.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;

public final class KeyframeEvent<T extends GeoAnimatable, D> {
    private final T animatable;
    private final D keyframeData;

    public KeyframeEvent(T animatable, D keyframeData) {
        this.animatable = animatable;
        this.keyframeData = keyframeData;
    }

    public T getAnimatable() {
        return animatable;
    }

    public D getKeyframeData() {
        return keyframeData;
    }
}
