/*
 * Overrides the title screen's background and logo drawing with the branded versions. The panorama
 * hook runs first and skips the panorama whenever the branding reports that it drew. The logo hook
 * draws nothing whenever branding is active.
 */
package dev.bakumon.core.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bakumon.core.client.branding.TitleScreenBranding;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_8519;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The title screen's background: {@link TitleScreenBranding#drawBackground} draws the artwork and
 * the wordmark; when it does, the panorama and the vanilla logo are skipped.
 */
@Mixin(class_442.class)
public abstract class TitleScreenBackgroundMixin extends class_437 {

    /**
     * Passes the title to the superclass constructor so this class compiles as its subclass.
     */
    protected TitleScreenBackgroundMixin(class_2561 title) {
        super(title);
    }

    /**
     * Runs at the head of panorama drawing; cancelling skips the panorama only when the branding
     * actually drew.
     */
    @Inject(method = "renderPanoramaBackground", at = @At("HEAD"), cancellable = true)
    private void bakumon$brandedBackground(class_332 context, float delta, CallbackInfo ci) {
        if (TitleScreenBranding.drawBackground(context, this.field_22789, this.field_22790, 1f)) {
            ci.cancel();
        }
    }

    /** The wordmark stands in for the logo. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/LogoDrawer;draw(Lnet/minecraft/client/gui/DrawContext;IF)V"))
    private void bakumon$logo(class_8519 logo, class_332 context, int width, float alpha,
                              Operation<Void> original) {
        // The wordmark is drawn by drawBackground, so this relies on active() agreeing with what
        // drawBackground returns.
        if (!TitleScreenBranding.active()) {
            original.call(logo, context, width, alpha);
        }
    }
}
