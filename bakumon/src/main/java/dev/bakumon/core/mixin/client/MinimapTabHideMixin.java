package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BattleView;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the FTB Chunks minimap while the tab list is open or the battle view is showing.
 * require = 0, so without the mod the mixin simply doesn't apply.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.FTBChunksClient")
public abstract class MinimapTabHideMixin {
    @Inject(method = "renderHud", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void bakumon$hideUnderTabList(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The tab test applies only while field_1755 is null. The battle view hides the minimap on
        // its own. Cancelling at HEAD skips the whole draw for this frame.
        if ((client.field_1755 == null && client.field_1690.field_1907.method_1434())
                || BattleView.showing()) ci.cancel();
    }
}
