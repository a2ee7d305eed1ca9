/*
 * Mixin on the game window that lets WindowBranding set the window icon before vanilla's setIcon
 * runs, and skips vanilla's icon when it does.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.branding.WindowBranding;

import net.minecraft.class_1041;
import net.minecraft.class_3262;
import net.minecraft.class_8518;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Vanilla's window icon stands down when WindowBranding sets its own. */
@Mixin(class_1041.class)
public abstract class WindowIconMixin {
    /**
     * The native window handle, passed straight to WindowBranding.
     */
    @Shadow @Final private long field_5187; // handle

    @Inject(method = "setIcon", at = @At("HEAD"), cancellable = true)
    private void bakumonCore$icon(class_3262 resourcePack, class_8518 icons, CallbackInfo callback) {
        // Cancels only on true, so a false result leaves vanilla to load its icons from the
        // resource pack.
        if (WindowBranding.setIcon(field_5187)) callback.cancel();
    }
}
