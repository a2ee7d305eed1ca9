// Stand-in for GeckoLib's AutoGlowingGeoLayer: draws the model again, full bright, with the texture's
// "_glowmask" sibling.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * A trailing .png is cut before the suffix is added, so textures/x.png becomes
 * textures/x_glowmask.png.
 */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /** Light level 15 for both block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType,
            class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        class_2960 texture = getRenderer().getTextureLocation(animatable);
        String path = texture.method_12832();
        class_1921 glow = class_1921.method_42600(class_2960.method_60655(texture.method_12836(),
                (path.endsWith(".png") ? path.substring(0, path.length() - 4) : path) + "_glowmask.png"));
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow),
                partialTick, FULL_BRIGHT, packedOverlay, -1);
    }
}
