package dev.bakumon.core.client.branding;

import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Branded loading splash: flat background, a cover-scaled backdrop image, the
 * wordmark and a pastel-lavender progress bar.
 */
public final class SplashBranding {
    private static BrandTexture wordmark;        // its presence switches the branded splash on
    private static BrandTexture background;

    private SplashBranding() {
    }

    public static void registerTexture(class_1060 textures) {
        // With branding off, both stay null, so the splash stays vanilla until this runs again.
        if (Branding.enabled()) {
            wordmark = Branding.texture(Branding.WORDMARK);
            background = Branding.texture(Branding.LOADING);
        }
    }

    public static boolean active() {
        // enabled() is read live, so turning branding off restores vanilla at once.
        return wordmark != null && Branding.enabled();
    }

    /** Flat near-black, keeping vanilla's alpha. */
    public static int background(int vanilla) {
        // When that option is set, the vanilla colour is kept.
        if (!active() || class_310.method_1551().field_1690.method_41772().method_41753()) {
            return vanilla;
        }
        // Alpha is kept and RGB replaced: 0x80FFFFFF becomes 0x800B0B0E.
        return (vanilla & 0xFF000000) | Branding.SPLASH_BACKGROUND;
    }

    /**
     * Draw the loading backdrop cover-scaled behind the loading screen, faded by the
     * alpha of {@code color}. Returns false when the splash is inactive, the backdrop
     * is missing or the option is set, so vanilla draws instead.
     */
    public static boolean drawBackground(class_332 context, int width, int height, int color) {
        if (!active() || background == null
                || class_310.method_1551().field_1690.method_41772().method_41753()) {
            return false;
        }
        // The unsigned shift makes alpha 0xFF give 1.0, not a negative value.
        float alpha = (color >>> 24) / 255.0f;
        double scale = Math.max((double) width / background.width(),
                (double) height / background.height());
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        context.method_51422(1f, 1f, 1f, alpha);
        context.method_51448().method_22903();
        context.method_51448().method_22904(
                (width - background.width() * scale) / 2.0,
                (height - background.height() * scale) / 2.0, 0);
        context.method_51448().method_22905((float) scale, (float) scale, 1f);
        context.method_25290(Branding.LOADING, 0, 0, 0f, 0f,
                background.width(), background.height(), background.width(), background.height());
        context.method_51448().method_22909();
        context.method_51422(1f, 1f, 1f, 1f);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        return true;
    }

    /** Progress bar in the wordmark's pastel lavender, same alpha handling. */
    public static int bar(int vanilla) {
        return active() ? (vanilla & 0xFF000000) | Branding.SPLASH_BAR : vanilla;
    }

    /**
     * Draw the splash wordmark centred in the logo area starting at ({@code x},
     * {@code y}), {@code 2 * halfWidth} wide and {@code height} tall.
     */
    public static void drawWordmark(class_332 context, int x, int y, int halfWidth, int height) {
        // Callers must check active() first; the wordmark is null otherwise.
        int textureWidth = wordmark.width();
        int textureHeight = wordmark.height();
        // ~92% of the area wide, capped so the logo is at most 130% of the area's height.
        float width = Math.min(halfWidth * 2f * 0.92f, height * 1.3f * textureWidth / textureHeight);
        float scale = width / textureWidth;
        class_2960 texture = Branding.WORDMARK;
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        context.method_51448().method_22903();
        context.method_51448().method_46416(
                x + halfWidth - width / 2f, y + height / 2f - textureHeight * scale / 2f, 0);
        context.method_51448().method_22905(scale, scale, 1);
        context.method_25290(texture, 0, 0, 0f, 0f, textureWidth, textureHeight, textureWidth, textureHeight);
        context.method_51448().method_22909();
        // Restore the additive blend.
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(770, 1);
    }
}
