/*
 * Both guards check BattleLock.locked() again on each call and keep no state of their own, so
 * releasing the lock restores normal minimize and close behaviour on the next attempt.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BattleLock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link BattleLock} holds, Cobblemon's battle screen can be neither minimized nor closed; {@link
 * BattleToggleLockMixin} covers the hide key.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.battle.BattleGUI", remap = false)
public abstract class BattleHideLockMixin {

  /**
   * minimizeBattle returns a Boolean, so the lock answers false through the returnable callback,
   * and setting a return value also skips the original body.
   */
  @Inject(method = "minimizeBattle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private void bakumon$stayInBattle(CallbackInfoReturnable<Boolean> info) {
    if (BattleLock.locked()) {
      info.setReturnValue(false);
    }
  }

  /**
   * Named by its intermediary name with remap off, this is the screen's close method; cancelling
   * at its head leaves the battle screen open.
   */
  @Inject(method = "method_25419", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private void bakumon$noEscape(CallbackInfo info) {
    if (BattleLock.locked()) {
      info.cancel();
    }
  }
}
