package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BackpackHideClient;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SophisticatedBackpacks' backpack-on-back layer renderer. Cancels its {@code render} for any player who has opted to hide
 * their backpack. A pseudo-mixin with {@code require = 0}, so the target's absence is a harmless no-op. {@code render}'s first
 * parameter is the matrix stack, followed by the vertex consumer provider, then the light value.
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.client.render.BackpackLayerRenderer")
public abstract class BackpackLayerHideMixin {

  /**
   * remap = false because the target is a mod class rather than a mapped game class. The parameter
   * list must match render exactly, or under require = 0 the hook simply does not apply.
   */
  @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private void bakumon$hideBackpack(class_4587 matrixStack, class_4597 vertexConsumers,
      int light, class_1309 entity, float limbAngle, float limbDistance, float tickDelta,
      float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
    // Only class_1657 entities are checked, keyed by method_5667. A backpack on any other living
    // entity always draws.
    if (entity instanceof class_1657 p && BackpackHideClient.isHidden(p.method_5667())) {
      ci.cancel();
    }
  }
}
