package dev.bakumon.core.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bakumon.core.client.BattleLock;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The battle screen's hide hint line is built from {@code ui.hide_label}; while {@link BattleLock} holds, hiding is not
 * possible, so that label is replaced with empty text.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.battle.BattleGUI", remap = false)
public abstract class BattleHintLockMixin {

  /**
   * Wraps every battleLang call inside method_25394. Only the hide-label key is ever replaced.
   */
  @WrapOperation(method = "method_25394", remap = false, require = 0,
      at = @At(value = "INVOKE", remap = false,
          target = "Lcom/cobblemon/mod/common/util/LocalizationUtilsKt;battleLang" +
              "(Ljava/lang/String;[Ljava/lang/Object;)Lnet/minecraft/class_5250;"))
  private class_5250 bakumon$noHideHint(String key, Object[] args,
      Operation<class_5250> original) {
    // Other keys, and every key while unlocked, go through the original call with the same
    // arguments. The hide label alone becomes class_2561.method_43473().
    return BattleLock.locked() && "ui.hide_label".equals(key)
        ? class_2561.method_43473()
        : original.call(key, args);
  }
}
