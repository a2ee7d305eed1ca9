package dev.bakumon.core.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bakumon.core.client.branding.SplashBranding;

import net.minecraft.class_1060;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The branded loading overlay: {@link SplashBranding} gives the background colour, the backdrop,
 * the wordmark in place of the logo and the progress bar colour.
 */
@Mixin(class_425.class)
public abstract class SplashOverlayMixin {

    /** The branded textures are registered beside the logo. */
    @Inject(method = "init", at = @At("TAIL"))
    private static void bakumon$registerTexture(class_1060 textures, CallbackInfo ci) {
        SplashBranding.registerTexture(textures);
    }

    /** The flat background in the branded colour, with the backdrop over it. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/DrawContext;fill(Lnet/minecraft/client/render/RenderLayer;IIIII)V"))
    private void bakumon$background(class_332 context, class_1921 layer, int x1, int y1, int x2, int y2, int color,
                                    Operation<Void> original) {
        int background = SplashBranding.background(color);
        original.call(context, layer, x1, y1, x2, y2, background);
        SplashBranding.drawBackground(context, x2, y2, background);
    }

    /** The logo's left half becomes the whole wordmark over the logo area. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/client/gui/DrawContext;drawTexture(Lnet/minecraft/util/Identifier;IIIIFFIIII)V"))
    private void bakumon$wordmark(class_332 context, class_2960 texture, int x, int y, int width, int height,
                                  float u, float v, int regionWidth, int regionHeight, int textureWidth,
                                  int textureHeight, Operation<Void> original) {
        if (SplashBranding.active()) {
            SplashBranding.drawWordmark(context, x, y, width, height);
        } else {
            original.call(context, texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
        }
    }

    /** The logo's right half is drawn only without the wordmark. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/client/gui/DrawContext;drawTexture(Lnet/minecraft/util/Identifier;IIIIFFIIII)V"))
    private void bakumon$logoRight(class_332 context, class_2960 texture, int x, int y, int width, int height,
                                   float u, float v, int regionWidth, int regionHeight, int textureWidth,
                                   int textureHeight, Operation<Void> original) {
        if (!SplashBranding.active()) {
            original.call(context, texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
        }
    }

    /** The progress bar in the branded colour. */
    @ModifyArg(method = "renderProgressBar", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/DrawContext;fill(IIIII)V"), index = 4)
    private int bakumon$bar(int color) {
        return SplashBranding.bar(color);
    }
}
