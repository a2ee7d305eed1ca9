package dev.bakumon.core.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_5498;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds third person (back) while BattleCam is spectating a battle, overriding the camera, with show-own-body on; the saved
 * perspective comes back as soon as that stops being true.
 *
 * <p>Pseudo-mixin after BattleCam's perspective-controller {@code update}. BattleCam's state is read through reflection —
 * {@code context == SPECTATING}, the {@code shouldOverrideCamera} property, and {@code showOwnBody} (which
 * {@link BattleCamOwnBodyMixin} turns on). With {@code require = 0}, a missing target leaves this a no-op.
 */
@Pseudo
@Mixin(targets = "com.batmite2b.battlecam.client.BattleCamPerspectiveController", remap = false)
public abstract class BattleCamSpectatePerspectiveMixin {

  /**
   * Static because update is static. Holds the perspective in effect before forcing, and is null
   * while not forcing.
   */
  @Unique
  private static class_5498 bakumon$saved;

  /**
   * True while this mixin is forcing the perspective. It makes the saved value be captured only
   * once, on the first forced tick, so the forced value never overwrites it.
   */
  @Unique
  private static boolean bakumon$forced;

  @Inject(method = "update", at = @At("RETURN"), remap = false, require = 0)
  private static void bakumon$spectateThirdPerson(class_310 client, CallbackInfo ci) {
    if (client == null || client.field_1690 == null) {
      return;
    }
    boolean want;
    try {
      Class<?> cls = Class.forName("com.batmite2b.battlecam.client.BattleCamClient");
      Object state = cls.getField("STATE").get(null);
      Object context = state.getClass().getField("context").get(state);
      // The unboxing cast throws if the result is not a Boolean. That is a RuntimeException, so it
      // is caught below.
      boolean override = (boolean) state.getClass().getMethod("shouldOverrideCamera").invoke(state);
      boolean showOwn = state.getClass().getField("showOwnBody").getBoolean(state);
      // Spectating, BattleCam overriding the camera, and our own body shown.
      want = context != null && "SPECTATING".equals(String.valueOf(context))
          && override && showOwn;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      want = false;  // BattleCam state unreadable: only ever restore, never force.
    }
    if (want) {
      if (!bakumon$forced) {
        bakumon$saved = client.field_1690.method_31044();
        bakumon$forced = true;
      }
      // Written only when different, so the option setter is not called on every tick.
      if (client.field_1690.method_31044() != class_5498.field_26665) {
        client.field_1690.method_31043(class_5498.field_26665);
      }
    } else if (bakumon$forced) {
      bakumon$forced = false;
      // If the perspective differs from the saved one, it is set back. Any change the player made
      // while forced is therefore replaced by the saved value.
      if (bakumon$saved != null && client.field_1690.method_31044() != bakumon$saved) {
        client.field_1690.method_31043(bakumon$saved);
      }
      // Cleared so the next forced stretch saves a fresh perspective.
      bakumon$saved = null;
    }
  }
}
