package dev.bakumon.core.mixin.client;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tab list: latency as colored "Nms" text instead of the signal icons.
 * Sizes the column to the widest entry and ends it with 1px of breathing
 * room before the panel edge.
 */
@Mixin(class_355.class)
public abstract class TabPingMixin {
    @Shadow @Final private class_310 field_2155; // client
    /**
     * Starts at vanilla's 13, so render is unchanged until the first measurement.
     */
    @Unique private int bakumon$pingWidth = 13;

    /** Measure the column once per frame from the live player list. */
    @Inject(method = "render", at = @At("HEAD"))
    private void bakumon$measurePing(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective, CallbackInfo ci) {
        int widest = 0;
        // With no network handler the loop is skipped and widest stays 0, giving a 4px column.
        if (field_2155.method_1562() != null) {
            for (class_640 e : field_2155.method_1562().method_45732()) {
                // Measures the same string later drawn, so "?" entries count too.
                widest = Math.max(widest, field_2155.field_1772.method_1727(bakumon$text(e.method_2959())));
            }
        }
        // Example: widest "120ms" at 30px gives a 34px column.
        bakumon$pingWidth = widest + 4; // 1px gap + symmetric side padding
    }

    /** Every literal 13 in render is replaced with the measured column width. */
    @ModifyConstant(method = "render", constant = @Constant(intValue = 13))
    private int bakumon$slotPingWidth(int vanilla) {
        // Also affects any other literal 13 in render, not just the latency column.
        return bakumon$pingWidth;
    }

    /**
     * Replaces the icon draw entirely; the vanilla signal bars are never rendered.
     */
    @Redirect(method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/hud/PlayerListHud;renderLatencyIcon(Lnet/minecraft/client/gui/DrawContext;IIILnet/minecraft/client/network/PlayerListEntry;)V"))
    private void bakumon$pingText(class_355 hud, class_332 context, int width, int x, int y, class_640 entry) {
        String text = bakumon$text(entry.method_2959());
        // Right align, 1px from the column edge
        context.method_25303(field_2155.field_1772, text,
                x + width - 1 - field_2155.field_1772.method_1727(text),
                y, bakumon$color(entry.method_2959()));
    }

    @Unique
    private static String bakumon$text(int latency) {
        // Negative latency means unknown and shows "?".
        return latency < 0 ? "?" : latency + "ms";
    }

    @Unique
    private static int bakumon$color(int latency) {
        // Unknown latency gets its own colour; every colour has alpha FF, so the text is opaque.
        if (latency < 0) return 0xFF808080;
        // Bands: below 80, below 160, below 300, then 300 and up; each bound is exclusive.
        return latency < 80 ? 0xFF8BE38B : latency < 160 ? 0xFFE3D98B : latency < 300 ? 0xFFE3A86B : 0xFFE36B6B;
    }
}
