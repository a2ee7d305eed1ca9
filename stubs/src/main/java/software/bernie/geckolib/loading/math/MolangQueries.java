// Stand-in for GeckoLib's MolangQueries: the actor the animation queries (query.*) read; no Molang is run
// here, so it is only held.
package software.bernie.geckolib.loading.math;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import software.bernie.geckolib.animation.AnimationState;

public final class MolangQueries {
    /** What the queries of the animation being run read. */
    private static Actor ACTOR;

    private MolangQueries() {
    }

    public record Actor(AnimationState<?> animationState, class_1297 entity, double animTime, class_310 mc, class_1937 level) {
    }
}
