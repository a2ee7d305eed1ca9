// Stand-in for GeckoLib's SoundKeyframeData: a sound keyframe of an animation file ("effect").
package software.bernie.geckolib.animation.keyframe.event.data;

public final class SoundKeyframeData {
    private final String sound;

    public SoundKeyframeData(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
