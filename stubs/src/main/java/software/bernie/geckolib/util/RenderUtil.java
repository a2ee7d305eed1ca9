// Stand-in for GeckoLib's RenderUtil: copies a vanilla model part's rotation onto a bone.
package software.bernie.geckolib.util;

import net.minecraft.class_630;
import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** Gives the bone the part's rotation (x and y flipped, as bones face the other way). */
    public static void matchModelPartRot(class_630 from, GeoBone to) {
        to.updateRotation(-from.field_3654, -from.field_3675, from.field_3674);
    }
}
