// Stand-in for PlayerAnimator's AnimationStack: a player's animation layers by priority.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Adds the layer; higher priorities sit on top. */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(l -> l.animation() == layer);
    }

    /** Ticks every layer. */
    public void tick() {
        for (Layer layer : List.copyOf(layers)) {
            layer.animation().tick();
        }
    }
}
