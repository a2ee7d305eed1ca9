package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.cosmetics.SkinRender;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the armour layer's draw for a worn slot whose cosmetic skin replaces the armour piece
 * ({@link SkinRender#hidesArmor}). Defensive ({@code require = 0}).
 */
@Mixin(class_970.class)
public abstract class ArmorSkinHideMixin<T extends class_1309, M extends class_572<T>, A extends class_572<T>> {

  /**
   * Injected at HEAD so a cancel skips the whole armour draw for this slot. With require = 0, a
   * renamed renderArmor leaves armour drawn as normal.
   */
  @Inject(method = "renderArmor", at = @At("HEAD"), cancellable = true, require = 0)
  private void bakumon$hideSkinnedArmor(class_4587 matrices, class_4597 buffers, T entity,
      class_1304 slot, int light, A model, CallbackInfo ci) {
    // Checked per slot, so only the skinned piece is hidden and the other worn pieces still draw.
    if (SkinRender.hidesArmor(entity, slot)) {
      ci.cancel();
    }
  }
}
