// Stand-in for GeckoLib's AnimatableTexture: advances animated textures; the stand-in's textures have one
// frame, so there is nothing to advance.
package software.bernie.geckolib.cache.texture;

import net.minecraft.class_2960;

public final class AnimatableTexture {
    private AnimatableTexture() {
    }

    public static void setAndUpdate(class_2960 texturePath) {
    }
}
