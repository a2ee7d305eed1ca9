// Stand-in for GeckoLib's ParticleKeyframeData: a particle keyframe of an animation file ("effect", "locator").
package software.bernie.geckolib.animation.keyframe.event.data;

public final class ParticleKeyframeData {
    private final String effect;
    private final String locator;

    public ParticleKeyframeData(String effect, String locator) {
        this.effect = effect;
        this.locator = locator;
    }

    public String getEffect() {
        return effect;
    }

    public String getLocator() {
        return locator;
    }
}
