/*
 * Replaces the window title whenever branding is enabled.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.branding.Branding;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The OS window title is {@link Branding#windowTitle()} while branding is on. */
@Mixin(class_310.class)
public abstract class WindowTitleMixin {

    /**
     * Setting a return value at the head ends the method early, so the game never builds its own
     * title. While branding is off, the game's title is kept.
     */
    @Inject(method = "getWindowTitle", at = @At("HEAD"), cancellable = true)
    private void bakumon$windowTitle(CallbackInfoReturnable<String> cir) {
        if (Branding.enabled()) {
            cir.setReturnValue(Branding.windowTitle());
        }
    }
}
