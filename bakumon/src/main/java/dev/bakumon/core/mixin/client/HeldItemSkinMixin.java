/*
 * Before each held-item render, this hands the full render call to the skin renderer, and the
 * renderer's boolean result decides whether the vanilla draw still runs.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.cosmetics.SkinRender;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link SkinRender#renderHeld} draw a held item itself; when it does, the vanilla held-item draw is skipped.
 * Defensive ({@code require = 0}).
 */
@Mixin(class_759.class)
public abstract class HeldItemSkinMixin {

  @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true, require = 0)
  private void bakumon$heldSkin(class_1309 entity,
      class_1799 stack,
      class_811 renderMode, boolean leftHanded,
      class_4587 matrices,
      class_4597 vertexConsumers, int light,
      CallbackInfo ci) {
    // Every argument reaches renderHeld unchanged; a false result leaves this call as it was, so
    // vanilla draws the item as usual.
    if (SkinRender
        .renderHeld(entity, stack, renderMode, leftHanded, matrices, vertexConsumers, light)) {
      // Cancelling only after a true result keeps the item from being drawn twice, once by the
      // skin and once by vanilla.
      ci.cancel();
    }
  }
}
