package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.ui.UiScreen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards FindMe's position-request key handler (a {@link Pseudo} target, inert without FindMe). The handler is skipped while
 * the player is typing (chat open, a text field focused, or one of our UI screens taking text), when there is no server
 * connection, or when the server cannot receive FindMe's position request. When skipped, the handler returns
 * {@code EventResult.pass()}, looked up reflectively since that type is not compiled against.
 */
@Pseudo
@Mixin(targets = "com.buuz135.findme.FindMeModClient", remap = false)
public abstract class FindMeKeyGuardMixin {

  /**
   * Must equal FindMe's own channel id. If it did not, canSend would always be false and the key
   * would always be skipped.
   */
  private static final class_2960 FINDME_CHANNEL =
      class_2960.method_60655("findme", "position_request");

  /**
   * Targets a compiler-named lambda. If its number changes, the guard is not applied under require
   * = 0 and the key handler runs unguarded.
   */
  @Inject(method = "lambda$init$2", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private static void bakumon$guard(class_310 client, int keyCode,
      int scanCode, int action, int modifiers, CallbackInfoReturnable<Object> ci) {
    // Any one condition counts as typing. The pattern match binds ui only when the screen is a
    // UiScreen.
    boolean typing =
        client.field_1755 instanceof class_408
            || (client.field_1755 != null
                && client.field_1755.method_25399() instanceof class_342)
            || client.field_1755 instanceof UiScreen ui
                && ui.typing();
    if (typing
        || client.method_1562() == null
        || !ClientPlayNetworking.canSend(FINDME_CHANNEL)) {
      try {
        // pass is static, so invoke takes null. If the lookup fails, no return value is set and
        // FindMe's handler runs even while typing.
        ci.setReturnValue(Class.forName("dev.architectury.event.EventResult").getMethod("pass").invoke(null));
      } catch (ReflectiveOperationException | LinkageError unused) {
        // Architectury unavailable: let FindMe's handler run
      }
    }
  }
}
