package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.cosmetics.CosmeticDef;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.AnimatableTexture;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * GeoRenderer for one cosmetic at a time, driven by the caller rather than by an entity renderer of its own.
 *
 * <p>On a player, the geo bones named after player parts follow the player model's pose.
 */
final class CosmeticRenderer implements GeoRenderer<CosmeticAnimatable> {
    /**
     * One renderer keeps per-call state (current, def, playerModel), so calls must not nest or
     * interleave.
     */
    private final CosmeticModel model = new CosmeticModel();
    // Only used when the def asks for a glowmask and its texture exists.
    private final List<GeoRenderLayer<CosmeticAnimatable>> glowLayers = List.of(new AutoGlowingGeoLayer<>(this));
    private CosmeticAnimatable current;
    /** The def of the part being rendered. Checked in {@link #renderCubesOfBone}. */
    @Nullable
    private CosmeticDef def;
    // The wearer's model while rendering on a player; null for held renders.
    private class_591<class_742> playerModel;

    /** Render on a player, following the player model's parts. */
    void render(class_4587 matrices, class_4597 buffers, int light, float tickDelta, CosmeticAnimatable animatable,
                CosmeticDef def, class_591<class_742> playerModel) {
        // Set before defaultRender, because preRender, renderCubesOfBone and getRenderLayers read
        // these fields during the draw.
        current = animatable;
        this.def = def;
        this.playerModel = playerModel;
        matrices.method_22903();
        // When the model has attach bones, preRender moves those bones instead, and no part
        // transform is applied here.
        if (!hasAttachBones()) {
            // No attach bone in the model: take on the transform of the vanilla part, minus its resting pivot.
            var base = part(def.attach.isEmpty() ? "back" : def.attach.get(0));
            if (base != null) {
                var pivot = base.method_41921();
                base.method_22703(matrices);
                // Pivots are in pixels; dividing by 16 gives blocks. A pivot at y 12 moves the
                // stack by -0.75.
                matrices.method_46416(-pivot.field_27702 / 16f, -pivot.field_27703 / 16f, -pivot.field_27704 / 16f);
            }
        }
        // From the player model's space (origin 1.5 blocks up, x and y flipped) to the geo model's.
        matrices.method_46416(0, 1.5f, 0);
        matrices.method_22905(-1, -1, 1);
        place(matrices, def.placement);
        defaultRender(matrices, animatable, buffers, null, null, 0, tickDelta, light);
        matrices.method_22909();
    }

    /** Render with no player model: only the def's placement applies. */
    void renderHeld(class_4587 matrices, class_4597 buffers, int light, float tickDelta,
                    CosmeticAnimatable animatable, CosmeticDef def) {
        current = animatable;
        this.def = def;
        // With playerModel null, preRender skips bone matching. part() is only reached from
        // render, where playerModel is set.
        playerModel = null;
        matrices.method_22903();
        place(matrices, def.placement);
        defaultRender(matrices, animatable, buffers, null, null, 0, tickDelta, light);
        matrices.method_22909();
    }

    /** The def's placement: offset in pixels, rotation about Z, Y then X in degrees, then uniform scale. */
    private static void place(class_4587 matrices, CosmeticDef.Placement placement) {
        if (placement == null || placement.isIdentity()) {
            return;
        }
        // The last operation applied on the stack acts first on vertices: the model is scaled,
        // then rotated X, Y, Z, then offset. The offset is therefore neither scaled nor rotated.
        // Offset [8, 0, 0] is half a block on X.
        matrices.method_22904(placement.offset[0] / 16.0, placement.offset[1] / 16.0, placement.offset[2] / 16.0);
        matrices.method_22907(class_7833.field_40718.rotationDegrees((float) placement.rotation[2]));
        matrices.method_22907(class_7833.field_40716.rotationDegrees((float) placement.rotation[1]));
        matrices.method_22907(class_7833.field_40714.rotationDegrees((float) placement.rotation[0]));
        float scale = (float) placement.scale;
        matrices.method_22905(scale, scale, scale);
    }

    /** Whether the model has a bone for any of the def's attach points other than {@code ground}. */
    private boolean hasAttachBones() {
        // "ground" is skipped because it has no player part to follow.
        var baked = model.getBakedModel(model.getModelResource(current));
        for (var point : def.attach) {
            if (!point.equals("ground") && baked.getBone(point).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** {@code null} for {@code ground}: there is no part to follow. */
    @Nullable
    private class_630 part(String attach) {
        return switch (attach) {
            case "head" -> playerModel.field_3398;
            case "right_arm" -> playerModel.field_3401;
            case "left_arm" -> playerModel.field_27433;
            case "right_leg" -> playerModel.field_3392;
            case "left_leg" -> playerModel.field_3397;
            case "ground" -> null;
            // Anything else, "back" included, follows the body.
            default -> playerModel.field_3391;
        };
    }

    @Override
    public void preRender(class_4587 poseStack, CosmeticAnimatable animatable, BakedGeoModel model,
                          @Nullable class_4597 bufferSource, @Nullable class_4588 buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // Copy the player model's pose onto the bones named after its parts.
        if (!isReRender && playerModel != null) {
            match(model, "head", playerModel.field_3398, 0, 0);
            match(model, "body", playerModel.field_3391, 0, 0);
            match(model, "back", playerModel.field_3391, 0, 0);
            // Offsets are chosen so a part at pivot x -5, y 2 puts the right_arm bone at x 0,
            // height 0. A leg pivot at y 12 gives height 0 the same way.
            match(model, "right_arm", playerModel.field_3401, 5, 2);
            match(model, "left_arm", playerModel.field_27433, -5, 2);
            match(model, "right_leg", playerModel.field_3392, 2, 12);
            match(model, "left_leg", playerModel.field_3397, -2, 12);
        }
    }

    @Override
    public void actuallyRender(class_4587 poseStack, CosmeticAnimatable animatable, BakedGeoModel baked,
                               @Nullable class_1921 renderType, @Nullable class_4597 bufferSource,
                               @Nullable class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // No entity renderer runs the animations for us, so drive them here.
        if (!isReRender) {
            var state = new AnimationState<CosmeticAnimatable>(animatable, 0, 0, partialTick, false);
            var instanceId = getInstanceId(animatable);
            // The tick is set before handleAnimations so the animation sees the animatable's own
            // tick.
            state.setData(DataTickets.TICK, animatable.getTick(animatable));
            model.addAdditionalStateData(animatable, instanceId, state::setData);
            model.handleAnimations(animatable, instanceId, state, partialTick);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, baked, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCubesOfBone(class_4587 poseStack, GeoBone bone, class_4588 buffer, int packedLight,
                                  int packedOverlay, int colour) {
        GeoRenderer.super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        // Preview renders never report bones. Otherwise a bone is reported when the def has
        // effects, or when it has particles and tracks this bone.
        if (current == null || current.preview || def == null
                || (!def.effects && (def.particles.isEmpty() || !ClientCosmetics.tracksBone(def, bone.getName())))) {
            return;
        }
        // Bones drawn in a shadow pass aren't reported.
        if (shadowPass()) {
            return;
        }
        // The bone's pivot in world space: the matrix is camera-relative, so add the camera position back.
        var seen = new Vector4f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f, 1)
                .mul(poseStack.method_23760().method_23761());
        var camera = class_310.method_1551().field_1773.method_19418().method_19326();
        ClientCosmetics.boneDrawn(current.player, current.id, bone.getName(),
                new class_243(seen.x + camera.field_1352, seen.y + camera.field_1351, seen.z + camera.field_1350));
    }

    // Iris shadow pass detection through its public API, looked up once by reflection so Iris stays optional.
    private static Method irisShadowPass;
    private static Object irisApi;
    private static boolean irisChecked;

    /**
     * Looked up only once. Without Iris, irisShadowPass stays null and this is always false. A
     * failing call also counts as not in a shadow pass.
     */
    private static boolean shadowPass() {
        if (!irisChecked) {
            irisChecked = true;
            try {
                var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError e) {
                irisShadowPass = null;
            }
        }
        try {
            return irisShadowPass != null && (boolean) irisShadowPass.invoke(irisApi);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Gives the named bone, if present, the rotation and position of the player model part. */
    private static void match(BakedGeoModel model, String name, class_630 part, float dx, float dy) {
        var bone = model.getBone(name).orElse(null);
        if (bone == null || part == null) {
            return;
        }
        RenderUtil.matchModelPartRot(part, bone);
        // dx and dy shift the part's pivot onto the bone's; dy 0 leaves the height as the mirrored pivot.
        bone.updatePosition(part.field_3657 + dx, dy == 0 ? -part.field_3656 : dy - part.field_3656, part.field_3655);
    }

    @Override
    public GeoModel<CosmeticAnimatable> getGeoModel() {
        return model;
    }

    @Override
    public CosmeticAnimatable getAnimatable() {
        return current;
    }

    @Override
    public List<GeoRenderLayer<CosmeticAnimatable>> getRenderLayers() {
        // Whether the glowmask exists is cached by GlowTextures until the next resource reload.
        return def != null && def.glowmask && current != null && GlowTextures.ready(model.getTextureResource(current))
            ? glowLayers : List.of();
    }

    @Override
    public long getInstanceId(CosmeticAnimatable animatable) {
        // One animation instance per wearer and cosmetic.
        return animatable.player.getMostSignificantBits() ^ animatable.player.getLeastSignificantBits() ^ animatable.id.hashCode();
    }

    @Override
    public void updateAnimatedTextureFrame(CosmeticAnimatable animatable) {
        AnimatableTexture.setAndUpdate(getTextureLocation(animatable));
    }

    // GeckoLib's render event hooks: nothing listens to them here.
    public void fireCompileRenderLayersEvent() {}

    /**
     * Returning true lets every render go ahead.
     */
    public boolean firePreRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight) {
        return true;
    }

    public void firePostRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight) {}
}
