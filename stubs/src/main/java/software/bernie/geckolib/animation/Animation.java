// Stand-in for GeckoLib's Animation: one clip of an animation file, its length in seconds and its sound and
// particle keyframes by time (bone keyframes are not kept, as nothing is drawn).
package software.bernie.geckolib.animation;

import java.util.List;
import java.util.NavigableMap;
import software.bernie.geckolib.animation.keyframe.event.data.ParticleKeyframeData;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

public record Animation(String name, double length, NavigableMap<Double, List<SoundKeyframeData>> sounds,
        NavigableMap<Double, List<ParticleKeyframeData>> particles) {
}
