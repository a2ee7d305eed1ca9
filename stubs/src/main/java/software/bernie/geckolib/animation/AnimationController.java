// Stand-in for GeckoLib's AnimationController: asks its handler which clips to play on every frame, keeps
// the clip sequence it was given and when it started, and calls the sound and particle handlers as the
// playing clip passes their keyframes. A new sequence starts after the transition length.
package software.bernie.geckolib.animation;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Consumer;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.KeyframeEvent;
import software.bernie.geckolib.animation.keyframe.event.data.ParticleKeyframeData;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

public class AnimationController<T extends GeoAnimatable> {
    /** Picks the clips for this frame. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(KeyframeEvent<A, SoundKeyframeData> event);
    }

    @FunctionalInterface
    public interface ParticleKeyframeHandler<A extends GeoAnimatable> {
        void handle(KeyframeEvent<A, ParticleKeyframeData> event);
    }

    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private SoundKeyframeHandler<T> soundHandler;
    private ParticleKeyframeHandler<T> particleHandler;
    /** The sequence the handler asked for this frame, and the one playing. */
    private RawAnimation wanted;
    private RawAnimation playing;
    private double startTick;
    /** The stage and stage time reached on the last frame (-1: nothing of the stage has played). */
    private int lastStage;
    private double lastSeconds;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundHandler = handler;
        return this;
    }

    public AnimationController<T> setParticleKeyframeHandler(ParticleKeyframeHandler<T> handler) {
        this.particleHandler = handler;
        return this;
    }

    /** Sets the sequence to play; the same sequence again keeps playing where it is. */
    public void setAnimation(RawAnimation animation) {
        this.wanted = animation;
    }

    /** The sequence playing now, or null when stopped. */
    public RawAnimation getCurrentRawAnimation() {
        return playing;
    }

    /** Runs one frame at the given tick with the clips of the model's animation file. */
    public void process(AnimationState<T> state, Map<String, Animation> animations, double tick) {
        state.controller = this;
        wanted = null;
        if (stateHandler.handle(state) == PlayState.STOP || wanted == null) {
            playing = null;
            return;
        }
        if (!wanted.equals(playing)) {
            playing = wanted;
            startTick = tick;
            lastStage = 0;
            lastSeconds = -1;
        }
        double seconds = (tick - startTick - transitionTicks) / 20.0;
        if (seconds < 0) {
            return;
        }
        // Find the stage reached: a clip played once hands on to the next; a loop or the last stage stays.
        List<RawAnimation.Stage> stages = playing.getAnimationStages();
        for (int i = 0; i < stages.size(); i++) {
            Animation clip = animations.get(stages.get(i).animationName());
            double length = clip == null ? 0 : clip.length();
            boolean last = i == stages.size() - 1;
            if (stages.get(i).loop() && length > 0) {
                advance(i, clip, seconds % length, length);
                return;
            }
            if (seconds < length || last) {
                advance(i, clip, Math.min(seconds, length), length);
                return;
            }
            seconds -= length;
        }
    }

    /** Fires the keyframes between the last frame's time and now, across a wrap of a loop. */
    private void advance(int stage, Animation clip, double seconds, double length) {
        if (stage != lastStage) {
            lastStage = stage;
            lastSeconds = -1;
        }
        if (clip != null) {
            if (seconds < lastSeconds) {
                fire(clip, lastSeconds, length);
                lastSeconds = -1;
            }
            fire(clip, lastSeconds, seconds);
        }
        lastSeconds = seconds;
    }

    /** Keyframes after from and at or before to. */
    private void fire(Animation clip, double from, double to) {
        if (to <= from) {
            return;
        }
        if (soundHandler != null) {
            each(clip.sounds(), from, to, data -> soundHandler.handle(new KeyframeEvent<>(animatable, data)));
        }
        if (particleHandler != null) {
            each(clip.particles(), from, to, data -> particleHandler.handle(new KeyframeEvent<>(animatable, data)));
        }
    }

    private static <D> void each(NavigableMap<Double, List<D>> keyframes, double from, double to, Consumer<D> action) {
        keyframes.subMap(from, false, to, true).values().forEach(list -> list.forEach(action));
    }
}
