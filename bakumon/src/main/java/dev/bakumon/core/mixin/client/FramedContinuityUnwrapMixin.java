package dev.bakumon.core.mixin.client;

import net.fabricmc.fabric.api.renderer.v1.model.ForwardingBakedModel;
import net.minecraft.class_1087;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Unwraps forwarding models (such as Continuity's) around FramedBlocks' models before FramedBlocks' {@code ModelBridge}
 * works on them.
 *
 * <p>A model that is not already FramedBlocks' {@code IBakedModelExtension} is followed through its
 * {@link ForwardingBakedModel} chain (at most 8 levels, stopping at a null or self-wrapping model). If the chain reaches an
 * {@code IBakedModelExtension}, that model is used; otherwise the model beneath the outer Continuity layers is used. Gated
 * on FramedBlocks being present ({@code require = 0}, and the extension class looked up once by name).
 */
@Pseudo
@Mixin(targets = "xfacthd.framedblocks.platform.model.ModelBridge")
public abstract class FramedContinuityUnwrapMixin {

  @Unique
  private static Class<?> bakumon$framedModel;

  /**
   * Kept separately because a null class already means absent. Without it, a missing FramedBlocks
   * would repeat Class.forName on every call.
   */
  @Unique
  private static boolean bakumon$looked;

  /**
   * ordinal = 0 picks the first class_1087 parameter of each listed method. A listed method
   * missing from the target is skipped under require = 0.
   */
  @ModifyVariable(method = {"getQuads", "getRenderTypes", "getModelData", "useAmbientOcclusion", "getParticleIcon", "getRenderPasses", "applyTransform"},
      at = @At("HEAD"), argsOnly = true, ordinal = 0,
      remap = false, require = 0)
  private static class_1087 bakumon$unwrapFramed(class_1087 model) {
    return bakumon$unwrap(model);
  }

  @Unique
  private static class_1087 bakumon$unwrap(class_1087 model) {
    if (!bakumon$looked) {
      bakumon$looked = true;
      try {
        bakumon$framedModel = Class.forName("xfacthd.framedblocks.platform.model.IBakedModelExtension");
      } catch (ClassNotFoundException absent) {
        bakumon$framedModel = null; // FramedBlocks absent
      }
    }
    if (bakumon$framedModel == null || model == null || bakumon$framedModel.isInstance(model)) {
      return model; // FramedBlocks absent, no model, or already the framed model
    }
    // Walk the wrapper chain, bounded and stopping on a self-loop.
    class_1087 plain = model; // model beneath the outer Continuity layers
    class_1087 current = model;
    // The cap of 8 also ends cycles longer than one link, which the self-check below cannot
    // detect.
    for (int depth = 0; depth < 8 && current instanceof ForwardingBakedModel; depth++) {
      class_1087 inner = ((ForwardingBakedModel) current).getWrappedModel();
      if (inner == null || inner == current) {
        break; // end of chain, or a self-loop
      }
      if (bakumon$framedModel.isInstance(inner)) {
        return inner;
      }
      // Strip only the outermost consecutive Continuity wrappers for the fallback.
      if (plain == current && current.getClass().getName().startsWith("me.pepperbell.continuity.")) {
        plain = inner;
      }
      current = inner;
    }
    // No extension was found, so this may still be a wrapper. When the outermost layer is not
    // Continuity, it is the original model.
    return plain;
  }
}
