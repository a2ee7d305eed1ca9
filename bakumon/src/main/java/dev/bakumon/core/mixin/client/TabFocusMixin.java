package dev.bakumon.core.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the boss bars while the player list key is held and no screen is
 * open, so they don't overlap the tab list.
 */
@Mixin(class_337.class)
public abstract class TabFocusMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bakumon$hideUnderTab(class_332 context, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Both conditions are needed: with a screen open, a held key doesn't hide the bars.
        // Cancelling at HEAD skips the whole boss bar render for this frame.
        if (mc.field_1755 == null && mc.field_1690.field_1907.method_1434()) {
            ci.cancel();
        }
    }
}
