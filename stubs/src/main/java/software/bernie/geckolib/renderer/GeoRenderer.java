// Stand-in for GeckoLib's GeoRenderer: walks a loaded model's bones through the pose stack (position, pivot,
// rotation) and hands each to renderCubesOfBone, which draws nothing here; then runs the render layers.
package software.bernie.geckolib.renderer;

import java.util.List;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Each render pushes the pose stack, resolves model, render type and buffer, then walks bones
 * depth first so every child inherits its parent's transform, and finally runs the layers.
 */
public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    default class_2960 getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    default List<GeoRenderLayer<T>> getRenderLayers() {
        return List.of();
    }

    default long getInstanceId(T animatable) {
        return animatable.hashCode();
    }

    /** Whether the render goes ahead (GeckoLib's pre-render event). */
    boolean firePreRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight);

    void firePostRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight);

    /** Draws the animatable's model; a null render type or buffer is taken from the model and the buffers. */
    default void defaultRender(class_4587 poseStack, T animatable, class_4597 bufferSource, class_1921 renderType,
            class_4588 buffer, float yaw, float partialTick, int packedLight) {
        poseStack.method_22903();
        // Colour and overlay are fixed values here, whereas GeckoLib's renderer takes them from
        // the overridable getRenderColor and getPackedOverlay.
        int colour = -1;
        int packedOverlay = class_4608.field_21444;
        GeoModel<T> geoModel = getGeoModel();
        BakedGeoModel model = geoModel.getBakedModel(geoModel.getModelResource(animatable));
        if (renderType == null) {
            renderType = geoModel.getRenderType(animatable, getTextureLocation(animatable));
        }
        if (buffer == null && renderType != null) {
            buffer = bufferSource.getBuffer(renderType);
        }
        updateAnimatedTextureFrame(animatable);
        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        if (firePreRenderEvent(poseStack, model, bufferSource, partialTick, packedLight)) {
            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick,
                    packedLight, packedOverlay, colour);
            for (GeoRenderLayer<T> layer : getRenderLayers()) {
                layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            }
            firePostRenderEvent(poseStack, model, bufferSource, partialTick, packedLight);
        }
        poseStack.method_22909();
    }

    /** Draws the model again (for a layer), with another render type. */
    default void reRender(BakedGeoModel model, class_4587 poseStack, class_4597 bufferSource, T animatable,
            class_1921 renderType, class_4588 buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.method_22903();
        preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick, packedLight,
                packedOverlay, colour);
        poseStack.method_22909();
    }

    default void preRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource,
            class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    }

    default void actuallyRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_1921 renderType,
            class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, int colour) {
        for (GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
        }
    }

    /** Moves the stack onto the bone (offset, then rotation about its pivot), draws it and its children. */
    default void renderRecursively(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
            class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, int colour) {
        poseStack.method_22903();
        poseStack.method_46416(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.method_46416(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotX() != 0 || bone.getRotY() != 0 || bone.getRotZ() != 0) {
            poseStack.method_22907(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
        // No bone scale is applied here, unlike GeckoLib, which also scales each bone about its
        // pivot before moving back off it.
        poseStack.method_46416(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
        }
        poseStack.method_22909();
    }

    /** Draws the bone's cubes; the stand-in's bones have none. */
    default void renderCubesOfBone(class_4587 poseStack, GeoBone bone, class_4588 buffer, int packedLight,
            int packedOverlay, int colour) {
    }

    /** Moves an animated texture to its current frame; nothing by default. */
    default void updateAnimatedTextureFrame(T animatable) {
    }
}
