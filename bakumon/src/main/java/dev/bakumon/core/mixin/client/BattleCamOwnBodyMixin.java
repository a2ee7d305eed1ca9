package dev.bakumon.core.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns on BattleCam's {@code showOwnBody} flag when its state is created and whenever its context changes.
 *
 * <p>Pseudo-mixin ({@link Pseudo} keeps it inert when BattleCam is absent) with {@code remap = false}. A renamed class or
 * method makes this a harmless no-op ({@code require = 0}) rather than a crash. The flag is written through a reflected
 * {@code Field} so this class does not reference BattleCam's type directly.
 */
@Pseudo
@Mixin(targets = "com.batmite2b.battlecam.client.BattleCamState", remap = false)
public abstract class BattleCamOwnBodyMixin {

  /**
   * At RETURN so the constructor's own value for showOwnBody is overwritten, never the reverse.
   */
  @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
  private void bakumon$showOwnBodyAtStart(CallbackInfo ci) {
    show();
  }

  /**
   * Re-applied after every setContext, so the flag holds across context switches whatever
   * setContext writes.
   */
  @Inject(method = "setContext", at = @At("RETURN"), remap = false, require = 0)
  private void bakumon$showOwnBodyPerView(CallbackInfo ci) {
    show();
  }

  // Best-effort: a missing flag only leaves BattleCam's default in place.
  private void show() {
    try {
      // getField finds only public fields. A non-public or missing flag throws, and that exception
      // is ignored.
      getClass().getField("showOwnBody").setBoolean(this, true);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // BattleCam's state has no accessible flag
    }
  }
}
