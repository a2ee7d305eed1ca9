package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BackpackHideClient;
import dev.emi.trinkets.api.SlotReference;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SophisticatedBackpacks' worn backpack as a Trinket. Cancels the backpack's {@code render} for any player who has opted to
 * hide their backpack. Defensive: a pseudo-mixin against the SB compat class with {@code require = 0}, so it no-ops if that
 * class moves. Signature: {@code (ItemStack, SlotReference, EntityModel, MatrixStack, VertexConsumerProvider, int light,
 * LivingEntity, f,f,f,f,f,f)}.
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.compat.trinkets.BackpackTrinket")
public abstract class BackpackTrinketHideMixin {

  /**
   * Parameter order must follow the Trinket render signature given above. A mismatch leaves this
   * hook unapplied under require = 0 instead of failing at load.
   */
  @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private void bakumon$hideTrinketBackpack(class_1799 stack, SlotReference slotReference,
      class_583<? extends class_1309> model, class_4587 matrixStack,
      class_4597 vertexConsumers, int light, class_1309 entity, float limbAngle,
      float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch,
      CallbackInfo ci) {
    // Same rule as the back-layer renderer: only class_1657 entities, looked up by method_5667.
    // This keeps both backpack render paths hidden or shown together.
    if (entity instanceof class_1657 p && BackpackHideClient.isHidden(p.method_5667())) {
      ci.cancel();
    }
  }
}
